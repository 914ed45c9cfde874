/*
 * Lists the user's pending reward items held in AppState. On each start a reward count of zero
 * shows the list at once without a request. Otherwise the items are fetched and shown once a
 * response without an "error" key arrives. A result code of 1 from a launched activity can prompt
 * for a rating but does not redraw the list.
 */
package com.quavifen.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.rewards.BaseActivity;

import app.adapter.RewardsAdapter;

import analytics.ApiManager;
import analytics.ResponseCallback;

import app.reward.AppPrefs;
import app.reward.AppState;

import util.AppUtils;
import util.Logger;

// 我的奖励
public class MyRewardsActivity extends BaseActivity {

    private ListView rewardsList;
    private TextView noLogText;

    private void onRewardsLoaded(JSONObject response, Map<String, String> params) {
        if (!response.has("error")) {
            showRewards();
        }
    }

    private JSONArray getRewardsArray() {
        // Read again on every showRewards call, so the adapter gets whatever AppState holds at
        // that moment.
        return AppState.getInstance().getPendingItems();
    }

    private void loadRewards() {
        // A count of 0 skips the request; any other count sends a fetch on every start.
        if (AppState.getInstance().getUser().getRewardsNum() == 0) {
            showRewards();
        } else {
            ApiManager.getInstance().getUserTreasure(new ResponseCallback() {
                @Override
                public void onResponse(JSONObject payload, Map<String, String> params) {
                    onRewardsLoaded(payload, params);
                }
            });
        }
    }

    private void showRewards() {
        // Set only when the adapter is attached, so the no-reward message shows only once data has
        // been looked at.
        noLogText.setText(R.string.my_reward_screen_no_reward);
        RewardsAdapter adapter = new RewardsAdapter(MyRewardsActivity.this, getRewardsArray());
        rewardsList.setAdapter(adapter);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Logger.debug("treasurehunt", "MyRewardsActivity createActivity");
        setContentView(R.layout.activity_my_rewards);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_reward_screen_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        rewardsList = findViewById(R.id.rewardsList);
        noLogText = findViewById(R.id.noLogTextView);
        rewardsList.setEmptyView(noLogText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 triggers the rating check; the list is not redrawn here, but onStart
        // reloads it when the screen comes back.
        if (resultCode == 1) {
            if (!AppPrefs.isRated()) {
                AppUtils.askForRating(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadRewards();
    }
}
