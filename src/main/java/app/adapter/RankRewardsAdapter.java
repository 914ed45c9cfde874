/*
 * Shows a user's rank rewards in a ListView. Each record holds a reward string of the form
 * pool:type:amount, plus an id, a creation time, an account and a status. The type picks the icon,
 * the amount format, the country note and the account label. The status decides the button. Status
 * 0 opens WithdrawRankRewardActivity for result with request code 1, the reward id and the raw
 * reward string. Any other status disables the button and shows the status text; status 3 also
 * shows an invalid account message.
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

import com.quavifen.view.activity.WithdrawRankRewardActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;

public class RankRewardsAdapter extends BaseAdapter {

    private Activity activity;
    private JSONArray rewards;

    public RankRewardsAdapter(Activity activity, JSONArray rewards) {
        this.activity = activity;
        this.rewards = rewards;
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
        // There is no null check here, so the array must be non-null before the list asks for its
        // count.
        return rewards.length();
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the item id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so nothing from a previous row carries over and every
        // view below is set explicitly.
        View rowView = LayoutInflater.from(activity).inflate(R.layout.list_item_my_rank_rewards, parent, false);
        ImageView rewardIconImageView = rowView.findViewById(R.id.rewardIconImageView);
        TextView timeTextView = rowView.findViewById(R.id.timeTextView);
        TextView amountTextView = rowView.findViewById(R.id.amountTextView);
        TextView accountTextView = rowView.findViewById(R.id.accountTextView);
        Button redeemButton = rowView.findViewById(R.id.redeemButton);
        TextView errorInfoTextView = rowView.findViewById(R.id.errorInfoTextView);
        // The error line stays hidden unless the status is 3.
        errorInfoTextView.setVisibility(View.GONE);

        JSONObject rankReward = getItem(position);
        try {
            final String reward = rankReward.getString("reward");
            final int rewardId = rankReward.getInt("reward_id");

            // The reward string must have at least three colon-separated parts. For example,
            // "p:paypal:10" gives type "paypal" and amount "10".
            String[] tokens = reward.split(":");
            String rewardPool = tokens[0];
            final String rewardType = tokens[1];
            String rewardAmount = tokens[2];

            String rewardIconDrawableName = "bg_card_" + rewardType + "_round";
            // The icon is looked up by name at runtime, e.g. "bg_card_bitcoin_round" for bitcoin.
            rewardIconImageView.setImageResource(rowView.getContext().getResources().getIdentifier(rewardIconDrawableName, "drawable", rowView.getContext().getPackageName()));

            String rewardAmountText;
            // Free Fire and bitcoin amounts are shown as given; other types are formatted through
            // the common_amount string.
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
            // and every other type shows the USA label.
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

            // org.json returns the text "null" for a JSON null, so that value is shown as "N/A";
            // any other value is shown in full.
            String creationTime = rankReward.getString("creation_time");
            String date = "N/A";
            if (!"null".equals(creationTime)) {
                date = creationTime;
            }

            String dateTerm = AppUtils.getString(R.string.common_date);
            timeTextView.setText(dateTerm + ": " + date);

            // An empty account is shown as "N/A".
            String account = rankReward.getString("account");
            if (account.isEmpty()) {
                account = "N/A";
            }

            // The account label is the "email" string for every type except paypal, which uses the
            // "paypal" string.
            String accountTerm = AppUtils.getStringByName("email");
            if (rewardType.equals("paypal")) {
                accountTerm = AppUtils.getStringByName("paypal");
            }
            accountTextView.setText(accountTerm + ": " + account);

            int rewardStatus = rankReward.getInt("status");
            // The status text is found by resource name, e.g. status 2 looks up
            // "my_reward_status_2". getIdentifier returns 0 when there is no such string, and the
            // generic error text is used instead.
            int resId = activity.getResources().getIdentifier("my_reward_status_" + rewardStatus, "string", activity.getPackageName());
            String status;
            if (resId != 0) {
                status = activity.getResources().getString(resId);
            } else {
                status = activity.getString(R.string.common_error);
            }

            // Only status 0 is redeemable; its button keeps the default enabled state and label,
            // and gets a click listener.
            if (rewardStatus == 0) {
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(RankRewardsAdapter.this.activity, WithdrawRankRewardActivity.class);
                        intent.putExtra("rewardId", rewardId);
                        intent.putExtra("reward", reward);
                        RankRewardsAdapter.this.activity.startActivityForResult(intent, 1);
                    }
                });
            } else {
                // The invalid account message is formatted with the same label used on the account
                // line, so it names email or paypal to match.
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
