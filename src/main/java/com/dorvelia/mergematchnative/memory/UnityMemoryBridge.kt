/*
 * Collects a process and device memory snapshot through one static entry point. The resident set
 * size is parsed from /proc/self/status, and device-wide figures come from
 * ActivityManager.MemoryInfo, reached through the activity that UnityActivityResolver returns. If
 * either source fails, its slots keep their default values.
 */
package com.dorvelia.mergematchnative.memory

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import java.io.BufferedReader
import java.io.FileReader

object UnityMemoryBridge {

    private const val TAG = "UnityMemoryBridge"

    /**
     * Returns the VmRSS value in bytes, or -1 if the line is absent, holds no digits, or the file
     * can't be read.
     */
    private fun readVmRssBytes(): Long {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/self/status"), 256)
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line!!.startsWith("VmRSS:")) {
                    val len = line!!.length
                    // Index 6 skips the "VmRSS:" prefix, and the spaces or tabs after it are then
                    // passed over, so "VmRSS:\t  12345 kB" yields 12345 * 1024 = 12641280.
                    var start = 6
                    while (start < len && (line!![start] == ' ' || line!![start] == '\t')) start++
                    var end = start
                    while (end < len && line!![end] in '0'..'9') end++
                    return if (end > start) line!!.substring(start, end).toLong() * 1024L else -1L
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "readVmRssBytes error: ${e.message}")
        } finally {
            try { reader?.close() } catch (_: Exception) {}
        }
        return -1L
    }

    @JvmStatic
    fun getMemorySnapshot(): LongArray {
        // Slots hold RSS bytes, available, total, threshold, and a low-memory flag as 1 or 0; -1
        // marks an unavailable value and the flag defaults to 0.
        val ret = longArrayOf(-1L, -1L, -1L, -1L, 0L)
        ret[0] = readVmRssBytes()
        try {
            val activity = UnityActivityResolver.getActivity()
            if (activity != null) {
                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (am != null) {
                    val info = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(info)
                    ret[1] = info.availMem
                    ret[2] = info.totalMem
                    ret[3] = info.threshold
                    ret[4] = if (info.lowMemory) 1L else 0L
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getMemorySnapshot error: ${e.message}")
        }
        return ret
    }
}
