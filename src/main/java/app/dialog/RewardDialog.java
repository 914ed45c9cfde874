/*
 * Builds the rank reward sheet. The amount is AppState's top big reward with a dollar sign in
 * front. The user's rank line is drawn at once from AppState's extra info, and drawn again when
 * getRankToday answers without an error. The rank rewards icon opens MyRankRewardActivity and
 * leaves the sheet open. reset clears the rank view, so a late reply does nothing.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import analytics.ApiManager;
import app.reward.AppState;
import com.quavifen.view.activity.MyRankRewardActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONObject;

/**
 * The rank reward sheet: today's top rank reward and the user's place in today's rank, fetched
 * when the sheet opens. Its withdraw icon opens the rank rewards; OK closes it and calls the
 * confirm listener.
 */
public class RewardDialog extends BaseDialog {
    private TextView userRankTextView;

    public RewardDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_reward, null);
        TextView amountTextView = view.findViewById(R.id.rankRewardAmountText);
        amountTextView.setText("$" + AppState.getInstance().getConfig().getBigRewardTop());
        userRankTextView = view.findViewById(R.id.userRankTextView);
        showUserRank();
        // The reply itself is not read; the second draw reads AppState's extra info again.
        ApiManager.getInstance().getRankToday((response, params) -> {
            if (userRankTextView != null && !response.has("error")) {
                showUserRank();
            }
        });
        view.findViewById(R.id.rankRewardsImageView).setOnClickListener(
                (v) -> activity.startActivity(new Intent(activity, MyRankRewardActivity.class)));
        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        return view;
    }

    private void showUserRank() {
        JSONObject userRank = AppState.getInstance().getExtraInfo();
        // Missing extra info and a rank of 0 (optInt's default for an absent key) both show the
        // not-ranked text. For example, rank 5 with miles 1200 fills the rank string with "5" and
        // "1200".
        int rank = userRank == null ? 0 : userRank.optInt("rank");
        if (rank > 0) {
            userRankTextView.setText(activity.getString(R.string.dialog_reward_rank, String.valueOf(rank),
                    String.valueOf(userRank.optInt("miles"))));
        } else {
            userRankTextView.setText(R.string.dialog_reward_not_ranked);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        userRankTextView = null;
    }
}
