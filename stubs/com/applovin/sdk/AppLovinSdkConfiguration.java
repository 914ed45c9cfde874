package com.applovin.sdk;

/** Stand-in for AppLovin's com.applovin.sdk.AppLovinSdkConfiguration: what the SDK was initialized with. */
public class AppLovinSdkConfiguration {
    final String mediationProvider;
    final String userIdentifier;

    AppLovinSdkConfiguration(String mediationProvider, String userIdentifier) {
        this.mediationProvider = mediationProvider;
        this.userIdentifier = userIdentifier;
    }
}
