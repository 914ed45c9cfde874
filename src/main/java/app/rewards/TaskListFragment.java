/*
 * Shows the task screen: a points and cash header, a task list headed by the check-in row with an
 * optional native ad row, and a bottom banner ad. onStart and onHiddenChanged refresh the balance,
 * ask NativeAdHelper for ads and rebuild the list, and EventBus events received while started
 * refresh the list or banner. refreshTaskList records where rows for video tasks with a remaining
 * count above zero sit. A one-second Timer started in onViewCreated redraws those rows and drops
 * each position once its count reaches zero; onDestroyView cancels it. Row taps dispatch on the
 * task's url.
 */
package app.rewards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavifen.view.activity.GetInviteRewardsActivity;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.QianActivity;
import com.yiqing.spacetreasure.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdManager;
import ads.NativeAdHelper;
import analytics.ApiManager;
import analytics.ResponseCallback;
import app.adapter.TaskAdapter;
import app.dialog.InstallOfferDialog;
import app.reward.AppState;
import app.reward.BaseEntry;
import app.reward.CheckinTask;
import event.NativeAdLoadedEvent;
import util.AppUtils;
import util.Logger;

public class TaskListFragment extends Fragment {
    private RecyclerView taskList;
    private TaskAdapter taskAdapter;
    private TextView cashText;
    private TextView milesText;
    private LinearLayout bannerContainer;
    /**
     * Adapter positions of watch_video rows whose remaining count is above zero; created in
     * onCreateView, refilled by refreshTaskList and shrunk by the timer, all on the main thread.
     */
    private ArrayList<Integer> videoTaskPositions;
    /**
     * Created in onViewCreated and cancelled and cleared in onDestroyView, so each view has at
     * most one running timer.
     */
    private Timer refreshTimer;

    /**
     * The bottom native view is shared, and a view can have only one parent, so it is detached
     * from any old parent before addView. When no ad is ready the container keeps its current
     * content.
     */
    private void refreshBannerAd() {
        if (NativeAdHelper.isBottomNativeReady()) {
            bannerContainer.removeAllViews();
            if (NativeAdHelper.getBottomNativeView().getParent() != null) {
                ((ViewGroup) NativeAdHelper.getBottomNativeView().getParent()).removeView(NativeAdHelper.getBottomNativeView());
            }
            bannerContainer.addView(NativeAdHelper.getBottomNativeView());
        }
    }

    /**
     * Uses getView(), so it needs a live view; the check-in callback checks getView() before
     * calling it.
     */
    public void updateBalance() {
        milesText.setText(AppUtils.formatNumber(AppState.getInstance().getUser().getPoints()));
        cashText.setText("$" + AppState.getInstance().getUser().getAvailableQian());

        ViewGroup container = (ViewGroup)getView().findViewById(R.id.qianLayout);
        // INVISIBLE rather than GONE keeps the layout space of the cash area when it is hidden.
        if (AppState.getInstance().isAutoFlyAllowed()) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The check-in row goes in at index 0 before positions are recorded, so the recorded indices
     * match adapter positions, e.g. [check-in, A video with 2 left, B, C video with 1 left] gives
     * [1, 3].
     */
    public void refreshTaskList() {
        AppState.getInstance().clearTasksDirty();
        ArrayList<BaseEntry> tasks = AppState.getInstance().getVisibleTasks();
        tasks.add(0, AppState.getInstance().getCheckinTask());
        videoTaskPositions.clear();
        for (int i = 0; i < tasks.size(); i++) {
            BaseEntry task = tasks.get(i);
            if (task.getUrl().equals("watch_video")) {
                if (AppState.getInstance().getUser().getTypedRemaining(task.getLabel()) > 0) {
                    videoTaskPositions.add(i);
                }
            }
        }

        if (AppState.getInstance().isAutoFlyAllowed()) {
            if (NativeAdHelper.isNativeReady()) {
                BaseEntry nativeAdRow = new BaseEntry();
                // No case in the click switch matches this url, so tapping the ad row does nothing
                // in this listener.
                nativeAdRow.setUrl("task_applovin_native_ad");
                // Inserting at index 1 shifts every later task down by one, and so the positions
                // recorded above.
                tasks.add(1, nativeAdRow);
                // Continuing the example, inserting the ad at index 1 turns [1, 3] into [2, 4];
                // position 0 is never shifted.
                for (int i = 0; i < videoTaskPositions.size(); i++) {
                    if (videoTaskPositions.get(i) >= 1) {
                        videoTaskPositions.set(i, videoTaskPositions.get(i) + 1);
                    }
                }
            }
        }

        taskAdapter.setTasks(tasks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zenvu, container, false);

        milesText = view.findViewById(R.id.milesTextView);
        milesText.setText(String.valueOf(AppState.getInstance().getUser().getPoints()));
        cashText = view.findViewById(R.id.qianTextView);
        cashText.setText("$" + AppState.getInstance().getUser().getAvailableQian());
        view.findViewById(R.id.qianLayout).setOnClickListener(v -> startActivity(new Intent(getContext(), QianActivity.class)));

        // 任务列表
        taskList = view.findViewById(R.id.allZenvuList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        taskList.setLayoutManager(layoutManager);
        // The adapter starts without tasks; rows appear only after refreshTaskList calls setTasks.
        taskAdapter = new TaskAdapter(getContext(), null);
        taskList.setAdapter(taskAdapter);
        taskAdapter.setOnTaskClickListener(new TaskAdapter.OnTaskClickListener() {
            @Override
            public void onTaskClick(View itemView, int position) {
                Logger.log("treasurehunt", "mTaskList onItemClick");

                final BaseEntry task = taskAdapter.getTask(position);
                Intent intent = new Intent();
                // Urls without a case here are ignored on tap.
                switch (task.getUrl()) {
                    case "use_app":
                        AdManager.showOfferwall(task.getLabel(), getActivity());
                        break;
                    case "watch_video":
                        // A remaining count above zero shows the "can not watch video" toast and
                        // skips the ad; otherwise the video ad for the task's label is shown.
                        if (AppState.getInstance().getUser().getTypedRemaining(task.getLabel()) > 0) {
                            Toast.makeText(getContext(), R.string.zenvu_screen_can_not_watch_video, Toast.LENGTH_LONG).show();
                            break;
                        }
                        AdManager.showVideoAdOf(task.getLabel(), getActivity());
                        break;
                    case "checkin": {
                        // Relies on the row with url "checkin" being the CheckinTask that
                        // refreshTaskList puts at index 0.
                        final CheckinTask checkinTask = (CheckinTask) task;
                        if (checkinTask.isCheckedInToday()) {
                            Toast.makeText(getContext(), R.string.tips_has_checked_in, Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.daily_checkin_dialog_title);
                            // Cancelling the dialog and pressing OK both show the check-in ad when
                            // isAutoFlyAllowed is true.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if (AppState.getInstance().isAutoFlyAllowed()) {
                                        AdManager.showCheckinAd();
                                    }
                                }
                            });
                            builder.setMessage(String.format(getResources().getString(R.string.daily_checkin_dialog_info),
                                String.valueOf(checkinTask.getNormalReward())));
                            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (AppState.getInstance().isAutoFlyAllowed()) {
                                        AdManager.showCheckinAd();
                                    }
                                }
                            });
                            builder.create().show();

                            // The check-in request is sent as soon as the dialog is shown, not
                            // when OK is pressed; the response refreshes the balance and the list
                            // while this screen still has its view.
                            ApiManager.getInstance().checkIn(new ResponseCallback() {
                                @Override
                                public void onResponse(JSONObject result, Map<String, String> failed) {
                                    // The response can arrive after the view is gone, and
                                    // updateBalance and refreshTaskList both touch view state, so
                                    // they are skipped then.
                                    if (getView() == null) {
                                        return;
                                    }
                                    updateBalance();
                                    refreshTaskList();
                                }
                            });
                        }
                        break;
                    } case "invite_friends":
                        ((MainActivity) getActivity()).setSelectedTab(R.id.tab_invite);
                        break;
                    case "install_offer": {
                        // The task title is both the offer key and the package checked for
                        // installation. An installed app opens the offer dialog; otherwise the
                        // offer's "appUrl" is opened, and a missing key is rethrown as a
                        // RuntimeException.
                        JSONObject offer = AppState.getInstance().getConfig().getInstallOffer(task.getTitle());
                        if (offer != null) {
                            if (AppUtils.isAppInstalled(requireContext(), task.getTitle())) {
                                InstallOfferDialog installOfferDialog = new InstallOfferDialog(requireActivity());
                                installOfferDialog.loadOffer(task.getTitle());
                                installOfferDialog.show();
                            } else {
                                try {
                                    AppUtils.openAppUrl(requireContext(), offer.getString("appUrl"));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        break;
                    }
                    case "rate":
                        AppUtils.openRatePage(requireContext());
                        break;
                    case "input_invitation_code":
                        intent.setClass(getContext(), GetInviteRewardsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        bannerContainer = view.findViewById(R.id.bannerAdContainer);
        // 先刷新一次
        refreshBannerAd();

        // onViewCreated runs after onCreateView returns, so this list exists before the timer's
        // first run one second later.
        videoTaskPositions = new ArrayList<>();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshTimer != null) {
            // Stops timer ticks that would otherwise keep touching the adapter of a destroyed
            // view.
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Releases the shared bottom native view so refreshBannerAd can attach it to a new
        // container later.
        bannerContainer.removeAllViews();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.log("treasurehunt", "ZenvuFragment onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);
        // Runs the same refresh as onStart each time the fragment is shown again after being
        // hidden.
        if (!hidden) {
            updateBalance();
            NativeAdHelper.requestBottomNativeAd();
            NativeAdHelper.requestNativeAd();
            refreshTaskList();

            AdManager.initOfferwall(getActivity());

            if (AppState.getInstance().isAutoFlyAllowed()) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                bannerContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNativeAdLoadedEvent(NativeAdLoadedEvent param) {
        // A newly loaded native ad can add the ad row at index 1, so the list is rebuilt, but only
        // while visible.
        if (isVisible()) {
            refreshTaskList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNativeAdLoadedTaskListBottom(String param) {
        // String events are shared, so only "taskListBottomNativeAdLoaded" refreshes the banner.
        if (param.equals("taskListBottomNativeAdLoaded")) {
            refreshBannerAd();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The refresh runs only when the fragment is already visible; hidden fragments refresh
        // later in onHiddenChanged.
        if (this.isVisible()) {
            updateBalance();
            NativeAdHelper.requestBottomNativeAd();
            NativeAdHelper.requestNativeAd();
            refreshTaskList();

            AdManager.initOfferwall(getActivity());

            if (AppState.getInstance().isAutoFlyAllowed()) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                bannerContainer.setVisibility(View.INVISIBLE);
            }
        }

        // Registration here is paired with unregister in onStop, so events are only delivered
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task runs on the Timer's thread every second after a one-second delay. It skips
        // ticks while hidden or detached and posts the row work to the UI thread.
        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (!isHidden()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < videoTaskPositions.size(); i++) {
                                    int pos = videoTaskPositions.get(i);
                                    // The payload 0 asks the adapter for a partial redraw of that
                                    // row instead of a full rebind.
                                    taskAdapter.notifyItemChanged(pos, 0);
                                    BaseEntry task = taskAdapter.getTask(pos);
                                    if (AppState.getInstance().getUser().getTypedRemaining(task.getLabel()) == 0) {
                                        // remove(int) removes by index, and i-- keeps the loop on
                                        // the element that moved into slot i, e.g. [2, 4] with row
                                        // 2 at zero becomes [4] and row 4 is still checked.
                                        videoTaskPositions.remove(i);
                                        i--;
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        refreshTimer.schedule(task, 1000, 1000);
    }
}
