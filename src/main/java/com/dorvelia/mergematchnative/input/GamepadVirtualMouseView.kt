/*
 * Draws a translucent circular cursor over other content for gamepad pointer input, without taking
 * clicks, focus or accessibility. showCursor moves it, sets the pressed look and makes it visible,
 * while hideCursor makes it invisible. onDraw paints a black fill with a white outline, smaller
 * and more opaque while pressed.
 */
package com.dorvelia.mergematchnative.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.max

class GamepadVirtualMouseView(
    context: Context,
) : View(context) {
    companion object {
        private const val IDLE_RADIUS_DP = 12f
        private const val PRESSED_RADIUS_DP = 9f
        private const val OUTLINE_WIDTH_DP = 2f
        private const val IDLE_FILL_ALPHA = 0x59
        private const val IDLE_OUTLINE_ALPHA = 0x99
        private const val PRESSED_FILL_ALPHA = 0x8C
        private const val PRESSED_OUTLINE_ALPHA = 0xCC
    }

    private val density = resources.displayMetrics.density
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var cursorX = 0f
    private var cursorY = 0f
    private var isPressed = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = INVISIBLE
    }

    fun showCursor(x: Float, y: Float, pressed: Boolean) {
        cursorX = x
        cursorY = y
        isPressed = pressed
        visibility = VISIBLE
        invalidate()
    }

    fun hideCursor() {
        // Only a VISIBLE view is changed, so a GONE view stays GONE.
        if (visibility == VISIBLE) visibility = INVISIBLE
    }

    /**
     * Radius in pixels: at density 2.0 the idle cursor is 24 px and the pressed one 18 px.
     */
    private fun cursorRadius(): Float =
        (if (isPressed) PRESSED_RADIUS_DP else IDLE_RADIUS_DP) * density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = cursorRadius()
        val outlineWidth = OUTLINE_WIDTH_DP * density
        // The shared paint gets its style and color reset before each circle, so the fill and
        // outline settings never leak into each other.
        cursorPaint.style = Paint.Style.FILL
        cursorPaint.color = Color.argb(
            if (isPressed) PRESSED_FILL_ALPHA else IDLE_FILL_ALPHA,
            0,
            0,
            0,
        )
        canvas.drawCircle(cursorX, cursorY, radius, cursorPaint)

        cursorPaint.style = Paint.Style.STROKE
        cursorPaint.strokeWidth = outlineWidth
        cursorPaint.color = Color.argb(
            if (isPressed) PRESSED_OUTLINE_ALPHA else IDLE_OUTLINE_ALPHA,
            255,
            255,
            255,
        )
        // Insetting the stroke by half its width keeps the outline inside the fill's edge: with
        // radius 24 px and width 4 px it is drawn at 22 px and spans 20 to 24 px. The max call
        // keeps the radius from going negative.
        canvas.drawCircle(cursorX, cursorY, max(0f, radius - outlineWidth * 0.5f), cursorPaint)
    }
}
