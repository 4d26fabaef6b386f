/*
 * Drives UnityPlayerActivity through Robolectric and checks what the player records: lifecycle
 * calls, injected events and the last intent. The tests cover how the game view sits in its
 * viewport between bands, how touch and mouse coordinates are shifted, when Vulkan is forced, how
 * the gamepad cursor taps, where a new intent goes, and the refresh-rate callback.
 */
package com.dorvelia.mergematch

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.GameHarness.player
import com.dorvelia.mergematchnative.viewport.GameViewportHost
import com.google.firebase.messaging.MessageForwardingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityPlayerActivityTest {
    /**
     * A single-pointer event at (x, y) with both times set to now, tagged with the given source so
     * the activity routes it as touch, mouse or trackball.
     */
    private fun motion(action: Int, x: Float, y: Float, source: Int): MotionEvent {
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, x, y, 0).apply { this.source = source }
    }

    /**
     * A joystick ACTION_MOVE whose only set axis is X; Y stays 0, so the cursor moves straight
     * sideways. The event is built from pointer properties and coords because the short obtain
     * form cannot set an axis.
     */
    private fun stick(x: Float): MotionEvent {
        val properties = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) })
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 1, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
    }

    /**
     * Device id 1 and source gamepad make the controller treat it as a gamepad key; repeat count 0
     * makes each down a fresh press.
     */
    private fun gamepadKey(action: Int, code: Int) = KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)

    private fun buttonA(action: Int) = gamepadKey(action, KeyEvent.KEYCODE_BUTTON_A)

    private fun content(activity: UnityPlayerActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Content holds the viewport host at index 0 and the overlay at index 1; the cursor view is
     * the overlay's first child.
     */
    private fun cursorView(activity: UnityPlayerActivity): View = (content(activity).getChildAt(1) as FrameLayout).getChildAt(0)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launchShowsTheGameSquareAndCentredBetweenPatternedBands() {
        val activity = launch().get()
        val host = content(activity).getChildAt(0) as GameViewportHost
        val game = player(activity).view
        assertTrue(game.parent === host)
        assertEquals(host.width, game.width)
        // The game view is square: a 1080 by 1920 host gives a 1080 by 1080 game view.
        assertEquals(minOf(host.width, host.height), game.height)
        val extra = host.height - game.height
        // With 840 spare rows the top is 840 − 420 = 420; with an odd 841 it is 421, so the odd
        // row goes above.
        assertEquals(extra - extra / 2, game.top)

        val bitmap = Bitmap.createBitmap(host.width, host.height, Bitmap.Config.ARGB_8888)
        host.draw(Canvas(bitmap))
        // Row 2 falls in the outer band and game.top − 3 just above the game view; each is checked
        // for its own band colour.
        assertEquals(Color.rgb(240, 196, 32), bitmap.getPixel(host.width / 2, 2))
        assertEquals(Color.rgb(200, 40, 60), bitmap.getPixel(host.width / 2, game.top - 3))

        // A touch that starts outside the game view never reaches it; inside, it arrives shifted.
        val touches = mutableListOf<Float>()
        game.setOnTouchListener { _, event -> touches.add(event.y); true }
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10f, 1f, InputDevice.SOURCE_TOUCHSCREEN))
        // The UP lands inside the game view, but it belongs to a gesture that started outside, so
        // it is not delivered either.
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 10f, game.top + 5f, InputDevice.SOURCE_TOUCHSCREEN))
        assertTrue(touches.isEmpty())
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10f, game.top + 5f, InputDevice.SOURCE_TOUCHSCREEN))
        // A host y of top + 5 arrives as 5, in the game view's own coordinates.
        assertEquals(listOf(5f), touches)
    }

    @Test
    fun mousePointerEventsArriveInGameCoordinates() {
        val activity = launch().get()
        val game = player(activity).view
        val hovers = mutableListOf<Float>()
        game.setOnGenericMotionListener { _, event -> hovers.add(event.y); true }
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, 10f, 1f, InputDevice.SOURCE_MOUSE))
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, 10f, game.top + 7f, InputDevice.SOURCE_MOUSE))
        // Only the scroll inside the game view is delivered, shifted by game.top to 7.
        assertEquals(listOf(7f), hovers)
    }

    /** Robolectric answers every versioned feature query with false; this one knows the dEQP level. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class DeqpLevelShadow : ShadowApplicationPackageManager() {
        companion object {
            /**
             * The reported level, set by each test before launch.
             */
            var level = 0
        }

        /**
         * Any other feature, or a version above level, answers false.
         */
        @Implementation
        override fun hasSystemFeature(name: String, version: Int): Boolean =
            name == "android.software.vulkan.deqp.level" && level >= version
    }

    @Test
    @Config(shadows = [DeqpLevelShadow::class])
    fun vulkanIsForcedOnlyWhenTheDeqpLevelQualifies() {
        // At this level the activity keeps the unity extra as given and records
        // deqp_not_qualified.
        DeqpLevelShadow.level = 0x07e80300
        val plain = launch(Intent().putExtra("unity", "-screen-quality High")).get()
        assertEquals("-screen-quality High", plain.intent.getStringExtra("unity"))
        assertTrue(plain.graphicsApiSelection.contains("reason=deqp_not_qualified"))

        DeqpLevelShadow.level = 0x07e80301
        val vulkan = launch(Intent().putExtra("unity", "-screen-quality High")).get()
        // One step higher, -force-vulkan is appended after a space to the existing unity
        // arguments.
        assertEquals("-screen-quality High -force-vulkan", vulkan.intent.getStringExtra("unity"))
        assertTrue(vulkan.graphicsApiSelection.contains("reason=deqp_supported, selected=forced_vulkan"))
    }

    @Test
    fun lifecycleAndInputReachThePlayer() {
        val controller = launch()
        val activity = controller.get()
        val player = player(activity)
        // Clears the calls made during launch, so the list holds only what follows.
        player.calls.clear()
        controller.pause().resume()
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        activity.onLowMemory()
        activity.onWindowFocusChanged(false)
        // Rotation does not recreate the activity; the same instance passes configurationChanged
        // to the player.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertTrue(controller.get() === activity)
        // The two trim calls and onLowMemory together yield two lowMemory entries.
        assertEquals(listOf("pause", "resume", "lowMemory", "lowMemory", "windowFocusChanged:false", "configurationChanged"),
            player.calls)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q))
        // This characters-form KeyEvent has action ACTION_MULTIPLE and is injected like the plain
        // key.
        activity.dispatchKeyEvent(KeyEvent(0, "text", 0, 0))
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, 1f, 1f, InputDevice.SOURCE_TRACKBALL))
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_MULTIPLE),
            player.injectedEvents.filterIsInstance<KeyEvent>().map { it.action })
        // The trackball move is injected as one MotionEvent rather than taken by the gamepad
        // controller.
        assertEquals(1, player.injectedEvents.filterIsInstance<MotionEvent>().size)

        controller.destroy()
        assertEquals("destroy", player.calls.last())
        // After destroy, content has no overlay at index 1.
        assertNull(content(activity).getChildAt(1))
    }

    @Test
    fun gamepadMovesTheCursorAndTapsThroughThePlayer() {
        val controller = launch()
        val activity = controller.get()
        val player = player(activity)
        val game = player.view
        val cursor = cursorView(activity)
        // The cursor stays invisible until gamepad input first moves it.
        assertEquals(View.INVISIBLE, cursor.visibility)

        assertTrue(activity.dispatchGenericMotionEvent(stick(1f)))
        // Stick input shows the cursor at once, before any frame runs.
        assertEquals(View.VISIBLE, cursor.visibility)
        // 100 ms of frames move the cursor right from the centre; stick(0f) then stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.dispatchGenericMotionEvent(stick(0f))

        assertTrue(activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_DOWN)))
        assertTrue(activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_UP)))
        val taps = player.injectedEvents.filterIsInstance<MotionEvent>()
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), taps.map { it.actionMasked })
        assertTrue(taps[0].x > game.width / 2f)
        // The stick had no Y, so the tap stays on the centre row.
        assertEquals(game.height / 2f, taps[0].y)

        // A real touch hides the cursor, and A then goes to the game as a plain button.
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10f, game.top + 5f, InputDevice.SOURCE_TOUCHSCREEN))
        assertEquals(View.INVISIBLE, cursor.visibility)
        // With the cursor hidden the controller declines A, and the activity injects it as a key
        // event.
        activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_DOWN))
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, (player.injectedEvents.last() as KeyEvent).keyCode)
        activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_UP))

        // Pause ends a press that is held.
        activity.dispatchGenericMotionEvent(stick(0.5f))
        // The push to 0.5, above the dead zone, showed the cursor again; returning to 0 stops it,
        // so A is a touch press once more.
        activity.dispatchGenericMotionEvent(stick(0f))
        player.injectedEvents.clear()
        activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_DOWN))
        controller.pause()
        // pause releases the held press with CANCEL rather than UP.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL),
            player.injectedEvents.filterIsInstance<MotionEvent>().map { it.actionMasked })
    }

    @Test
    fun gamepadDpadMovesTheCursorWhileHeld() {
        val activity = launch().get()
        val player = player(activity)
        assertTrue(activity.dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        // 100 ms at 600 dp per second is about 60 dp upward, well past the 30-pixel margin checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)))
        // Frames after the key's release must not move the cursor any further, and x stays on the
        // centre column.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.dispatchKeyEvent(buttonA(KeyEvent.ACTION_DOWN))
        // A must inject exactly one touch, its DOWN.
        val tap = player.injectedEvents.filterIsInstance<MotionEvent>().single()
        assertEquals(player.view.width / 2f, tap.x)
        assertTrue(tap.y < player.view.height / 2f - 30)
    }

    @Test
    fun newIntentGoesToThePlayerThenToMessaging() {
        val controller = launch()
        val intent = Intent().putExtra("gcm.notification.body", "hello").setData(Uri.parse("mergematch://inbox"))
        controller.newIntent(intent)
        // The player receives the very same intent object first.
        assertEquals("newIntent", player(controller.get()).calls.last())
        assertTrue(player(controller.get()).lastIntent === intent)
        // Next, the activity starts MessageForwardingService with the RECEIVE action, carrying the
        // extras and data over.
        val forwarded = shadowOf(controller.get()).nextStartedService
        assertEquals(MessageForwardingService::class.java.name, forwarded.component!!.className)
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
        assertEquals("hello", forwarded.getStringExtra("gcm.notification.body"))
        assertEquals(intent.data, forwarded.data)
    }

    @Test
    fun refreshRateCallbackIsAddedToTheUnitySurface() {
        val activity = launch().get()
        // The Unity surface is the first child of the player's view.
        val surface = (player(activity).view as ViewGroup).getChildAt(0) as android.view.SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        val before = holder.callbacks.size
        activity.SetRefreshRateTo60()
        // Only a change in the callback count is checked, which shows a callback was added to the
        // holder.
        assertNotEquals(before, holder.callbacks.size)
    }
}
