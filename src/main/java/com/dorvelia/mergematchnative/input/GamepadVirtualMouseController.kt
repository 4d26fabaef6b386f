/*
 * Turns gamepad input into a synthetic touch. D-pad keys and joystick motion set direction values,
 * and updateMovement starts or stops a frame loop on the main handler that moves the cursor at a
 * fixed speed. Pressing A injects a DOWN at the cursor; moves made while it is held inject MOVE,
 * and release injects UP or CANCEL, all with the same down time. Touch from elsewhere, pause,
 * focus loss and destroy release any press and stop motion. While paused, both input handlers
 * decline events.
 */
package com.dorvelia.mergematchnative.input

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Gamepad virtual mouse: the sticks and the d-pad move a cursor drawn in the overlay over the game
 * view, and the A button taps where it stands. Taps reach the player through the injector in the
 * game view's own coordinates.
 */
class GamepadVirtualMouseController(
    private val gameView: View,
    private val overlayHost: FrameLayout,
    private val injector: (MotionEvent) -> Boolean,
) {
    companion object {
        private const val SPEED_DP_PER_SECOND = 600f
        private const val DEAD_ZONE = 0.2f
        private const val FRAME_MS = 16L
    }

    private val cursorView = GamepadVirtualMouseView(overlayHost.context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pixels per second: at density 2 it is 1200, so a full-tilt 16 ms frame moves 19.2 px.
     */
    private val speed = SPEED_DP_PER_SECOND * overlayHost.resources.displayMetrics.density

    // Cursor position in the game view's coordinates; NaN until the cursor is first shown.
    private var cursorX = Float.NaN
    private var cursorY = Float.NaN
    private var stickX = 0f
    private var stickY = 0f
    private var dpadX = 0
    private var dpadY = 0
    /**
     * True while a frame chain is posted; it keeps updateMovement from posting a second chain.
     */
    private var moving = false
    private var lastFrameTime = 0L

    // Down time of the press held with A, or -1 when none is held.
    private var pressDownTime = -1L
    private var active = true

    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Uses the real elapsed time, not FRAME_MS, so a late frame moves the cursor further
            // instead of slowing it.
            val seconds = (now - lastFrameTime) / 1000f
            lastFrameTime = now
            // Stick and d-pad add and are then clamped: stick 0.8 with d-pad right 1 gives 1.8,
            // which is held to 1.
            val dx = (stickX + dpadX).coerceIn(-1f, 1f)
            val dy = (stickY + dpadY).coerceIn(-1f, 1f)
            moveTo(cursorX + dx * speed * seconds, cursorY + dy * speed * seconds)
            if (moving) handler.postDelayed(this, FRAME_MS)
        }
    }

    init {
        overlayHost.addView(
            cursorView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    /** Takes gamepad d-pad keys and, while the cursor shows, the A button. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Declined events fall through to the other handlers, as happens while paused or for
        // keyboard keys.
        if (!active || !isGamepad(event)) return false
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return false
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> dpadX = if (down) -1 else 0
            KeyEvent.KEYCODE_DPAD_RIGHT -> dpadX = if (down) 1 else 0
            KeyEvent.KEYCODE_DPAD_UP -> dpadY = if (down) -1 else 0
            KeyEvent.KEYCODE_DPAD_DOWN -> dpadY = if (down) 1 else 0
            KeyEvent.KEYCODE_BUTTON_A -> {
                // With the cursor hidden and no press held, A is declined so it reaches the game
                // as an ordinary button.
                if (cursorView.visibility != View.VISIBLE && pressDownTime < 0) return false
                // Auto-repeat downs are consumed but do not start another press.
                if (event.repeatCount == 0) {
                    if (down) press() else release(MotionEvent.ACTION_UP)
                }
                return true
            }
            else -> return false
        }
        updateMovement()
        return true
    }

    /** Takes joystick motion: the left stick and the hat move the cursor while they are held. */
    fun handleGenericMotionEvent(event: MotionEvent): Boolean {
        if (!active || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return false
        stickX = deadZone(event.getAxisValue(MotionEvent.AXIS_X))
        stickY = deadZone(event.getAxisValue(MotionEvent.AXIS_Y))
        // Rounding turns the hat axes into the same -1, 0 or 1 steps that the d-pad keys use.
        dpadX = Math.round(event.getAxisValue(MotionEvent.AXIS_HAT_X))
        dpadY = Math.round(event.getAxisValue(MotionEvent.AXIS_HAT_Y))
        updateMovement()
        return true
    }

    /** Touch or mouse input from elsewhere hides the cursor and ends a held press. */
    fun notifyExternalPointerEvent(event: MotionEvent) {
        // Only pointer-class sources such as touch and mouse count; joystick events passed here
        // are ignored.
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return
        release(MotionEvent.ACTION_CANCEL)
        stop()
        cursorView.hideCursor()
    }

    fun pause() {
        release(MotionEvent.ACTION_CANCEL)
        stop()
        active = false
    }

    fun resume() {
        active = true
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            release(MotionEvent.ACTION_CANCEL)
            stop()
        }
    }

    fun destroy() {
        pause()
        overlayHost.removeView(cursorView)
    }

    private fun isGamepad(event: KeyEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK)

    private fun deadZone(value: Float): Float = if (abs(value) < DEAD_ZONE) 0f else value

    private fun updateMovement() {
        val wasMoving = moving
        moving = stickX != 0f || stickY != 0f || dpadX != 0 || dpadY != 0
        // Only the change from still to moving posts a frame; while already moving, the running
        // chain picks up the new direction.
        if (moving && !wasMoving) {
            showCursor()
            lastFrameTime = SystemClock.uptimeMillis()
            handler.postDelayed(frame, FRAME_MS)
        } else if (!moving) {
            handler.removeCallbacks(frame)
        }
    }

    private fun stop() {
        stickX = 0f
        stickY = 0f
        dpadX = 0
        dpadY = 0
        moving = false
        handler.removeCallbacks(frame)
    }

    private fun moveTo(x: Float, y: Float) {
        // Clamps to 0..width-1, for example 0..1079 for width 1080; a view with no size yet gives
        // 0..0.
        cursorX = x.coerceIn(0f, (gameView.width - 1).coerceAtLeast(0).toFloat())
        cursorY = y.coerceIn(0f, (gameView.height - 1).coerceAtLeast(0).toFloat())
        // A held press drags: each move sends a MOVE to the game.
        if (pressDownTime >= 0) inject(MotionEvent.ACTION_MOVE)
        showCursor()
    }

    private fun press() {
        pressDownTime = SystemClock.uptimeMillis()
        inject(MotionEvent.ACTION_DOWN)
        showCursor()
    }

    private fun release(action: Int) {
        if (pressDownTime < 0) return
        inject(action)
        pressDownTime = -1L
        // Redraws so the cursor loses its pressed look; a hidden cursor stays hidden.
        if (cursorView.visibility == View.VISIBLE) showCursor()
    }

    private fun showCursor() {
        // The first show places the cursor at the centre of the game view.
        if (cursorX.isNaN()) {
            cursorX = gameView.width / 2f
            cursorY = gameView.height / 2f
        }
        // The overlay covers the whole content, while the game view sits inside the viewport host.
        val game = IntArray(2).also { gameView.getLocationInWindow(it) }
        val overlay = IntArray(2).also { overlayHost.getLocationInWindow(it) }
        // Converts game-view coordinates to overlay coordinates: with the game view at window y
        // 420 and the overlay at 0, cursor y 540 is drawn at 960.
        cursorView.showCursor(cursorX + game[0] - overlay[0], cursorY + game[1] - overlay[1], pressDownTime >= 0)
    }

    private fun inject(action: Int) {
        // Every event of one press shares pressDownTime, so the game sees a single gesture; the
        // event is recycled right after, so the injector must not keep it.
        val event = MotionEvent.obtain(pressDownTime, SystemClock.uptimeMillis(), action, cursorX, cursorY, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        try {
            injector(event)
        } finally {
            event.recycle()
        }
    }
}
