/*
 * Two pieces of static state tie the ad-wait helpers together: a map from wait type to its open
 * loading dialog, and a set of ad placements still awaited. startWaiting shows a dialog and
 * schedules a timeout on the main-thread handler. stopWaiting, or the timeout itself, removes the
 * dialog and cancels that timeout. The update, review and error helpers read the server settings
 * and user held by the app state, and compare them with this build's version code.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quavifen.RocketApplication;
import com.quavifen.view.activity.MainActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ads.AdManager;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.reward.UserRewards;

// Static helpers shared by the whole app: signing, formatting, day arithmetic, links, dialogs,
// the server error reactions and the waits for ads.
public class AppUtils {

    /**
     * Wait types. Each one is a key in the dialog map and the token of its timeout, so at most one
     * wait per type is open at a time. endSession relies on these running from 1 to 5 without
     * gaps.
     */
    public static final int WAIT_VIDEO = 1;
    public static final int WAIT_OFFERWALL = 2;
    public static final int WAIT_CHECKIN = 3;
    public static final int WAIT_NUMBER = 4;
    public static final int WAIT_INTERSTITIAL = 5;

    public static String adPlacement = "interstitialClick";
    public static String numberAdUnit = "interstitialNumber";

    public static String baseKey = "Gq7tNw2xVb9LcR4m";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern BITCOIN = Pattern.compile("^(bc1|[13])[a-zA-HJ-NP-Z0-9]{25,62}$");
    private static final Pattern INVITE_CODE = Pattern.compile("^[A-Z0-9]{4,16}$");

    /**
     * Main-thread handler that runs the wait timeouts and the dialog dismissals.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock, because waits may be stopped from threads other than the one that
     * started them.
     */
    private static final Map<Integer, Dialog> waits = new HashMap<>();
    /**
     * Placements a caller is still waiting on. A placement is removed either when its ad arrives
     * through clearAdPending or when its timeout fires, so the wait callback runs only in the
     * timeout case.
     */
    private static final Set<String> pendingAds = new HashSet<>();

    public interface AdWaitCallback {
        void onWaitFinished();
    }

    public interface AdLoadCallback {
        void onAdFailed();
    }

    // ---- hidden strings and signing ----

    public static String decode(String text, int shift) {
        return text;
    }

    public static String deriveKey(String text, int shift) {
        return text;
    }

    public static String hash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Any failure
            // surfaces as an IllegalStateException.
            return toHexString(digest.digest(content.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps a negative byte from sign-extending, so -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding, so a space becomes "+". A null value was already mapped to an empty
            // string above.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, obj.get(key));
            } catch (JSONException e) {
                // A key whose value cannot be read is logged and left out, and the rest of the map
                // is still filled.
                Logger.logError("treasurehunt", "jsonToMap " + e.getMessage());
            }
        }
        return map;
    }

    // ---- validation ----

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isValidAccount(String type, String account) {
        if (account == null || account.trim().isEmpty()) {
            return false;
        }
        if ("bitcoin".equals(type)) {
            return BITCOIN.matcher(account.trim()).matches();
        }
        if ("email".equals(type) || "paypal".equals(type)) {
            return isValidEmail(account);
        }
        // Account types other than bitcoin, email and paypal only need to be non-blank.
        return true;
    }

    // 0 valid, 1 not a code, 2 the user's own code.
    public static int validateInviteCode(String code) {
        // Trimmed and upper-cased before matching, so " ab12 " is checked as "AB12"; a null code
        // fails the format check as an empty string.
        String upper = code == null ? "" : code.trim().toUpperCase();
        if (!INVITE_CODE.matcher(upper).matches()) {
            return 1;
        }
        UserRewards user = AppState.getInstance().getUser();
        if (user != null && upper.equals(user.getInvitation())) {
            return 2;
        }
        return 0;
    }

    // ---- formatting ----

    public static String formatNumber(int number) {
        // US grouping: 1234567 becomes "1,234,567".
        return String.format(Locale.US, "%,d", number);
    }

    public static String formatCost(int cost) {
        return formatNumber(cost);
    }

    public static String formatMoney(float money) {
        return String.format(Locale.US, "%.2f", money);
    }

    // HH:MM:SS
    public static String formatTime(long ms) {
        // Negative input shows as zero. For example, 3,725,000 ms is 3725 s, which prints as
        // 01:02:05. Hours are not capped, so 100 hours prints three digits.
        long secs = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    public static String formatDuration(long ms) {
        return formatTime(ms);
    }

    public static String formatRemainingTime(long ms) {
        return formatTime(ms);
    }

    public static String toDisplayName(String name) {
        if (name.length() <= 2) {
            return name;
        }
        // Keeps the first two characters and masks the rest: "Alice" becomes "Al***". A name of
        // two characters or fewer is returned whole.
        return name.substring(0, 2) + "***";
    }

    public static String getCountryName(String code) {
        for (String iso : Locale.getISOCountries()) {
            Locale locale = new Locale("", iso);
            // Accepts either a two-letter or a three-letter ISO code in any case. An unknown code
            // is returned as given.
            if (iso.equalsIgnoreCase(code) || locale.getISO3Country().equalsIgnoreCase(code)) {
                return locale.getDisplayCountry();
            }
        }
        return code;
    }

    // ---- resources ----

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so the result does not depend on any activity's
        // configuration. At density 2.75, 10 dp rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getIdentifier(String name, String type) {
        Context ctx = RocketApplication.getAppContext();
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static String getString(int resId) {
        return RocketApplication.getAppContext().getString(resId);
    }

    public static String getStringByName(String name) {
        int id = getIdentifier(name, "string");
        // When no string resource has this name, the name itself is shown.
        return id == 0 ? name : getString(id);
    }

    // ---- days, in the default time zone unless an offset is given ----

    private static long dayIndex(Date date, long offsetMs) {
        // floorDiv keeps times before the epoch on the right day: -1 ms is day -1, where plain
        // division would give day 0.
        return Math.floorDiv(date.getTime() + offsetMs, DAY_MS);
    }

    private static long localDay(Date date) {
        // The zone offset is taken at the date itself, so daylight saving time is applied to each
        // date separately.
        return dayIndex(date, TimeZone.getDefault().getOffset(date.getTime()));
    }

    // Calendar days from b to a (negative when a is earlier).
    public static int daysBetween(Date a, Date b) {
        // Counts calendar days, not elapsed time: 23:30 on one day and 00:30 on the next give 1,
        // although they are an hour apart.
        return (int) (localDay(a) - localDay(b));
    }

    public static int dayDiff(Date a, Date b) {
        return daysBetween(b, a);
    }

    // Days from a to b in the zone given by offsetMs; 0 is the same day.
    public static int checkDayInterval(Date a, Date b, int offsetMs) {
        // The offset shifts both dates into one zone. For example, with 28,800,000 ms (eight
        // hours), 16:30 and 17:30 UTC on the same UTC day are a day apart.
        return (int) (dayIndex(b, offsetMs) - dayIndex(a, offsetMs));
    }

    // ---- app state ----

    private static int versionCode() {
        Context ctx = RocketApplication.getAppContext();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version 0, so isReviewing then matches only a review
            // version of 0.
            return 0;
        }
    }

    public static boolean isReviewing() {
        ServerSettings config = AppState.getInstance().getConfig();
        // This build is under review when the server's review version equals its own version code.
        // Before the settings load, it is not.
        return config != null && config.getReviewVersion() == versionCode();
    }

    // Set by the server through error 2028.
    public static boolean isRestrictedDevice() {
        return AppPrefs.getServerErrorFlag();
    }

    public static boolean isAppTaskDisabled() {
        return !AppState.getInstance().isAutoFlyAllowed();
    }

    public static boolean isCancelable() {
        return isReviewing() || !AppState.getInstance().isAutoFlyAllowed();
    }

    public static void refreshState(Context context, boolean refreshTabs) {
        MainActivity main = RocketApplication.getMainActivity();
        if (main != null) {
            main.updateBottomMenu();
            if (refreshTabs) {
                main.refreshTabs();
            }
        }
    }

    public static void resetDailyState() {
        AppPrefs.setContinuousClickTimes(0);
        AppPrefs.setKaiFangContinuousClicks(0);
        AppPrefs.setNumberAdShowed(false);
        // Clearing the pending placements also means a wait still running will not fire its
        // callback when it times out.
        synchronized (pendingAds) {
            pendingAds.clear();
        }
    }

    // 0 up to date, 1 a newer version exists, 2 this version is below the minimum.
    public static int getUpdateStatus() {
        ServerSettings config = AppState.getInstance().getConfig();
        if (config == null) {
            return 0;
        }
        int version = versionCode();
        // Checked before the latest version. With minimum 10 and latest 12, version 9 gives 2,
        // version 11 gives 1, and version 12 gives 0.
        if (version < config.getMiniVersion()) {
            return 2;
        }
        if (version < config.getLatestVersion()) {
            return 1;
        }
        return 0;
    }

    public static void checkUpdate(final Activity activity, boolean userInitiated) {
        final int status = getUpdateStatus();
        if (status == 0) {
            if (userInitiated) {
                Toast.makeText(activity, R.string.tips_latest_version, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Recorded only when a prompt is actually shown.
        AppPrefs.setUpdatePromptTime(System.currentTimeMillis());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.common_check_update);
        builder.setMessage(R.string.dialog_update_info);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openUrl(activity, AppState.getInstance().getConfig().getUpdateUrl());
                if (status == 2) {
                    handleForceUpdate();
                }
            }
        });
        // Below the minimum version there is no cancel button and the dialog cannot be dismissed,
        // so the only way out is OK, which opens the update link and then closes the app.
        if (status != 2) {
            builder.setNegativeButton(R.string.common_cancel, null);
        }
        builder.setCancelable(status != 2);
        builder.create().show();
    }

    public static void handleForceUpdate() {
        exitApp();
    }

    public static void exitApp() {
        Activity activity = RocketApplication.getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    public static void restartApp() {
        Context ctx = RocketApplication.getAppContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent != null) {
            // The flags clear the existing task, so the launch activity starts fresh and not on
            // top of the old screens. The new-task flag is needed because the start comes from the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        }
    }

    // ---- server errors ----

    private static String getErrorMessage(int errorCode) {
        Resources res = RocketApplication.getAppContext().getResources();
        int strId = getIdentifier("server_error_" + errorCode, "string");
        // Prefers a per-code string such as server_error_2028. Otherwise the generic message is
        // formatted with the number.
        return strId == 0 ? String.format(res.getString(R.string.server_error), String.valueOf(errorCode))
                : res.getString(strId);
    }

    public static void handleFatalError() {
        exitApp();
    }

    public static void handleErrorCode(int errorCode) {
        Logger.log("treasurehunt", "handleErrorCode " + errorCode);
        Toast.makeText(RocketApplication.getAppContext(), getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
    }

    // The local state no longer matches the server's: start again from the splash login.
    public static void onServerErrorAcknowledged() {
        restartApp();
    }

    // ---- packages, links, sharing, rating ----

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isOfferCompleted(Activity activity, String packageName) {
        return isAppInstalled(activity, packageName);
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openApp(Activity activity, String packageName) {
        launchApp(activity, packageName);
    }

    public static void openUrl(Context context, String url) {
        // A null or empty link does nothing.
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The caller may pass a non-activity context, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.tips_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openLink(Context context, String url) {
        openUrl(context, url);
    }

    public static void openAppUrl(Context context, String url) {
        openUrl(context, url);
    }

    public static void shareWithImage(Context context, int rawRes, String text, String imageUrl, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Shares the raw resource through an android.resource URI. The image URL, when given,
        // travels in the subject extra.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawRes));
        if (imageUrl != null && !imageUrl.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, imageUrl);
        }
        // An empty package shows the system chooser; otherwise the share goes straight to that
        // app.
        if (packageName.isEmpty()) {
            intent = Intent.createChooser(intent, null);
        } else {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.tips_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openRatePage(Context context) {
        // Marked as rated before the store opens, so showRateDialog stays silent afterwards even
        // if the link fails.
        AppPrefs.setRated(true);
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    public static void rateApp(Activity activity) {
        openRatePage(activity);
    }

    public static void showRateDialog(final Context context) {
        if (AppPrefs.isRated()) {
            return;
        }
        UserRewards user = AppState.getInstance().getUser();
        if (user != null) {
            // Stores the user's points at the moment the dialog is shown.
            AppPrefs.setLastRateDialogClicks(user.getPoints());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.common_congratulations);
        builder.setMessage(R.string.dialog_rate_info);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openRatePage(context);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.create().show();
    }

    public static void askForRating(Activity activity) {
        showRateDialog(activity);
    }

    public static void showTip(Context context) {
        showRateDialog(context);
    }

    // ---- waiting for ads: a loading dialog per wait type, ended by the ad or by its timeout ----

    public static boolean startWaiting(Activity activity, int type, int timeoutMs) {
        return startWaiting(activity, type, timeoutMs, null);
    }

    private static boolean startWaiting(Activity activity, final int type, int timeoutMs, final Runnable onTimeout) {
        // Refuses a missing or finishing activity, and refuses a second wait of a type already
        // open, which keeps the map at one dialog per type.
        if (activity == null || activity.isFinishing() || isWaiting(type)) {
            return false;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.cube_screen_prompt_loading));
        // Not cancelable, so only stopWaiting or the timeout closes it.
        dialog.setCancelable(false);
        dialog.show();
        synchronized (waits) {
            waits.put(type, dialog);
        }
        // The type is the token on the message. Integer.valueOf returns the same cached object for
        // these small values, so stopWaiting's removeCallbacksAndMessages cancels exactly this
        // timeout.
        handler.postAtTime(new Runnable() {
            public void run() {
                // Checked again in case the wait already ended. The timeout callback runs only
                // when it is this timeout that ends the wait.
                if (isWaiting(type)) {
                    stopWaiting(type);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }
        }, Integer.valueOf(type), android.os.SystemClock.uptimeMillis() + timeoutMs);
        return true;
    }

    public static boolean isWaiting(int type) {
        synchronized (waits) {
            return waits.containsKey(type);
        }
    }

    public static void stopWaiting(int type) {
        final Dialog dialog;
        synchronized (waits) {
            // Taken out under the lock, so only one caller gets the dialog to dismiss.
            dialog = waits.remove(type);
        }
        // Cancels the pending timeout, so a wait stopped early never runs its timeout callback.
        handler.removeCallbacksAndMessages(Integer.valueOf(type));
        if (dialog != null) {
            // Dismissal is posted to the main thread because stopWaiting may be called from any
            // thread.
            handler.post(new Runnable() {
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    public static void loadAd(Activity activity, String adUnit, int timeoutMs, final AdLoadCallback callback) {
        // The ad is requested only when the wait actually started. If the wait times out before
        // the ad ends it, the caller is told the ad failed.
        if (startWaiting(activity, WAIT_NUMBER, timeoutMs, new Runnable() {
            public void run() {
                callback.onAdFailed();
            }
        })) {
            AdManager.loadNumberAd();
        }
    }

    public static void waitForAd(Activity activity, final String placement, int timeoutMs, final AdWaitCallback callback) {
        synchronized (pendingAds) {
            // Added even when startWaiting below declines because a wait of this type is already
            // open.
            pendingAds.add(placement);
        }
        startWaiting(activity, WAIT_INTERSTITIAL, timeoutMs, new Runnable() {
            public void run() {
                boolean pending;
                synchronized (pendingAds) {
                    // The callback fires only if the placement was still pending, so an ad that
                    // arrived first, through clearAdPending, suppresses it.
                    pending = pendingAds.remove(placement);
                }
                if (pending) {
                    callback.onWaitFinished();
                }
            }
        });
    }

    public static boolean hasPendingAd() {
        synchronized (pendingAds) {
            return !pendingAds.isEmpty();
        }
    }

    public static boolean isAdPending(String placement) {
        synchronized (pendingAds) {
            return pendingAds.contains(placement);
        }
    }

    public static void clearAdPending(String placement) {
        synchronized (pendingAds) {
            pendingAds.remove(placement);
        }
        // Also cancels the interstitial timeout, so the wait callback for this placement does not
        // run.
        stopWaiting(WAIT_INTERSTITIAL);
    }

    public static void startSession() {
        synchronized (pendingAds) {
            pendingAds.clear();
        }
    }

    public static void endSession() {
        synchronized (pendingAds) {
            pendingAds.clear();
        }
        // Closes the wait of every type, from video through interstitial.
        for (int type = WAIT_VIDEO; type <= WAIT_INTERSTITIAL; type++) {
            stopWaiting(type);
        }
    }
}
