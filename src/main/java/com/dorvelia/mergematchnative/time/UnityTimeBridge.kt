/*
 * Derives a boot-session marker from the global boot count, so a stored string can later be
 * compared with the current boot. It also exposes the monotonic elapsed clock for timing within
 * that session. Every marker read goes through the currently resolved Unity Activity's content
 * resolver, and without one no marker is produced.
 */
package com.dorvelia.mergematchnative.time

import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.dorvelia.mergematchnative.core.UnityActivityResolver

/**
 * Reads the current boot session marker and elapsed device time.
 *
 * 读取当前开机会话标记和设备已运行毫秒数。
 */
object UnityTimeBridge {
    private const val TAG = "UnityTimeBridge"

    /**
     * Creates the current boot-session marker.
     * Returns `null` when the marker cannot be read or is invalid.
     *
     * 创建当前开机会话标记。
     * 无法读取或标记无效时返回 `null`。
     */
    @JvmStatic
    fun createBootMarker(): String? {
        val activity = UnityActivityResolver.getActivity() ?: return null

        return try {
            val bootCount = Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT)
            // Negative counts become null, so a valid marker is always the decimal text of a
            // non-negative count; for example, 12 becomes "12".
            bootCount.takeIf { it >= 0 }?.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Cannot read boot count", e)
            null
        }
    }

    /** Returns monotonic milliseconds elapsed since device boot. */
    /** 返回设备开机以来经过的单调递增毫秒数。 */
    @JvmStatic
    fun getBootElapsedMilliseconds(): Long {
        return SystemClock.elapsedRealtime()
    }

    /** Checks whether a marker still belongs to the current boot session. */
    /** 检查标记是否仍属于当前开机会话。 */
    @JvmStatic
    fun isBootMarkerValid(marker: String?): Boolean {
        val fresh = marker ?: return false
        // Re-reads the boot count on every call; when that read yields null, a non-null marker
        // cannot match, so the check reports false.
        return fresh == createBootMarker()
    }

    /** No native resource is reserved by the Android boot-count strategy. */
    /** 当前 Android 开机计数策略不需要释放原生资源。 */
    @JvmStatic
    fun releaseBootMarker(marker: String?): Boolean {
        return true
    }
}
