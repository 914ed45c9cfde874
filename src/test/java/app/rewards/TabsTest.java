package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavifen.view.activity.GetInviteRewardsActivity;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.MyRewardsActivity;
import com.quavifen.view.activity.SplashActivity;
import com.quavifen.view.activity.WithdrawRewardsActivity;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ads.NativeAdHelper;
import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.adapter.RewardTypesAdapter;
import app.adapter.RewardsAdapter;
import app.adapter.TaskAdapter;
import app.adapter.TypeRewardsAdapter;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.BaseEntry;
import app.reward.UserRewards;
import server.GameServer;
import util.AppUtils;

/** The tasks, rewards, winners and invite tabs as MainActivity hosts them, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private static GameServer server;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    private static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static JSONObject serverUser() throws Exception {
        return server.userInfo(AppState.getInstance().getDevice().getUuid());
    }

    // The next activity the app started of this class (others are skipped).
    private static Intent started(Class<?> cls) {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Starts the app past the privacy dialog; autoFly gives the user the unlocked (auto fly) mode.
    private void openMain(boolean autoFly) throws Exception {
        AppPrefs.setPrivacyPolicyAccepted();
        // A fresh process has no cached winners yet.
        Field history = AppState.class.getDeclaredField("historyItems");
        history.setAccessible(true);
        history.set(AppState.getInstance(), null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = started(MainActivity.class);
        if (autoFly) {
            UserRewards user = AppState.getInstance().getUser();
            while (!user.isSpeedNumberReached()) {
                user.incrementSpeedNumber();
            }
            user.setTypedClicks("kai_fang", "click", 2);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    private void tab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(id);
        for (int i = 0; i < 10; i++) {
            idle();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drops what the start started, so a test reads only what its own taps start
        }
    }

    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The tasks tab's own view (the cube tab has views with the same ids).
    private View zenvu() {
        return (View) main.findViewById(R.id.allZenvuList).getParent();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int taskPosition(String url, String label) {
        TaskAdapter tasks = (TaskAdapter) ((RecyclerView) main.findViewById(R.id.allZenvuList)).getAdapter();
        for (int i = 0; i < tasks.getItemCount(); i++) {
            if (tasks.getTask(i).getUrl().equals(url) && (label == null || label.equals(tasks.getTask(i).getLabel()))) {
                return i;
            }
        }
        throw new AssertionError("no task row " + url);
    }

    private void tapTask(String url, String label) {
        row(main.findViewById(R.id.allZenvuList), taskPosition(url, label)).performClick();
        idle();
    }

    @Test
    public void tasksTabShowsBalancesRowsAndAds() throws Exception {
        openMain(true);
        tab(R.id.tab_zenvu);
        UserRewards user = AppState.getInstance().getUser();
        assertEquals(AppUtils.formatNumber(user.getPoints()), text(zenvu(), R.id.milesTextView));
        assertEquals("$" + user.getAvailableQian(), text(zenvu(), R.id.qianTextView));
        assertEquals(View.VISIBLE, zenvu().findViewById(R.id.qianLayout).getVisibility());

        RecyclerView list = main.findViewById(R.id.allZenvuList);
        await(() -> ((TaskAdapter) list.getAdapter()).getTask(1).getUrl().equals("task_applovin_native_ad"));
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            urls.add(((TaskAdapter) list.getAdapter()).getTask(i).getUrl());
        }
        assertEquals(Arrays.asList("checkin", "task_applovin_native_ad", "input_invitation_code", "install_offer",
                "use_app", "use_app", "use_app", "use_app"), urls);
        assertEquals(main.getString(R.string.zenvu_checkin), text(row(list, 0), R.id.titleTextView));
        assertEquals(1, ((ViewGroup) row(list, 1)).getChildCount());
        assertEquals("Partner Game", text(row(list, 3), R.id.titleTextView));
        assertEquals(main.getString(R.string.zenvu_use_app) + " #2", text(row(list, 5), R.id.titleTextView));
        await(() -> ((ViewGroup) main.findViewById(R.id.bannerAdContainer)).getChildCount() == 1);
    }

    @Test
    public void checkinRowReportsCheckinOnceADay() throws Exception {
        openMain(false);
        tab(R.id.tab_zenvu);
        int before = AppState.getInstance().getUser().getPoints();
        int reward = server.settings().getJSONObject("dailyReward").getInt("base");

        tapTask("checkin", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.daily_checkin_dialog_info, String.valueOf(reward)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        await(() -> server.lastRequest("checkin") != null && AppState.getInstance().getCheckinTask().isCheckedInToday());
        idle();
        assertEquals(AppUtils.formatNumber(before + reward), text(zenvu(), R.id.milesTextView));
        assertEquals(before + reward, serverUser().getInt("points"));

        tapTask("checkin", null);
        assertEquals(main.getString(R.string.tips_has_checked_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkinReplyAfterTheTasksViewIsGoneIsLeft() throws Exception {
        openMain(false);
        tab(R.id.tab_zenvu);
        row(main.findViewById(R.id.allZenvuList), taskPosition("checkin", null)).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskListFragment) main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        }
        await(() -> server.lastRequest("checkin") != null && AppState.getInstance().getCheckinTask().isCheckedInToday());
        idle();
        assertTrue(AppState.getInstance().getCheckinTask().isCheckedInToday());
    }

    @Test
    public void taskRowsDoWhatTheirBranchSays() throws Exception {
        openMain(true);
        tab(R.id.tab_zenvu);
        tapTask("input_invitation_code", null);
        assertNotNull(started(GetInviteRewardsActivity.class));

        tapTask("install_offer", null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://play.example/partner", install.getDataString());

        tapTask("use_app", "ironsource");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("offerwall"));

        // Rows of these types are not built today: a task named by a text read at run time, a
        // loaded AppLovin video, and the invite row, whose branch switches to the invite tab.
        BaseEntry useApp = new BaseEntry();
        useApp.setUrl(new String("use_app"));
        useApp.setTitle("1");
        BaseEntry video = new BaseEntry();
        video.setUrl("watch_video");
        video.setLabel("applovin");
        BaseEntry invite = new BaseEntry();
        invite.setUrl("invite_friends");
        RecyclerView list = main.findViewById(R.id.allZenvuList);
        ((TaskAdapter) list.getAdapter()).setTasks(new ArrayList<>(Arrays.asList(invite, useApp, video)));
        assertEquals(main.getString(R.string.zenvu_use_app) + " #1", text(row(list, 1), R.id.titleTextView));
        await(NativeAdHelper::isRewardedReady);
        list.getAdapter().notifyItemChanged(2);
        assertEquals(main.getString(R.string.zenvu_right_info_video_loaded), text(row(list, 2), R.id.rightInfoTextView));
        row(list, 0).performClick();
        idle();
        assertEquals(R.id.tab_invite, ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        assertTrue(main.findViewById(R.id.inviteCodeTextView).isShown());
    }

    @Test
    public void rewardsTabCardsOpenWithdrawAndHistory() throws Exception {
        openMain(false);
        tab(R.id.tab_rewards);
        RecyclerView groups = main.findViewById(R.id.countryRewardsList);
        assertEquals(9, groups.getAdapter().getItemCount());
        View bitcoin = row(groups, 0);
        assertEquals(main.getString(R.string.reward_bitcoin), text(bitcoin, R.id.rewardTitleTextView));
        View paypal = row(groups, 1);
        RecyclerView cards = paypal.findViewById(R.id.rewardsList);
        assertEquals(2, cards.getAdapter().getItemCount());
        View card = cards.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("$10", text(card, R.id.rewardAmountTextView));
        assertEquals(AppUtils.formatCost(AppState.getInstance().getConfig().getHongbaoClicks("usa", "paypal", "10")),
                text(card, R.id.rewardCostTextView));

        card.performClick();
        Intent withdraw = started(WithdrawRewardsActivity.class);
        assertEquals("usa:paypal:10", withdraw.getStringExtra("reward"));

        main.findViewById(R.id.historyTextView).performClick();
        assertNotNull(started(MyRewardsActivity.class));

        // The paypal group's holder, recycled for the last group, lists that group's cards.
        RewardTypesAdapter.RewardTypeViewHolder holder = (RewardTypesAdapter.RewardTypeViewHolder) groups.getChildViewHolder(paypal);
        ((RewardTypesAdapter) groups.getAdapter()).bindViewHolder(holder, 8);
        String type = ((TypeRewardsAdapter) holder.rewardsList.getAdapter()).getRewardType();
        assertEquals(text(holder.itemView, R.id.rewardTitleTextView), main.getString(main.getResources().getIdentifier("reward_" + type, "string", main.getPackageName())));

        shadowOf(main).receiveResult(withdraw, 1, null);
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(main.getString(R.string.dialog_rate_info), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void myRewardsRowsShowTheirStatus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray items = new JSONArray();
        for (int status = 0; status < 4; status++) {
            items.put(new JSONObject().put("reward", "usa:amazon:5").put("reward_id", 7 + status)
                    .put("creation_time", "2026-01-02 10:00:00").put("account", "a@b.com").put("status", status));
        }
        RewardsAdapter adapter = new RewardsAdapter(activity, items);
        View pending = adapter.getView(0, null, null);
        assertEquals("Date: 2026-01-02", text(pending, R.id.timeTextView));
        assertTrue(pending.findViewById(R.id.redeemButton).isEnabled());
        pending.findViewById(R.id.redeemButton).performClick();
        assertEquals("usa:amazon:5", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("reward"));

        View sent = adapter.getView(2, null, null);
        assertFalse(sent.findViewById(R.id.redeemButton).isEnabled());
        assertEquals(activity.getString(R.string.my_reward_status_2), text(sent, R.id.redeemButton));
        assertEquals(View.GONE, sent.findViewById(R.id.errorInfoTextView).getVisibility());

        View invalid = adapter.getView(3, null, null);
        assertFalse(invalid.findViewById(R.id.redeemButton).isEnabled());
        assertEquals(View.VISIBLE, invalid.findViewById(R.id.errorInfoTextView).getVisibility());
    }

    @Test
    public void winnersTabShowsWinnersTodaysRankAndRankWinners() throws Exception {
        openMain(true);
        serverUser().put("points", 1000000);
        ApiManagerTest.call(cb -> ApiManager.getInstance().withdrawTreasure("usa:amazon:5", "a@b.com", cb));
        Map<String, Object> fly = new HashMap<>();
        fly.put("points", 10);
        fly.put("miles", 123);
        ApiManagerTest.call(cb -> ApiManager.getInstance().reportFly(fly, "fly_click", 0, null, cb));

        tab(R.id.tab_winners);
        RecyclerView list = main.findViewById(R.id.winnersList);
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("0", server.lastRequest("get_winners").get("start_id"));
        assertEquals("$5", text(row(list, 0), R.id.qianTextView));

        main.findViewById(R.id.rankTabTextView).performClick();
        await(() -> text(R.id.myDistanceTextView).equals("123"));
        assertTrue(text(R.id.myRankTextView).startsWith("#"));
        assertTrue(list.getAdapter().getItemCount() > 0);

        main.findViewById(R.id.rankWinnersTabTextView).performClick();
        await(() -> server.lastRequest("get_rank_winners") != null);
        assertEquals("0", server.lastRequest("get_rank_winners").get("start_id"));
        assertEquals("20", server.lastRequest("get_rank_winners").get("num"));
        assertFalse(main.findViewById(R.id.myRankLayout).isShown());
    }

    @Test
    public void winnersListLoadsTheNextPageAtItsEnd() throws Exception {
        openMain(true);
        serverUser().put("points", 10000000);
        for (int i = 0; i < 21; i++) {
            ApiManagerTest.call(cb -> ApiManager.getInstance().withdrawTreasure("usa:amazon:5", "a@b.com", cb));
        }
        tab(R.id.tab_winners);
        RecyclerView list = main.findViewById(R.id.winnersList);
        await(() -> list.getAdapter().getItemCount() >= 20);
        int loaded = list.getAdapter().getItemCount();

        list.scrollToPosition(loaded - 1);
        await(() -> list.getAdapter().getItemCount() > loaded);
        assertEquals(String.valueOf(loaded), server.lastRequest("get_winners").get("start_id"));
        assertEquals("20", server.lastRequest("get_winners").get("num"));
    }

    @Test
    public void inviteTabShowsRewardsCopiesTheCodeAndShares() throws Exception {
        openMain(false);
        tab(R.id.tab_invite);
        String code = AppState.getInstance().getUser().getInvitation();
        int friend = server.settings().getInt("inviteeReward");
        assertEquals(String.valueOf(server.settings().getInt("inviterReward")), text(R.id.inviteRewardMineTextView));
        assertEquals(main.getString(R.string.invite_screen_reward_friend, String.valueOf(friend)), text(R.id.inviteRewardFriendTextView));
        assertEquals(code, text(R.id.inviteCodeTextView));

        main.findViewById(R.id.codeBgImageView).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        GridView platforms = main.findViewById(R.id.invitePlatformList);
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/dialog/feed"));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(code));

        platforms.performItemClick(platforms.getChildAt(3), 3, 3);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }
}
