/*
 * Hosts one game view, sizes it to the full width and a height of min(width, height), and centres
 * it vertically. The bands above and below are filled with a tiled pattern, and a rotated border
 * bitmap is drawn along the game view's top and bottom edges, all scaled by width relative to a
 * 1080-pixel reference. Touch gestures that begin outside the game view are swallowed. Generic
 * pointer events are shifted into the game view's coordinates before they are passed on.
 */
package com.dorvelia.mergematchnative.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvelia.mergematchnative.R;

public final class GameViewportHost extends ViewGroup {
    private static final int BACKGROUND_COLOR = Color.rgb(0, 104, 177);
    /**
     * Widths are divided by this to get decorationScale, so a 1440-pixel-wide host gives 1440 /
     * 1080 ≈ 1.333.
     */
    private static final float REFERENCE_WIDTH = 1080f;
    /**
     * Distance in reference pixels by which each border is shifted away from the game view edge;
     * it is multiplied by decorationScale before use.
     */
    private static final float BORDER_SOLID_WIDTH = 11f;

    private final View gameView;
    private final Matrix patternMatrix = new Matrix();
    private final Paint patternPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader patternShader;
    private final Bitmap border;

    private float decorationScale = 1f;
    /**
     * Starts true, so events that arrive before any ACTION_DOWN are dropped.
     */
    private boolean ignoreGesture = true;

    public GameViewportHost(Context context, View gameView) {
        super(context);
        this.gameView = gameView;

        Bitmap pattern = BitmapFactory.decodeResource(getResources(), R.drawable.game_viewport_pattern);
        border = BitmapFactory.decodeResource(getResources(), R.drawable.game_viewport_border);
        // REPEAT on both axes lets the drawRect calls in onDraw tile the pattern over a band of
        // any size.
        patternShader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        patternPaint.setShader(patternShader);
        setBackgroundColor(BACKGROUND_COLOR);
        // ViewGroups skip onDraw by default, and the pattern bands are painted there.
        setWillNotDraw(false);

        addView(gameView);

        // Runs after addView, so the game view and any descendants it already has also stop
        // splitting multi-touch events across children.
        disablePointerSplitting(this);
    }

    private static void disablePointerSplitting(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        viewGroup.setMotionEventSplittingEnabled(false);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            disablePointerSplitting(viewGroup.getChildAt(i));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // On a 1080x2340 host the game view becomes 1080x1080; on a 2340x1080 host it becomes
        // 2340x1080 and leaves no bands.
        gameView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.min(width, height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int extraHeight = getHeight() - gameView.getMeasuredHeight();
        // The top band gets the odd pixel: extraHeight 1261 gives topOffset 631 and a 630-pixel
        // bottom band.
        int topOffset = extraHeight - extraHeight / 2;
        gameView.layout(0, topOffset, getWidth(), topOffset + gameView.getMeasuredHeight());
        if (changed) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scale is recomputed only when the width changes or on the first sizing, where oldh
        // is 0; height-only changes keep the current scale.
        if (w <= 0 || h <= 0 || (w == oldw && oldh > 0)) {
            return;
        }

        decorationScale = w / REFERENCE_WIDTH;
        patternMatrix.setScale(decorationScale, decorationScale);
        patternShader.setLocalMatrix(patternMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gameView.getWidth() <= 0 || gameView.getHeight() <= 0) {
            return;
        }

        // Only the two bands are painted, because the game view covers everything between them.
        canvas.drawRect(0f, 0f, getWidth(), gameView.getTop(), patternPaint);
        canvas.drawRect(0f, gameView.getBottom(), getWidth(), getHeight(), patternPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Borders are drawn after the children so they appear on top wherever they overlap the
        // game view.
        super.dispatchDraw(canvas);
        if (gameView.getWidth() <= 0 || gameView.getHeight() <= 0) {
            return;
        }

        // The top band height is passed as the height, so no top border is drawn when the game
        // view starts at y 0.
        drawBorder(canvas, gameView.getTop(), gameView.getTop(), true);
        drawBorder(canvas, gameView.getBottom(), getHeight() - gameView.getBottom(), false);
    }

    private void drawBorder(Canvas canvas, int top, int height, boolean rotated) {
        if (height <= 0) {
            return;
        }

        int save = canvas.save();
        // Together with save and restoreToCount, this keeps the clip and transform from leaking
        // into later drawing.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // The top border is anchored at the right edge and rotated 90° so the bitmap runs
        // downward; the bottom border is anchored at the left edge and rotated -90° so it runs
        // upward.
        canvas.translate(rotated ? getWidth() : 0f,
                top + (rotated ? -1 : 1) * BORDER_SOLID_WIDTH * decorationScale);
        canvas.rotate(rotated ? 90f : -90f);
        // After rotation the bitmap's x axis runs vertically and gets decorationScale, while its y
        // axis is stretched so the bitmap height spans the host width.
        canvas.scale(decorationScale, getWidth() / (float) border.getHeight());
        canvas.drawBitmap(border, 0f, 0f, borderPaint);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Gestures that start outside the game view are consumed without being forwarded.
        if (action == MotionEvent.ACTION_DOWN) {
            ignoreGesture = !contains(event.getX(), event.getY());
        }

        // Ignored events still report true, so the gesture stays targeted at this host and its
        // later events are dropped here too.
        boolean handled = ignoreGesture || super.dispatchTouchEvent(event);
        // Resetting after the gesture ends means the next ACTION_DOWN decides afresh.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ignoreGesture = true;
        }
        return handled;
    }

    @Override
    protected boolean dispatchGenericPointerEvent(MotionEvent event) {
        if (!contains(event.getX(), event.getY())) {
            return false;
        }

        // The copy is offset instead of the caller's event and is recycled whether dispatch
        // returns or throws.
        MotionEvent localEvent = MotionEvent.obtain(event);
        localEvent.offsetLocation(-gameView.getLeft(), -gameView.getTop());
        try {
            return gameView.dispatchGenericMotionEvent(localEvent);
        } finally {
            localEvent.recycle();
        }
    }

    private boolean contains(float x, float y) {
        // x starts at 0 because layout places the game view at left 0 across the full width.
        return x >= 0 && x < gameView.getWidth() && y >= gameView.getTop() && y < gameView.getBottom();
    }
}
