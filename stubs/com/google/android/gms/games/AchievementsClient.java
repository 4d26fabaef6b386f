/*
 * Stand-in for Play Games services v2 (not served; its services are not rebuilt here); the shared
 * state lives in PlayGamesStandIn.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    AchievementsClient() {}

    public void unlock(String achievementId) {
        PlayGamesStandIn.unlockedAchievements.add(achievementId);
    }

    public void setSteps(String achievementId, int numSteps) {
        PlayGamesStandIn.achievementSteps.merge(achievementId, numSteps, Math::max);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).setPackage("com.google.android.gms"));
    }
}
