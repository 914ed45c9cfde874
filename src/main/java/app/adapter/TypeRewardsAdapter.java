package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONException;

import app.reward.AppState;
import app.reward.ServerSettings;
import util.AppUtils;

/**
 * RecycleView adapter for the rewards list in the reward types fragment.
 */
public class TypeRewardsAdapter extends RecyclerView.Adapter<TypeRewardsAdapter.RewardViewHolder> {
    /**
     * ItemClickListener of TypeRewardsAdapter, register a callback to be invoked when this view is clicked.
     *
     * @see OnItemClickListener
     * @see OnItemClickListener#onItemClick(View, int)
     */
    private OnItemClickListener listener;

    /**
     * Country whose rewards are listed.
     */
    private String country;

    /**
     * Reward Type.
     */
    private String rewardType;

    /**
     * Rewards json array.
     */
    private JSONArray rewards;

    private Context context;

    /**
     * Constructor
     *
     * @param country    Country whose rewards are listed.
     * @param rewardType Reward Type.
     * @param rewards    Rewards json array.
     */
    public TypeRewardsAdapter(String country, String rewardType, JSONArray rewards) {
        this.country = country;
        this.rewardType = rewardType;
        this.rewards = rewards;
    }

    /**
     * Get the reward.
     *
     * @param position The position of item in the adapter.
     *
     * @return The reward.
     */
    public String getReward(int position) {
        if (rewards != null) {
            try {
                return rewards.getString(position);
            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }
        }

        return null;
    }

    /**
     * Get Country.
     *
     * @return Country.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Get Reward Type.
     *
     * @return Reward Type.
     */
    public String getRewardType() {
        return rewardType;
    }

    @Override
    public void onBindViewHolder(RewardViewHolder holder, int position) {
        // Returns null when there is no reward array or the position can't be read, and the bind
        // then leaves the previous contents in place.
        String reward = getReward(position);

        if (reward != null) {
            ServerSettings config = AppState.getInstance().getConfig();

            String amount = config.getFirstSegment(reward);
            String amountText;
            // Free Fire amounts are shown unformatted, bitcoin amounts use smaller text, and every
            // other type is wrapped in the common_amount format string.
            if (rewardType.equals("free_fire")) {
                amountText = amount;
            } else if (rewardType.equals("bitcoin")) {
                // The smaller size is set only for bitcoin and never reset, so a recycled holder
                // could keep 15sp for other types; each adapter here holds a single type.
                holder.amountView.setTextSize(15);
                amountText = amount;
            } else {
                // context is assigned in onCreateViewHolder, which always runs before any bind, so
                // it isn't null here.
                amountText = String.format(context.getString(R.string.common_amount), amount);
            }

            holder.amountView.setText(amountText);

            // The cost depends on the country, the type and the amount, so the same reward can cost
            // a different number of tickets in another country.
            int cost = config.getHongbaoClicks(country, rewardType, amount);
            holder.costView.setText(AppUtils.formatCost(cost));

            String iconDrawableName = "bg_card_" + rewardType + "_round";
            int iconDrawableId = context.getResources().getIdentifier(iconDrawableName, "drawable", context.getPackageName());
            holder.iconView.setImageResource(iconDrawableId);
        }

        if (listener != null) {
            // Register item click callback.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays correct after items move.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept from the parent so binds can load strings and resources; the constructor takes no
        // context.
        context = parent.getContext();

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recycle_view_rewards, parent, false);

        return new RewardViewHolder(view);
    }

    /**
     * Register a callback to be invoked when this view is clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (rewards == null) {
            return 0;
        }

        return rewards.length();
    }

    /**
     * ViewHolder for a reward.
     */
    public static class RewardViewHolder extends RecyclerView.ViewHolder {

        /**
         * Component at the top of the card.
         */
        public ImageView iconView;

        /**
         * Consume tickets to exchange.
         */
        public TextView costView;

        /**
         * The reward for exchanging.
         */
        public TextView amountView;

        /**
         * Constructor.
         *
         * @param view The item view.
         */
        public RewardViewHolder(View view) {
            super(view);

            iconView = view.findViewById(R.id.cardIconImageView);
            costView = view.findViewById(R.id.rewardCostTextView);
            amountView = view.findViewById(R.id.rewardAmountTextView);
        }
    }

    /**
     * Callback of {@link TypeRewardsAdapter} ItemClickListener.
     *
     * @see TypeRewardsAdapter#setOnItemClickListener(OnItemClickListener)
     *
     */
    public interface OnItemClickListener {
        /**
         * Click event on a reward.
         *
         * @param itemView The clicked item view.
         * @param position The position of the adapter item clicked in.
         *
         * @see TypeRewardsAdapter#setOnItemClickListener(OnItemClickListener)
         *
         */
        void onItemClick(View itemView, int position);
    }
}
