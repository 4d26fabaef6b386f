/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The video player inside the media view; a test sets whether it plays or loads. */
public class MediaViewPlayerView extends FrameLayout {
    public boolean playing;
    public boolean halfLoading;
    public boolean soundIndicatorShown;
    public boolean progressViewShown;

    public MediaViewPlayerView(Context context) {
        super(context);
    }

    public void showSoundIndicator(boolean show) {
        soundIndicatorShown = show;
    }

    public void showProgressView(boolean show) {
        progressViewShown = show;
    }

    public boolean halfLoadingViewisVisible() {
        return halfLoading;
    }

    public boolean isPlaying() {
        return playing;
    }
}
