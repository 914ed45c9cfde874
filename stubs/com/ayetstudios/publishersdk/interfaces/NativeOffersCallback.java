package com.ayetstudios.publishersdk.interfaces;

import com.ayetstudios.publishersdk.models.NativeOfferResponse;

/** Stand-in for ayeT-Studios' native offer feed callback. */
public interface NativeOffersCallback {
    void onResult(boolean success, NativeOfferResponse response);
}
