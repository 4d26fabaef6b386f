/*
 * Tests the AppLovin MAX rewarded-ad bridge under Robolectric on the launched game activity, which
 * is kept so the SDK instance can be fetched and the activity finished. A rewarded ad is loaded
 * per ad unit, checked with isRewardedAdReady and shown with a request id; the reply's data is the
 * exact JSON text {"rewarded":true} or {"rewarded":false}.
 */
package com.dorvelia.mergematchnative.maxads

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.dorvelia.mergematch.GameHarness.idle
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.GameHarness.replies
import com.dorvelia.mergematch.GameHarness.reply
import com.dorvelia.mergematch.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityMaxAdsBridgeTest {
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun start() {
        activity = launch().get()
    }

    private fun answer(requestId: String) = reply(requestId)["data"].asString

    @Test
    fun initializeStartsTheSdkWithTheManifestKeyAndTheUser() {
        UnityMaxAdsBridge.initialize("player-1")
        UnityMaxAdsBridge.setHasUserConsent(true)
        idle()
        val sdk = AppLovinSdk.getInstance(activity)
        // The SDK key must match the manifest's value, and the user id must be the one passed to
        // initialize.
        assertEquals("placeholder-applovin-sdk-key", sdk.initializationConfiguration.sdkKey)
        assertEquals("player-1", sdk.settings.userIdentifier)
        assertTrue(AppLovinPrivacySettings.hasUserConsent())
    }

    @Test
    fun aLoadedAdRewardsOnceAndAnUnloadedOneDoesNot() {
        UnityMaxAdsBridge.showRewardedAd("r0", "unit-a", "shop")
        // A show before any load answers false at once, without idle().
        assertEquals("""{"rewarded":false}""", answer("r0"))

        UnityMaxAdsBridge.loadRewardedAd("unit-a")
        idle()
        assertTrue(UnityMaxAdsBridge.isRewardedAdReady("unit-a"))
        UnityMaxAdsBridge.showRewardedAd("r1", "unit-a", "shop")
        idle()
        assertEquals("""{"rewarded":true}""", answer("r1"))
        // A show uses up the loaded ad, so a new load is needed before the next show.
        assertFalse(UnityMaxAdsBridge.isRewardedAdReady("unit-a"))
    }

    @Test
    fun aSecondShowWhileOneIsOpenIsAnsweredAndTheFirstStillIs() {
        UnityMaxAdsBridge.loadRewardedAd("unit-c")
        idle()
        UnityMaxAdsBridge.showRewardedAd("r4", "unit-c", "shop")
        UnityMaxAdsBridge.showRewardedAd("r5", "unit-c", "shop")
        idle()
        assertEquals("""{"rewarded":true}""", answer("r4"))
        // The second show, made while the first is open, gets false and leaves the first answer
        // true.
        assertEquals("""{"rewarded":false}""", answer("r5"))
    }

    @Test
    fun anEmptyAdUnitIsNeverReadyNorShown() {
        UnityMaxAdsBridge.loadRewardedAd("")
        idle()
        assertFalse(UnityMaxAdsBridge.isRewardedAdReady(""))
        UnityMaxAdsBridge.showRewardedAd("r2", "", "shop")
        idle()
        // For an empty ad unit the show sends no reply at all.
        assertTrue(replies("r2").isEmpty())
    }

    @Test
    fun aDisplayFailureAnswersNotRewarded() {
        UnityMaxAdsBridge.loadRewardedAd("unit-b")
        idle()
        // Finishing the activity makes the display fail, which answers false and drops the loaded
        // ad.
        activity.finish()
        UnityMaxAdsBridge.showRewardedAd("r3", "unit-b", "shop")
        idle()
        assertEquals("""{"rewarded":false}""", answer("r3"))
        assertFalse(UnityMaxAdsBridge.isRewardedAdReady("unit-b"))
    }
}
