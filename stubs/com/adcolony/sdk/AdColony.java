package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK (com.adcolony.sdk.AdColony): a request needs a zone and a listener;
 * it is accepted and filled on the main looper.
 */
public class AdColony {
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (zoneId == null || listener == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestFilled(new AdColonyInterstitial(zoneId)));
        return true;
    }
}
