/*
 * Announces a ranking reward: the title is formatted with the rank, and the rewards map decides
 * which rows appear. Both setters must run before the view is built. OK dismisses and then calls
 * confirmListener.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.reward.CurrencyNames;
import com.yiqing.spacetreasure.R;

import java.util.Map;

public class GotRankRewardsDialog extends BaseDialog{
    private Map<String, Object> rewards;
    /**
     * Stays 0 unless setRank is called; it appears in the title through String.valueOf.
     */
    private int rank;

    public GotRankRewardsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_got_rank_rewards, null);

        View moneyRewardsView = view.findViewById(R.id.moneyRewards);
        View pointsRewardsView = view.findViewById(R.id.pointsRewards);
        if(rewards != null) {
            // show rewards
            if(rewards.containsKey(CurrencyNames.moneyName)){
                // Only the presence of a money reward matters here; the row shows a fixed "+$$$"
                // rather than an amount.
                TextView moneyNumTv = view.findViewById(R.id.moenyNumTextView);
                moneyNumTv.setText("+$$$");
            } else {
                moneyRewardsView.setVisibility(View.GONE);
            }
            if(rewards.containsKey(CurrencyNames.pointsName)){
                // Points must be stored as an Integer for this cast to work.
                int pointsEarned = (int)rewards.get(CurrencyNames.pointsName);
                TextView pointsNumTv = view.findViewById(R.id.pointsNumTextView);
                pointsNumTv.setText("+" + String.valueOf(pointsEarned) + " " + activity.getString(R.string.common_clicks));
            } else {
                pointsRewardsView.setVisibility(View.GONE);
            }
        }

        View okView = view.findViewById(R.id.okButton);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        TextView titleTv = view.findViewById(R.id.titleTextView);
        titleTv.setText(activity.getString(R.string.dialog_got_rank_rewards_message, String.valueOf(rank)));

        return view;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRewards(Map<String, Object> rewards) {
        this.rewards = rewards;
    }

}
