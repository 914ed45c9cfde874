package com.adgatemedia.sdk.network;

/** Stand-in for AdGate Media's com.adgatemedia.sdk.network.OnOfferWallLoadSuccess. */
public interface OnOfferWallLoadSuccess {
    void onOfferWallLoadSuccess();
}
