/*
 * Shows the reward items from the server config in a vertical list with dividers, plus a link to
 * the user's reward history. The adapter starts empty and is filled by loadRecords. loadRecords
 * runs from the onAfterInit hook and again when a launched screen returns result code 1. At that
 * point the rating dialog is offered if the user has not rated yet.
 */
package com.quavifen.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yiqing.spacetreasure.R;

import app.adapter.QianAdapter;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.rewards.BaseActivity;
import util.AppUtils;

public class QianActivity extends BaseActivity {

    private QianAdapter adapter;
    private RecyclerView recordList;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_qian);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.withdraw_qian_screen_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        recordList = findViewById(R.id.qianList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recordList.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        recordList.addItemDecoration(dividerItemDecoration);

        // The adapter is created with null items; loadRecords supplies the list afterwards.
        adapter = new QianAdapter(this, null);
        recordList.setAdapter(adapter);

        findViewById(R.id.historyTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(QianActivity.this, MyRewardsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadRecords() {
        ServerSettings config = AppState.getInstance().getConfig();
        // The items are read from the shared config on each call, so a reload reflects the config
        // as it is now.
        adapter.setItems(config.getRewardItems());
    }

    @Override
    protected void onAfterInit() {
        loadRecords();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is the only one acted on; any other code leaves the list as it was.
        if (resultCode == 1) {
            loadRecords();
            if (!AppPrefs.isRated()) {
                AppUtils.showRateDialog(this);
            }
        }
    }
}
