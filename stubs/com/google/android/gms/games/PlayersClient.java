/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        if (!PlayGamesStandIn.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(new Player(PlayGamesStandIn.LOCAL_PLAYER_ID, PlayGamesStandIn.LOCAL_PLAYER_NAME));
    }
}
