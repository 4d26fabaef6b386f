package com.dorvelia.mergematchnative.locale

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.google.gson.Gson
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Locale bridge to provide Android locale information to Unity.
 *
 * Reports the device's primary locale from the system LocaleList.
 */
object UnityLocaleBridge {

    private val gson = Gson()

    /**
     * Get the current device locale information.
     *
     * @return JSON string containing language, country, and locale ID
     */
    @JvmStatic
    fun getLocaleInfo(): String {
        val locale = getDeviceLocale()
        // For "zh-Hans-CN" this gives "zh" and "CN"; only localeId keeps the script.
        val localeInfo = LocaleInfo(
            language = locale.language ?: "",
            country = locale.country ?: "",
            localeId = locale.toLanguageTag() ?: ""
        )

        // Gson uses the LocaleInfo field names as JSON keys, so renaming a field changes what the
        // Unity side must parse.
        return gson.toJson(localeInfo)
    }

    /**
     * Get the current device language code (e.g., "en", "zh").
     */
    @JvmStatic
    fun getLanguage(): String {
        val locale = getDeviceLocale()
        return locale.language ?: ""
    }

    /**
     * Get the current device country code (e.g., "US", "CN").
     */
    @JvmStatic
    fun getCountry(): String {
        val locale = getDeviceLocale()
        return locale.country ?: ""
    }

    /**
     * Get the current device locale ID (e.g., "en-US", "zh-Hans-CN").
     */
    @JvmStatic
    fun getLocaleId(): String {
        val locale = getDeviceLocale()
        return locale.toLanguageTag() ?: ""
    }

    /**
     * Get the device's primary locale from LocaleList.
     *
     * @return The primary locale
     */
    private fun getDeviceLocale(): Locale {
        // Resources.getSystem() holds the system-wide configuration rather than this app's, so an
        // app-level locale override is not reported. It is read on every call, so changes appear
        // without restart.
        val localeList = ConfigurationCompat.getLocales(Resources.getSystem().configuration)

        // Get primary locale (first in the list)
        return if (!localeList.isEmpty) {
            // The emptiness check above makes index 0 present.
            localeList.get(0)!!
        } else {
            // Fallback to default locale
            Locale.getDefault()
        }
    }

    /**
     * Data class to hold locale information.
     */
    private data class LocaleInfo(
        val language: String,
        val country: String,
        val localeId: String
    )
}
