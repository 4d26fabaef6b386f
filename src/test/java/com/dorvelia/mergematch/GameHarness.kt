/*
 * Test helper that returns the process to a fresh state, builds UnityPlayerActivity through
 * Robolectric, and reads back the callbacks the activity sent to Unity as JSON.
 */
package com.dorvelia.mergematch

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.PlayStoreStandIn
import com.dorvelia.mergematchnative.billing.BillingManager
import com.dorvelia.mergematchnative.googlesignin.GoogleSignInManager
import com.dorvelia.mergematchnative.playgames.PlayGamesManager
import com.google.android.gms.games.PlayGamesStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches the game as Android does, with the singletons and stand-ins of earlier tests cleared. */
object GameHarness {
    fun reset() {
        // Reflection nulls the private static field named instance on each manager, so the next
        // getInstance builds a new one with the new activity's context.
        listOf(BillingManager::class.java, PlayGamesManager::class.java, GoogleSignInManager::class.java)
            .forEach { type -> type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        Platform::class.java.getDeclaredField("mPlatform").apply { isAccessible = true }.set(null, null)
        PlayStoreStandIn.reset()
        PlayGamesStandIn.reset()
        UnityPlayer.sentMessages.clear()
    }

    fun launch(intent: Intent? = null): ActivityController<UnityPlayerActivity> {
        reset()
        val controller = if (intent == null) {
            Robolectric.buildActivity(UnityPlayerActivity::class.java)
        } else {
            Robolectric.buildActivity(UnityPlayerActivity::class.java, intent)
        }
        // setup takes the activity through create, start, resume and visible; idle then drains the
        // main looper so posted work is done before the test looks.
        return controller.setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun player(activity: UnityPlayerActivity): UnityPlayer = activity.mUnityPlayer

    /** The callbacks the game received for this request, each as the JSON the C# side parses. */
    fun replies(requestId: String): List<JsonObject> = UnityPlayer.sentMessages
        .filter { it[0] == "NativeCallbackReceiver" && it[1] == "OnNativeCallback" }
        .map { JsonParser.parseString(it[2]).asJsonObject }
        .filter { it["requestId"].asString == requestId }

    /**
     * single throws when the request got no reply or more than one.
     */
    fun reply(requestId: String): JsonObject = replies(requestId).single()
}
