/*
 * String keys naming error kinds, grouped under ErrorMessage so callers can pass and compare them
 * by name; each constant's value equals its own name.
 */
package com.dorvelia.mergematch;

public interface Local {

    public interface ErrorMessage {
        public final static String APP_PAGE_ERROR = "APP_PAGE_ERROR";
        public final static String NETWORK_NOT_AVAILABLE = "NETWORK_NOT_AVAILABLE";
        public final static String CONNECT_ERROR = "CONNECT_ERROR";
        public final static String UPDATE_VARIES_BY_DEVICE = "UPDATE_VARIES_BY_DEVICE";
        public final static String PARSE_ERROR = "PARSE_ERROR";
    }
}
