/*
 * Shows a plain info screen whose only content is a condition text holding the user's max qian
 * value; both the toolbar back arrow and the OK button simply close it.
 */
package com.quavifen.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import app.reward.AppState;
import app.rewards.BaseActivity;

public class WithdrawQianOldActivity extends BaseActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdraw_qian_old);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.withdraw_qian_screen_title);

        setSupportActionBar(myToolbar);

        // Done after setSupportActionBar, since getSupportActionBar returns the toolbar only once
        // it has been set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button okButton = findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView withdrawConditionTextView = findViewById(R.id.withdrawConditionTextView);
        // The max value is turned into a string with String.valueOf and put into the
        // withdraw_qian_screen_info2 format.
        withdrawConditionTextView.setText(getString(R.string.withdraw_qian_screen_info2, String.valueOf(AppState.getInstance().getUser().getMaxQian())));
    }
}
