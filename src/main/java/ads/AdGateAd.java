/*
 * Opens the AdGate offerwall for the current device. The SDK is initialized once, then each show
 * request loads the wall and displays it only after loading succeeds, reporting load, close and
 * failure back to AdManager.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.adgatemedia.sdk.classes.AdGateMedia;
import com.adgatemedia.sdk.network.OnOfferWallLoadFailed;
import com.adgatemedia.sdk.network.OnOfferWallLoadSuccess;

import java.util.HashMap;

import app.reward.AppState;
import util.Logger;

public class AdGateAd extends AdNetwork {
    public static void initSdk(Context context) {
        AdGateMedia.initializeSdk(context);
    }

    public static boolean showOfferwall(final Activity activity) {
        HashMap map = new HashMap();
        map.put("s2", "offerwall");
        // The device hash identifies the user to the wall, and the s2 extra tags the request as
        // offerwall.
        AdGateMedia.getInstance().loadOfferWall(activity, "YOUR_ADGATE_WALL_CODE", AppState.getInstance().getDevice().getDeviceHash(), map,new OnOfferWallLoadSuccess() {
            public void onOfferWallLoadSuccess() {
                Logger.log("treasurehunt", "AdgateAd onOfferWallLoadSuccess");
                AdManager.onOfferwallLoaded("adgate");
                AdGateMedia.getInstance().showOfferWall(activity, new AdGateMedia.OnOfferWallClosed() {
                    public void onOfferWallClosed() {
                        AdManager.onOfferwallClosed("adgate");
                    }
                });
            }
        }, new OnOfferWallLoadFailed() {
            public void onOfferWallLoadFailed(String error) {
                Logger.log("treasurehunt", "AdgateAd onOfferWallLoadFailed");
                AdManager.onOfferwallLoadFailed("adgate");
            }
        });
        // Returns true at once because loading is asynchronous; a failure arrives later through
        // onOfferwallLoadFailed.
        return true;
    }
}
