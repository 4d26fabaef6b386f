package com.dorvelia.mergematchnative.core

import android.app.Activity
import android.util.Log
import java.lang.reflect.Field

/**
 * 通过反射获取 Unity 的 currentActivity。
 * 在 Unity 环境中运行时返回 Activity，非 Unity 环境返回 null。
 */
object UnityActivityResolver {

    private const val TAG = "UnityActivityResolver"

    /**
     * 缓存的 UnityPlayer.currentActivity Field 引用。
     * 使用 lazy 确保只在第一次调用时执行反射查找，失败也只记录日志不崩溃。
     */
    private val currentActivityField: Field? by lazy {
        // lazy also caches a null from a failed lookup, so reflection runs once and is never
        // retried.
        try {
            val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerClass.getField("currentActivity")
        } catch (e: Exception) {
            Log.w(TAG, "UnityPlayer not available (not in Unity environment?): ${e.message}")
            null
        }
    }

    /**
     * 获取 Unity 当前的 Activity。
     *
     * @return 当前 Activity，或 null（非 Unity 环境 / 反射失败）
     */
    fun getActivity(): Activity? {
        return try {
            // The receiver is null because the field is static. The value itself may still be
            // null.
            val activity = currentActivityField?.get(null)
            // as? yields null instead of throwing when the value is not an Activity.
            activity as? Activity
        } catch (e: Exception) {
            Log.e(TAG, "Cannot get Activity: ${e.message}")
            null
        }
    }
}
