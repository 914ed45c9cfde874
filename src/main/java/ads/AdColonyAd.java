/*
 * Wraps one AdColony interstitial used as a rewarded video, held in static state shared by all
 * callers. requestAd asks the SDK for an ad only when none is ready. showAd either shows the ready
 * ad, counts it through AdManager.recordAdShown and requests the next one, or starts a 20-second
 * video wait and requests one with showPending set.
 */
package ads;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

import util.AppUtils;
import util.Logger;

public class AdColonyAd {
    private static String zoneId;
    private static AdColonyInterstitial interstitialAd;
    private static AdColonyInterstitialListener adListener;
    protected static boolean adAvailable;
    private static boolean showPending;
    private static Activity activity;

    public AdColonyAd() {
    }

    /**
     * Three-way state: 1 when a loaded, unexpired ad exists, 0 when the last request was accepted
     * but nothing is ready yet, -1 otherwise.
     */
    public static int getAdState() {
        if (isAdReady()) {
            return 1;
        } else {
            return adAvailable ? 0 : -1;
        }
    }

    public static boolean isAdReady() {
        return interstitialAd != null && !interstitialAd.isExpired();
    }

    public static void requestAd() {
        if (!isAdReady()) {
            Logger.log("treasurehunt", "AdcolonyAd requestRewardedVideo");
            adAvailable = AdColony.requestInterstitial(zoneId, adListener);
        }
    }

    public static void showAd(Activity activity) {
        AdColonyAd.activity = activity;
        if (!isAdReady()) {
            if (AppUtils.startWaiting(activity, AppUtils.WAIT_VIDEO, 20000)) {
                showPending = true;
                requestAd();
            }
        } else {
            interstitialAd.show();
            // Dropping the shown ad makes isAdReady false, so the requestAd below fetches a fresh
            // ad instead of returning early.
            interstitialAd = null;
            showPending = false;
            AdManager.recordAdShown("adcolony", "video");
            requestAd();
        }
    }
}
