/*
 * Stand-in state of Play Games services (not served; its services are not rebuilt here): the
 * player is signed out until the interactive sign-in, then signed in as the local player;
 * achievements and recorded Game Stats events are kept here, the events until an upload.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGamesStandIn {
    static final String LOCAL_PLAYER_ID = "local_player";
    static final String LOCAL_PLAYER_NAME = "Local Player";

    public static boolean signedIn;
    public static final Set<String> unlockedAchievements = new HashSet<>();
    public static final Map<String, Integer> achievementSteps = new HashMap<>();
    public static final List<PlayerGameEvent> recordedEvents = new ArrayList<>();
    public static final List<PlayerGameEvent> uploadedEvents = new ArrayList<>();

    private PlayGamesStandIn() {}

    public static void reset() {
        signedIn = false;
        unlockedAchievements.clear();
        achievementSteps.clear();
        recordedEvents.clear();
        uploadedEvents.clear();
    }
}
