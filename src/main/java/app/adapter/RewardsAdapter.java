/*
 * Shows the user's own rewards in a ListView. Each record holds a reward string of the form
 * pool:type:amount, plus an id, a creation time, an account and a status. Rows show an icon, an
 * amount, a country note, a date, an account and a redeem button. A row whose status is 0 opens
 * WithdrawRewardsActivity for result with request code 1, passing the reward id and the raw reward
 * string. Every other status disables the button and labels it with a status string looked up by
 * number, and status 3 also shows an invalid account message.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavifen.view.activity.WithdrawRewardsActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;

public class RewardsAdapter extends BaseAdapter {

    private Activity activity;
    private JSONArray rewards;

    public RewardsAdapter(Activity activity, JSONArray myRewards) {
        this.activity = activity;
        rewards = myRewards;
    }

    @Override
    public JSONObject getItem(int i) {
        try {
            return rewards.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount() {
        // The array is read without a null check, so the constructor must receive a non-null
        // array.
        return rewards.length();
    }

    @Override
    public long getItemId(int i) {
        // The position is the item id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so each view below is set from scratch.
        View rowView = LayoutInflater.from(activity).inflate(R.layout.list_view_my_rewards, parent, false);
        ImageView rewardIconImageView = rowView.findViewById(R.id.rewardIconImageView);
        TextView timeTextView = rowView.findViewById(R.id.timeTextView);
        TextView amountTextView = rowView.findViewById(R.id.amountTextView);
        TextView accountTextView = rowView.findViewById(R.id.accountTextView);
        Button redeemButton = rowView.findViewById(R.id.redeemButton);
        TextView errorInfoTextView = rowView.findViewById(R.id.errorInfoTextView);
        // Hidden by default; it is shown only for status 3.
        errorInfoTextView.setVisibility(View.GONE);

        JSONObject myReward = getItem(position);
        try {
            final String reward = myReward.getString("reward");
            final int rewardId = myReward.getInt("reward_id");

            // The reward needs at least three colon-separated parts. For example, "p:amazon:25"
            // gives type "amazon" and amount "25".
            String[] tokens = reward.split(":");
            String rewardPool = tokens[0];
            String rewardType = tokens[1];
            String rewardAmount = tokens[2];

            String rewardIconDrawableName = "bg_card_" + rewardType + "_round";
            // getIdentifier resolves the icon by its name built from the type.
            rewardIconImageView.setImageResource(rowView.getContext().getResources().getIdentifier(rewardIconDrawableName, "drawable", rowView.getContext().getPackageName()));

            String rewardAmountText;
            // Free Fire and bitcoin amounts skip the common_amount format; every other type goes
            // through it.
            if (rewardType.equals("free_fire") || rewardType.equals("bitcoin")) {
                rewardAmountText = String.valueOf(rewardAmount);
            } else {
                rewardAmountText = String.format(activity.getString(R.string.common_amount), String.valueOf(rewardAmount));
            }

            String rewardTypeText = AppUtils.getStringByName(rewardType);
            String rewardSingularTerm = AppUtils.getStringByName("reward_" + rewardType + "_singular");
            amountTextView.setText(rewardAmountText + " " + rewardSingularTerm);

            TextView countryTextView = rowView.findViewById(R.id.countryTextView);
            // The country note is hidden for paypal and bitcoin. Free Fire shows the global label,
            // and any other type shows the USA label.
            if (rewardType.equals("paypal")) {
                countryTextView.setVisibility(View.GONE);
            } else if (rewardType.equals("bitcoin")) {
                countryTextView.setVisibility(View.GONE);
            } else if (rewardType.equals("free_fire")) {
                String locality = activity.getString(R.string.global);
                String countryInfo = String.format(AppUtils.getStringByName("redeem_screen_reward_country_info"), locality);
                countryTextView.setVisibility(View.VISIBLE);
                countryTextView.setText(countryInfo);
            } else {
                String locality = activity.getString(R.string.usa);
                String countryInfo = String.format(AppUtils.getStringByName("redeem_screen_reward_country_info"), locality);
                countryTextView.setVisibility(View.VISIBLE);
                countryTextView.setText(countryInfo);
            }

            String creationTime = myReward.getString("creation_time");
            String date = "N/A";
            // A JSON null comes back from org.json as the text "null" and shows "N/A". Otherwise
            // only the text before the first space is kept, so "day time" becomes "day".
            if (!"null".equals(creationTime)) {
                date = creationTime.substring(0, creationTime.indexOf(" "));
            }

            String dateTerm = AppUtils.getString(R.string.common_date);
            timeTextView.setText(dateTerm + ": " + date);

            String account = myReward.getString("account");
            // An empty account shows "N/A".
            if (account.isEmpty()) {
                account = "N/A";
            }

            // The paypal label replaces the email label only for paypal rewards.
            String accountTerm = AppUtils.getStringByName("email");
            if (rewardType.equals("paypal")) {
                accountTerm = AppUtils.getStringByName("paypal");
            }
            accountTextView.setText(accountTerm + ": " + account);

            int rewardStatus = myReward.getInt("status");
            // The status string is found by name, e.g. 1 looks up "my_reward_status_1"; a missing
            // name returns 0, and common_error is used instead.
            int resId = activity.getResources().getIdentifier("my_reward_status_" + rewardStatus, "string", activity.getPackageName());
            String status;
            if (resId != 0) {
                status = activity.getResources().getString(resId);
            } else {
                status = activity.getString(R.string.common_error);
            }

            // Status 0 keeps the button enabled with its default label and attaches the withdraw
            // launcher.
            if (rewardStatus == 0) {
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(RewardsAdapter.this.activity, WithdrawRewardsActivity.class);
                        intent.putExtra("rewardId", rewardId);
                        intent.putExtra("reward", reward);
                        RewardsAdapter.this.activity.startActivityForResult(intent, 1);
                    }
                });
            } else {
                // Status 3 names the same account label in its error line that the account row
                // shows.
                if (rewardStatus == 3) {
                    redeemButton.setEnabled(false);
                    redeemButton.setText(status);
                    errorInfoTextView.setVisibility(View.VISIBLE);
                    errorInfoTextView.setText(String.format(AppUtils.getStringByName("my_reward_screen_invalid_account"), accountTerm));
                } else {
                    redeemButton.setEnabled(false);
                    redeemButton.setText(status);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
