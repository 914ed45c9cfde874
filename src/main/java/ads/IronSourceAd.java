/*
 * Sets up the IronSource SDK for the offerwall, interstitial, rewarded video and banner units, and
 * shows the offerwall on request. initIronSource registers offerwall, rewarded video and log
 * listeners that only write log lines, then sets the user id, then calls IronSource.init.
 * showOfferwall works only after that init has made an offerwall available.
 */
package ads;

import android.app.Activity;

import app.reward.AppState;
import util.Logger;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceAd {
    /**
     * Returns true only when the SDK reports an offerwall available and show was requested.
     * Otherwise nothing is shown and the caller gets false. The activity argument is not used.
     */
    public static boolean showOfferwall(Activity activity) {
        if(IronSource.isOfferwallAvailable()) {
            IronSource.showOfferwall();
            return true;
        } else
            return false;
    }

    /**
     * Key passed to init only when the config's IronSource key is empty.
     */
    private static String appKey = "";

    public static void initIronSource(Activity activity) {

        // Every offerwall callback only writes a log line. No credits or app state change in this
        // listener.
        IronSource.setOfferwallListener(new OfferwallListener() {
            @Override
            public void onOfferwallOpened() {
                Logger.log("treasurehunt", "IronSourceAd onOfferwallOpened");
            }

            @Override
            public void onOfferwallShowFailed(IronSourceError ironSourceError) {
                Logger.log("treasurehunt", "IronSourceAd onOfferwallShowFailed");
            }

            @Override
            public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
                Logger.log("treasurehunt", "IronSourceAd onOfferwallAdCredited");
                return false;
            }

            @Override
            public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
                Logger.log("treasurehunt", "IronSourceAd onGetOfferwallCreditsFailed");
            }

            @Override
            public void onOfferwallClosed() {
                Logger.log("treasurehunt", "IronSourceAd onOfferwallClosed");
            }

            @Override
            public void onOfferwallAvailable(boolean isAvailable) {
                Logger.log("treasurehunt", "IronSourceAd onOfferwallAvailable " + isAvailable);
            }
        });

        // The rewarded video callbacks likewise only log, so no reward is granted through this
        // path.
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdClosed");
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAvailabilityChanged " + available);
            }

            @Override
            public void onRewardedVideoAdStarted() {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdStarted");
            }

            @Override
            public void onRewardedVideoAdEnded() {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdEnded");
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdRewarded");
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdShowFailed");
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                Logger.log("treasurehunt", "IronSourceAd onRewardedVideoAdClicked");
            }
        });

        // Identifies the user by the device hash from app state, the same value NativeAdHelper
        // gives AppLovin. It is set before IronSource.init runs below.
        IronSource.setUserId(AppState.getInstance().getDevice().getDeviceHash());

        // Forwards SDK log output, with its tag and level, to the app logger.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int level) {
                Logger.log("treasurehunt", "IronSourceAd onLog " + ironSourceTag + " " + message + " " + level);
            }
        });

        // Starts from the field and switches to the config key when the config value is non-empty.
        // The config is read twice for this.
        String iSAppKey = appKey;
        if(!AppState.getInstance().getConfig().getIronSourceAppKey().isEmpty()) iSAppKey = AppState.getInstance().getConfig().getIronSourceAppKey();
        // Starts all four ad units in one call. The listeners above are registered before this
        // call, so callbacks raised during init reach them.
        IronSource.init(activity, iSAppKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
    }
}
