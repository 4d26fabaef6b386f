/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
