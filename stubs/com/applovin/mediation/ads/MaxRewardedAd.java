/*
 * Stand-in for the AppLovin MAX rewarded ad (not served; ad services are not rebuilt here). A load
 * always fills; a show on a live activity displays the ad, rewards the user, hides the ad and pays
 * its revenue, in that order, on the main thread. A show without a loaded ad, or on a finishing
 * activity, fails to display.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public final class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loaded;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            loaded = true;
            listener.onAdLoaded(ad(null));
        });
    }

    public void showAd(String placement, Activity activity) {
        mainHandler.post(() -> {
            MaxAd ad = ad(placement);
            if (!loaded || activity.isFinishing() || activity.isDestroyed()) {
                listener.onAdDisplayFailed(ad, error(-23, "Ad could not be displayed"));
                return;
            }
            loaded = false;
            listener.onAdDisplayed(ad);
            listener.onUserRewarded(ad, reward());
            listener.onAdHidden(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    private MaxAd ad(String placement) {
        return new MaxAd() {
            @Override public String getAdUnitId() { return adUnitId; }
            @Override public double getRevenue() { return 0.01; }
            @Override public String getNetworkName() { return "AppLovin"; }
            @Override public String getPlacement() { return placement; }
        };
    }

    private static MaxError error(int code, String message) {
        return new MaxError() {
            @Override public int getCode() { return code; }
            @Override public String getMessage() { return message; }
            @Override public String toString() { return "MaxError(code=" + code + ", message=" + message + ")"; }
        };
    }

    private static MaxReward reward() {
        return new MaxReward() {
            @Override public int getAmount() { return 1; }
            @Override public String getLabel() { return "reward"; }
        };
    }
}
