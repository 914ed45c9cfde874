package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxRewardedAd: one instance per unit; a
 * load reports on the main looper; a show reports displayed and started, then, after the video's
 * length, completed, rewarded and hidden.
 */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd loadedAd;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loadedAd = new MaxAd(adUnitId, MaxAd.NETWORK);
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        if (ad == null || listener == null) return;
        loadedAd = null;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listener.onAdDisplayed(ad));
        handler.post(() -> listener.onRewardedVideoStarted(ad));
        handler.postDelayed(() -> {
            listener.onRewardedVideoCompleted(ad);
            // The stub always grants a reward of 0 with an empty label; AppLovin passes the reward
            // set up for the unit.
            listener.onUserRewarded(ad, new MaxReward(0, ""));
            listener.onAdHidden(ad);
        }, MaxInterstitialAd.DISPLAY_MILLIS);
    }
}
