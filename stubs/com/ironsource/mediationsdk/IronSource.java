package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ironSource SDK (com.ironsource.mediationsdk.IronSource): init with the
 * OFFERWALL unit makes the offerwall available; showing it opens a plain dialog for the user id on
 * the init activity and reports opened and, when it is dismissed, closed.
 */
public class IronSource {
    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static OfferwallListener offerwallListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static LogListener logListener;
    private static String userId;
    private static WeakReference<Activity> activityRef;
    private static boolean offerwallAvailable;

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        activityRef = new WeakReference<>(activity);
        List<AD_UNIT> units = Arrays.asList(adUnits);
        if (logListener != null) logListener.onLog(IronSourceLogger.IronSourceTag.API, "init " + appKey + " " + units, 0);
        offerwallAvailable = units.contains(AD_UNIT.OFFERWALL);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (offerwallListener != null) offerwallListener.onOfferwallAvailable(offerwallAvailable);
            if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(units.contains(AD_UNIT.REWARDED_VIDEO));
        });
    }

    public static boolean isOfferwallAvailable() {
        return offerwallAvailable && activityRef.get() != null;
    }

    public static void showOfferwall() {
        Activity activity = activityRef.get();
        new AlertDialog.Builder(activity).setTitle("ironSource offerwall").setMessage(userId)
                .setOnDismissListener(d -> offerwallListener.onOfferwallClosed()).show();
        offerwallListener.onOfferwallOpened();
    }
}
