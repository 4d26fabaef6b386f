/*
 * Loads and shows AppLovin MAX rewarded ads and answers each tracked show request through
 * UnityCallback with a rewarded true or false JSON body. initialize reads the SDK key from
 * manifest meta-data and starts the SDK, and loadRewardedAd keeps one ad object per ad unit. The
 * listener callbacks record which units are ready. showRewardedAd checks that state, remembers the
 * request id and shows the ad; onUserRewarded marks the reward, and onAdHidden or
 * onAdDisplayFailed sends the answer and clears it. initialize, load, show and consent run on the
 * main thread through runOnMain.
 */
package com.dorvelia.mergematchnative.maxads

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.dorvelia.mergematchnative.core.UnityCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton wrapper around AppLovin MAX mediation SDK for rewarded ads.
 */
object MaxAdsManager : MaxRewardedAdListener, MaxAdRevenueListener {

    private const val TAG = "MaxAdsManager"
    private const val SDK_KEY_META = "applovin.sdk.key"
    /**
     * Only these two bodies are sent to Unity from here; a show that is refused, fails or ends is
     * answered with one of them.
     */
    private const val REWARDED_TRUE_JSON = """{"rewarded":true}"""
    private const val REWARDED_FALSE_JSON = """{"rewarded":false}"""

    /**
     * Set only in the SDK's init completion callback, so a second initialize made before that
     * completes starts init again.
     */
    @Volatile private var isInitialized = false
    /**
     * Only one show request is tracked. Its id is answered and cleared in onAdHidden or
     * onAdDisplayFailed; a show requested meanwhile is answered false at once.
     */
    @Volatile private var pendingShowRequestId: String? = null
    /**
     * Set by onUserRewarded and read by onAdHidden; it is reset before each show so a reward from
     * an earlier ad cannot carry over.
     */
    @Volatile private var lastShowRewarded = false

    /**
     * One ad object per ad unit id, created on the first load and kept for later loads and shows.
     */
    private val instances = ConcurrentHashMap<String, MaxRewardedAd>()
    /**
     * Ad unit ids with a loaded ad. An id is removed on load failure, display failure or hide, so
     * a unit counts as ready again only after its next onAdLoaded.
     */
    private val readySet: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null, not an exception, when the meta-data bundle or key is missing or the lookup
     * throws.
     */
    private fun readSdkKeyFromManifest(context: Context): String? {
        return try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            ai.metaData?.getString(SDK_KEY_META)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read $SDK_KEY_META meta-data: ${e.message}")
            null
        }
    }

    /**
     * A main-thread caller sees the block's effects before returning; other callers return at
     * once, so showRewardedAd called off the main thread returns before any reply is sent.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    fun initialize(context: Context, userId: String) {
        // The posted block keeps the application context, not the caller's Activity.
        val appContext = context.applicationContext
        runOnMain {
            val sdk = AppLovinSdk.getInstance(appContext)
            if (userId.isNotEmpty()) {
                sdk.settings.setUserIdentifier(userId)
            }

            // The user identifier is updated even when the SDK is already initialized.
            if (isInitialized) {
                Log.i(TAG, "initialize: already initialized, only userIdentifier updated (userId=${if (userId.isEmpty()) "<empty>" else userId})")
                return@runOnMain
            }

            val sdkKey = readSdkKeyFromManifest(appContext)
            if (sdkKey.isNullOrEmpty()) {
                Log.e(TAG, "initialize: applovin.sdk.key meta-data missing from AndroidManifest")
                return@runOnMain
            }

            // Logs at most the first six characters of the key; a four-character key is logged
            // whole.
            val keyPrefix = if (sdkKey.length >= 6) sdkKey.substring(0, 6) else sdkKey
            Log.i(TAG, "starting init keyPrefix=$keyPrefix... userId=${if (userId.isEmpty()) "<empty>" else userId}")
            val initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build()
            sdk.initialize(initConfig) { config ->
                isInitialized = true
                Log.i(TAG, "SDK initialized SUCCESS countryCode=${config.countryCode} testMode=${config.isTestModeEnabled}")
            }
        }
    }

    fun isRewardedAdReady(adUnitId: String): Boolean {
        if (adUnitId.isEmpty()) return false
        return readySet.contains(adUnitId)
    }

    fun loadRewardedAd(adUnitId: String) {
        if (adUnitId.isEmpty()) {
            Log.w(TAG, "loadRewardedAd called with empty adUnitId")
            return
        }
        runOnMain {
            // Uses the stored instance if there is one. Otherwise it takes the SDK's instance,
            // sets this object as its listener and revenue listener, and stores it, keeping
            // whichever entry putIfAbsent finds.
            val ad = instances[adUnitId] ?: MaxRewardedAd.getInstance(adUnitId).also {
                it.setListener(this)
                it.setRevenueListener(this)
                Log.d(TAG, "created MaxRewardedAd for $adUnitId")
            }.let {
                instances.putIfAbsent(adUnitId, it) ?: it
            }
            Log.d(TAG, "loadAd for $adUnitId")
            ad.loadAd()
        }
    }

    fun setHasUserConsent(consent: Boolean) {
        runOnMain {
            AppLovinPrivacySettings.setHasUserConsent(consent)
            Log.i(TAG, "setHasUserConsent=$consent")
        }
    }

    fun showRewardedAd(requestId: String, adUnitId: String, placement: String, activity: Activity) {
        // Empty ids return with no reply at all.
        if (requestId.isEmpty() || adUnitId.isEmpty()) {
            Log.w(TAG, "showRewardedAd: missing requestId or adUnitId")
            return
        }
        runOnMain {
            // While another show is open, this request gets rewarded:false at once.
            if (pendingShowRequestId != null) {
                UnityCallback.sendSuccess(requestId, REWARDED_FALSE_JSON)
                return@runOnMain
            }
            // A unit that is not ready gets false at once and a reload, but the reload happens
            // only for a unit that already has an instance from loadRewardedAd.
            if (!readySet.contains(adUnitId)) {
                Log.d(TAG, "showRewardedAd: $adUnitId not ready, replying false + triggering load")
                UnityCallback.sendSuccess(requestId, REWARDED_FALSE_JSON)
                instances[adUnitId]?.loadAd()
                return@runOnMain
            }
            val ad = instances[adUnitId]
            if (ad == null) {
                Log.w(TAG, "showRewardedAd: instance missing for $adUnitId despite ready flag")
                // Clears the stale flag so isRewardedAdReady stops reporting true for this unit.
                readySet.remove(adUnitId)
                UnityCallback.sendSuccess(requestId, REWARDED_FALSE_JSON)
                return@runOnMain
            }
            // Recorded before showAd so the hide or display-failure callback can find the request
            // to answer.
            pendingShowRequestId = requestId
            lastShowRewarded = false
            Log.d(TAG, "showAd $adUnitId placement=$placement")
            ad.showAd(placement, activity)
        }
    }

    // --- MaxAdListener ---

    override fun onAdLoaded(ad: MaxAd) {
        Log.d(TAG, "onAdLoaded ${ad.adUnitId}")
        readySet.add(ad.adUnitId)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.d(TAG, "onAdLoadFailed $adUnitId error=$error")
        readySet.remove(adUnitId)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Log.d(TAG, "onAdDisplayed ${ad.adUnitId}")
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        val rid = pendingShowRequestId
        Log.d(TAG, "onAdDisplayFailed ${ad.adUnitId} error=$error rid=$rid")
        readySet.remove(ad.adUnitId)
        lastShowRewarded = false
        pendingShowRequestId = null
        // With no tracked show, the failure only clears the ready flag.
        if (rid != null) UnityCallback.sendSuccess(rid, REWARDED_FALSE_JSON)
    }

    override fun onAdHidden(ad: MaxAd) {
        // The reward flag is read before it is reset: onUserRewarded followed by onAdHidden
        // answers true, while an ad closed before any reward answers false.
        val rewarded = lastShowRewarded
        val rid = pendingShowRequestId
        Log.d(TAG, "onAdHidden ${ad.adUnitId} rewarded=$rewarded rid=$rid")
        readySet.remove(ad.adUnitId)
        lastShowRewarded = false
        pendingShowRequestId = null
        if (rid != null) {
            UnityCallback.sendSuccess(rid, if (rewarded) REWARDED_TRUE_JSON else REWARDED_FALSE_JSON)
        }
    }

    override fun onAdClicked(ad: MaxAd) {
        Log.d(TAG, "onAdClicked ${ad.adUnitId}")
    }

    // --- MaxRewardedAdListener ---

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        Log.d(TAG, "onUserRewarded ${ad.adUnitId} amount=${reward.amount} label=${reward.label}")
        // Only records the reward; the answer waits for onAdHidden.
        lastShowRewarded = true
    }

    // --- MaxAdRevenueListener ---

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue is only logged, not passed on.
        Log.d(TAG, "onAdRevenuePaid ${ad.adUnitId} revenue=${ad.revenue} network=${ad.networkName} placement=${ad.placement}")
    }
}
