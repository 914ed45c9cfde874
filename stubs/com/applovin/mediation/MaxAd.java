package com.applovin.mediation;

/** Stand-in for AppLovin MAX's com.applovin.mediation.MaxAd: a served ad, its unit and the network that filled it. */
public class MaxAd {
    /** The network the stand-in's ads are filled by. */
    public static final String NETWORK = "AppLovin";
    private final String adUnitId;
    private final String networkName;

    public MaxAd(String adUnitId, String networkName) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }
}
