package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.MyRewardsActivity;
import com.quavifen.view.activity.SplashActivity;
import com.quavifen.view.activity.UserInfoActivity;
import com.quavifen.view.activity.WithdrawQianOldActivity;
import com.quavifen.view.activity.WithdrawRankRewardActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.dialog.DialogManager;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.UserRewards;
import server.GameServer;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class CubeFragmentTest {
    private static GameServer server;
    private MainActivity activity;
    private CubeFragment cube;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        seldara.SeldaraServer.start();
    }

    private static JSONObject serverUser() throws Exception {
        return server.userInfo(AppState.getInstance().getDevice().getUuid());
    }

    private static UserRewards user() {
        return AppState.getInstance().getUser();
    }

    // First login; the stand-in's user then has an email, today's check-in and the install offer done, and in
    // auto mode the speed number game and two kai-fang days behind it. The test shapes it further, then open().
    private JSONObject login(boolean auto) throws Exception {
        ApiManagerTest.call(cb -> ApiManager.getInstance().login(cb));
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject u = serverUser().put("email", "a@b.c").put("lastCheckinTime", gmt.format(new Date()));
        u.getJSONObject("offerNumToday").put("install_offer_com.example.partner", 1).put("kai_fang_click", auto ? 2 : 0);
        return u.put("speedNumberProgress", auto ? 3 : 0);
    }

    // The app's start: the splash logs in and opens the main screen; shiftMs moves the app's clock before that.
    private void open(long shiftMs) throws Exception {
        ShadowChoreographer.setPaused(true);
        AppPrefs.setPrivacyPolicyAccepted();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] main = new Intent[1];
        assertTrue(waitFor(() -> (main[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000));
        user().setServerTime(user().getServerTime() + shiftMs);
        activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        cube = activity.getCubeFragment();
        settle(300);
    }

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            settle(100);
        }
        return false;
    }

    private static String texts(View v) {
        String all = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all += texts(((ViewGroup) v).getChildAt(i));
        }
        return all;
    }

    private static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    private static Dialog shownWith(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    private View view(int id) {
        return cube.getView().findViewById(id);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // Taps accelerate and flies until the round's rewards dialog shows.
    private Dialog flyRound() throws Exception {
        DialogManager.getInstance().dismissAll();
        view(R.id.accelerateImageView).performClick();
        assertTrue(AppState.getInstance().isSpinning());
        settle(3000);
        assertTrue(user().getExtraNumber() > 0);
        assertTrue(((TextView) view(R.id.currentClickNumTextView)).getText().toString().endsWith(" KM"));
        Dialog[] dialog = new Dialog[1];
        assertTrue(waitFor(() -> (dialog[0] = shown(string(R.string.got_click_rewards_dialog_ok_button))) != null, 9000));
        assertFalse(AppState.getInstance().isSpinning());
        return dialog[0];
    }

    // The last round of a set asks for the click ad; the ad's close completes the round.
    private void claimWithAd(Dialog dialog) throws Exception {
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(waitFor(() -> "applovin".equals(String.valueOf(server.lastRequest("fei") == null ? null : server.lastRequest("fei").get("ad"))), 8000));
    }

    @Test
    public void autoFlyRoundClaimedWithoutAd() throws Exception {
        login(true);
        open(0);
        Dialog dialog = flyRound();
        Map<String, String> before = server.lastRequest("fei");
        dialog.findViewById(R.id.cancelTextView).performClick();
        assertTrue(waitFor(() -> server.lastRequest("fei") != before, 5000));
        Map<String, String> fei = server.lastRequest("fei");
        assertEquals("fly_click", fei.get("action"));
        assertEquals("no_ad", fei.get("ad"));
        settle(1500);
        assertEquals(serverUser().getInt("points"), user().getPoints());
        assertEquals(AppUtils.formatNumber(user().getPoints()), ((TextView) view(R.id.milesTextView)).getText().toString());
        assertEquals(1, user().getFlyTimes());
        assertTrue(AppState.getInstance().isSpinning());
    }

    @Test
    public void setEndStartsRestCountdownAndPushAfterPermission() throws Exception {
        JSONObject u = login(true);
        u.put("flyTimes", 4);
        open(0);
        claimWithAd(flyRound());
        Map<String, String> fei = server.lastRequest("fei");
        assertEquals("1", fei.get("is_last_fly_time"));
        assertTrue(Long.parseLong(fei.get("interval")) > 0);
        assertEquals(1, user().getFlySet());
        assertEquals(0, user().getFlyTimes());
        assertTrue(waitFor(() -> ((TextView) view(R.id.countDownTextView)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"), 3000));
        assertEquals(View.VISIBLE, view(R.id.bottomInfoLayout).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.quavifen.service.PushNotificationService", push.getComponent().getClassName());
        assertTrue(push.getLongExtra("interval", 0) > 0);
    }

    @Test
    public void lastSetRestsUntilTheNextDay() throws Exception {
        JSONObject u = login(true);
        u.put("flySet", 2).put("flyTimes", 4);
        open(0);
        claimWithAd(flyRound());
        assertTrue(Long.parseLong(server.lastRequest("fei").get("interval")) >= AppState.getInstance().getMillisUntilMidnight());
        assertEquals(2, user().getFlySet());
        assertEquals(5, user().getFlyTimes());
    }

    @Test
    public void rankIsEnteredAtHalfTheFirstSet() throws Exception {
        JSONObject u = login(true);
        u.put("flyTimes", 1);
        u.getJSONObject("offerNumToday").put("fly_click", 1);
        open(0);
        claimWithAd(flyRound());
        settle(500);
        assertEquals(AppState.getInstance().getTodayKey(), AppPrefs.getLastRankDate());
        assertFalse(AppPrefs.isLastRankRewardClaimed());
        assertNotNull(shownWith(R.id.userRankTextView));
        assertFalse(AppState.getInstance().isSpinning());
    }

    @Test
    public void kaiFangSessionReportsAndRests() throws Exception {
        login(false);
        open(0);
        view(R.id.accelerateImageView).performClick();
        assertTrue(AppState.getInstance().isRewardReady());
        Dialog[] dialog = new Dialog[1];
        assertTrue(waitFor(() -> (dialog[0] = shown("+100")) != null, 10000));
        dialog[0].findViewById(R.id.okButton).performClick();
        assertTrue(waitFor(() -> server.lastRequest("fei") != null, 5000));
        assertEquals("kai_fang_click", server.lastRequest("fei").get("action"));
        assertEquals("100", server.lastRequest("fei").get("points"));
        assertEquals(1, user().getKaiFangClick());
        assertEquals(View.VISIBLE, view(R.id.bottomInfoLayout).getVisibility());
        assertNotNull(shown(string(R.string.cube_screen_kai_fang_play_game_dialog_title)));

        // Auto mode unlocked later: the ticker runs the rank countdown.
        DialogManager.getInstance().dismissAll();
        while (!user().isSpeedNumberReached()) {
            user().incrementSpeedNumber();
        }
        user().setTypedClicks("kai_fang", "click", 2);
        assertTrue(AppState.getInstance().isAutoFlyAllowed());
        settle(1500);
        assertFalse(((TextView) view(R.id.rankCountDownText)).getText().toString().isEmpty());
    }

    @Test
    public void rankWinnerOfAnEarlierDayGoesToWithdraw() throws Exception {
        login(true);
        Map<String, Object> miles = new HashMap<>();
        miles.put("miles", 1000000);
        ApiManagerTest.call(cb -> ApiManager.getInstance().reportFly(miles, "fly_click", 0, "no_ad", cb));
        AppPrefs.setLastRankDate(AppState.getInstance().getTodayKey());
        AppPrefs.setLastRankRewardClaimed(false);
        open(86400000L + 10000 - AppState.getInstance().getMillisSinceReset() + 12 * 3600000L);
        Dialog[] dialog = new Dialog[1];
        assertTrue(waitFor(() -> (dialog[0] = shown(activity.getString(R.string.dialog_got_rank_rewards_message, "1"))) != null, 5000));
        assertTrue(AppPrefs.isLastRankRewardClaimed());
        dialog[0].findViewById(R.id.okButton).performClick();
        Intent withdraw = nextStarted();
        assertEquals(WithdrawRankRewardActivity.class.getName(), withdraw.getComponent().getClassName());
        assertEquals("pool:paypal:50", withdraw.getStringExtra("reward"));
        assertTrue(withdraw.getIntExtra("rewardId", 0) > 0);
    }

    // Sets the app's clock and lets the cube's 1 s ticker run.
    private void crossTo(long atMs) throws Exception {
        user().setServerTime(atMs);
        settle(1100);
    }

    @Test
    public void dayRolloverResetsAndReportsResetFly() throws Exception {
        login(true).put("flyTimes", 3);
        open(0);
        DialogManager.getInstance().dismissAll();
        settle(1100);
        int points = user().getPoints();
        crossTo(AppState.getInstance().getCurrentTime() + AppState.getInstance().getMillisUntilMidnight() + 20000);
        Dialog dialog = shown(string(R.string.dialog_fly_over_message));
        assertEquals(0, user().getFlyTimes());
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(waitFor(() -> server.lastRequest("reset_fly") != null, 8000));
        settle(300);
        assertEquals(points + server.settings().getJSONObject("dailyTask").getInt("points"), user().getPoints());
        assertEquals(serverUser().getInt("points"), user().getPoints());
    }

    @Test
    public void rolloverFollowsTheRankTimeZone() throws Exception {
        login(true);
        server.settings().getJSONObject("rank").put("tzOffset", 5);
        long now = System.currentTimeMillis();
        long utcMidnight = (now / 86400000L + 1) * 86400000L;
        try {
            open(utcMidnight - 60000 - now);
        } finally {
            server.settings().getJSONObject("rank").put("tzOffset", 0);
        }
        DialogManager.getInstance().dismissAll();
        crossTo(utcMidnight + 20000);
        assertNull(shown(string(R.string.dialog_fly_over_message)));
        crossTo(utcMidnight + 19 * 3600000L + 20000);
        assertNotNull(shown(string(R.string.dialog_fly_over_message)));
    }

    @Test
    public void treasureIsChosenAndTaken() throws Exception {
        login(true).getJSONObject("offerNumToday").put("fly_click", 2);
        open(0);
        DialogManager.getInstance().dismissAll();
        view(R.id.rewardImageView).performClick();
        Dialog dialog = shownWith(R.id.treasure1);
        dialog.findViewById(R.id.treasure1).performClick();
        assertTrue(waitFor(() -> !user().getGettingReward().isEmpty(), 5000));
        dialog.findViewById(R.id.getButton).performClick();
        assertTrue(waitFor(() -> user().getGettingReward().isEmpty(), 5000));
        assertNotNull(server.lastRequest("get_treasure"));
        assertEquals(1, serverUser().getInt("rewardsNum"));
    }

    @Test
    public void redeemErrorLeadsToMyRewardsAndNoEmailAsksForIt() throws Exception {
        login(false).put("redeemError", 1).put("email", "");
        open(0);
        assertNotNull(shownWith(R.id.emailEditText));
        Dialog redeem = shown(string(R.string.cube_screen_redeem_error));
        redeem.findViewById(android.R.id.button1).performClick();
        settle(100);
        assertEquals(MyRewardsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void bannedUserSeesTheBanDialog() throws Exception {
        login(false).put("status", false);
        open(0);
        assertNotNull(shown(String.format(string(R.string.server_error_1204), user().getInvitation())));
        assertNull(shown(string(R.string.cube_screen_redeem_error)));
    }

    @Test
    public void cubeNavigation() throws Exception {
        login(true);
        open(0);
        DialogManager.getInstance().dismissAll();
        view(R.id.qianLayout).performClick();
        assertEquals(WithdrawQianOldActivity.class.getName(), nextStarted().getComponent().getClassName());
        view(R.id.userInfoImageView).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        view(R.id.milesLayout).performClick();
        settle(300);
        assertEquals(R.id.tab_rewards, ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
    }
}
