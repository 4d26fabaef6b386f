/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.List;

public final class GameStatsClient {
    GameStatsClient() {}

    public void recordEvent(PlayerGameEvent event) {
        PlayGamesStandIn.recordedEvents.add(event);
    }

    public void recordEvents(List<PlayerGameEvent> events) {
        PlayGamesStandIn.recordedEvents.addAll(events);
    }

    /** Hands the kept events over as uploaded. */
    public void requestEventsUpload() {
        PlayGamesStandIn.uploadedEvents.addAll(PlayGamesStandIn.recordedEvents);
        PlayGamesStandIn.recordedEvents.clear();
    }
}
