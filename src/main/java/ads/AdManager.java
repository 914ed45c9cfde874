/*
 * Static hub that routes ad loading, display and SDK callbacks between the app's screens and the
 * network wrappers. Interstitial, rewarded, banner and native ads go through NativeAdHelper, while
 * offerwalls are dispatched by network name to per-network classes. Daily, repeat and cooldown
 * limits come from the server config and are checked against counters and timestamps in the user
 * state, which the display callbacks update. setMainActivity must run before the offerwall and
 * check-in paths, which use the stored activity. initTimer must run before refreshNetworks, which
 * walks the list that initTimer builds.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.common.util.ArrayUtils;
import com.quavifen.RocketApplication;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.NumberActivity;
import com.yiqing.spacetreasure.R;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.EventNames;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import analytics.ApiManager;
import tracking.EventTracker;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AdManager {

    public static final String[] rewardedVideoNetworks = { "adcolony", };
    public static final String[] offerwallNetworks = { "seldara", "tapjoy", "ironsource", "adgate", "ayet", };
    /**
     * Offerwalls that, once shown, start a 20-second offerwall wait that onOfferwallLoaded or
     * onOfferwallLoadFailed ends.
     */
    public static final String[] timedOfferwallNetworks = { "tapjoy", "adgate", };
    /**
     * A configured ad name gets a NetworkState only if it also appears in this list.
     */
    public static final String[] initNetworks = { "facebook", "adcolony", "vungle", "unity", "applovin", };
    public static final String[] noNetworks = new String[] { };

    private static Activity mainActivity;
    private static Timer adTimer;
    private static Timer timeoutTimer;
    private static int initialDelayMs = 3000;
    private static boolean adNetworkInitialized = false;
    private static boolean offerwallInitialized = false;
    private static int lastLoadedIndex = -1;
    private static ArrayList<String> pendingAdList = new ArrayList<String>();
    /// network name -> NetworkState
    private static Map<String, NetworkState> networkStates;
    private static ArrayList<String> loadedNetworks;
    private static String lastAdName = "";
    private static Comparator<String> networkComparator;
    private static String lastOfferwallName = "";
    /**
     * True from a click interstitial's display until one second after it closes.
     */
    private static boolean clickAdOpen;
    /**
     * Armed on each click interstitial display; the first click after that pays coins and clears
     * it, so one display pays at most once.
     */
    private static boolean clickAdPending;
    private static int checkTimeoutMs = 30 * 1000;
    private static int pollIntervalMs = 500;
    /**
     * Makes the start-up batch of ad requests in loadAdOnAppStart run only once.
     */
    private static boolean appStartLoaded = false;
    private static long delayMs = 5000L;

    /**
     * Maps internal ad types to the suffix used in per-network counter keys; for example
     * interstitialClick on applovin gives the key applovin_click.
     */
    public static Map<String, String> adTypeNames = new HashMap<String, String>() {{
        put("interstitialClick", "click");
        put("interstitialWheel", "wheel");
        put("rewardedVideo", "video");
    }};

    public static void initAdNetwork(Activity activity) {
        Logger.log("treasurehunt", "AdMgr initAdNetwork");
        adNetworkInitialized = true;
        NativeAdHelper.initialize(activity);
        NativeAdHelper.initAds(activity);
    }

    /**
     * Keeps the server's ad order but drops names missing from initNetworks. A name listed twice
     * in the config is added to loadedNetworks twice but maps to one NetworkState, because the
     * second put replaces the first.
     */
    private static void initNetworkStates() {
        loadedNetworks = new ArrayList<>();
        networkStates = new HashMap<>();
        List<String> networks = AppState.getInstance().getConfig().getAds();
        List<String> initNetworkList = Arrays.asList(initNetworks);
        for (int i = 0; i < networks.size(); ++i) {
            String name = networks.get(i);
            if (initNetworkList.contains(name)) {
                loadedNetworks.add(name);
                NetworkState state = new NetworkState(name);
                networkStates.put(name, state);
            }
        }

        // Orders network names by ascending NetworkState.getState(); both names must be keys of
        // networkStates.
        networkComparator = new Comparator<String>() {
            public int compare(String a, String b) {
                NetworkState stateA = networkStates.get(a);
                NetworkState stateB = networkStates.get(b);
                int retry1 = stateA.getState();
                int retry2 = stateB.getState();
                if (retry1 < retry2) {
                    return -1;
                } else if (retry1 > retry2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
    }

    public static String getClickAdNetwork() { return NativeAdHelper.getClickAdNetwork(); }

    /**
     * Calling this again replaces the timer reference and rebuilds both network tables from the
     * current config.
     */
    public static void initTimer() {
        adTimer = new Timer();
        initNetworkStates();
    }

    public static void setupOfferwall(Activity activity) {
    }

    public static void setMainActivity(Activity activity) {
        Logger.log("treasurehunt", "AdMgr setMainActivity");
        mainActivity = activity;
        LifecycleHook.init(mainActivity);
        ActivityHolder.setActivity(activity);
        NativeAdHelper.setActivity(activity);
    }

    public static void onAdNetworkInitialized(String network, boolean success) {
        Logger.log("treasurehunt", "AdMgr onAdNetworkInitialized " + network + " " + success);
        // Only a successful applovin init starts the start-up loads; other networks and failures
        // are just logged.
        if (network.equals("applovin") && success) {
            AdManager.loadAdOnAppStart();
        }
    }

    public static void onDestroy() {
        Logger.log("treasurehunt", "AdMgr onDestroy");
        if (adNetworkInitialized) {
            adNetworkInitialized = false;
        }
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public static void onPause() {
    }

    public static void onStop() {
    }

    public static void onResume() {
    }

    public static void onStart() {
    }

    public static void releaseAds() {
    }

    public static boolean isAdReady() {
        return NativeAdHelper.isClickReady();
    }

    public static void showRewardedVideo(Activity activity) {
        // The video quota here is the total across all networks, under the key "video". For
        // example, with a limit of 5 and 5 videos watched, a toast is shown and no ad is
        // requested.
        int offerNum = AppState.getInstance().getConfig().getOfferNum("video");
        int clicks = AppState.getInstance().getUser().getKeyedClicks("video");
        if (clicks >= offerNum) {
            Toast.makeText(activity, R.string.tips_no_video_today, Toast.LENGTH_LONG).show();
            return;
        }

        NativeAdHelper.showRewardedAd();
    }

    public static void showVideoAdOf(String networkName, Activity activity) {
        // Same quota check as above, but per network. The watch-video event is logged with result
        // 1 after the dispatch, including for unknown names that only log an error.
        int offerNum = AppState.getInstance().getConfig().getOfferNum(networkName, "video");
        int clicks = AppState.getInstance().getUser().getTypedClicks(networkName, "video");
        if (clicks >= offerNum) {
            Toast.makeText(activity, R.string.tips_no_video_today, Toast.LENGTH_LONG).show();
            return;
        }

        switch (networkName) {
            case "applovin":
                NativeAdHelper.showRewardedAd();
                break;
            case "vungle":
                VungleAd.showAd(activity);
                break;
            case "adcolony":
                AdColonyAd.showAd(activity);
                break;
            default:
                Logger.log("treasurehunt", "AdMgr showRewardedVideo: adNetwork error.");
                break;
        }

        Map<String, String> props = new HashMap<>();
        props.put("name", networkName);
        props.put("result", "1");
        EventTracker.logEventWithParams(EventNames.eventWatchVideo, props);
    }

    public static void showOfferwall(String networkName, Activity activity) {
        // Offerwall opens are limited per network under the "app" type; at or above the limit only
        // a toast is shown.
        int clicks = AppState.getInstance().getUser().getTypedClicks(networkName, "app");
        int offerNum = AppState.getInstance().getConfig().getOfferNum(networkName, "app");
        if (clicks >= offerNum) {
            Toast.makeText(activity, R.string.tips_no_app_today, Toast.LENGTH_LONG).show();
            return;
        }

        boolean shown = false;
        switch (networkName) {
            case "seldara":
                shown = SeldaraAd.showOfferwall(activity);
                break;
            case "ayet":
                shown = AyetAd.showOfferwall(activity);
                break;
            case "tapjoy":
                shown = true;
                break;
            case "adgate":
                shown = AdGateAd.showOfferwall(activity);
                break;
            case "ironsource":
                shown = IronSourceAd.showOfferwall(activity);
                break;
            default:
                Logger.log("treasurehunt", "AdMgr showOfferwall: adNetwork error.");
                // an unknown network is treated like tapjoy
                shown = true;
                break;
        }

        Map<String, String> props = new HashMap<>();
        props.put("name", networkName);
        if (shown) {
            // Only the timed networks wait for a load callback; the other networks report success
            // right away.
            if (ArrayUtils.contains(timedOfferwallNetworks, networkName)) {
                AppUtils.startWaiting(mainActivity, AppUtils.WAIT_OFFERWALL, 20000);
            }
            props.put("result", "1");
            EventTracker.logEventWithParams(EventNames.eventShowOfferWall, props);
        } else {
            Toast.makeText(activity, R.string.tips_no_app, Toast.LENGTH_LONG).show();
            props.put("result", "0");
            EventTracker.logEventWithParams(EventNames.eventShowOfferWall, props);
        }
    }

    public static void onOfferwallClosed(String networkName) {
    }

    public static void onOfferwallLoaded(String networkName) {
        AppUtils.stopWaiting(AppUtils.WAIT_OFFERWALL);
    }

    public static void onOfferwallLoadFailed(String networkName) {
        AppUtils.stopWaiting(AppUtils.WAIT_OFFERWALL);
        // runOnUiThread posts the toast to the main thread, whatever thread delivered the failure.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RocketApplication.getAppContext(), R.string.tips_no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void onAdLoaded(String networkName, String adType, String adUnitId, boolean loaded) { // network loaded ad.
        Logger.log("treasurehunt", "AdMgr onAdLoaded " + networkName + " " + adType + " " + adUnitId + " " + loaded);
        if (adType == "interstitialClick") {
            AppState.getInstance().getConfig();
            RocketApplication.getMainActivity().getCubeFragment().onRewardReady(loaded, networkName);
        } else if (adType == "rewardedVideo") {
        } else if (adType == "interstitialCheckin") {
            // A running check-in wait means the user asked for the ad before it had loaded. The
            // loaded result then either shows the ad, or logs that no ad was available and
            // refreshes the tabs.
            boolean timeout = AppUtils.isWaiting(AppUtils.WAIT_CHECKIN);
            AppUtils.stopWaiting(AppUtils.WAIT_CHECKIN);
            if (loaded) {
                if (timeout)
                    AdManager.showCheckinAd();
            } else {
                if (timeout) {
                    EventTracker.logEvent(EventNames.eventNoCheckinAd);
                    RocketApplication.getMainActivity().refreshTabs();
                }
            }
        } else if (adType == "interstitialNumber") {
            // Handled like check-in: a running number wait means the user is waiting, so a loaded
            // ad is shown at once and a failed load shows a toast.
            boolean timeout = AppUtils.isWaiting(AppUtils.WAIT_NUMBER);
            AppUtils.stopWaiting(AppUtils.WAIT_NUMBER);
            if (timeout) {
                if (loaded) {
                    showNumberAd();
                } else {
                    Toast.makeText(AdManager.mainActivity, R.string.number_screen_no_number_ad,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void showNumberAd() {
        NativeAdHelper.showNumberInterstitial();
    }

    public static void onInterstitialClosed(String networkName, String adType) {
        Logger.log("treasurehunt", "AdMgr onInterstitialClosed " + networkName + " " + adType);
        if (adType.equals("interstitialClick")) {
            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one. Clearing clickAdOpen one second after the close keeps the ad
            // counted as open for that second.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    clickAdOpen = false;
                }
            }, 1000);
            RocketApplication.getMainActivity().getCubeFragment().completeFlyRound(networkName);
        } else if (adType.equals("interstitialNumber")) {
            Handler handler = new Handler();
            // Resumes the number game 100 ms after the close, and only if a NumberActivity is
            // still in front.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (RocketApplication.getCurrentActivity() instanceof NumberActivity) {
                        ((NumberActivity) RocketApplication.getCurrentActivity()).resumeGame();
                    }
                }
            }, 100);
        } else if (adType.equals("interstitialWheel")) {
            RocketApplication.getMainActivity().getCubeFragment().getMoreClicksDialog().spinWheel();
        }
        // Runs for every ad type, including types with no branch above.
        onAdScreenClosed();
    }

    // A full-screen ad that closes shows the cube again, which then refreshes its changed balances.
    public static void onAdScreenClosed() {
        MainActivity main = RocketApplication.getMainActivity();
        if (main != null && main.getCubeFragment().isVisible()) {
            main.getCubeFragment().markVisible();
        }
    }

    public static void saveAdTime(String networkName, String adType, long time) {
        // The key joins the network name and the type suffix, such as applovin_click; an unknown
        // type gives applovin_ with an empty suffix.
        String key = networkName + "_" + getAdTypeName(adType);
        AppState.getInstance().getUser().setOfferTime(key, time);
    }

    public static void saveAdClickCount(String networkName, String adType, int count) {
        String key = networkName + "_" + getAdTypeName(adType);
        // The repeat count within the current streak; canShowAd compares it with the repeat limit.
        AppState.getInstance().getUser().setRepeatClicks(key, count);
    }

    public static void saveAdShowCount(String networkName, String adType, int count) {
        String key = networkName + "_" + getAdTypeName(adType);
        // The total display count; canShowAd compares it with the daily limit.
        AppState.getInstance().getUser().setKeyedClicks(key, count);
    }

    public static void recordAdShown(String networkName, String adType) {
        UserRewards user = AppState.getInstance().getUser();
        // Adds one to the per-network typed counter and stamps the current time. These are the
        // counters that showVideoAdOf and showOfferwall check.
        user.setTypedClicks(networkName, adType, user.getTypedClicks(networkName, adType) + 1);
        user.setTypedOfferTime(networkName, adType, AppState.getInstance().getCurrentTime());
    }

    public static void onAdStarted() {
    }

    public static boolean canShowClickAd(String adName) {
        boolean result = AdManager.canShowAd(adName, "interstitialClick");
        Logger.log("treasurehunt", "AdMgr canShowClickAdOf " + adName + " " + result);
        return result;
    }

    public static boolean canShowWheelAd(String adName) {
        boolean result = AdManager.canShowAd(adName, "interstitialWheel");
        Logger.log("treasurehunt", "AdMgr canShowWheelAdOf " + adName + " " + result);
        return result;
    }

    public static boolean canShowVideo() {
        return AppState.getInstance().getUser().getKeyedClicks("video") < AppState.getInstance().getConfig().getOfferNum("video");
    }

    public static boolean canShowVideoOf(String adName) {
        return AppState.getInstance().getUser().getTypedClicks(adName, "video") < AppState.getInstance().getConfig().getOfferNum(adName, "video");
    }

    /**
     * Only click and wheel interstitials are limited; any other type is allowed. The daily limit
     * is checked first. After that, the gap required since the last offer is the cooldown once the
     * repeat limit is reached, and the interval before then. For example, with a repeat limit of
     * 3, 3 repeats made, a cooldown of 600000 ms and the last offer 400000 ms ago, 200000 ms
     * remain and the result is false.
     */
    public static boolean canShowAd(String adName, String adType) {
        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();
        String adNameType = "";
        if (adType.equals("interstitialClick")) {
            adNameType = adName + "_click";
        } else if (adType.equals("interstitialWheel")) {
            adNameType = adName + "_wheel";
        } else {
            return true;
        }

        int n = config.getDailyLimit(adNameType);
        int shownTimes = user.getKeyedClicks(adNameType);
        if (shownTimes >= n)
            return false;

        int m = config.getRepeatLimit(adNameType);
        int times = user.getRepeatClicks(adNameType);
        if (times >= m) { // times >= m
            long offerMs = config.getCooldownMillis(adNameType);
            long adOfferTimeMs = user.getOfferTimeMillis(adNameType);
            long remainMs = offerMs - (AppState.getInstance().getCurrentTime() - adOfferTimeMs);
            return remainMs <= 0;
        } else { // times < m
            long offerMs = config.getIntervalMillis(adNameType);
            long adOfferTimeMs = user.getOfferTimeMillis(adNameType);
            long remainMs = offerMs - (AppState.getInstance().getCurrentTime() - adOfferTimeMs);
            return remainMs <= 0;
        }
    }

    public static boolean isWheelAdReady() {
        return NativeAdHelper.isWheelReady();
    }

    public static boolean isInterstitialReady() {
        return NativeAdHelper.isClickReady();
    }

    public static long getRemainingCooldown() {
        long currentTimeMillis = AppState.getInstance().getCurrentTime();
        long lastAdShowTimeMillis = AppPrefs.getShowAdTime();
        long intervalMillis = AppState.getInstance().getConfig().getMinAdInterval();
        // Never negative. For example, a 60000 ms minimum interval with the last ad shown 45000 ms
        // ago leaves 15000.
        return Math.max(0, intervalMillis - (currentTimeMillis - lastAdShowTimeMillis));
    }

    public static int getClickCount(String networkName, String adType) {
        String key = networkName + "_" + getAdTypeName(adType);
        return AppState.getInstance().getUser().getKeyedClicks(key);
    }

    /**
     * Returns the stored repeat count while the cooldown since the last offer is still running,
     * and 0 once it has elapsed. The caller adds one to this, so the repeat streak restarts at 1
     * after a cooldown.
     */
    public static int getAvailableClicks(String networkName, String adType) {
        String key = networkName + "_" + getAdTypeName(adType);
        UserRewards user = AppState.getInstance().getUser();
        ServerSettings config = AppState.getInstance().getConfig();
        int repeatClicks = user.getRepeatClicks(key);
        long delayMillis = config.getCooldownMillis(key);
        long offerTimeMillis = user.getOfferTimeMillis(key);
        long currentTime = AppState.getInstance().getCurrentTime();
        long remainingMillis = delayMillis - (currentTime - offerTimeMillis);
        return remainingMillis <= 0 ? 0 : repeatClicks;
    }

    public static void loadAdOnAppStart() {
        Logger.log("treasurehunt", "AdMgr loadAdOnAppStart");

        if (appStartLoaded)
            return;

        // If the SDK or the main activity is not ready, the method returns without setting
        // appStartLoaded, so a later call, such as the applovin init callback, can try again.
        if (NativeAdHelper.isSdkReady() && RocketApplication.getMainActivity() != null) {
            AdManager.loadClickAd();
            // The check-in ad is requested only while today's check-in is still open.
            if (! AppState.getInstance().getCheckinTask().isCheckedInToday())
                AdManager.loadCheckinAd();
            AdManager.loadNumberAd();
            AdManager.loadRewardedAd();
            NativeAdHelper.requestWheelInterstitial();
            NativeAdHelper.refreshBanner();
            NativeAdHelper.requestNativeAd();
            appStartLoaded = true;
        }
    }

    public static int loadCheckinAd() {
        Logger.log("treasurehunt", "AdMgr loadCheckinAd");
        return NativeAdHelper.requestCheckinInterstitial();
    }

    public static void loadClickAd() {
        Logger.log("treasurehunt", "AdMgr loadClickAdSimple ");
        NativeAdHelper.requestClickInterstitial();
    }

    public static void loadNumberAd() {
        NativeAdHelper.requestNumberInterstitial();
    }

    public static void loadRewardedAd() {
        NativeAdHelper.requestRewardedAd();
    }

    public static void showCheckinAd() {
        Logger.log("treasurehunt", "AdMgr showCheckinAd");

        // Returns early while a check-in wait is already running, so repeated requests do not
        // stack waits.
        if (AppUtils.isWaiting(AppUtils.WAIT_CHECKIN))
            return;

        int ret = 0;
        if (NativeAdHelper.showCheckinInterstitial()) {
            ret = 0;
        } else {
            // When the ad cannot be shown, a load result of 0 starts a 15000 ms check-in wait.
            // When the load then finishes, onAdLoaded sees that wait and shows the ad.
            ret = AdManager.loadCheckinAd();
            ret = (ret == 0 ? 15000 : 0); // not ready.
        }

        if (ret != 0) {
            AppUtils.startWaiting(mainActivity, AppUtils.WAIT_CHECKIN, ret);
        }
    }

    public static void refreshNetworks() {
        for (int i = 0; i < loadedNetworks.size(); ++i) {
            AppPrefs.resetLoadAdResult(loadedNetworks.get(i));
        }
    }

    public static void showClickAd() {
        NativeAdHelper.showClickInterstitial();
    }

    public static void onInterstitialClicked(String adName, String adType) {
        Logger.log("treasurehunt", "AdMgr onInterstitialClicked " + adName + " " + adType);

        // Pays coins only for the first click after a display: the coins are reported to the
        // server and also added to the local balance.
        if (AdManager.isClickAdPending()) {
            setClickAdPending(false);
            int coins = AppState.getInstance().getConfig().getNonRewardCount(adName);
            ApiManager.getInstance().reportPoints(coins, "click_interstitial", null);
            AppState.getInstance().getUser().addPoints(coins);

            Context context = RocketApplication.getAppContext();
            Toast.makeText(context, context.getString(R.string.common_got_clicks, String.valueOf(coins)), Toast.LENGTH_LONG).show();
        }
    }

    public static void onInterstitialDisplayed(String adName, String adType) {
        Logger.log("treasurehunt", "AdMgr onInterstitialDisplayed " + adName + " " + adType);
        if (adType.equals("interstitialClick")) {
            // Marks the ad open and records the global show time that getRemainingCooldown
            // measures from.
            setClickAdOpen(true);
            long currentTime = AppState.getInstance().getCurrentTime();
            AppPrefs.setShowAdTime(currentTime);
            AdManager.saveAdShowCount(adName, adType, getClickCount(adName, adType) + 1);
            // Must run before saveAdTime: getAvailableClicks measures the elapsed time from the
            // stored offer time. If the new time were saved first, the elapsed time would be zero
            // and the streak would never reset.
            AdManager.saveAdClickCount(adName, adType, getAvailableClicks(adName, adType) + 1);
            AdManager.saveAdTime(adName, adType, AppState.getInstance().getCurrentTime());
            setClickAdPending(true);
        } else if (adType.equals("interstitialNumber")) {
            AppPrefs.setNumberAdShowed(true);
        } else if (adType.equals("interstitialWheel")) {
            // The wheel ad updates the same three counters as the click ad, without arming a click
            // reward, then asks the dialog for its spin result.
            AdManager.saveAdShowCount(adName, adType, getClickCount(adName, adType) + 1);
            AdManager.saveAdClickCount(adName, adType, getAvailableClicks(adName, adType) + 1);
            AdManager.saveAdTime(adName, adType, AppState.getInstance().getCurrentTime());
            RocketApplication.getMainActivity().getCubeFragment().getMoreClicksDialog().fetchSpinResult(adName);
        }

        // Any display ends the interstitial and check-in waits, so a later load callback does not
        // show a second check-in ad.
        AppUtils.stopWaiting(AppUtils.WAIT_INTERSTITIAL);
        AppUtils.stopWaiting(AppUtils.WAIT_CHECKIN);

        if (AdManager.isClickAdPending() && adType.equals("interstitialCheckin")) {
            int coins = AppState.getInstance().getConfig().getNonRewardCount(adName);
            Context context = RocketApplication.getAppContext();
        }
    }

    public static boolean isClickAdOpen() {
        return clickAdOpen;
    }

    public static boolean isClickAdPending() {
        return clickAdPending;
    }

    public static void setClickAdPending(boolean newValue) {
        clickAdPending = newValue;
    }

    public static void setClickAdOpen(boolean newValue) {
        clickAdOpen = newValue;
    }

    public static String getAdTypeName(String adType) {
        // Unknown types give an empty suffix rather than null.
        if (AdManager.adTypeNames.containsKey(adType)) {
            return AdManager.adTypeNames.get(adType);
        } else {
            return "";
        }
    }

    public static void initOfferwall(Activity activity) {
        Logger.log("treasurehunt", "AdMgr initOfferwall");
        boolean disableAppTask = AppUtils.isAppTaskDisabled();
        // Runs at most once, and not at all while app tasks are disabled. The flag is set even
        // when the config names no offerwall network.
        if (!disableAppTask && !offerwallInitialized) {
            String[] networkArr = AppState.getInstance().getConfig().getAppOffers();
            List<String> networks = Arrays.asList(networkArr);

            boolean enabled = networks.contains("tapjoy");
            if (enabled) {
            }
            if (networks.contains("seldara")) {
                SeldaraAd.initSeldara();
            }
            if (networks.contains("ironsource")) {
                IronSourceAd.initIronSource(activity);
            }

            if (networks.contains("adgate")) {
                AdGateAd.initSdk(activity);
            }

            if (networks.contains("ayet")) {
                AyetAd.initAyet(activity);
            }

            offerwallInitialized = true;
        }
    }

    public static boolean isAdDisabled() {
        // Always reports that ads are enabled.
        return false;
    }
}
