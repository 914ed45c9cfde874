package com.adcolony.sdk;

/** Stand-in for AdColony's com.adcolony.sdk.AdColonyInterstitial: a filled ad that expires once shown. */
public class AdColonyInterstitial {
    private final String zoneId;
    private boolean shown;

    AdColonyInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        if (shown) return false;
        shown = true;
        return true;
    }
}
