package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

/**
 * Stand-in for AppLovin MAX's com.applovin.mediation.nativeAds.MaxNativeAdLoader: a load fills the
 * given view (or a new plain one) and reports it on the main looper.
 */
public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Activity activity;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(MaxNativeAdView view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxNativeAdView adView = view != null ? view : new MaxNativeAdView(null, activity);
            MaxAd ad = new MaxAd(adUnitId, MaxAd.NETWORK);
            adView.render(ad);
            if (listener != null) listener.onNativeAdLoaded(adView, ad);
        });
    }

    public void destroy(MaxAd ad) {
    }
}
