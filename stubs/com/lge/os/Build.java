// Stand-in for the vendor platform's com.lge.os.Build (device build information). The values are
// those of a plain device; a run or a test may set them to play another one.
package com.lge.os;

public class Build {
    public static class LGUI_VERSION {
        /** Major release of the device's UI. */
        public static int RELEASE = 7;
    }

    public static class CA_TARGET {
        /** Operator the device is built for ("OPEN": none). */
        public static String OPERATOR = "OPEN";
    }
}
