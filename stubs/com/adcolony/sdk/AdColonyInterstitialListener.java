package com.adcolony.sdk;

/** Stand-in for AdColony's com.adcolony.sdk.AdColonyInterstitialListener. */
public abstract class AdColonyInterstitialListener {
    /**
     * AdColony's own class also has non-abstract callbacks such as onRequestNotFilled; only this
     * one exists here.
     */
    public abstract void onRequestFilled(AdColonyInterstitial ad);
}
