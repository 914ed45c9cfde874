/*
 * Holds the Seldara offerwall SDK instance and its callback in static fields. initSeldara fetches
 * the SDK singleton, identifies the player by the device hash and registers a callback.
 * showOfferwall then opens the wall on the given activity.
 */
package ads;

import android.app.Activity;

import sdk.OfferwallCallback;
import sdk.OfferwallSdk;
import sdk.PlayerMetaData;
import app.reward.AppState;
import util.Logger;

/**
 * Seldara offerwall. initSeldara must run first, or showOfferwall reports false.
 */
public class SeldaraAd extends AdNetwork {
    private static OfferwallSdk offerwall;
    private static OfferwallCallback offerwallCallback;

    public static void initSeldara() {
        offerwall = OfferwallSdk.get();
        final PlayerMetaData playerMetaData = PlayerMetaData.Builder.withPlayerId(AppState.getInstance().getDevice().getDeviceHash()).build();
        offerwall.setPlayerMetaData(playerMetaData);

        // Every event is only logged; this class does not credit rewards or forward events to
        // AdManager's offerwall hooks.
        offerwallCallback = new OfferwallCallback() {
            @Override
            public void onOfferwallClosed() {
                Logger.log("treasurehunt", "SeldaraAd OfferWallCallback onOfferwallClosed");
            }

            @Override
            public void onOfferwallLoadingFailed(String msg) {
                Logger.log("treasurehunt", "SeldaraAd OfferWallCallback onOfferwallLoadingFailed " + msg);
            }

            @Override
            public void onOfferwallLoadingFinished() {
                Logger.log("treasurehunt", "SeldaraAd OfferWallCallback onOfferwallLoadingFinished");
            }

            @Override
            public void onOfferwallLoadingStarted() {
                Logger.log("treasurehunt", "SeldaraAd OfferWallCallback onOfferwallLoadingStarted");
            }

            @Override
            public void onOfferwallRewardReceived(int amount) {
                Logger.log("treasurehunt", "SeldaraAd OfferWallCallback onOfferwallRewardReceived");
            }
        };

        offerwall.registerOfferwallCallback(offerwallCallback);
    }

    /**
     * Returns true once the show call is made, which AdManager treats as a successful display.
     * Returns false only when initSeldara has not run.
     */
    public static boolean showOfferwall(Activity activity) {
        if (offerwall != null) {
            offerwall.showOfferwall(activity);
            return true;
        } else {
            return false;
        }
    }
}
