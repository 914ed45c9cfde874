package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxInterstitialAd: a load fills the unit
 * and reports on the main looper; a show reports displayed, then, after the ad's display time,
 * hidden, and empties the unit.
 */
public class MaxInterstitialAd {
    /** How long a shown ad stays on screen before it is closed. */
    public static final long DISPLAY_MILLIS = 1000;
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd loadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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
        handler.postDelayed(() -> listener.onAdHidden(ad), DISPLAY_MILLIS);
    }

    public void destroy() {
        loadedAd = null;
        listener = null;
    }
}
