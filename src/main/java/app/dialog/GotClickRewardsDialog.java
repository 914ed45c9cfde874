/*
 * Shows the money, points and miles granted for a click and adapts its buttons to whether an ad
 * was watched or is ready. Callers set the rewards map and the ad-watched flag before the view is
 * built, because createView reads both. OK dismisses and notifies confirmListener, and the cancel
 * text dismisses and notifies cancelListener.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ads.AdManager;
import app.reward.CurrencyNames;
import com.yiqing.spacetreasure.R;

import java.util.Map;

public class GotClickRewardsDialog extends BaseDialog{
    /**
     * Reward amounts keyed by currency name. Money must be a Double and points and miles Integers,
     * because createView unboxes them with those casts.
     */
    private Map<String, Object> rewards;

    private boolean adWatched = false;

    public GotClickRewardsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_got_click_rewards, null);

        View moneyRewardsView = view.findViewById(R.id.moneyRewards);
        View pointsRewardsView = view.findViewById(R.id.pointsRewards);
        TextView titleTv = view.findViewById(R.id.titleTextView);

        // Each reward row is hidden when its key is absent, so only earned currencies show.
        if(rewards != null) {
            if(rewards.containsKey(CurrencyNames.moneyName)){
                double moneyEarned = (double)rewards.get(CurrencyNames.moneyName);
                TextView moneyNumTv = view.findViewById(R.id.moenyNumTextView);
                moneyNumTv.setText("+$" + String.valueOf(moneyEarned));
            } else {
                moneyRewardsView.setVisibility(View.GONE);
            }
            if(rewards.containsKey(CurrencyNames.pointsName)){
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
        TextView okButtonText = view.findViewById(R.id.okButtonText);
        okButtonText.setText(R.string.got_click_rewards_dialog_ok_button);

        TextView cancelView = view.findViewById(R.id.cancelTextView);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });

        // The miles amount goes into the title; the no-ad branch below may replace this text.
        if(rewards.containsKey(CurrencyNames.milesName)){
            int milesEarned = (int)rewards.get(CurrencyNames.milesName);
            titleTv.setText(activity.getString(R.string.got_click_rewards_dialog_info, milesEarned));
        }

        // Three layouts. With the ad already watched, OK shows beside a plain cancel. With an ad
        // ready, OK shows beside a greyed cancel. With no ad, OK is hidden and the cancel text
        // takes the accept label in the accent colour, so dismissing is the only action.
        if(isAdWatched()) {
            cancelView.setText(R.string.common_cancel);
            okView.setVisibility(View.VISIBLE);
        } else {
            if(AdManager.isAdReady()) {
                cancelView.setText(R.string.common_cancel);
                cancelView.setTextColor(ContextCompat.getColor(activity, R.color.textDisabled));
                okView.setVisibility(View.VISIBLE);
            } else {
                cancelView.setText(R.string.got_click_rewards_dialog_ok_button);
                cancelView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                okView.setVisibility(View.GONE);

                // The same miles figure, formatted with the message for the no-ad case.
                if(rewards.containsKey(CurrencyNames.milesName)){
                    int milesEarned = (int)rewards.get(CurrencyNames.milesName);
                    titleTv.setText(activity.getString(R.string.got_click_rewards_dialog_info_no_ad, milesEarned));
                }
            }
        }

        return view;
    }

    public Map<String, Object> getRewards() {
        return rewards;
    }

    public boolean isAdWatched() {
        return adWatched;
    }

    public void setAdWatched(boolean adWatched) {
        this.adWatched = adWatched;
    }

    public void setRewards(Map<String, Object> rewards) {
        this.rewards = rewards;
    }
}
