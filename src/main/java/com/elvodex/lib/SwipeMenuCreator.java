package com.elvodex.lib;

/**
 * Create menu, Called when the swipe menu is created.
 */
public interface SwipeMenuCreator {

    /**
     * Adds items to the given menu when that menu is created.
     */
    void create(SwipeMenu menu);

}
