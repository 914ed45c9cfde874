/*
 * Lists the "usa" reward options grouped by payment method, with a button that opens the
 * withdrawal history screen. getCountryRewards reads the country reward JSON from AppState's
 * config and wraps each payment method's array in a RewardGroup. onCreateView hands these groups,
 * the country code and the fragment to RewardTypesAdapter inside a vertical RecyclerView.
 * onActivityResult offers the rate dialog when an activity returns result code 1 and the user has
 * not rated yet.
 */
package app.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavifen.view.activity.MyRewardsActivity;
import com.yiqing.spacetreasure.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.RewardTypesAdapter;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.PaymentMethods;
import util.AppUtils;

public class RewardsFragment extends Fragment {
    /**
     * Pairs a payment method key with its JSON array of rewards; as a non-static inner class each
     * instance holds a reference to the fragment.
     */
    public class RewardGroup {
        public String category;
        public JSONArray rewards;
    }

    private RecyclerView rewardList;
    private RewardTypesAdapter rewardAdapter;

    /**
     * Groups follow PaymentMethods.paymentMethods order. A null country object gives an empty
     * list. A method missing from the JSON makes getJSONArray throw, which is printed and that
     * method skipped, e.g. three methods with one absent yield two groups.
     */
    public List<RewardGroup> getCountryRewards() {
        List<RewardGroup> result = new ArrayList<>();
        // The country code is fixed to "usa", the same one passed to RewardTypesAdapter in
        // onCreateView.
        JSONObject countryRewards = AppState.getInstance().getConfig().getCountryRewardList("usa");
        if (countryRewards != null) {
            for (int i = 0; i < PaymentMethods.paymentMethods.length; i++) {
                String category = PaymentMethods.paymentMethods[i];

                try {
                    JSONArray categoryRewards = countryRewards.getJSONArray(category);
                    RewardGroup group = new RewardGroup();
                    group.category = category;
                    group.rewards = categoryRewards;
                    result.add(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 打开提现记录页面
     */
    public void openRewardHistory() {
        Intent intent = new Intent();
        intent.setClass(getContext(), MyRewardsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 弹出评分对话框
        if (resultCode == 1) {
            if (!AppPrefs.isRated()) {
                AppUtils.showRateDialog(getContext());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        rewardList = view.findViewById(R.id.countryRewardsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rewardList.setLayoutManager(layoutManager);
        // 奖励列表中的提现记录按钮
        TextView historyTextView = (TextView) view.findViewById(R.id.historyTextView);
        historyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRewardHistory();
            }
        });

        // Groups are read once per view creation; nothing in this class rebuilds them when the
        // config changes later.
        List<RewardGroup> rewardGroups = getCountryRewards();
        rewardAdapter = new RewardTypesAdapter("usa", rewardGroups, this);
        rewardList.setAdapter(rewardAdapter);

        return view;
    }
}
