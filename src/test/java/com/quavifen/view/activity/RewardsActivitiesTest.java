/*
 * Robolectric tests of the redeem screens: entering an invite code, withdrawing a reward for
 * points, withdrawing cash rewards opened from the tasks tab, and redeeming rank rewards opened
 * from the reward sheet. Each test logs in or opens main, fills fields and taps through the
 * screen. It then checks the toasts, the fields of the requests that server() records, and the
 * balances held both on the local user and in serverUser(). redeemAndConfirm is shared by the
 * three withdraw screens. It taps redeem, accepts the latest AlertDialog and expects the screen to
 * finish with result code 1; fill sets the name and account fields all of them use.
 */
package com.quavifen.view.activity;

import static com.quavifen.view.activity.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yiqing.spacetreasure.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.reward.AppState;
import app.reward.UserRewards;
import app.rewards.TaskListFragment;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivitiesTest {

    /**
     * The "reward" extra carries an id of country, type and amount separated by colons, such as
     * "usa:amazon:5", as the tests below pass it.
     */
    private static Intent withReward(Class<?> cls, String reward) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("reward", reward);
    }

    private static void fill(Activity a, String name, String account) {
        ((EditText) a.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) a.findViewById(R.id.accountEditText)).setText(account);
    }

    // Taps redeem, confirms the dialog and waits for the screen to close with its result.
    private static void redeemAndConfirm(Activity a) throws Exception {
        tap(a.findViewById(R.id.redeemButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes asynchronously, so the test idles until it is finishing; result code 1
        // is the outcome every confirmed withdraw here expects.
        assertTrue(idleUntil(a::isFinishing));
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void friendsInvitationCodeIsReportedAndAddsTheReward() throws Exception {
        login();
        // A fresh server user, made unique by nanoTime, supplies an invitation code that belongs
        // to someone other than the logged-in user.
        String code = server().userInfo("friend-of-" + System.nanoTime()).getString("invitation");
        UserRewards user = AppState.getInstance().getUser();
        int points = user.getPoints();
        GetInviteRewardsActivity screen = start(GetInviteRewardsActivity.class);
        ((EditText) screen.findViewById(R.id.inviteCodeTextView)).setText(code.toLowerCase());
        tap(screen.findViewById(R.id.okButton));
        int reward = AppState.getInstance().getConfig().getInviteeReward();
        // The code is typed in lower case and is sent exactly as typed (checked below). Success is
        // seen when the info text changes to the got-reward string, which includes the invitee
        // reward.
        assertTrue(idleUntil(() -> text(screen, R.id.infoTextView).equals(
                screen.getString(R.string.input_invite_code_screen_intro_got_reward, String.valueOf(reward)))));
        assertEquals(code.toLowerCase(), server().lastRequest("get_invite_reward").get("invitation"));
        // The local balance rises by exactly the invitee reward.
        assertEquals(points + reward, user.getPoints());
    }

    @Test
    public void ownOrMalformedInvitationCodeGivesItsToast() throws Exception {
        login();
        GetInviteRewardsActivity screen = start(GetInviteRewardsActivity.class);
        ((EditText) screen.findViewById(R.id.inviteCodeTextView)).setText(AppState.getInstance().getUser().getInvitation());
        tap(screen.findViewById(R.id.okButton));
        // Entering the user's own code gives the own-code toast.
        assertEquals(screen.getString(R.string.input_invite_code_screen_error_my_invite_code), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.inviteCodeTextView)).setText("a-b");
        tap(screen.findViewById(R.id.okButton));
        // "a-b" is rejected as malformed with its own toast. Afterwards OK is still enabled, so
        // the user can correct the code and try again.
        assertEquals(screen.getString(R.string.input_invite_code_screen_error_invite_code_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.okButton).isEnabled());
    }

    @Test
    public void withdrawRewardIsReportedAndListedInMyRewards() throws Exception {
        // server() is called before serverUser() and before login, so that the 80000 points are
        // already on the server user when login happens.
        server();
        serverUser().put("points", 80000);
        login();
        UserRewards user = AppState.getInstance().getUser();
        // The cost comes from the server's rewardCost setting under "usd_5", which the test pairs
        // with the "usa:amazon:5" reward; the screen shows it formatted.
        int cost = server().settings().getJSONObject("rewardCost").getInt("usd_5");
        WithdrawRewardsActivity screen = start(WithdrawRewardsActivity.class, withReward(WithdrawRewardsActivity.class, "usa:amazon:5"));
        assertEquals(screen.getString(R.string.common_cost, AppUtils.formatNumber(cost)), text(screen, R.id.costTextView));
        fill(screen, "Ann", "ann@example.com");
        redeemAndConfirm(screen);
        Map<String, String> sent = server().lastRequest("withdraw_treasure");
        assertEquals("usa:amazon:5", sent.get("reward_id"));
        assertEquals("ann@example.com", sent.get("account"));
        // Both balances drop by the cost: a cost of 5000 would leave 75000 locally and on the
        // server.
        assertEquals(80000 - cost, user.getPoints());
        assertEquals(80000 - cost, serverUser().getInt("points"));

        login();
        MyRewardsActivity history = start(MyRewardsActivity.class);
        ListView list = history.findViewById(R.id.rewardsList);
        // The history list fills asynchronously, so the test idles until exactly one row, the
        // withdraw just made, is there.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // The row's status text is held by the view with id redeemButton, and a fresh withdraw
        // shows status 1.
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.redeemButton);
        assertEquals(history.getString(R.string.my_reward_status_1), status.getText().toString());
    }

    @Test
    public void withdrawRewardChecksBalanceNameAndAccountByType() throws Exception {
        login();
        WithdrawRewardsActivity screen = start(WithdrawRewardsActivity.class, withReward(WithdrawRewardsActivity.class, "usa:paypal:10"));
        // The PayPal cost is looked up with the three parts of the reward id. The next assertion
        // requires it to exceed the starting points, so the first tap hits the balance check, and
        // the balance is shown in red.
        int cost = AppState.getInstance().getConfig().getHongbaoClicks("usa", "paypal", "10");
        assertTrue(cost > AppState.getInstance().getUser().getPoints());
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.balanceTextView)).getCurrentTextColor());
        tap(screen.findViewById(R.id.redeemButton));
        assertEquals(screen.getString(R.string.redeem_screen_not_enough_miles), ShadowToast.getTextOfLatestToast());

        // Points equal to the cost pass the balance check, so the later toasts come from the field
        // checks: a name of only a space, then a PayPal account that is not an email address.
        AppState.getInstance().getUser().setPointsValue(cost);
        fill(screen, " ", "ann@example.com");
        tap(screen.findViewById(R.id.redeemButton));
        assertEquals(screen.getString(R.string.redeem_screen_name_error), ShadowToast.getTextOfLatestToast());
        fill(screen, "Ann", "not-an-email");
        tap(screen.findViewById(R.id.redeemButton));
        assertEquals(screen.getString(R.string.redeem_screen_paypal_error), ShadowToast.getTextOfLatestToast());

        // A bitcoin reward rejects an email address as its account, and the message names the
        // configured crypto exchange.
        WithdrawRewardsActivity btc = start(WithdrawRewardsActivity.class, withReward(WithdrawRewardsActivity.class, "usa:bitcoin:0.0001"));
        fill(btc, "Ann", "ann@example.com");
        tap(btc.findViewById(R.id.redeemButton));
        assertEquals(btc.getString(R.string.redeem_screen_bitcoin_error, AppState.getInstance().getConfig().getCryptoExchange()),
                ShadowToast.getTextOfLatestToast());
        WithdrawRewardsActivity card = start(WithdrawRewardsActivity.class, withReward(WithdrawRewardsActivity.class, "usa:amazon:5"));
        // For a gift card, "x@" fails the email check.
        fill(card, "Ann", "x@");
        tap(card.findViewById(R.id.redeemButton));
        assertEquals(card.getString(R.string.redeem_screen_email_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cashRewardsOpenFromTheTasksCashBoxAndWithdrawQian() throws Exception {
        server();
        // Both cash rewards get progress 100 on the server before main opens, so the list can
        // offer both for withdrawal.
        serverUser().getJSONObject("qianReward").getJSONObject("1").put("progress", 100);
        serverUser().getJSONObject("qianReward").getJSONObject("2").put("progress", 100);
        MainActivity main = openMain(true);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.tab_zenvu);
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            // The cash box is clicked in each TaskListFragment found among the main screen's
            // fragments.
            if (tab instanceof TaskListFragment) tab.getView().findViewById(R.id.qianLayout).performClick();
        }
        Intent qianIntent = nextStarted();
        assertEquals(QianActivity.class.getName(), qianIntent.getComponent().getClassName());
        QianActivity qian = start(QianActivity.class, qianIntent);
        RecyclerView list = qian.findViewById(R.id.qianList);
        settle();
        // Both cash rewards are listed, and the first one's withdraw button starts a screen for
        // result with qianId 1.
        assertEquals(2, list.getAdapter().getItemCount());
        // The second cash reward has no repeat limit.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.withdrawButton).isEnabled());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.withdrawButton).performClick();
        Intent withdraw = shadowOf(qian).getNextStartedActivityForResult().intent;
        assertEquals(1, withdraw.getIntExtra("qianId", 0));

        WithdrawQianActivity screen = start(WithdrawQianActivity.class, withdraw);
        fill(screen, "Ann", "ann@example.com");
        redeemAndConfirm(screen);
        // The withdraw is sent with reward_id "1", and the server user's rewardsNum becomes 1.
        assertEquals("1", server().lastRequest("withdraw_qian").get("reward_id"));
        assertEquals(1, serverUser().getInt("rewardsNum"));
        WithdrawQianActivity unknown = start(WithdrawQianActivity.class, new Intent(qian, WithdrawQianActivity.class).putExtra("qianId", 99));
        // An id with no matching cash reward, 99 here, leaves redeem disabled.
        assertFalse(unknown.findViewById(R.id.redeemButton).isEnabled());

        WithdrawQianOldActivity old = start(WithdrawQianOldActivity.class);
        // The old withdraw screen puts the user's maximum cash amount into its condition text, and
        // OK simply closes it.
        assertEquals(old.getString(R.string.withdraw_qian_screen_info2, String.valueOf(AppState.getInstance().getUser().getMaxQian())),
                text(old, R.id.withdrawConditionTextView));
        tap(old.findViewById(R.id.okButton));
        assertTrue(old.isFinishing());
    }

    @Test
    public void rankRewardsOpenFromTheRewardSheetAndRedeem() throws Exception {
        MainActivity main = openMain(true);
        Map<String, Object> fly = new HashMap<>();
        fly.put("miles", 500);
        // Reporting a fly of 500 miles and then asking for today's rank reward makes the user a
        // winner with a reward_id.
        ApiManagerTest.call(cb -> ApiManager.getInstance().reportFlyWithLastFlag(fly, "fly_click", 0, "no_ad", false, cb));
        JSONObject won = ApiManagerTest.call(cb -> ApiManager.getInstance().getUserLastRankReward(AppState.getInstance().getTodayKey(), cb));
        assertTrue(won.getJSONObject("data").getBoolean("is_winner"));
        // AppState's cached rewardItems is cleared through reflection, so the reward sheet cannot
        // use a list cached before the win.
        Field cached = AppState.class.getDeclaredField("rewardItems");
        cached.setAccessible(true);
        cached.set(AppState.getInstance(), null);

        main.findViewById(R.id.rewardImageView).performClick();
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The reward sheet is the latest dialog, and its rank rewards image starts
        // MyRankRewardActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.rankRewardsImageView).performClick();
        Intent intent = nextStarted();
        assertEquals(MyRankRewardActivity.class.getName(), intent.getComponent().getClassName());
        MyRankRewardActivity rank = start(MyRankRewardActivity.class, intent);
        ListView list = rank.findViewById(R.id.rewardsList);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.redeemButton).performClick();
        Intent withdraw = shadowOf(rank).getNextStartedActivityForResult().intent;
        int rewardId = won.getJSONObject("data").getInt("reward_id");
        // The rewardId extra of the withdraw screen matches the won reward_id, which is later sent
        // as a string when redeemed.
        assertEquals(rewardId, withdraw.getIntExtra("rewardId", 0));

        WithdrawRankRewardActivity screen = start(WithdrawRankRewardActivity.class, withdraw);
        fill(screen, "Ann", "ann@example.com");
        redeemAndConfirm(screen);
        assertEquals(String.valueOf(rewardId), server().lastRequest("redeem_rank_reward").get("reward_id"));
    }
}
