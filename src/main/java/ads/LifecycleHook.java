package ads;

import android.app.Activity;

import app.reward.AppState;

/**
 * Stores the current activity and takes the rewarded placement from the
 * config when one is set.
 */
public class LifecycleHook extends AdNetwork {
    public static String rewardedPlacement = "rewarded_click";
    private static Activity activity;

    public static void init(Activity act) {
        activity = act;

        String placement = AppState.getInstance().getConfig().getUnityClick();
        // Only a non-empty config value replaces the default, so an empty one keeps
        // "rewarded_click".
        if(!placement.isEmpty()) rewardedPlacement = placement;
    }
}
