/*
 * Account screen that lists profile and app actions and shows the point and balance totals.
 * buildItems turns two index-aligned name arrays into row maps holding a title, icon, info text
 * and id. The arrays get extra rows when isAutoFlyAllowed is true. bindAdapter feeds these rows to
 * a SimpleAdapter, and clicking a row switches on its id to open another screen or run an AppUtils
 * action. onStart refreshes the totals and rebuilds the list, so a value changed on another
 * screen, such as the email, shows on return.
 */
package com.quavifen.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.reward.AppState;
import app.rewards.BaseActivity;
import util.AppUtils;

public class UserInfoActivity extends BaseActivity {
    private TextView balanceText;
    private TextView clicksText;
    private ListView userInfoList;
    private LinearLayout bannerContainer;

    /**
     * Returns one map per idList entry, in order. "title" is the string resource named by the id,
     * "img" is the drawable id named by the matching imgList entry, and "id" is the raw name.
     * "info" is added only for ids that have a status text.
     */
    private List<HashMap<String, Object>> buildItems() {
        ArrayList<HashMap<String, Object>> dataSource = new ArrayList<HashMap<String, Object>>();

        // idList and imgList must keep the same length and order, because both are read with the
        // same index.
        String[] idList = {"email", "common_check_update", "common_rate", "common_privacy_policy",
                "common_recover_account"};
        String[] imgList = {"ic_mail", "ic_upgrade", "ic_rate_us", "ic_privacy_policy", "ic_recover"};

        // When allowed, the list grows from five to seven rows by adding redeem history and
        // contact.
        boolean canWithdrawal = AppState.getInstance().isAutoFlyAllowed();
        if (canWithdrawal) {
            idList = new String[]{"email", "common_redeem_history", "common_check_update", "common_contact", "common_rate",
                    "common_privacy_policy", "common_recover_account"};
            imgList = new String[]{"ic_mail", "ic_redeem_history", "ic_upgrade", "ic_contact_us", "ic_rate_us",
                    "ic_privacy_policy", "ic_recover"};
        }

        for (int index = 0; index < idList.length; ++index) {
            HashMap<String, Object> item = new HashMap<String, Object>();

            // Every id must name an existing string resource, since getIdentifier returns 0 for a
            // missing name and getString(0) then throws.
            int titleId = getResources().getIdentifier(idList[index], "string", getPackageName());
            String title = getResources().getString(titleId);
            item.put("title", title);

            int imgId = getResources().getIdentifier(imgList[index], "drawable", getPackageName());
            item.put("img", imgId);

            String infoText = "";
            String id = idList[index];

            // Rows matching no case get no "info" key, and SimpleAdapter then shows an empty info
            // text.
            switch (id) {
                case "paypal": {
                    String paypalAccount = AppState.getInstance().getUser().getPaypalAccount();
                    if (paypalAccount.isEmpty()) {
                        infoText = getResources().getString(R.string.common_set);
                    } else {
                        infoText = paypalAccount;
                    }
                    item.put("info", infoText);
                    break;
                }
                // An empty email shows the common "set" label in place of the address.
                case "email": {
                    String email = AppState.getInstance().getUser().getEmail();
                    if (email.isEmpty()) {
                        infoText = getResources().getString(R.string.common_set);
                    } else {
                        infoText = email;
                    }
                    item.put("info", infoText);
                    break;
                }
                case "common_check_update":
                    String currentVersion = AppState.getInstance().getDevice().getVersionName();
                    // If the device versionCode is lower than the config's latest version, the row
                    // shows the new-update text formatted with the current version name; otherwise
                    // it shows just the name.
                    if (AppState.getInstance().getDevice().getVersionCode() <
                            AppState.getInstance().getConfig().getLatestVersion()) {
                        infoText = String.format(getResources().getString(
                                R.string.user_screen_new_update), currentVersion);
                    } else {
                        infoText = currentVersion;
                    }
                    item.put("info", infoText);
                    break;
            }
            item.put("id", idList[index]);
            dataSource.add(item);
        }

        return dataSource;
    }

    private void bindAdapter() {
        // from and to are paired by position: icon, title, info.
        String[] from = {"img", "title", "info"};
        int[] to = {R.id.iconImageView, R.id.titleTextView, R.id.infoTextView};
        SimpleAdapter adapter = new SimpleAdapter(this, buildItems(),
                R.layout.list_view_user_info, from, to);
        userInfoList.setAdapter(adapter);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.user_screen_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        balanceText = findViewById(R.id.qianTextView);
        clicksText = findViewById(R.id.clicksTextView);

        userInfoList = findViewById(R.id.userInfoList);
        userInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are the maps from buildItems, so their "id" key selects the action.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent();

                switch ((String) item.get("id")) {
                    case "paypal":
                        intent.setClass(UserInfoActivity.this, WithdrawalInfoActivity.class);
                        intent.putExtra("accountType", "paypal");
                        startActivity(intent);
                        break;
                    case "email":
                        // The email row opens the account edit screen with accountType "email".
                        intent.setClass(UserInfoActivity.this, WithdrawalInfoActivity.class);
                        intent.putExtra("accountType", "email");
                        startActivity(intent);
                        break;
                    case "common_really_pay":
                        intent.setClass(UserInfoActivity.this, ReallyPayActivity.class);
                        startActivity(intent);
                        break;
                    case "common_redeem_history":
                        intent.setClass(UserInfoActivity.this, MyRewardsActivity.class);
                        startActivity(intent);
                        break;
                    case "common_check_update":
                        AppUtils.checkUpdate(UserInfoActivity.this, true);
                        break;
                    case "common_contact":
                        intent.setClass(UserInfoActivity.this, HelpActivity.class);
                        startActivity(intent);
                        break;
                    case "common_rate":
                        AppUtils.rateApp(UserInfoActivity.this);
                        break;
                    case "common_privacy_policy":
                        intent.setClass(UserInfoActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                        break;
                    case "common_recover_account":
                        intent.setClass(UserInfoActivity.this, RecoverAccountActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        // Binding here gives the list content at creation; onStart binds it again with fresh
        // values.
        bindAdapter();

        bannerContainer = findViewById(R.id.bannerAdContainer);
    }

    /**
     * Shows the user's points. The balance is shown in dollars using the float's default text,
     * e.g. 1.5 gives "$1.5", or as "***" with the trophies title when not allowed.
     */
    public void refreshStats() {
        int rewards = AppState.getInstance().getUser().getPoints();
        clicksText.setText(AppUtils.formatNumber(rewards));

        TextView moneyTitleText = findViewById(R.id.moneyTitleTextView);

        boolean autoFlyAllowed = AppState.getInstance().isAutoFlyAllowed();
        if (autoFlyAllowed) {
            float availableQian = AppState.getInstance().getUser().getAvailableQian();
            balanceText.setText("$" + availableQian);
            moneyTitleText.setText(R.string.common_cash);
        } else {
            balanceText.setText("***");
            moneyTitleText.setText(R.string.common_trophies);
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so returning from any screen opened from the list shows current
        // values.
        super.onStart();
        refreshStats();
        bindAdapter();
    }
}
