/*
 * Routes a debounced click on a media view to one of three outcomes: entering full screen, showing
 * full-screen controls, or an ad click with a reported interaction event. The sound indicator and
 * progress view are always shown first. Any throwable is logged, not propagated.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.SdkLogger;
import com.mbridge.msdk.widget.DebouncedClickListener;

final class MediaViewClickListener extends DebouncedClickListener {
    final MBMediaView mediaView;

    MediaViewClickListener(MBMediaView mediaView) {
        this.mediaView = mediaView;
    }

    @Override
    protected final void onDebouncedClick(View view) {
        try {
            if (!this.mediaView.isFullScreen) {
                this.mediaView.handleHalfScreenTouch();
            }
            this.mediaView.playerView.showSoundIndicator(true);
            this.mediaView.playerView.showProgressView(true);
            // In the inline player with no overlay attached, a click switches to full screen
            if (this.mediaView.allowFullScreen && !this.mediaView.isFullScreen && (this.mediaView.overlayView == null || this.mediaView.overlayView.getParent() == null)) {
                // Full screen is entered only while playing with the half-screen loading view
                // hidden; otherwise the click is just logged.
                if (!this.mediaView.playerView.halfLoadingViewisVisible() && this.mediaView.playerView.isPlaying()) {
                    this.mediaView.enterFullScreen();
                } else {
                    SdkLogger.b("MBMediaView", "is loading or no playing return;");
                }
            } else if (this.mediaView.isFullScreen) {
                SdkLogger.b("MBMediaView", "fullScreenShowUI");
                this.mediaView.showFullScreenUi();
            } else {
                // The stored host context is preferred over the clicked view's own context.
                if (this.mediaView.hostContext != null) {
                    this.mediaView.performAdClick(this.mediaView.hostContext);
                } else {
                    this.mediaView.performAdClick(view.getContext());
                }
                // The click interaction is reported only when media events exist.
                if (this.mediaView.mediaEvents != null) {
                    this.mediaView.mediaEvents.adUserInteraction(InteractionType.CLICK);
                }
            }
        } catch (Throwable th) {
            SdkLogger.b("MBMediaView", th.getMessage(), th);
        }
    }
}
