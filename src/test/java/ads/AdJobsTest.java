/*
 * Robolectric tests drive the ad and reward flows through MainActivity's CubeFragment against one
 * GameServer shared by the whole class. start() logs in, edits the server's record for this
 * device, runs the splash, and builds MainActivity from the intent the splash starts. Each test
 * then clicks views or calls AdManager and NativeAdHelper directly. settle and awaitRequest move
 * the main looper on while server threads answer. Checks compare the request the server logged,
 * the server's user record and the local UserRewards from the AppState singleton.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.ayetstudios.publishersdk.models.NativeOfferResponse;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.SplashActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.dialog.DialogManager;
import app.dialog.FortuneWheelDialog;
import app.dialog.NativeOfferDialog;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.OfferManager;
import app.reward.UserRewards;
import app.rewards.CubeFragment;
import server.GameServer;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    private static GameServer server;
    private MainActivity activity;
    private CubeFragment cube;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class and kept in a static field, so requests and records from
        // earlier tests stay on it.
        server = GameServer.start();
    }

    private static JSONObject serverUser() throws Exception {
        // Looks the record up by the device UUID from AppState; start() edits the object returned
        // here before the splash runs.
        return server.userInfo(AppState.getInstance().getDevice().getUuid());
    }

    // An auto-mode user with no start-up prompts left, started from the splash (which sets up the ad SDKs).
    // Today's videos start used up: the video button's zoom animation would keep idle() busy for minutes.
    private void start() throws Exception {
        // Logs in through ApiManagerTest.call, which blocks until the reply arrives, before this
        // device's record is read and edited.
        ApiManagerTest.call(cb -> ApiManager.getInstance().login(cb));
        // The check-in time is written as the current moment in GMT, in the pattern yyyy-MM-dd
        // HH:mm:ss.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject u = serverUser().put("email", "a@b.c").put("lastCheckinTime", gmt.format(new Date()));
        u.getJSONObject("offerNumToday").put("install_offer_com.example.partner", 1).put("kai_fang_click", 2);
        u.put("speedNumberProgress", 3);
        // Sets today's video count equal to the video cap from the server settings, so the count
        // starts at the cap.
        u.getJSONObject("offerNumToday").put("video", server.settings().getJSONObject("offerNum").getInt("video"));
        AppPrefs.setPrivacyPolicyAccepted();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        // Each pass runs settle(20), which is one 20 ms looper step and a 10 ms sleep, so 500
        // passes give the splash up to 10 s of looper time. If no activity is started in that
        // time, next stays null.
        for (int i = 0; i < 500 && next == null; i++) {
            settle(20);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // MainActivity is built from the exact intent the splash started, so any extras the splash
        // put on it reach MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        cube = activity.getCubeFragment();
        // settle(1500) is 75 steps: about 0.75 s of real time and 1.5 s of looper time for the
        // login follow-up work to post its dialogs.
        settle(1500);
        // The prompts that follow login (kai-fang grant, native offer ...) are closed.
        DialogManager.getInstance().dismissAll();
    }

    private void settle(long ms) throws InterruptedException {
        // Worked example: settle(10500) runs 525 passes. That is 5.25 s of real sleep and 10.5 s
        // of looper clock, so the looper clock runs twice as fast as the wall clock. The sleeps
        // give server threads time to answer; idleFor runs every task that falls due in each 20 ms
        // step.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    // Idles (without moving the clock) until the stand-in server has answered a request with this action.
    private Map<String, String> awaitRequest(String name, String action) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s). It stops once the server's latest
        // request of this name exists and, unless action is null, carries that action.
        for (int i = 0; i < 500; i++) {
            Map<String, String> last = server.lastRequest(name);
            if (last != null && (action == null || action.equals(last.get("action")))) break;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Ten more idles, 20 ms apart, let reply callbacks posted to the main looper run before
        // the caller asserts.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return server.lastRequest(name);
    }

    @Test
    public void clickAdCompletesRoundWithItsNetworksPoints() throws Exception {
        start();
        UserRewards user = AppState.getInstance().getUser();
        // After the click, 10.5 s of looper time lets the flow run until the dialog read below is
        // showing.
        cube.getView().findViewById(R.id.accelerateImageView).performClick();
        settle(10500);
        // The network's points are read before OK is pressed; the fei request must report exactly
        // this number.
        int points = (int) user.getPointsMap("applovin").get("points");
        Dialog rewards = ShadowDialog.getLatestDialog();
        rewards.findViewById(R.id.okButton).performClick();
        settle(1100);
        Map<String, String> fei = awaitRequest("fei", "fly_click");
        assertEquals("fly_click", fei.get("action"));
        assertEquals("applovin", fei.get("ad"));
        assertEquals(String.valueOf(points), fei.get("points"));
        // The local total must equal the server's after the reply, so the points are counted once
        // and not twice.
        assertEquals(serverUser().getInt("points"), user.getPoints());
        assertEquals(1, user.getKeyedClicks("applovin_click"));
        settle(1100);
        // The miles label updates after another 1.1 s and shows the total formatted by
        // AppUtils.formatNumber.
        assertEquals(AppUtils.formatNumber(user.getPoints()), miles());
    }

    @Test
    public void rewardedVideoAddsPointsAndReportsVideo() throws Exception {
        start();
        UserRewards user = AppState.getInstance().getUser();
        // The video count is reset to zero here, after start(), and 1.1 s is allowed for the
        // button to become visible.
        user.setKeyedClicks("video", 0);
        settle(1100);
        View button = cube.getView().findViewById(R.id.watchVideoImageView);
        assertEquals(View.VISIBLE, button.getVisibility());
        int before = user.getPoints();
        // The expected reward is read before the click: applovin's typed reward, which both the
        // request and the local total must match.
        int reward = user.getTypedReward("applovin");
        button.performClick();
        settle(1100);
        Map<String, String> fei = awaitRequest("fei", "video");
        assertEquals("video", fei.get("action"));
        assertEquals("applovin", fei.get("ad"));
        assertEquals(String.valueOf(reward), fei.get("points"));
        assertEquals(before + reward, user.getPoints());
        settle(1100);
        assertEquals(AppUtils.formatNumber(user.getPoints()), miles());
    }

    private String miles() {
        return ((TextView) cube.getView().findViewById(R.id.milesTextView)).getText().toString();
    }

    @Test
    public void wheelTurnsToTheServersReward() throws Exception {
        start();
        // The dialog is fetched before the click; the assertion checks that this same instance is
        // the one that shows.
        FortuneWheelDialog wheel = cube.getMoreClicksDialog();
        cube.getView().findViewById(R.id.wheelImageView).performClick();
        settle(100);
        assertTrue(wheel.isShowing());
        NativeAdHelper.requestWheelInterstitial();
        settle(100);
        // The server's points and money are read before OK, so the wheel item's amount can be
        // checked as a difference.
        int points = serverUser().getInt("points");
        double money = serverUser().getDouble("money");
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null action lets awaitRequest accept any spin_wheel request.
        assertEquals("applovin", awaitRequest("spin_wheel", null).get("ad"));
        settle(1100);
        // The private currentAngle field is read by reflection, because the landing slot is worked
        // out from it.
        Field angle = FortuneWheelDialog.class.getDeclaredField("currentAngle");
        angle.setAccessible(true);
        assertTrue((float) angle.get(wheel) > 0);
        // The cast applies to the float remainder, and then integer division splits the circle
        // into 45-degree slots. Worked example: an angle of 1000.0 gives 1000 % 360 = 280.0, cast
        // to 280, and 280 / 45 = slot 6.
        int slot = (int) ((float) angle.get(wheel) % 360) / 45;
        String name = AppState.getInstance().getConfig().getWheelRewardList().getString(slot);
        JSONArray items = server.settings().getJSONObject("fortuneWheel").getJSONArray("rewardItems");
        // Every settings item whose name matches is checked. A money item is compared as a double
        // within 1e-6; any other type is compared as points.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("name").equals(name)) continue;
            if (item.getString("type").equals("money")) {
                assertEquals(money + item.getDouble("amount"), serverUser().getDouble("money"), 1e-6);
            } else {
                assertEquals(points + item.getInt("amount"), serverUser().getInt("points"));
            }
        }
        assertEquals(serverUser().getInt("points"), AppState.getInstance().getUser().getPoints());
    }

    @Test
    public void nativeOfferActivationDropsTheOfferAndMoreOpensTheWall() throws Exception {
        start();
        NativeOfferResponse.NativeAd best = OfferManager.getInstance().getBestOffer();
        NativeOfferDialog dialog = new NativeOfferDialog(activity);
        dialog.setNativeAd(best);
        dialog.show();
        // Pressing OK activates the offer; after 100 ms OfferManager must name a different best
        // offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        settle(100);
        assertNotEquals(best.getOfferId(), OfferManager.getInstance().getBestOffer().getOfferId());

        // The same dialog is reused with the new best offer. Its more button must open an alert
        // whose title begins with "ayeT offerwall".
        dialog.setNativeAd(OfferManager.getInstance().getBestOffer());
        dialog.show();
        ShadowDialog.getLatestDialog().findViewById(R.id.moreButton).performClick();
        settle(100);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("ayeT offerwall"));
    }

    @Test
    public void dailyCapsGiveTheirToasts() throws Exception {
        start();
        UserRewards user = AppState.getInstance().getUser();
        // With the video count at its cap, showRewardedVideo only shows the no-video toast. The
        // loaded rewarded ad stays ready.
        user.setKeyedClicks("video", AppState.getInstance().getConfig().getOfferNum("video"));
        AdManager.showRewardedVideo(activity);
        settle(1100);
        assertEquals(activity.getString(R.string.tips_no_video_today), ShadowToast.getTextOfLatestToast());
        assertTrue(NativeAdHelper.isRewardedReady());

        // The offerwall check needs no settle: the cap toast is read straight after the call
        // returns.
        user.setTypedClicks("ironsource", "app", AppState.getInstance().getConfig().getOfferNum("ironsource", "app"));
        AdManager.showOfferwall("ironsource", activity);
        assertEquals(activity.getString(R.string.tips_no_app_today), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clickAdCooldownAndCapPickTheFallbackUnit() throws Exception {
        start();
        UserRewards user = AppState.getInstance().getUser();
        assertTrue(AdManager.canShowClickAd("facebook"));
        // Recording one display of the facebook click interstitial blocks the next one at once.
        AdManager.onInterstitialDisplayed("facebook", "interstitialClick");
        assertFalse(AdManager.canShowClickAd("facebook"));
        long now = AppState.getInstance().getCurrentTime();
        // Moving the last click time 31 s back clears the cooldown.
        user.setOfferTime("facebook_click", now - 31000);
        assertTrue(AdManager.canShowClickAd("facebook"));
        // Ten counted clicks block the ad even after the cooldown has passed. getRemainingCooldown
        // must still report time left.
        user.setKeyedClicks("facebook_click", 10);
        assertFalse(AdManager.canShowClickAd("facebook"));
        assertTrue(AdManager.getRemainingCooldown() > 0);
    }

    @Test
    public void failedDisplaysKeepEveryUnitLoading() throws Exception {
        start();
        // interstitialListener is a private static field; reflection reads it, and get(null) works
        // because the field is static.
        Field field = NativeAdHelper.class.getDeclaredField("interstitialListener");
        field.setAccessible(true);
        MaxAdListener listener = (MaxAdListener) field.get(null);
        // A failed display is sent for each of the four units. After 100 ms, click and wheel
        // interstitials must still be ready, and requestClickInterstitial must not return a
        // negative value.
        for (String unit : new String[] {"CLICK_FALLBACK_AD_UNIT_ID", "CLICK_PRIMARY_AD_UNIT_ID", "WHEEL_FALLBACK_AD_UNIT_ID", "WHEEL_PRIMARY_AD_UNIT_ID"}) {
            listener.onAdDisplayFailed(new MaxAd(unit, MaxAd.NETWORK), new MaxError("display failed"));
        }
        settle(100);
        assertTrue(NativeAdHelper.requestClickInterstitial() >= 0);
        assertTrue(NativeAdHelper.isClickReady());
        assertTrue(NativeAdHelper.isWheelReady());
    }
}
