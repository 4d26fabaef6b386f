/*
 * Checks that Platform answers device queries from the launched activity's services, settings and
 * locale, and that its window setting reaches the activity.
 */
package com.dorvelia.mergematch

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import com.dorvelia.mergematch.GameHarness.idle
import com.dorvelia.mergematch.GameHarness.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * Each test launches afresh, with the harness clearing mPlatform, so getInstance binds to this
     * activity.
     */
    private fun platform(): Pair<UnityPlayerActivity, Platform> = launch().get().let { it to Platform.getInstance(it) }

    @Test
    fun deviceQueriesAnswerFromTheActivity() {
        val (activity, platform) = platform()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        shadowOf(notifications).setNotificationsEnabled(false)
        // The notification answer is an int: 0 when disabled and 1 when enabled.
        assertEquals(0, platform.isNotificationEnabled)
        shadowOf(notifications).setNotificationsEnabled(true)
        assertEquals(1, platform.isNotificationEnabled)

        // onClickCopy returns the text it copied, and the copy lands as the first item of the
        // primary clip.
        assertEquals("invite-42", platform.onClickCopy("invite-42"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("invite-42", clipboard.primaryClip!!.getItemAt(0).text)

        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", platform.androidIDFromLocal)
        // Robolectric's default locale is en-US, so both country queries give US.
        assertEquals("US", platform.countryCodeFromLocal)
        assertEquals("US", platform.deviceCountryCode)
        assertFalse(platform.checkNemuinitExists())

        val listener = object : javaSDKCallbackListener {
            override fun onSuccess() {}
            override fun onError() {}
            override fun onCancel() {}
        }
        platform.InitCallBake(listener)
        // getInstance(null) returns the instance already made, which holds the listener just
        // registered.
        assertSame(listener, Platform.getInstance(null).callBake)
    }

    @Test
    @Config(qualifiers = "b+es+419")
    fun aRegionThatIsNotTwoLettersGivesNoCountry() {
        val (_, platform) = platform()
        // Region 419 is three digits, not two letters, so both queries give the empty string.
        assertEquals("", platform.countryCodeFromLocal)
        assertEquals("", platform.deviceCountryCode)
    }

    @Test
    fun disableAdaptiveRefreshRateTurnsOffFrameRatePowerSavings() {
        val (activity, platform) = platform()
        platform.disableAdaptiveRefreshRate(60)
        // idle drains the main looper first, so a change posted there is in place when the window
        // is read.
        idle()
        assertFalse(activity.window.isFrameRatePowerSavingsBalanced)
    }
}
