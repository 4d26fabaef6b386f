package com.dorvelia.mergematch

import android.os.Looper
import com.dorvelia.mergematchnative.app.UnityAppBridge
import com.dorvelia.mergematchnative.billing.UnityBillingBridge
import com.dorvelia.mergematchnative.maxads.UnityMaxAdsBridge
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches UnityPlayerActivity as Android does (the Unity player is the stand-in in
 * stubs/), then does the game scripts' part, calling a few bridges as the C# code would, and
 * prints what the game receives. Run it with the start command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class GameStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${activity.javaClass.simpleName}; graphics: ${activity.graphicsApiSelection}")

        println("UnityAppBridge.getLocaleInfo() = ${UnityAppBridge.getLocaleInfo()}")
        println("UnityBillingBridge.isReady() = ${UnityBillingBridge.isReady()}")
        UnityBillingBridge.queryProducts("products-1", arrayOf("gems_100"))
        UnityMaxAdsBridge.initialize("player-1")
        UnityMaxAdsBridge.loadRewardedAd("rewarded_main")
        shadowOf(Looper.getMainLooper()).idle()
        UnityMaxAdsBridge.showRewardedAd("ad-1", "rewarded_main", "shop")
        shadowOf(Looper.getMainLooper()).idle()

        for ((gameObject, method, message) in UnityPlayer.sentMessages) {
            println("Game received $gameObject.$method($message)")
        }
    }
}
