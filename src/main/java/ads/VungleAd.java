/*
 * Plays a Vungle ad for the stored placement once the SDK is initialized and an ad is playable.
 * Otherwise, while no loading dialog is held, it starts a load and sets loadRequested.
 */
package ads;

import android.app.Activity;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleAd extends AdNetwork {
    private static androidx.appcompat.app.AlertDialog loadingDialog;
    private static boolean loadRequested;
    private static AdConfig adConfig;
    private static PlayAdCallback playCallback;
    private static LoadAdCallback loadCallback;
    private static String placementId;

    public static void showAd(Activity activity) {
        // Does nothing at all before the SDK is initialized.
        if(Vungle.isInitialized()) {
            if(Vungle.canPlayAd(placementId)) {
                Vungle.playAd(placementId, adConfig, playCallback);
                loadRequested = false;
            } else if(loadingDialog == null) {
                loadRequested = true;
                Vungle.loadAd(placementId, loadCallback);
            }
        }
    }
}
