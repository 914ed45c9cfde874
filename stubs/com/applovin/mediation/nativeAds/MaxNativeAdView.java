package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;

/**
 * Stand-in for AppLovin MAX's com.applovin.mediation.nativeAds.MaxNativeAdView: the binder's layout
 * (or a plain text view without one), filled with the served ad's network and unit.
 */
public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder != null) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        } else {
            addView(new TextView(context));
        }
    }

    void render(MaxAd ad) {
        TextView title = binder != null ? findViewById(binder.titleTextViewId) : (TextView) getChildAt(0);
        if (title != null) title.setText(ad.getNetworkName());
        TextView body = binder != null ? findViewById(binder.bodyTextViewId) : null;
        if (body != null) body.setText(ad.getAdUnitId());
    }
}
