/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    /** The stand-in has nothing to set up. */
    public static void initialize(Context context) {}
}
