/*
 * Checks each static device bridge against a freshly launched activity: system state is set
 * through Robolectric shadows and settings, then the bridge's answer is compared. The vibration
 * tests count haptic pulses through a shadow. Later sequence pulses arrive without any looper
 * idling, so those tests wait with real sleeps.
 */
package com.dorvelia.mergematchnative

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.SystemClock
import android.os.VibratorManager
import android.provider.Settings
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.UnityPlayerActivity
import com.dorvelia.mergematchnative.app.UnityAppBridge
import com.dorvelia.mergematchnative.core.UnityAppExitBridge
import com.dorvelia.mergematchnative.locale.UnityLocaleBridge
import com.dorvelia.mergematchnative.memory.UnityMemoryBridge
import com.dorvelia.mergematchnative.time.UnityTimeBridge
import com.dorvelia.mergematchnative.vibrate.UnityVibrateBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemVibrator
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DeviceBridgesTest {
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun start() {
        // Each test starts from a newly launched activity, with the harness first clearing earlier
        // singletons.
        activity = launch().get()
    }

    @Test
    fun bothBridgesReportTheSystemLocale() {
        // Robolectric's default locale is en-US, and both bridges report it in the same JSON and
        // through the three getters.
        val expected = """{"language":"en","country":"US","localeId":"en-US"}"""
        assertEquals(expected, UnityAppBridge.getLocaleInfo())
        assertEquals(expected, UnityLocaleBridge.getLocaleInfo())
        assertEquals(listOf("en", "US", "en-US"),
            listOf(UnityAppBridge.getLanguage(), UnityAppBridge.getCountry(), UnityAppBridge.getLocaleId()))
        assertEquals(listOf("en", "US", "en-US"),
            listOf(UnityLocaleBridge.getLanguage(), UnityLocaleBridge.getCountry(), UnityLocaleBridge.getLocaleId()))
    }

    @Test
    fun lastExitReasonComesFromTheMainProcessOnly() {
        // With no recorded exit, both bridges answer -1.
        assertEquals(-1, UnityAppBridge.getLastExitReason())
        assertEquals(-1, UnityAppExitBridge.getLastExitReason())
        val activityManager = shadowOf(activity.getSystemService(ActivityManager::class.java))
        // A record from the :remote process is skipped, so the answer stays -1.
        activityManager.addApplicationExitInfo("${activity.packageName}:remote", 2, ApplicationExitInfo.REASON_CRASH, 1)
        assertEquals(-1, UnityAppBridge.getLastExitReason())
        // The arguments are process name, pid, reason and status; this record is from the main
        // process, so its reason is returned.
        activityManager.addApplicationExitInfo(activity.packageName, 1, ApplicationExitInfo.REASON_LOW_MEMORY, 0)
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, UnityAppBridge.getLastExitReason())
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, UnityAppExitBridge.getLastExitReason())
    }

    @Test
    fun noBackupDirectoryIsCreated() {
        // The directory is deleted first, so the bridge must create it and return its absolute
        // path.
        activity.noBackupFilesDir.delete()
        val path = UnityAppBridge.prepareNoBackupDirectory()
        assertEquals(activity.noBackupFilesDir.absolutePath, path)
        assertTrue(File(path).isDirectory)
    }

    @Test
    fun memorySnapshotHoldsResidentSizeAndSystemFigures() {
        val info = ActivityManager.MemoryInfo().apply {
            // shl 20 multiplies by 1 MiB, so 700 shl 20 is 734,003,200 bytes.
            availMem = 700L shl 20
            totalMem = 4096L shl 20
            threshold = 200L shl 20
            lowMemory = true
        }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
        val snapshot = UnityMemoryBridge.getMemorySnapshot()
        // Index 0 is the process's resident size, which only has to be positive; indices 1 to 4
        // are available, total, threshold and the low-memory flag as 1.
        assertTrue(snapshot[0] > 0)
        assertArrayEquals(longArrayOf(700L shl 20, 4096L shl 20, 200L shl 20, 1L), snapshot.copyOfRange(1, 5))
    }

    @Test
    fun bootMarkerFollowsTheBootCount() {
        Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 12)
        // The marker is the boot count as a string; it validates only against the same count, and
        // null never validates.
        assertEquals("12", UnityTimeBridge.createBootMarker())
        assertTrue(UnityTimeBridge.isBootMarkerValid("12"))
        assertFalse(UnityTimeBridge.isBootMarkerValid("11"))
        assertFalse(UnityTimeBridge.isBootMarkerValid(null))
        assertTrue(UnityTimeBridge.releaseBootMarker("12"))
        Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // With boot count -1, no marker is made and the old marker no longer matches.
        assertNull(UnityTimeBridge.createBootMarker())
        assertFalse(UnityTimeBridge.isBootMarkerValid("12"))
        // Robolectric's clock does not advance between the two reads, so they match exactly.
        assertEquals(SystemClock.elapsedRealtime(), UnityTimeBridge.getBootElapsedMilliseconds())
    }

    /** Counts the haptic pulses that views perform through the system vibrator, from any thread. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    class HapticCounter : ShadowSystemVibrator() {
        /**
         * An AtomicInteger, because pulses can be counted on a thread other than the test's.
         */
        companion object {
            val pulses = AtomicInteger()
        }

        /**
         * Each performHapticFeedback call counts one pulse; the arguments are ignored.
         */
        @Implementation
        fun performHapticFeedback(constant: Int, always: Boolean, reason: String?, fromIme: Boolean) {
            pulses.incrementAndGet()
        }
    }

    /**
     * The default vibrator from VibratorManager, which the shadow calls in these tests act on.
     */
    private fun vibrator() = activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    @Test
    @Config(shadows = [HapticCounter::class])
    fun sequencesPlayAPulsePerEntryAndANewOneCancelsTheLast() {
        shadowOf(vibrator()).setHasVibrator(true)
        // The sequence path under test is the one taken while the old device path is off.
        UnityVibrateBridge.setUseOldDevicePath(false)
        assertTrue(UnityVibrateBridge.init())
        assertTrue(UnityVibrateBridge.probeHaptic())
        // Counting starts at zero after init and probeHaptic, so any pulse they made is left out.
        HapticCounter.pulses.set(0)

        UnityVibrateBridge.registerSequence(1, intArrayOf(0, 0, 40, 80))
        UnityVibrateBridge.playSequence(1)
        // Four entries give four pulses: two arrive at once and the other two within 400 ms.
        assertEquals(2, HapticCounter.pulses.get())
        Thread.sleep(400)
        assertEquals(4, HapticCounter.pulses.get())

        // Six after 600 ms means these three calls add only two pulses between them.
        UnityVibrateBridge.playSequence(99)
        UnityVibrateBridge.playRaw(intArrayOf(0, 300))
        UnityVibrateBridge.playRaw(intArrayOf(0))
        Thread.sleep(600)
        assertEquals(6, HapticCounter.pulses.get())
    }

    @Test
    fun initNeedsAVibratorAndHapticFeedbackEnabled() {
        shadowOf(vibrator()).setHasVibrator(false)
        assertFalse(UnityVibrateBridge.init())
        shadowOf(vibrator()).setHasVibrator(true)
        Settings.System.putInt(activity.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)
        // A vibrator alone is not enough: with haptic feedback set to 0 in system settings, init
        // refuses.
        assertFalse(UnityVibrateBridge.init())
        Settings.System.putInt(activity.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)
        assertTrue(UnityVibrateBridge.init())
        shadowOf(vibrator()).setHasAmplitudeControl(true)
        // hasAmplitudeControl follows the vibrator's own capability.
        assertTrue(UnityVibrateBridge.hasAmplitudeControl())
    }

    @Test
    fun theOldDevicePathVibratesTheOneShot() {
        shadowOf(vibrator()).setHasVibrator(true)
        assertTrue(UnityVibrateBridge.init())
        assertTrue(UnityVibrateBridge.setUseOldDevicePath(true))
        UnityVibrateBridge.playRaw(intArrayOf(0))
        assertTrue(shadowOf(vibrator()).isVibrating)
        // On the old device path, playRaw([0]) starts a 40 ms one-shot directly on the vibrator.
        assertEquals(40L, shadowOf(vibrator()).milliseconds)
        // Turns the old path back off once the check is done.
        UnityVibrateBridge.setUseOldDevicePath(false)
    }
}
