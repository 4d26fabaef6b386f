/*
 * Returns the system's reason code for this app's most recent main-process exit on Android 11+, or
 * -1 when unavailable. It reaches the application context through UnityActivityResolver's current
 * activity, then queries ActivityManager exit history.
 */
package com.dorvelia.mergematchnative.core

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Android 11+ 应用退出原因桥接。
 *
 * 返回 -1 表示当前设备不可用（低版本系统 / 拿不到 context / 异常）。
 */
object UnityAppExitBridge {
    private const val TAG = "UnityAppExitBridge"
    /**
     * Only this many newest records are fetched; if none is the main process, -1 results.
     */
    private const val MAX_RECORDS = 8
    private const val REASON_UNAVAILABLE = -1

    @JvmStatic
    fun getLastExitReason(): Int {
        // The exit-history API exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return REASON_UNAVAILABLE
        return try {
            val ctx: Context = UnityActivityResolver.getActivity()?.applicationContext
                ?: return REASON_UNAVAILABLE
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return REASON_UNAVAILABLE
            val pkg = ctx.packageName
            // Pid 0 asks for records of every process in the package, newest first.
            val list = am.getHistoricalProcessExitReasons(pkg, 0, MAX_RECORDS)
            // Matching the package name skips secondary processes such as "pkg:remote".
            val latest = list.firstOrNull { it.processName == pkg }
                ?: return REASON_UNAVAILABLE
            latest.reason
        } catch (e: Exception) {
            Log.e(TAG, "getLastExitReason error: ${e.message}")
            REASON_UNAVAILABLE
        }
    }
}
