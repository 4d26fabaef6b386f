/*
 * Tests how taps on MBMediaView are handled under Robolectric. A playing video enters full screen
 * and shows its sound and progress views, and a tap in full screen shows the full-screen UI. A
 * view that may not go full screen instead reports an ad click with its host context and a CLICK
 * media interaction.
 */
package com.mbridge.msdk.nativex.view

import android.app.Activity
import android.os.Looper
import android.view.View
import com.iab.omid.library.mmadbridge.adsession.media.InteractionType
import com.iab.omid.library.mmadbridge.adsession.media.MediaEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaViewClickListenerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun tap(view: View) {
        // Runs the main looper one second forward before each click, so tasks due within that
        // second run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    @Test
    fun tapsEnterFullScreenShowItsControlsOrClickTheAd() {
        val media = MBMediaView(activity)
        // A tap while nothing plays leaves the view out of full screen.
        tap(media)
        assertFalse(media.isFullScreen)
        media.playerView.playing = true
        tap(media)
        media.performClick()
        assertTrue(media.isFullScreen)
        assertEquals(2, media.halfScreenTouches)
        assertTrue(media.playerView.soundIndicatorShown && media.playerView.progressViewShown)

        tap(media)
        assertEquals(1, media.fullScreenUiShown)

        val inline = MBMediaView(activity).apply {
            allowFullScreen = false
            mediaEvents = MediaEvents()
        }
        tap(inline)
        assertSame(activity, inline.adClicks.single())
        assertEquals(listOf(InteractionType.CLICK), inline.mediaEvents.interactions)
        // After hostContext changes, the ad click carries the new context.
        inline.hostContext = activity.applicationContext
        tap(inline)
        assertSame(activity.applicationContext, inline.adClicks.last())
    }
}
