package com.ayetstudios.publishersdk.interfaces;

/** Stand-in for ayeT-Studios' offer activation callback. */
public interface ActivateOfferCallback {
    void onSuccess();
    void onFailed();
}
