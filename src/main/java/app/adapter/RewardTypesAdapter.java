package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavifen.view.activity.WithdrawRewardsActivity;
import com.yiqing.spacetreasure.R;

import java.util.List;

import app.rewards.RewardsFragment;
import util.AppUtils;

/**
 * RecycleView adapter for the reward types list.
 */
public class RewardTypesAdapter extends RecyclerView.Adapter<RewardTypesAdapter.RewardTypeViewHolder> {
    /**
     * Country whose rewards are listed.
     */
    private String country;

    /**
     * Rewards list for each reward type
     */
    private List<RewardsFragment.RewardGroup> rewardTypes;

    /**
     * Fragment that starts the withdraw activity with startActivityForResult.
     */
    private Fragment fragment;

    /**
     * Context of the list, used for resources and intents.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param country     Country whose rewards are listed.
     * @param rewardTypes Rewards list for each reward type.
     * @param fragment    Fragment that starts the withdraw activity.
     */
    public RewardTypesAdapter(String country, List<RewardsFragment.RewardGroup> rewardTypes, Fragment fragment) {
        this.country = country;
        this.rewardTypes = rewardTypes;

        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(final RewardTypeViewHolder holder, int position) {
        final RewardsFragment.RewardGroup rewardGroup = rewardTypes.get(position);

        // Title
        String title;
        // Titles come from strings named reward_<category>; a missing one shows "ERROR" instead of
        // crashing.
        int titleResId = context.getResources().getIdentifier("reward_" + rewardGroup.category, "string", context.getPackageName());
        if (titleResId != 0) {
            title = context.getResources().getString(titleResId);
            holder.titleView.setText(title);
        } else {
            holder.titleView.setText("ERROR");
        }

        // The inner list gets the bound group's adapter, also on a recycled holder.
        // Rewards
        final TypeRewardsAdapter adapter = new TypeRewardsAdapter(country, rewardGroup.category, rewardGroup.rewards);

        adapter.setOnItemClickListener(new TypeRewardsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Query data of item at current position.
                String reward = adapter.getCountry() + ":" + adapter.getRewardType() + ":" + adapter.getReward(position);

                Intent withdraw_rewards = new Intent();
                withdraw_rewards.setClass(context, WithdrawRewardsActivity.class);
                withdraw_rewards.putExtra("reward", reward);

                // Bring up WithdrawRewardsActivity.
                // RequestCode is 1
                fragment.startActivityForResult(withdraw_rewards, 1);
            }
        });

        holder.rewardsList.setAdapter(adapter);
    }

    @Override
    public RewardTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recycle_view_reward_type, parent, false);

        return new RewardTypeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (rewardTypes == null) {
            return 0;
        }

        return rewardTypes.size();
    }

    /**
     * ViewHolder for a reward type.
     */
    public static class RewardTypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Title at left side of the line.
         */
        public TextView titleView;

        /**
         * Relative rewards list.
         */
        public RecyclerView rewardsList;

        /**
         * Constructor.
         *
         * @param view The item view.
         */
        public RewardTypeViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.rewardTitleTextView);
            rewardsList = view.findViewById(R.id.rewardsList);

            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
            // Sets the orientation to horizontal (0), so reward cards sit in a row.
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rewardsList.setLayoutManager(layoutManager);
            // Spacing to the right of every item except the last one.
            rewardsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // The last card gets no right gap, so a row has n−1 8dp gaps for n cards.
                    if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                        outRect.right = AppUtils.dpToPx(8);
                    }
                }
            });
        }
    }
}
