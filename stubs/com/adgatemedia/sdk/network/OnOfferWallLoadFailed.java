package com.adgatemedia.sdk.network;

/** Stand-in for AdGate Media's com.adgatemedia.sdk.network.OnOfferWallLoadFailed. */
public interface OnOfferWallLoadFailed {
    void onOfferWallLoadFailed(String error);
}
