package com.elvodex.lib;

/**
 * The menu a SwipeMenuCreator fills when a swipe menu is created.
 */
public class SwipeMenu {
}
