/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.mbridge.msdk.widget;

import android.os.SystemClock;
import android.view.View;

/** Passes a click on only when the last one passed was at least DEBOUNCE_MS ago. */
public abstract class DebouncedClickListener implements View.OnClickListener {
    public static final long DEBOUNCE_MS = 500;

    private long lastClickTime = -DEBOUNCE_MS;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < DEBOUNCE_MS) {
            return;
        }
        lastClickTime = now;
        onDebouncedClick(view);
    }

    protected abstract void onDebouncedClick(View view);
}
