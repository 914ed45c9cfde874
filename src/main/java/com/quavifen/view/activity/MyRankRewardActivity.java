/*
 * Lists the user's rank rewards held in AppState. On each start the list is shown straight from
 * the stored reward items when there are any. Otherwise they are fetched from the server and shown
 * once a response without an "error" key arrives. A result code of 1 from a launched activity can
 * prompt for a rating and redraws the list.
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

import app.adapter.RankRewardsAdapter;

import analytics.ApiManager;
import analytics.ResponseCallback;

import app.reward.AppPrefs;
import app.reward.AppState;

import util.AppUtils;
import util.Logger;

// 我的排行榜奖励
public class MyRankRewardActivity extends BaseActivity {

    private ListView rankList;
    private TextView emptyText;

    private void onRankLoaded(JSONObject response, Map<String, String> params) {
        // On an error response the list stays as it was and the empty text keeps its layout
        // default.
        if (!response.has("error")) {
            showRankRewards();
        }
    }

    private void loadRankRewards() {
        // Stored items skip the request; this runs on every onStart, so while the items are null
        // each start sends a new fetch.
        if (AppState.getInstance().getRewardItems() != null) {
            showRankRewards();
        } else {
            ApiManager.getInstance().getUserAllRankBigRewards(new ResponseCallback() {
                @Override
                public void onResponse(JSONObject payload, Map<String, String> params) {
                    onRankLoaded(payload, params);
                }
            });
        }
    }

    private void showRankRewards() {
        // The text is set only when data is shown, so the no-reward message does not appear while
        // loading.
        emptyText.setText(R.string.my_reward_screen_no_reward);
        JSONArray rewards = AppState.getInstance().getRewardItems();
        RankRewardsAdapter adapter = new RankRewardsAdapter(MyRankRewardActivity.this, rewards);
        rankList.setAdapter(adapter);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Logger.debug("treasurehunt", "MyRankRewardActivity createActivity");
        setContentView(R.layout.activity_my_rank_reward);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_rank_reward_screen_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        rankList = findViewById(R.id.rewardsList);
        emptyText = findViewById(R.id.noLogTextView);
        // The list shows emptyText whenever the adapter has no rows.
        rankList.setEmptyView(emptyText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 triggers the rating check and a redraw; other codes are ignored.
        if (resultCode == 1) {
            if (!AppPrefs.isRated()) {
                AppUtils.askForRating(this);
            }
            showRankRewards();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart rather than onInitialize refreshes the list each time the screen
        // becomes visible again.
        loadRankRewards();
    }
}
