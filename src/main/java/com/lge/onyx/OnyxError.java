/*
 * Maps a fixed set of five error codes to URLs under one custom scheme, where each URL is the
 * scheme followed by the code itself.
 */
package com.lge.onyx;

public class OnyxError {
    public static class Case {
        public static final String NETWORK_TIMEOUT_ERROR = "NETWORK_TIMEOUT_ERROR";
        public static final String NETWORK_ERROR = "NETWORK_ERROR";
        public static final String TIMESET_ERROR = "TIMESET_ERROR";
        public static final String GENERIC_ERROR = "GENERIC_ERROR";
        public static final String OPERATION_ERROR = "OPERATION_ERROR";
    }

    public static class Schema {
        public static final String LGA_ERROR_SCHEMA = "LGAERRORURL://";
    }

    public static String getUrl(String resultCode) {
        String url = null;

        if (resultCode.equals(Case.NETWORK_TIMEOUT_ERROR)) {
            url = Schema.LGA_ERROR_SCHEMA + Case.NETWORK_TIMEOUT_ERROR;
        } else if (resultCode.equals(Case.NETWORK_ERROR)) {
            url = Schema.LGA_ERROR_SCHEMA + Case.NETWORK_ERROR;
        } else if (resultCode.equals(Case.TIMESET_ERROR)) {
            url = Schema.LGA_ERROR_SCHEMA + Case.TIMESET_ERROR;
        } else if (resultCode.equals(Case.GENERIC_ERROR)) {
            url = Schema.LGA_ERROR_SCHEMA + Case.GENERIC_ERROR;
        } else if (resultCode.equals(Case.OPERATION_ERROR)) {
            url = Schema.LGA_ERROR_SCHEMA + Case.OPERATION_ERROR;
        }

        return url;
    }
}
