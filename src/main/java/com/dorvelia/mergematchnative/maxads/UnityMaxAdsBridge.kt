/*
 * Static JNI entry points let Unity drive rewarded ads, and each one forwards to MaxAdsManager.
 * Initialize and show first resolve the current Activity. Without one, initialize only logs, while
 * show still answers Unity so its request does not hang.
 */
package com.dorvelia.mergematchnative.maxads

import android.util.Log
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import com.dorvelia.mergematchnative.core.UnityCallback
import kotlin.jvm.JvmStatic

/**
 * Unity C# ↔ Android JNI @JvmStatic 入口。
 */
object UnityMaxAdsBridge {

    private const val TAG = "UnityMaxAdsBridge"

    /** 初始化 SDK。幂等：已初始化时仅刷新 userIdentifier。 */
    @JvmStatic
    fun initialize(userId: String) {
        // No Activity means initialization is skipped with only a log entry, and Unity gets no
        // callback.
        val activity = UnityActivityResolver.getActivity() ?: run {
            Log.e(TAG, "initialize: cannot resolve Activity")
            return
        }
        MaxAdsManager.initialize(activity, userId)
    }

    /** 设置用户 GDPR 同意状态。 */
    @JvmStatic
    fun setHasUserConsent(consent: Boolean) {
        // Forwarded directly and needs no Activity, so it can run before initialize.
        MaxAdsManager.setHasUserConsent(consent)
    }

    /** 主动预加载指定 adUnitId。 */
    @JvmStatic
    fun loadRewardedAd(adUnitId: String) {
        MaxAdsManager.loadRewardedAd(adUnitId)
    }

    /**
     * 查询 ready 状态。纯同步、无锁、无协程。
     */
    @JvmStatic
    fun isRewardedAdReady(adUnitId: String): Boolean {
        return MaxAdsManager.isRewardedAdReady(adUnitId)
    }

    /**
     * 展示广告。结果通过 UnityCallback.sendSuccess(requestId, json) 回包，json=`{"rewarded":true|false}`。
     */
    @JvmStatic
    fun showRewardedAd(requestId: String, adUnitId: String, placement: String) {
        val activity = UnityActivityResolver.getActivity() ?: run {
            Log.e(TAG, "showRewardedAd: cannot resolve Activity")
            // Sent as a success with rewarded false, so Unity treats a missing Activity like an
            // unrewarded show under the same requestId.
            UnityCallback.sendSuccess(requestId, "{\"rewarded\":false}")
            return
        }
        // This bridge sends nothing on this path, so replying for requestId is left to
        // MaxAdsManager.
        MaxAdsManager.showRewardedAd(requestId, adUnitId, placement, activity)
    }
}
