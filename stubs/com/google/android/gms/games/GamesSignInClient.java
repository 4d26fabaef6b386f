/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    GamesSignInClient() {}

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGamesStandIn.signedIn));
    }

    /** The interactive sign-in: the player signs in as the local player. */
    public Task<AuthenticationResult> signIn() {
        PlayGamesStandIn.signedIn = true;
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGamesStandIn.signedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult("4/" + UUID.randomUUID());
    }
}
