package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk): initialization reports on the main looper. */
public class AppLovinSdk {
    private static AppLovinSdk instance;
    private String mediationProvider;
    private String userIdentifier;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        // The configuration here only echoes the provider and user id set beforehand; AppLovin's
        // holds values from its own setup, such as the country code.
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(sdk.mediationProvider, sdk.userIdentifier);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }
}
