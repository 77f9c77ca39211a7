package com.banana.lib;

/**
 * Stand-in for the store library's resource ids, as the app's build gives them.
 */
public final class R {
    public static final class color {
        public static final int transfer = 0x7f08001d;
    }
}
