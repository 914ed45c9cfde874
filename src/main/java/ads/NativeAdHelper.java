/*
 * Drives AppLovin MAX ads: two click interstitials, two wheel interstitials, checkin and number
 * interstitials, a banner, a rewarded ad and two native loaders, all held in static fields.
 * initialize starts the SDK and builds the shared listeners. initAds then creates the units,
 * attaching those listeners and the activity held in activityRef. One interstitial listener serves
 * every interstitial unit: it maps each ad unit id to a placement through lookupPlacement and
 * reports loads, shows, clicks and closes to AdManager. After a close, it reloads click and wheel
 * ads. Load requests do nothing until the SDK init callback sets sdkReady. Native loads are
 * limited to one per minute once a view exists.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.yiqing.spacetreasure.R;

import analytics.ApiManager;
import app.reward.AppState;
import app.reward.UserRewards;
import event.NativeAdLoadedEvent;
import org.greenrobot.eventbus.EventBus;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-feature Applovin MAX entry point. Holds the interstitial / banner /
 * rewarded / native singletons plus their initialization state.
 */
public class NativeAdHelper extends AdNetwork {
    /**
     * Set only from the SDK init callback. Until then, the request methods return without loading,
     * and a skipped request is not retried later.
     */
    private static boolean sdkReady;
    /**
     * Click and wheel each have a primary and a fallback unit. AdManager's facebook check picks
     * which unit loads.
     */
    private static MaxInterstitialAd fallbackClickInterstitial;
    private static MaxInterstitialAd wheelInterstitialFallback;
    private static MaxInterstitialAd checkinInterstitial;
    private static MaxInterstitialAd primaryClickInterstitial;
    private static MaxInterstitialAd wheelInterstitialPrimary;
    private static MaxInterstitialAd numberInterstitial;
    private static MaxRewardedAd rewardedAd;
    /**
     * Held weakly so the helper does not keep a finished activity alive. The init methods read it
     * with get().
     */
    private static WeakReference<Activity> activityRef;
    private static MaxAd nativeAd;
    private static MaxNativeAdLoader nativeLoader;
    private static MaxNativeAdView nativeView;
    /**
     * Time of the last native request, not of the last successful load. requestNativeAd compares
     * it with a one minute gap.
     */
    private static long lastNativeLoadTime = 0;
    private static MaxAd bottomNativeAd;
    private static MaxNativeAdLoader bottomNativeLoader;
    private static MaxNativeAdView bottomNativeView;
    /**
     * Same role as lastNativeLoadTime, for the bottom native loader.
     */
    private static long lastBottomLoadTime = 0;

    private static MaxAdView bannerView;
    private static MaxAdListener interstitialListener;
    private static MaxAdViewAdListener bannerListener;
    private static MaxRewardedAdListener rewardedListener;
    /**
     * Last loaded click and wheel ads, set in onAdLoaded and cleared after a hide or a display
     * failure. clickAd feeds getClickAdNetwork.
     */
    private static MaxAd clickAd;
    private static MaxAd wheelAd;

    /**
     * Unit to load: primary when AdManager allows click ads for the facebook key, else fallback.
     */
    private static MaxInterstitialAd pickClickInterstitial() {
        if (AdManager.canShowClickAd("facebook")) return primaryClickInterstitial;
        return fallbackClickInterstitial;
    }

    public static MaxInterstitialAd getWheelInterstitial() {
        if (AdManager.canShowWheelAd("facebook")) return wheelInterstitialPrimary;
        return wheelInterstitialFallback;
    }

    /**
     * For showing, readiness decides instead of the facebook check. Primary is used if loaded,
     * then fallback, else null, so a loaded fallback can still be shown after the check changes.
     */
    private static MaxInterstitialAd getReadyClickInterstitial() {
        if (primaryClickInterstitial != null && primaryClickInterstitial.isReady()) {
            return primaryClickInterstitial;
        } else if (fallbackClickInterstitial != null && fallbackClickInterstitial.isReady()) {
            return fallbackClickInterstitial;
        } else {
            return null;
        }
    }

    public static MaxNativeAdView getBottomNativeView() {
        return bottomNativeView;
    }

    /**
     * Turns a lower-cased MAX network name into the app's name through the config map. The load,
     * display, click, hide and reward callbacks report this mapped name.
     */
    public static String mapNetworkName(String networkName) {
        return AppState.getInstance().getConfig().getApplovinValue(networkName);
    }

    public static MaxNativeAdView getNativeView() {
        return nativeView;
    }

    /**
     * Maps the fixed unit ids to AdManager placement names, and both units of a pair share one
     * placement. An unknown id gives an empty string, which matches no branch in the listener.
     */
    private static String lookupPlacement(String adUnitId) {
        switch (adUnitId) {
            case "CLICK_PRIMARY_AD_UNIT_ID":
            case "CLICK_FALLBACK_AD_UNIT_ID":
                return "interstitialClick";
            case "CHECKIN_AD_UNIT_ID":
                return "interstitialCheckin";
            case "WHEEL_PRIMARY_AD_UNIT_ID":
            case "WHEEL_FALLBACK_AD_UNIT_ID":
                return "interstitialWheel";
            case "NUMBER_AD_UNIT_ID":
                return "interstitialNumber";
            case "REWARDED_AD_UNIT_ID":
                return "rewardedVideo";
            default:
                return "";
        }
    }

    public static boolean isCheckinReady() {
        return checkinInterstitial != null && checkinInterstitial.isReady();
    }

    public static boolean isClickReady() {
        MaxInterstitialAd interstitialAd = getReadyClickInterstitial();
        return interstitialAd != null && interstitialAd.isReady();
    }

    public static boolean isNumberReady() {
        return numberInterstitial != null && numberInterstitial.isReady();
    }

    public static boolean isWheelReady() {
        MaxInterstitialAd interstitialAd = getWheelInterstitial();
        return interstitialAd != null && interstitialAd.isReady();
    }

    /**
     * Ready here means a view has been stored. The view stays non-null after use, which is what
     * turns on the one minute throttle.
     */
    public static boolean isBottomNativeReady() {
        return getBottomNativeView() != null;
    }

    public static boolean isNativeReady() {
        return getNativeView() != null;
    }

    public static boolean isRewardedReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    public static boolean isSdkReady() {
        return sdkReady;
    }

    public static void refreshBanner() {
        if(bannerView != null) bannerView.loadAd();
    }

    /**
     * Must run before initAds. It builds the listener objects that the init methods attach, and an
     * ad unit created earlier keeps whatever listener value was current at that time.
     */
    public static void initialize(Activity activity) {
        AdSettings.setDataProcessingOptions(new String [] {});
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.getInstance(activity).setUserIdentifier(AppState.getInstance().getDevice().getDeviceHash());
        // Initialization is asynchronous, so sdkReady flips and AdManager is notified only inside
        // this callback.
        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // AppLovin SDK is initialized
                Logger.log("treasurehunt", "ApplovinAdMy onSdkInitialized");
                setSdkReady(true);
                AdManager.onAdNetworkInitialized("applovin", true);
            }
        });
        // One listener instance serves all six interstitial units. The unit id in each callback is
        // mapped to a placement to tell them apart.
        interstitialListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdLoaded " + ad.getAdUnitId() + " " + ad.getNetworkName());
                String adUnitId = ad.getAdUnitId();
                // Keeps the loaded click ad so getClickAdNetwork can report its network.
                if(getPlacement(adUnitId).equals("interstitialClick")) {
                    setClickAd(ad);
                } else if(getPlacement(adUnitId).equals("interstitialWheel")) {
                    setWheelAd(ad);
                }
                // Example: a network name "AppLovin" is lowered to "applovin", mapped through the
                // config, and reported with the placement as loaded (true).
                String networkName = NativeAdHelper.mapNetworkName(ad.getNetworkName().toLowerCase());
                String placement = getPlacement(adUnitId);
                AdManager.onAdLoaded(networkName, placement, "", true);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdLoadFailed " + adUnitId + " " + error.getMessage());
                // No MaxAd arrives on failure, so no network name is available, and the failure is
                // reported under the fixed name applovin with false.
                String networkName = "applovin";
                if(getPlacement(adUnitId).equals("interstitialClick")) {
                } else if(getPlacement(adUnitId).equals("interstitialWheel")) {
                }

                String placement = getPlacement(adUnitId);
                AdManager.onAdLoaded(networkName, placement, "", false);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdDisplayed " + ad.getAdUnitId() + " " + ad.getNetworkName());
                String networkName = mapNetworkName(ad.getNetworkName().toLowerCase());
                String placement = getPlacement(ad.getAdUnitId());

                AdManager.onInterstitialDisplayed(networkName, placement);
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdHidden " + ad.getAdUnitId() + " " + ad.getNetworkName());
                String adUnitId = ad.getAdUnitId();
                String networkName = mapNetworkName(ad.getNetworkName().toLowerCase());
                String placement = getPlacement(adUnitId);
                // AdManager hears of the close first. Then click and wheel slots are cleared and
                // reloaded at once so the next show can find a ready unit. Checkin and number
                // units are not reloaded here.
                AdManager.onInterstitialClosed(networkName, placement);
                if(getPlacement(adUnitId).equals("interstitialClick")) {
                    setClickAd(null);
                    requestClickInterstitial();
                } else if(getPlacement(adUnitId).equals("interstitialWheel")) {
                    setWheelAd(null);
                    requestWheelInterstitial();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdClicked " + ad.getAdUnitId() + " " + ad.getNetworkName());
                String networkName = mapNetworkName(ad.getNetworkName().toLowerCase());
                String placement = getPlacement(ad.getAdUnitId());
                AdManager.onInterstitialClicked(networkName, placement);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy requestInterstitial onAdDisplayFailed " + ad.getAdUnitId() + " " + ad.getNetworkName() + " " + error.getMessage());
                String adUnitId = ad.getAdUnitId();
                // As after a close, the stored ad is cleared and the next one is requested, so
                // both units of the pair stay in use.
                if(getPlacement(adUnitId).equals("interstitialClick")) {
                    setClickAd(null);
                    requestClickInterstitial();
                } else if(getPlacement(adUnitId).equals("interstitialWheel")) {
                    setWheelAd(null);
                    requestWheelInterstitial();
                }
            }
        };
        // Banner callbacks only log loads and load failures.
        bannerListener = new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger.log("treasurehunt", "ApplovinAdMy mBannerListener onAdLoaded " + ad.getAdUnitId() + " " + ad.getNetworkName());
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy mBannerListener onAdLoadFailed " + adUnitId + " " + error.getMessage());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }
        };
        rewardedListener = new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd maxAd) {

            }

            @Override
            public void onRewardedVideoCompleted(MaxAd maxAd) {

            }

            // Points come from the user's per-network reward. Example: a mapped name whose typed
            // reward is 10 sends 10 in the server report, adds 10 points locally and raises the
            // "video" click count by one.
            @Override
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                Logger.log("treasurehunt", "ApplovinAdMy mRewardedAdListener onUserRewarded " + maxAd.getAdUnitId() + " " + maxAd.getNetworkName() + " " + maxReward.getAmount() + " " + maxReward.getLabel());
                Map<String, Object> params = new HashMap<>();
                params.put("action", "video");
                String networkName = mapNetworkName(maxAd.getNetworkName().toLowerCase());
                params.put("ad", networkName);
                UserRewards rewards = AppState.getInstance().getUser();
                int reward = rewards.getTypedReward(networkName);
                params.put("points", reward);
                ApiManager.getInstance().reportVideoAd(params, null);
                rewards.addPoints(reward);
                rewards.setKeyedClicks("video", rewards.getKeyedClicks("video") + 1);
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                Logger.log("treasurehunt", "ApplovinAdMy mRewardedAdListener onAdLoaded " + maxAd.getAdUnitId() + " " + maxAd.getNetworkName());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            // The next rewarded ad starts loading right after close, then AdManager is told the ad
            // screen closed.
            @Override
            public void onAdHidden(MaxAd maxAd) {
                Logger.log("treasurehunt", "ApplovinAdMy mRewardedAdListener onAdHidden " + maxAd.getAdUnitId() + " " + maxAd.getNetworkName());
                requestRewardedAd();
                AdManager.onAdScreenClosed();
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy mRewardedAdListener onAdLoadFailed " + adUnitId + ": " + error.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {

            }
        };
    }

    /**
     * Without a stored view, every call loads. With one, a call loads only if 60000 ms have passed
     * since the last request. Example: last request at t, a call at t+45000 ms is skipped, and a
     * call at t+60000 ms loads. initAds must have created the loader.
     */
    public static void requestBottomNativeAd() {
        long nativeLoadTime = new Date().getTime();
        boolean longEnough = true;
        // Request new one only if it's been 1 minute
        if(isBottomNativeReady()) {
            longEnough = (nativeLoadTime - lastBottomLoadTime >= 60 * 1000);
        }

        if(longEnough) {
            bottomNativeLoader.loadAd();
            lastBottomLoadTime = nativeLoadTime;
        }
    }

    /**
     * Same throttle as the bottom loader, but each load is given a fresh view from
     * createNativeAdView.
     */
    public static void requestNativeAd() {
        long nativeLoadTime = new Date().getTime();
        boolean longEnough = true;
        // Request new one only if it's been 1 minute
        if(isNativeReady()) {
            longEnough = (nativeLoadTime - lastNativeLoadTime >= 60 * 1000);
        }

        if(longEnough) {
            nativeLoader.loadAd(createNativeAdView());
            lastNativeLoadTime = nativeLoadTime;
        }
    }

    /**
     * Returns early before the SDK callback or while an ad is already loaded, so repeated calls do
     * not restart a load. initRewardedAd must have run.
     */
    public static void requestRewardedAd() {
        if(!isSdkReady()) return;
        if(isRewardedReady()) return;

        rewardedAd.loadAd();
    }

    /**
     * Returns -1 when the SDK is not ready or the units are not created, 1 when the chosen unit is
     * already loaded, and 0 after starting a load. The load result arrives later in
     * interstitialListener.
     */
    public static int requestClickInterstitial() {
        MaxInterstitialAd interstitialAd = pickClickInterstitial();
        if(!sdkReady || interstitialAd == null) return -1;
        if (interstitialAd.isReady()) {
            return 1;
        } else {
            interstitialAd.loadAd();
            return 0;
        }
    }

    /**
     * Uses the same -1/1/0 codes for the checkin unit. initAds must have created that unit before
     * the SDK becomes ready.
     */
    public static int requestCheckinInterstitial() {
        Logger.log("treasurehunt", "ApplovinAdMy requestInterstitialCheckin");
        if(!isSdkReady()) {
            return -1;
        } if (isCheckinReady()) {
            return 1;
        } else {
            checkinInterstitial.loadAd();
            return 0;
        }
    }

    /**
     * Same steps as requestClickInterstitial without a result code. The unit chosen by the wheel
     * facebook check loads only when it is not already ready.
     */
    public static void requestWheelInterstitial() {
        MaxInterstitialAd interstitialAd = getWheelInterstitial();
        if(!sdkReady || interstitialAd == null) return;
        if (isWheelReady()) {
            return;
        } else {
            interstitialAd.loadAd();
        }
    }

    /**
     * Every load also reports its result, so a user waiting for the number ad gets it shown.
     */
    public static void requestNumberInterstitial() {
        if(!sdkReady || numberInterstitial == null) return;
        numberInterstitial.loadAd();
    }

    /**
     * activityRef is set first because every unit constructor below reads it. The banner takes the
     * activity directly.
     */
    public static void initAds(Activity activity) {
        activityRef = new WeakReference<>(activity);
        initClickInterstitials();
        initWheelInterstitials();
        initCheckinInterstitial();
        initNumberInterstitial();
        initBanner(activity);
        initRewardedAd();
        initNativeLoader();
        initBottomNativeLoader();
    }

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * A view can have only one parent, and addView on a view that already has one throws, so the
     * banner is detached from any earlier container first. initBanner must have run.
     */
    public static void attachBanner(ViewGroup container) {
        ViewGroup parentView = (ViewGroup) bannerView.getParent();
        if(parentView != null) parentView.removeView(bannerView);
        container.addView(bannerView);
    }

    /**
     * When not ready, starts a load and returns false. Nothing is shown automatically once that
     * load finishes, so the caller has to call again.
     */
    public static boolean showCheckinInterstitial() {
        Logger.log("treasurehunt", "ApplovinAdMy showInterstitialCheckin");
        if (isCheckinReady()) {
            checkinInterstitial.showAd();
            return true;
        } else {
            requestCheckinInterstitial();
            return false;
        }
    }

    /**
     * Shows primary or fallback, whichever is ready first. It does nothing when neither is loaded
     * and requests no load itself.
     */
    public static void showClickInterstitial() {
        MaxInterstitialAd interstitialAd = getReadyClickInterstitial();
        if(interstitialAd == null || !interstitialAd.isReady()) return;
        interstitialAd.showAd();
    }

    public static void showNumberInterstitial() {
        if (isNumberReady()) numberInterstitial.showAd();
    }

    /**
     * Uses the same facebook-check selection as isWheelReady, so the unit checked is the unit
     * shown. On false, a load of that unit starts.
     */
    public static boolean showWheelInterstitial() {
        MaxInterstitialAd interstitialAd = getWheelInterstitial();
        if (isWheelReady()) {
            interstitialAd.showAd();
            return true;
        } else {
            requestWheelInterstitial();
            return false;
        }
    }

    // Shows the rewarded video ad if one is loaded
    public static void showRewardedAd() {
        if(isRewardedReady()) {
            rewardedAd.showAd();
        }
    }

    static MaxInterstitialAd getPrimaryClickInterstitial() {
        return primaryClickInterstitial;
    }

    static MaxNativeAdView getNativeViewForBadge() {
        return nativeView;
    }

    static MaxNativeAdLoader getNativeLoader() {
        return nativeLoader;
    }

    static MaxNativeAdLoader getBottomNativeLoader() {
        return bottomNativeLoader;
    }

    static MaxAd getNativeAd() {
        return nativeAd;
    }

    static MaxAd getBottomNativeAd() {
        return bottomNativeAd;
    }

    static MaxInterstitialAd getWheelInterstitialPrimary() {
        return wheelInterstitialPrimary;
    }

    static void setSdkReady(boolean sdkReady) {
        NativeAdHelper.sdkReady = sdkReady;
    }

    static void setPrimaryClickInterstitial(MaxInterstitialAd primaryClickInterstitial) {
        NativeAdHelper.primaryClickInterstitial = primaryClickInterstitial;
    }

    static void setClickAd(MaxAd clickAd) {
        NativeAdHelper.clickAd = clickAd;
    }

    static void setNativeView(MaxNativeAdView nativeView) {
        NativeAdHelper.nativeView = nativeView;
    }

    static void setBottomNativeView(MaxNativeAdView bottomNativeView) {
        NativeAdHelper.bottomNativeView = bottomNativeView;
    }

    static void setNativeAd(MaxAd nativeAd) {
        NativeAdHelper.nativeAd = nativeAd;
    }

    static void setBottomNativeAd(MaxAd bottomNativeAd) {
        NativeAdHelper.bottomNativeAd = bottomNativeAd;
    }

    static void setWheelInterstitial(MaxInterstitialAd wheelInterstitialPrimary) {
        NativeAdHelper.wheelInterstitialPrimary = wheelInterstitialPrimary;
    }

    static void setWheelAd(MaxAd wheelAd) {
        NativeAdHelper.wheelAd = wheelAd;
    }

    static String getPlacement(String adUnitId) {
        return lookupPlacement(adUnitId);
    }

    /**
     * Creates the banner and attaches its listener without loading. refreshBanner is what triggers
     * loads.
     */
    public static void initBanner(Activity activity) {
        bannerView = new MaxAdView("BANNER_AD_UNIT_ID", activity);
        bannerView.setListener(bannerListener);
    }

    public static void initCheckinInterstitial() {
        checkinInterstitial = new MaxInterstitialAd("CHECKIN_AD_UNIT_ID", activityRef.get());
        checkinInterstitial.setListener(interstitialListener);
    }

    public static void initNumberInterstitial() {
        numberInterstitial = new MaxInterstitialAd("NUMBER_AD_UNIT_ID", activityRef.get());
        numberInterstitial.setListener(interstitialListener);
    }

    private static void initClickInterstitials() {
        primaryClickInterstitial = new MaxInterstitialAd("CLICK_PRIMARY_AD_UNIT_ID", activityRef.get());
        primaryClickInterstitial.setListener(interstitialListener);

        fallbackClickInterstitial = new MaxInterstitialAd("CLICK_FALLBACK_AD_UNIT_ID", activityRef.get());
        fallbackClickInterstitial.setListener(interstitialListener);
    }

    public static void initWheelInterstitials() {
        wheelInterstitialPrimary = new MaxInterstitialAd("WHEEL_PRIMARY_AD_UNIT_ID", activityRef.get());
        wheelInterstitialPrimary.setListener(interstitialListener);
        wheelInterstitialFallback = new MaxInterstitialAd("WHEEL_FALLBACK_AD_UNIT_ID", activityRef.get());
        wheelInterstitialFallback.setListener(interstitialListener);
    }

    private static void initNativeLoader() {
        nativeLoader = new MaxNativeAdLoader("NATIVE_AD_UNIT_ID", activityRef.get());
        nativeLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                // Cleanup any pre-existing native ad to prevent memory leaks.
                Logger.log("treasurehunt", "ApplovinAdMy onNativeAdLoaded " + ad.getAdUnitId());
                // The previous ad is destroyed through its loader before the reference is
                // replaced, so each loader holds one native ad at a time.
                if (getNativeAd() != null) {
                    getNativeLoader().destroy(getNativeAd());
                }
                // Save ad for cleanup.
                setNativeAd(ad);
                setNativeView(nativeAdView);
                // The rendered layout must contain adBadgeImageView, and the badge image is set
                // again on every load.
                ImageView adBadge = getNativeViewForBadge().findViewById(R.id.adBadgeImageView);
                adBadge.setImageResource(R.drawable.ad_badge);
                // Subscribers can now read the new view from getNativeView.
                EventBus.getDefault().post(new NativeAdLoadedEvent());
            }
            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy onNativeAdLoadFailed " + adUnitId);
                // A failure leaves any earlier view in place, so isNativeReady keeps its previous
                // answer.
                super.onNativeAdLoadFailed(adUnitId, error);
            }
        });
    }

    private static void initBottomNativeLoader() {
        bottomNativeLoader = new MaxNativeAdLoader("BOTTOM_NATIVE_AD_UNIT_ID", activityRef.get());
        bottomNativeLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                // Cleanup any pre-existing native ad to prevent memory leaks.
                Logger.log("treasurehunt", "ApplovinAdMy onNativeAdLoaded " + ad.getAdUnitId());
                if (getBottomNativeAd() != null) {
                    getBottomNativeLoader().destroy(getBottomNativeAd());
                }
                // Save ad for cleanup.
                setBottomNativeAd(ad);
                setBottomNativeView(nativeAdView);
                // Posts a plain String event, which EventBus delivers to subscribers of type
                // String. Those subscribers must compare the text.
                EventBus.getDefault().post("taskListBottomNativeAdLoaded");
            }
            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                Logger.log("treasurehunt", "ApplovinAdMy onNativeAdLoadFailed " + adUnitId);
                super.onNativeAdLoadFailed(adUnitId, error);
            }
        });
    }

    /**
     * Binds the app's native layout ids to the MAX asset slots. A new view is built on every call.
     */
    private static MaxNativeAdView createNativeAdView() {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.list_item_zenvu_native_ad_applovin_view )
                .setIconImageViewId( R.id.iconImageView )
                .setTitleTextViewId( R.id.titleTextView )
                .setBodyTextViewId( R.id.infoTextView )
                .setCallToActionButtonId( R.id.nativeAdCallToAction )
                .setOptionsContentViewGroupId( R.id.adChoicesContainer )
                .build();

        return new MaxNativeAdView( binder, activityRef.get() );
    }

    public static void initRewardedAd() {
        // The listener is set again each time this runs.
        rewardedAd = MaxRewardedAd.getInstance("REWARDED_AD_UNIT_ID", activityRef.get());
        rewardedAd.setListener(rewardedListener);
    }

    /**
     * Gives the mapped network of the stored click ad, or "no_ad" when no click unit is ready or
     * no click ad has been stored since the last close.
     */
    public static String getClickAdNetwork() {
        if (isClickReady() && clickAd != null)
            return mapNetworkName(clickAd.getNetworkName().toLowerCase());
        else
            return "no_ad";
    }
}
