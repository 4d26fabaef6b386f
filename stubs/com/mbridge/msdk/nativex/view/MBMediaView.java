/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.iab.omid.library.mmadbridge.adsession.media.MediaEvents;

import java.util.ArrayList;
import java.util.List;

/** The ad's media view: it holds the player and handles its own taps with MediaViewClickListener. */
public class MBMediaView extends FrameLayout {
    public boolean isFullScreen;
    public boolean allowFullScreen = true;
    public View overlayView;
    public Context hostContext;
    public MediaEvents mediaEvents;
    public final MediaViewPlayerView playerView;
    public int halfScreenTouches;
    public int fullScreenUiShown;
    public final List<Context> adClicks = new ArrayList<>();

    public MBMediaView(Context context) {
        super(context);
        playerView = new MediaViewPlayerView(context);
        addView(playerView);
        setOnClickListener(new MediaViewClickListener(this));
    }

    public void handleHalfScreenTouch() {
        halfScreenTouches++;
    }

    public void enterFullScreen() {
        isFullScreen = true;
    }

    public void showFullScreenUi() {
        fullScreenUiShown++;
    }

    public void performAdClick(Context context) {
        adClicks.add(context);
    }
}
