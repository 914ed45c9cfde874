/*
 * Shows a rewards summary with an optional info line and a single OK button that dismisses and
 * then calls confirmListener. createView reads what setRewards and setInfo store, so both must be
 * called before the view is built.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.reward.CurrencyNames;
import com.yiqing.spacetreasure.R;

import java.util.Map;

public class GotKaifangRewardsDialog extends BaseDialog{
    private String info;
    /**
     * Money must be a Double and points an Integer, to match the casts in createView.
     */
    private Map<String, Object> rewards;

    public GotKaifangRewardsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_got_kaifang_rewards, null);

        View moneyRewardsView = view.findViewById(R.id.moneyRewards);
        View milesRewardsView = view.findViewById(R.id.milesRewards);
        if(rewards != null) {
            // show rewards
            if(rewards.containsKey(CurrencyNames.moneyName)){
                double moneyEarned = (double)rewards.get(CurrencyNames.moneyName);
                TextView moneyNumTv = view.findViewById(R.id.moenyNumTextView);
                moneyNumTv.setText("+$" + String.valueOf(moneyEarned));
            } else {
                moneyRewardsView.setVisibility(View.GONE);
            }
            // The points amount goes in the miles row's milesNumTextView, and that row is hidden
            // when there are no points.
            if(rewards.containsKey(CurrencyNames.pointsName)){
                int pointsEarned = (int)rewards.get(CurrencyNames.pointsName);
                TextView milesNumTv = view.findViewById(R.id.milesNumTextView);
                milesNumTv.setText("+" + String.valueOf(pointsEarned) + " " + activity.getString(R.string.common_clicks));
            } else {
                milesRewardsView.setVisibility(View.GONE);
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

        // Null or empty info leaves the layout's own text in place.
        if(info != null && !info.isEmpty()) {
            TextView infoTv = view.findViewById(R.id.infoTextView);
            infoTv.setText(info);
        }

        return view;
    }

    public void setInfo(String info){
        this.info = info;
    }

    public void setRewards(Map<String, Object> rewards) {
        this.rewards = rewards;
    }
}
