package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/** Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView): a load shows the filling network's name. */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike AppLovin's banner, which shows the served creative, this stub shows only a text view
     * with the network name and never reports a failure.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = new MaxAd(adUnitId, MaxAd.NETWORK);
            TextView content = new TextView(getContext());
            content.setText(ad.getNetworkName());
            removeAllViews();
            addView(content);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }
}
