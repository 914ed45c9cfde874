/*
 * Robolectric tests of the user info screen. They cover the balances it shows, where each list row
 * leads, the variant without cash rows, and the URLs the web screens load. tapRow finds a row by
 * comparing each row map's "title" with the string resource of the given name, clicks it and
 * returns the intent it started. loaded starts a web screen and returns the URL its WebView last
 * loaded. The test opened through openMain(true) sees seven rows and a dollar cash balance. The
 * test that only calls login() sees five rows, "***" and the trophies title.
 */
package com.quavifen.view.activity;

import static com.quavifen.view.activity.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.yiqing.spacetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.reward.AppState;
import app.reward.DeviceInfo;
import app.reward.UserRewards;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    // Taps the row whose title is the string of this name and returns what it started.
    private static Intent tapRow(UserInfoActivity screen, String name) throws Exception {
        ListView list = screen.findViewById(R.id.userInfoList);
        // The resource is looked up by name; an unknown name yields id 0, and getString then
        // throws.
        String title = screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a HashMap with a "title" key, and the row's title is compared
            // against it.
            if (title.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("title"))) {
                // The click is sent with no row view; position and id are both i.
                list.performItemClick(null, i, i);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // Running out of rows means no title matched, which fails the test.
        throw new AssertionError("no row " + name);
    }

    private static String loaded(Class<? extends android.app.Activity> cls) {
        // HelpActivity holds its WebView under webViewContactUs, and every other screen here uses
        // webView.
        return shadowOf((WebView) start(cls).findViewById(cls == HelpActivity.class ? R.id.webViewContactUs : R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void userInfoShowsBalancesAndEmailRowSetsWithdrawalInfo() throws Exception {
        MainActivity main = openMain(true);
        main.findViewById(R.id.userInfoImageView).performClick();
        Intent intent = nextStarted();
        UserInfoActivity screen = start(UserInfoActivity.class, intent);
        UserRewards user = AppState.getInstance().getUser();
        assertEquals(AppUtils.formatNumber(user.getPoints()), text(screen, R.id.clicksTextView));
        assertEquals("$" + user.getAvailableQian(), text(screen, R.id.qianTextView));
        assertEquals(7, ((ListView) screen.findViewById(R.id.userInfoList)).getAdapter().getCount());

        assertEquals(MyRewardsActivity.class.getName(), tapRow(screen, "common_redeem_history").getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), tapRow(screen, "common_contact").getComponent().getClassName());
        assertEquals(PrivacyPolicyActivity.class.getName(), tapRow(screen, "common_privacy_policy").getComponent().getClassName());
        assertEquals(RecoverAccountActivity.class.getName(), tapRow(screen, "common_recover_account").getComponent().getClassName());
        Intent email = tapRow(screen, "email");
        // The email row starts its screen with accountType "email", and that intent is reused to
        // open WithdrawalInfoActivity.
        assertEquals("email", email.getStringExtra("accountType"));

        WithdrawalInfoActivity edit = start(WithdrawalInfoActivity.class, email);
        ((EditText) edit.findViewById(R.id.accountEditText)).setText("bad-address");
        tap(edit.findViewById(R.id.okButton));
        // "bad-address" is rejected and the screen stays open.
        assertTrue(!edit.isFinishing());
        ((EditText) edit.findViewById(R.id.accountEditText)).setText("Ann@Example.com");
        tap(edit.findViewById(R.id.okButton));
        assertTrue(edit.isFinishing());
        assertEquals("ann@example.com", user.getEmail());
        assertTrue(idleUntil(() -> { try { return "ann@example.com".equals(serverUser().getString("email")); } catch (Exception e) { return false; } }));
    }

    @Test
    public void lockedModeHidesCashAndTheCashRows() throws Exception {
        login();
        UserInfoActivity screen = start(UserInfoActivity.class);
        assertEquals("***", text(screen, R.id.qianTextView));
        assertEquals(screen.getString(R.string.common_trophies), text(screen, R.id.moneyTitleTextView));
        assertEquals(5, ((ListView) screen.findViewById(R.id.userInfoList)).getAdapter().getCount());
    }

    @Test
    public void webScreensLoadTheirUrls() throws Exception {
        login();
        UserRewards user = AppState.getInstance().getUser();
        DeviceInfo device = AppState.getInstance().getDevice();
        // The name contains '&' so the help URL must encode it as %26; Uri.parse decodes it back
        // to "A&B".
        user.setFirstName("A&B");
        String help = loaded(HelpActivity.class);
        assertTrue(help.startsWith(AppState.getInstance().getConfig().getContactUs() + "?name=A%26B&email="));
        assertEquals("A&B", Uri.parse(help).getQueryParameter("name"));
        // The help URL ends with uuid, androidId, points, money and rewardsNum in that order.
        assertTrue(help.endsWith("&uuid=" + device.getDeviceHash() + "&androidId=" + device.getAndroidId()
                + "&points=" + user.getPoints() + "&money=" + user.getAvailableQian() + "&rewardsNum=" + user.getRewardsNum()));
        String recover = loaded(RecoverAccountActivity.class);
        // The recover URL is the configured recover base followed by a query carrying the name and
        // the invitation code.
        assertEquals(AppState.getInstance().getConfig().getRecover(), recover.substring(0, recover.indexOf('?')));
        assertEquals("A&B", Uri.parse(recover).getQueryParameter("name"));
        assertEquals(user.getInvitation(), Uri.parse(recover).getQueryParameter("invitation"));
        // ReallyPay loads the configured URL with nothing added.
        assertEquals(AppState.getInstance().getConfig().getReallyPay(), loaded(ReallyPayActivity.class));
        assertTrue(loaded(PrivacyPolicyActivity.class).endsWith("privacy_policy.html"));
    }
}
