/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public final class SdkLogger {
    private SdkLogger() {}

    public static void b(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void b(String tag, String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }
}
