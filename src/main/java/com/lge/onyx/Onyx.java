/*
 * Holds fixed constants in nested classes: the library version name and code, a log tag, and a
 * loading timeout.
 */
package com.lge.onyx;

public class Onyx {
    public static class Version {
        public static final String VERSION_NAME = "1.5.0";
        public static final int VERSION_CODE = 105000;
    }

    public static class Console {
        public static final String TAG = "EMP";
    }

    public static class WebView {
        public static final int LOADING_TIMEOUT = 30000;
    }
}
