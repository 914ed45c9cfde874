/*
 * Exercises the app's dialogs end to end under Robolectric against a local game server started
 * once for the class, comparing what each dialog shows with the server's user record and with
 * AppState. Most tests call main(), which logs in, starts the ad network and opens MainActivity.
 * They then open a dialog, tap views through tap() and poll with idleUntil() until the
 * asynchronous reply has updated the dialog. The server and the AppState singleton are shared
 * across tests, so tests read counts such as points or rewardsNum before acting and assert on the
 * change.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.PrivacyPolicyActivity;
import com.quavifen.view.activity.RecoverAccountActivity;
import com.quavifen.view.activity.SplashActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ads.AdManager;
import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.UserRewards;
import server.GameServer;
import util.AppStateHolder;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Set once in startServer and used by every test to read user records and the last request of
     * each API action.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    private static JSONObject serverUser() throws Exception {
        // Returns the server's record for the device uuid that AppState holds after login.
        return server.userInfo(AppState.getInstance().getDevice().getUuid());
    }

    // Logs in and starts the ads as the splash does, then opens the main screen, the dialogs' host.
    private static MainActivity main() throws Exception {
        ApiManagerTest.call(cb -> ApiManager.getInstance().login(cb));
        AdManager.initAdNetwork(Robolectric.buildActivity(Activity.class).setup().get());
        AppStateHolder.getInstance().setStage(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this always runs all ten rounds: 500 ms of looper time and
        // about 200 ms of real sleep before MainActivity is returned.
        idleUntil(() -> false, 10);
        return main;
    }

    /**
     * Alternates 50 ms of main-looper time with a 20 ms real sleep so replies from other threads
     * can post back; it stops early once done holds and returns a final check. For example, 300
     * rounds allow 15 s of looper time.
     */
    private static boolean idleUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private static void tap(Dialog dialog, int id) throws InterruptedException {
        // Clicks the view and drains the main looper so any work the click posts has run before
        // the caller asserts.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void privacyLinkOpensThePolicyAndKeepsTheChoice() throws Exception {
        // Launching the splash shows the privacy dialog, taken here as the latest dialog.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        tap(privacy, R.id.openPrivacyPolicyTextView);
        Application app = RuntimeEnvironment.getApplication();
        // The link must start PrivacyPolicyActivity while the dialog stays open, so the choice is
        // still pending afterwards.
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isShowing());
    }

    @Test
    public void checkinTwiceTheSameDay() throws Exception {
        MainActivity main = main();
        // Reads the points before the tap so the check holds whatever earlier tests left on the
        // shared server.
        int before = serverUser().getInt("points");
        main.getCubeFragment().getView().findViewById(R.id.dialyCheckinImageView).performClick();
        Dialog checkin = ShadowDialog.getLatestDialog();
        // The streak text is filled only once the check-in reply arrives, so up to 300 rounds are
        // polled.
        assertTrue(idleUntil(() -> !text(checkin, R.id.streakTextView).isEmpty(), 300));
        // The server picks the reward, so the expected numbers are read back from it rather than
        // fixed.
        int reward = serverUser().getInt("lastCheckinReward");
        assertEquals(before + reward, serverUser().getInt("points"));
        assertEquals(main.getString(R.string.daily_checkin_dialog_info, String.valueOf(reward)), text(checkin, R.id.infoTextView));
        assertEquals(main.getString(R.string.daily_checkin_dialog_streak, "1"), text(checkin, R.id.streakTextView));
        assertEquals(before + reward, AppState.getInstance().getUser().getPoints());
        tap(checkin, R.id.okButton);
        assertFalse(checkin.isShowing());

        main.getCubeFragment().getView().findViewById(R.id.dialyCheckinImageView).performClick();
        // A second tap on the same day opens no new dialog: the latest one is still the closed
        // check-in dialog, and a toast explains instead.
        assertEquals(checkin, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.tips_has_checked_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void treasureIsChosenThenGot() throws Exception {
        // Logs in before main() so serverUser() resolves this device's record, whose fly_click
        // count is set to 10 before the app loads the user again.
        ApiManagerTest.call(cb -> ApiManager.getInstance().login(cb));
        serverUser().getJSONObject("offerNumToday").put("fly_click", 10);
        MainActivity main = main();
        int rewards = serverUser().getInt("rewardsNum");
        new TreasureDialog(main).show();
        Dialog treasure = ShadowDialog.getLatestDialog();
        // Get stays hidden until a treasure has been chosen.
        assertEquals(View.GONE, treasure.findViewById(R.id.getButton).getVisibility());
        tap(treasure, R.id.treasure2);
        assertTrue(idleUntil(() -> treasure.findViewById(R.id.getButton).getVisibility() == View.VISIBLE, 300));
        // Tapping treasure2 must send index 1, one below the number in the view's ID.
        assertEquals("1", server.lastRequest("choose_treasure").get("index"));
        String chosen = serverUser().getString("gettingReward");
        assertEquals(chosen, AppState.getInstance().getUser().getGettingReward());
        assertNotEquals(main.getString(R.string.dialog_treasure_choose), text(treasure, R.id.treasureInfoTextView));

        tap(treasure, R.id.getButton);
        assertTrue(idleUntil(() -> !treasure.isShowing(), 300));
        // Taking the reward clears gettingReward to empty and raises rewardsNum by one, both
        // locally and on the server.
        assertEquals("", AppState.getInstance().getUser().getGettingReward());
        assertEquals(rewards + 1, serverUser().getInt("rewardsNum"));
        assertEquals(rewards + 1, AppState.getInstance().getUser().getRewardsNum());
        assertEquals(main.getString(R.string.dialog_treasure_got), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailSharedWithAnotherAccountOffersRecovery() throws Exception {
        MainActivity main = main();
        // Another device's record gets the address in lower case while the input below differs
        // only in case, so the match is case-insensitive and the stored address is lower-cased.
        server.userInfo("another-device").put("email", "same@example.com");
        new InputEmailDialog(main).show();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.emailEditText)).setText("Same@example.com");
        tap(input, R.id.okButton);
        assertTrue(idleUntil(() -> !input.isShowing(), 300));
        assertEquals("same@example.com", serverUser().getString("email"));
        // After the input closes the recovery offer shows as an AlertDialog, and its positive
        // button must start RecoverAccountActivity.
        AlertDialog recover = (AlertDialog) ShadowDialog.getLatestDialog();
        recover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecoverAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rewardSheetShowsTodaysRankThenCallsBack() throws Exception {
        MainActivity main = main();
        Map<String, Object> fly = new HashMap<>();
        fly.put("miles", 120);
        // Reports a 120-mile flight first so the user holds a rank today before the sheet asks for
        // get_rank_today.
        ApiManagerTest.call(cb -> ApiManager.getInstance().reportFlyWithLastFlag(fly, "fly_click", 0, "no_ad", false, cb));
        RewardDialog sheet = new RewardDialog(main);
        boolean[] done = new boolean[1];
        sheet.setOnConfirmListener(() -> done[0] = true);
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits for the rank request and for the text to leave its not-ranked wording.
        assertTrue(idleUntil(() -> server.lastRequest("get_rank_today") != null
                && !text(dialog, R.id.userRankTextView).equals(main.getString(R.string.dialog_reward_not_ranked)), 300));
        JSONObject userRank = AppState.getInstance().getExtraInfo();
        // Checked with at least 120 rather than equality, since miles may also come from earlier
        // reports on the shared server.
        assertTrue(userRank.getInt("miles") >= 120);
        assertEquals(main.getString(R.string.dialog_reward_rank, String.valueOf(userRank.getInt("rank")),
                String.valueOf(userRank.getInt("miles"))), text(dialog, R.id.userRankTextView));
        tap(dialog, R.id.okButton);
        assertTrue(done[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clickAdWaitCountsTheCooldownDownThenCallsBack() throws Exception {
        MainActivity main = main();
        UserRewards user = AppState.getInstance().getUser();
        // Records an ad as shown at the current server time, so the minimum interval has not
        // passed and the dialog has to count down.
        AppPrefs.setShowAdTime(user.getServerTime());
        ClickAdDialog wait = new ClickAdDialog(main);
        boolean[] done = new boolean[1];
        wait.setOnConfirmListener(() -> done[0] = true);
        wait.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(dialog, R.id.countDownTextView).isEmpty());
        assertFalse(done[0]);
        // Advancing server time by exactly the minimum interval ends the cooldown; one second of
        // looper time lets the dialog's countdown notice it, call back and close.
        user.setServerTime(user.getServerTime() + AppState.getInstance().getConfig().getMinAdInterval());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(done[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissAllClosesEveryOpenDialog() throws Exception {
        MainActivity main = main();
        BaseDialog email = new InputEmailDialog(main);
        BaseDialog treasure = new TreasureDialog(main);
        email.show();
        treasure.show();
        // Both dialogs count as active once shown, and dismissAll must close each one and leave
        // none active.
        assertTrue(DialogManager.getInstance().hasActiveDialog());
        DialogManager.getInstance().dismissAll();
        assertFalse(email.isShowing() || treasure.isShowing());
        assertFalse(DialogManager.getInstance().hasActiveDialog());
    }
}
