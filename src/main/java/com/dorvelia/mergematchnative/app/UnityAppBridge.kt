package com.dorvelia.mergematchnative.app

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.Log
import androidx.core.os.ConfigurationCompat
import com.google.gson.Gson
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Runtime helpers exposed to Unity as static methods.
 *
 * getLastExitReason() resolves the Unity Activity through
 * UnityActivityResolver and queries ActivityManager from its application
 * context.
 */
object UnityAppBridge {

    private const val TAG = "UnityAppBridge"
    private const val MAX_RECORDS = 8
    private const val REASON_UNAVAILABLE = -1
    private val gson = Gson()

    private data class LocaleInfo(
        val language: String,
        val country: String,
        val localeId: String
    )

    /** Current device country code, e.g. "US". Empty if unavailable. */
    @JvmStatic
    fun getCountry(): String = getDeviceLocale().country ?: ""

    /**
     * Why the last run of this process ended, as an
     * ApplicationExitInfo.REASON_* constant. -1 on API < 30, if no
     * history is available, or on any error.
     */
    @JvmStatic
    fun getLastExitReason(): Int {
        // getHistoricalProcessExitReasons only exists from API 30 (R), so older devices return -1
        // before touching ActivityManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return REASON_UNAVAILABLE
        return try {
            val activity = UnityActivityResolver.getActivity() ?: return REASON_UNAVAILABLE
            val context = activity.applicationContext ?: return REASON_UNAVAILABLE
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return REASON_UNAVAILABLE
            val packageName = context.packageName
            // A pid of 0 asks for records of every process of the package, capped at MAX_RECORDS
            // (8). If no main-process record is among those 8, the result is -1.
            val history = am.getHistoricalProcessExitReasons(packageName, 0, MAX_RECORDS)
            // Only records of the main app process count.
            val current = history.firstOrNull { it.processName == packageName }
                ?: return REASON_UNAVAILABLE
            current.reason
        } catch (e: Exception) {
            // Only the message is logged. Any failure, including security or binder errors,
            // collapses to -1 for Unity.
            Log.e(TAG, "getLastExitReason error: ${e.message}")
            REASON_UNAVAILABLE
        }
    }

    /** Current device locale as a BCP-47 language tag, e.g. "en-US". */
    @JvmStatic
    fun getLocaleId(): String = getDeviceLocale().toLanguageTag() ?: ""

    /**
     * JSON snapshot of the device locale —
     * { "language": "en", "country": "US", "localeId": "en-US" }.
     */
    @JvmStatic
    fun getLocaleInfo(): String {
        val locale = getDeviceLocale()
        return gson.toJson(
            LocaleInfo(
                language = locale.language ?: "",
                country = locale.country ?: "",
                localeId = locale.toLanguageTag() ?: ""
            )
        )
    }

    /** Current device language code, e.g. "en". Empty if unavailable. */
    @JvmStatic
    fun getLanguage(): String = getDeviceLocale().language ?: ""

    /** Device locale from system configuration. */
    private fun getDeviceLocale(): Locale {
        // System resources carry the device-wide locale list rather than any locale override
        // applied to the app's own resources.
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        // The size check makes the !! safe for index 0. An empty list falls back to the JVM
        // default locale.
        return if (locales.size() > 0) locales[0]!! else Locale.getDefault()
    }

    /**
     * Returns Context.getNoBackupFilesDir()'s absolute path, creating it if
     * it doesn't already exist.
     */
    @JvmStatic
    fun prepareNoBackupDirectory(): String {
        val activity = UnityActivityResolver.getActivity()
            ?: throw IllegalStateException("Unity Activity is unavailable.")
        val dir = activity.noBackupFilesDir
        // mkdirs() returns false when the directory already exists, so it is only called when
        // isDirectory is false. Otherwise an existing directory would be reported as a creation
        // failure.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("Cannot create no-backup directory: $dir")
        }
        return dir.absolutePath
    }
}
