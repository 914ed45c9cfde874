/*
 * Shows three tabs in one RecyclerView by swapping adapters: winners (0), today's rank (1) and
 * rank winners (2). Winners and rank winners load a page of PAGE_SIZE rows each time the list
 * reaches its bottom. Today's rank loads once each time its tab is selected and shows the user's
 * rank panel. Replies check currentTab, so a reply for a tab the user has left does not change the
 * list.
 */
package app.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;
import app.adapter.RankAdapter;
import app.adapter.RankWinnersAdapter;
import app.adapter.WinnersAdapter;
import app.reward.AppState;

/**
 * Winners tab: the winners, today's rank with the user's own rank, and the rank winners, one at a
 * time in one list. Today's rank and the rank winners share AppState's rank items, so each clears
 * them before loading. The winners lists load the next page (start_id = rows loaded) at the end.
 */
public class WinnersFragment extends Fragment {
    private static final int PAGE_SIZE = 20;

    private RecyclerView winnersList;
    private WinnersAdapter winnersAdapter;
    private RankAdapter rankAdapter;
    private RankWinnersAdapter rankWinnersAdapter;
    private TextView[] tabViews;
    private View myRankLayout;
    private TextView myRankText;
    private TextView myDistanceText;
    /**
     * -1 means no tab has been selected yet; loadingTab also uses -1, meaning no request is
     * running.
     */
    private int currentTab = -1;
    private int loadingTab = -1;
    /**
     * Set when a page comes back short or fails; selectTab clears it.
     */
    private boolean ended;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winners, container, false);

        winnersAdapter = new WinnersAdapter(getContext(), AppState.getInstance().getHistoryItems());
        rankAdapter = new RankAdapter(getContext(), null);
        rankWinnersAdapter = new RankWinnersAdapter(getContext(), null);
        myRankLayout = view.findViewById(R.id.myRankLayout);
        myRankText = view.findViewById(R.id.myRankTextView);
        myDistanceText = view.findViewById(R.id.myDistanceTextView);

        winnersList = view.findViewById(R.id.winnersList);
        winnersList.setLayoutManager(new LinearLayoutManager(getContext()));
        winnersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) returns false at the bottom of the list; loadNextPage
                // ignores repeat calls while a request is running.
                if (!recyclerView.canScrollVertically(1)) {
                    loadNextPage();
                }
            }
        });

        tabViews = new TextView[]{view.findViewById(R.id.winnersTabTextView),
                view.findViewById(R.id.rankTabTextView), view.findViewById(R.id.rankWinnersTabTextView)};
        for (int i = 0; i < tabViews.length; i++) {
            final int tab = i;
            tabViews[i].setOnClickListener(v -> selectTab(tab));
        }
        selectTab(0);
        return view;
    }

    private void selectTab(int tab) {
        currentTab = tab;
        ended = false;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setAlpha(i == tab ? 1.0f : 0.5f);
        }
        // The personal rank panel is shown only on today's rank.
        myRankLayout.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        if (tab == 0) {
            winnersList.setAdapter(winnersAdapter);
            // Winners already held in AppState are reused; a request is made only when none have
            // been loaded.
            if (AppState.getInstance().getHistoryItems() == null) {
                loadNextPage();
            }
        } else if (tab == 1) {
            winnersList.setAdapter(rankAdapter);
            AppState.getInstance().clearRankItems();
            ApiManager.getInstance().getRankToday((payload, params) -> {
                if (currentTab == 1) {
                    showRankToday();
                }
            });
        } else {
            // Both the adapter and the shared rank items are emptied, so paging starts again from
            // offset 0.
            rankWinnersAdapter.setItems(null);
            winnersList.setAdapter(rankWinnersAdapter);
            AppState.getInstance().clearRankItems();
            loadNextPage();
        }
    }

    private void showRankToday() {
        rankAdapter.setRanks(AppState.getInstance().getRankItems());
        JSONObject userRank = AppState.getInstance().getExtraInfo();
        if (userRank != null) {
            int rank = userRank.optInt("rank");
            // A rank of 0 or less shows "-"; for example, rank 7 shows "#7".
            myRankText.setText(rank > 0 ? "#" + rank : "-");
            myDistanceText.setText(userRank.optString("miles"));
        }
    }

    private void loadNextPage() {
        // Returns early while this tab already has a request running, after the last page, and
        // always for today's rank, which is not paged.
        if (loadingTab == currentTab || ended || currentTab == 1) {
            return;
        }
        final int tab = currentTab;
        JSONArray items = tab == 0 ? AppState.getInstance().getHistoryItems() : AppState.getInstance().getRankItems();
        // For example, with 40 winners held, the request asks for 20 rows starting at offset 40.
        final int loaded = items == null ? 0 : items.length();
        loadingTab = tab;
        ResponseCallback callback = (payload, params) -> {
            // Only a reply for the tab that is loading clears the flag, so a late reply from
            // another tab cannot unlock a request that is still running.
            if (loadingTab == tab) {
                loadingTab = -1;
            }
            if (tab != currentTab) {
                return;
            }
            JSONArray all = tab == 0 ? AppState.getInstance().getHistoryItems() : AppState.getInstance().getRankItems();
            // A short (or failed) page means there is nothing more to load.
            ended = all == null || all.length() - loaded < PAGE_SIZE;
            if (tab == 0) {
                winnersAdapter.setItems(all);
                winnersAdapter.notifyDataSetChanged();
            } else {
                rankWinnersAdapter.setItems(all);
            }
        };
        if (tab == 0) {
            ApiManager.getInstance().getWinners(loaded, PAGE_SIZE, callback);
        } else {
            ApiManager.getInstance().getRankWinners(loaded, PAGE_SIZE, callback);
        }
    }
}
