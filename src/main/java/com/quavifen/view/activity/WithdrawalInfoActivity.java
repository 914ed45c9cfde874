/*
 * Lets the user view and change the saved account for one type named by the "accountType" intent
 * extra. onInitialize titles the screen with the string resource named after that type, prefills
 * the stored value, and wires the OK button. On OK a changed value is checked, stored locally, and
 * sent with ApiManager.setWithdrawalInfo before the screen closes.
 */
package com.quavifen.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import analytics.ApiManager;
import app.reward.AppState;
import app.rewards.BaseActivity;
import util.AppUtils;

public class WithdrawalInfoActivity extends BaseActivity {

    private String accountType;
    private EditText accountInput;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdrawal_info);

        accountType = getIntent().getStringExtra("accountType");

        // The account type doubles as the name of its display string resource
        int resource = getResources().getIdentifier(accountType, "string", getPackageName());
        // The extra must name an existing string resource; getIdentifier returns 0 when none
        // matches.
        String accountName = getResources().getString(resource);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(accountName);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The hint is the edit-hint format filled with the account's display name.
        String hint = String.format(getResources().getString(R.string.account_screen_account_edit_hint), accountName);

        accountInput = findViewById(R.id.accountEditText);
        accountInput.setHint(hint);


        String value = AppState.getInstance().getUser().getAccount(accountType);

        // An empty stored value leaves the field blank so the hint shows.
        if (!value.isEmpty()) {
            accountInput.setText(value);
        }

        Button okButton = findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String value = accountInput.getText().toString().toLowerCase().replace(" ", "");

                String current = AppState.getInstance().getUser().getAccount(accountType);

                // An unchanged value returns without saving and without closing the screen.
                if (value.equals(current)) {
                    return;
                }

                // An empty value skips validation, so clearing the field saves an empty account.
                if (!value.isEmpty() && !AppUtils.isValidAccount(accountType, value)) {
                    Toast.makeText(WithdrawalInfoActivity.this, R.string.redeem_screen_paypal_error, Toast.LENGTH_LONG).show();

                    return;
                }

                AppState.getInstance().getUser().setAccountByType(accountType, value);

                // With a null callback the reply is not handled, and the screen closes straight
                // away.
                ApiManager.getInstance().setWithdrawalInfo(accountType, value, null);

                finish();
            }
        });
    }
}
