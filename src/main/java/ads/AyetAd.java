/*
 * Wraps the Ayet SDK. initAyet starts the SDK once, keyed to the device hash. showOfferwall opens
 * the offerwall only after the SDK is initialized and reports whether it did.
 */
package ads;

import android.app.Activity;

import app.reward.AppState;

import com.ayetstudios.publishersdk.AyetSdk;

public class AyetAd extends AdNetwork {
    public static boolean showOfferwall(Activity activity) {
        if(AyetSdk.isInitialized()) {
            AyetSdk.showOfferwall(activity.getApplication(), "offerwall");
            return true;
        } else
            return false;
    }

    public static void initAyet(Activity activity) {
        if (!AyetSdk.isInitialized()) {
            AyetSdk.init(activity.getApplication(), AppState.getInstance().getDevice().getDeviceHash());
        }
    }
}
