/*
 * Shows a list of task entries in a RecyclerView with two kinds of row: a slot holding the one
 * shared AppLovin native ad view, and ordinary task rows. getItemViewType maps each entry's url to
 * a layout id, onCreateViewHolder inflates that id and picks the holder class from it, and
 * onBindViewHolder tests the url again to fill the row. Install offers are filled from the
 * config's offer JSON, and other tasks from string and drawable resources looked up by name.
 * Watch-video rows also show a throttling countdown or the ad network's video state. The click
 * listener is attached only while binding, so rows bound before setOnTaskClickListener get no
 * click handler until they are bound again.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.yiqing.spacetreasure.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ads.AdColonyAd;
import ads.AdManager;
import ads.NativeAdHelper;
import app.reward.AppState;
import app.reward.BaseEntry;
import app.reward.CheckinTask;
import util.AppUtils;
import util.Logger;

/**
 * RecycleView adapter for the tasks list.
 */
public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Application context.
     */
    private Context context;
    /**
     * Task list.
     */
    private List<BaseEntry> tasks;
    /**
     * ItemClickListener of TaskAdapter, register a callback to be invoked when this view is clicked.
     *
     * @see OnTaskClickListener
     * @see OnTaskClickListener#onTaskClick(View, int)
     */
    private OnTaskClickListener listener;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param tasks   Task list.
     */
    public TaskAdapter(Context context, List<BaseEntry> tasks) {
        // The context serves the by-name resource lookups, the Glide loads and the string
        // formatting done while binding.
        this.context = context;
        this.tasks = tasks;
    }

    /**
     * Get the task.
     *
     * @param position The position of the adapter item.
     * @return The task.
     */
    public BaseEntry getTask(int position) {
        // A null list gives null instead of an exception, but a position outside the list still
        // throws from List.get.
        if (tasks != null) {
            return tasks.get(position);
        }

        return null;
    }

    /**
     * Register a callback to be invoked when this view is clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public void setOnTaskClickListener(OnTaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * Set tasks,
     *
     * @param tasks Task list.
     */
    public void setTasks(List<BaseEntry> tasks) {
        this.tasks = tasks;
        // Every row is rebound, because no per-item change is worked out; the list is kept by
        // reference, so later edits to it show only after another notify.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return tasks == null ? 0 : tasks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is a layout id, so onCreateViewHolder can inflate it directly.
        if ("task_applovin_native_ad".equals(getTask(position).getUrl())) {
            // Only the url task_applovin_native_ad gets the ad layout; every other url,
            // install_offer included, shares the task layout.
            return R.layout.list_item_zenvu_native_ad_applovin;
        } else {
            return R.layout.list_item_zenvu;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
        Logger.log("treasurehunt", "TaskListAdatper onBindViewHolder");
        final BaseEntry task = getTask(position);

        // This test must match the one in getItemViewType, or the casts below fail because the
        // holder was created for the other layout.
        if ("task_applovin_native_ad".equals(task.getUrl())) {
            NativeAdViewHolder holder = (NativeAdViewHolder) generalHolder;
            // The native ad is a single View from NativeAdHelper, and a View may have only one
            // parent. It is taken out of whatever parent last held it, for example another
            // recycled holder, before it is added here, since addView throws on a view that still
            // has a parent.
            holder.container.removeAllViews();
            if (NativeAdHelper.getNativeView().getParent() != null) {
                ((ViewGroup) NativeAdHelper.getNativeView().getParent()).removeView(NativeAdHelper.getNativeView());
            }
            holder.container.addView(NativeAdHelper.getNativeView());
        } else {
            if ("install_offer".equals(task.getUrl())) {
                // The offer is found by the task's title. When the config has none, the holder's
                // views are left untouched.
                JSONObject offer = AppState.getInstance().getConfig().getInstallOffer(task.getTitle());
                if (offer != null) {
                    try {
                        final TaskViewHolder holder = (TaskViewHolder) generalHolder;

                        final String appId = offer.getString("appId");
                        String iconURL = "https://static.cdn.example/treasurehunt/offer_icons/" + appId + ".png";
                        Glide.with(context).load(iconURL).into(holder.iconView);

                        // The locale's language picks a localized key, so an English default
                        // locale reads name_en; offers without that key fall back to the plain
                        // name field.
                        String key = "name_" + Locale.getDefault().getLanguage();
                        String showName = offer.getString("name");
                        if (offer.has(key)) {
                            showName = offer.getString(key);
                        }
                        holder.titleView.setText(showName);

                        // The info text asks the user to open the app when the package is already
                        // installed, and to install it otherwise.
                        if (AppUtils.isAppInstalled(context, appId)) {
                            holder.infoView.setText(R.string.zenvu_install_offer_open);
                        } else {
                            holder.infoView.setText(R.string.zenvu_install_offer);
                        }

                        int points = offer.getInt("points");
                        // The offer's points fill the zenvu_info format as a string, so 50 points
                        // shows as that text with 50 in it.
                        String info = context.getString(R.string.zenvu_info, String.valueOf(points));
                        holder.rightInfoView.setText(info);
                        holder.rightInfoView.setVisibility(View.VISIBLE);

                        if (listener != null) {
                            // Register item click callback.
                            generalHolder.itemView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // The position is read when the click happens, not captured at
                                    // bind time, so the reported position follows the row if it
                                    // has moved since.
                                    int position = holder.getLayoutPosition();
                                    listener.onTaskClick(holder.itemView, position);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // An offer missing appId, name or points is rethrown unchecked, which ends
                        // the bind with a crash.
                        throw new RuntimeException(e);
                    }
                }
            } else {
                TaskViewHolder holder = (TaskViewHolder) generalHolder;

                // Resource names are built from the url: the url checkin looks up the drawable
                // ic_zenvu_checkin, the string zenvu_checkin and the info string
                // zenvu_info_checkin. getIdentifier returns 0 when a name is not found.
                int iconResId = context.getResources().getIdentifier("ic_zenvu_" + task.getUrl(), "drawable", context.getPackageName());
                holder.iconView.setImageResource(iconResId);

                int titleResId = context.getResources().getIdentifier("zenvu_" + task.getUrl(), "string", context.getPackageName());
                // use_app and watch_video rows append " #" and the task title, so several entries
                // of the same kind can be told apart.
                if ("use_app".equals(task.getUrl()) || "watch_video".equals(task.getUrl())) {
                    holder.titleView.setText(context.getString(titleResId) + " #" + task.getTitle());
                } else {
                    holder.titleView.setText(context.getString(titleResId));
                }

                // Text information for columns
                int infoResId = context.getResources().getIdentifier("zenvu_info_" + task.getUrl(), "string", context.getPackageName());
                String zenvuInfo;

                if ("checkin".equals(task.getUrl())) {
                    // Only the checkin url is cast to CheckinTask. Once the user has checked in
                    // today, the row shows the come-back-tomorrow text instead of the generic
                    // info.
                    if (((CheckinTask) task).isCheckedInToday()) {
                        zenvuInfo = context.getResources().getString(R.string.zenvu_info_checkin_tomorrow);
                    } else {
                        zenvuInfo = context.getResources().getString(R.string.zenvu_info);
                    }
                } else {
                    // When no url-specific info string exists, the generic zenvu_info format is
                    // used.
                    if (infoResId == 0) {
                        zenvuInfo = context.getResources().getString(R.string.zenvu_info);
                    } else {
                        zenvuInfo = context.getResources().getString(infoResId);
                    }
                }
                // The chosen string is a format whose single argument is the task count as text,
                // for example 3 gives that format with 3 filled in.
                String info = String.format(zenvuInfo, String.valueOf(task.getCount()));
                holder.infoView.setText(info);

                if (listener != null) {
                    // Register item click callback.
                    generalHolder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = holder.getLayoutPosition();
                            listener.onTaskClick(holder.itemView, position);
                        }
                    });
                }

                if ("watch_video".equals(task.getUrl())) {
                    holder.rightInfoView.setVisibility(View.VISIBLE);
                    // AdManager decides, from the network named by the label, whether a video can
                    // be shown at all; the network's own state below only refines the text.
                    boolean videoLoaded = AdManager.canShowVideoOf(task.getLabel());

                    // AdColony reports a loading state and AppLovin whether its video is loaded;
                    // other networks stay at -1.
                    int videoAdState = -1;
                    switch (task.getLabel()) {
                        case "adcolony":
                            videoAdState = AdColonyAd.getAdState();
                            break;
                        case "applovin":
                            videoAdState = NativeAdHelper.isRewardedReady() ? 1 : -1;
                            break;
                        case "vungle":
                            break;
                        default:
                    }

                    if (videoLoaded) {
                        // This is the time left before this network's video may be used again. A
                        // positive value shows a formatted countdown in place of any video state.
                        long postUnlockThrottlingTime = AppState.getInstance().getUser().getTypedRemaining(task.getLabel());
                        if (postUnlockThrottlingTime > 0) {
                            holder.rightInfoView.setText(AppUtils.formatRemainingTime(postUnlockThrottlingTime));
                        } else {
                            switch (videoAdState) {
                                // A state of -1 shows the same no-video text as a network that
                                // cannot show a video.
                                case -1:
                                    holder.rightInfoView.setText(R.string.zenvu_right_info_no_video);
                                    break;
                                case 0: // Video is loading.
                                    holder.rightInfoView.setText(R.string.zenvu_right_info_video_loading);
                                    break;
                                case 1: // Video is loaded, ready to play.
                                    holder.rightInfoView.setText(R.string.zenvu_right_info_video_loaded);
                                    break;
                            }
                        }
                    } else {
                        // When AdManager reports no video, the text is no-video whatever the
                        // network's own state is.
                        holder.rightInfoView.setText(R.string.zenvu_right_info_no_video);
                    }
                } else {
                    // It is hidden for other rows because a recycled holder may have been made
                    // visible by an offer or video row.
                    holder.rightInfoView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself the layout id, so it is inflated directly without a lookup.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false);

        // The holder class follows the same layout id that getItemViewType chose, which keeps the
        // casts in onBindViewHolder valid.
        return viewType == R.layout.list_item_zenvu_native_ad_applovin ? new NativeAdViewHolder(view) : new TaskViewHolder(view);
    }

    /**
     * ViewHolder for a task item.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {

        /**
         * Component at left side of the column.
         */
        public ImageView iconView;
        /**
         * The title of the task module,.
         */
        public TextView titleView;
        /**
         * Text information for columns,
         */
        public TextView infoView;
        /**
         * Component at right side of the column.
         */
        public TextView rightInfoView;

        /**
         * Constructor.
         *
         * @param view itemView of ViewHolder.
         */
        public TaskViewHolder(View view) {
            super(view);

            iconView = view.findViewById(R.id.iconImageView);
            titleView = view.findViewById(R.id.titleTextView);
            infoView = view.findViewById(R.id.infoTextView);
            rightInfoView = view.findViewById(R.id.rightInfoTextView);
            // It starts hidden; binding makes it visible only for install-offer and watch-video
            // rows.
            rightInfoView.setVisibility(View.GONE);
        }
    }

    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public NativeAdViewHolder(View view) {
            super(view);
            // The inflated root of the ad layout is used as the container, so that root must be a
            // ViewGroup or this cast fails.
            container = (ViewGroup) view;
        }
    }

    /**
     * Callback of {@link TaskAdapter} ItemClickListener.
     *
     * @see TaskAdapter#setOnTaskClickListener(OnTaskClickListener)
     */
    public interface OnTaskClickListener {
        /**
         * Click event on an task.
         *
         * @param itemView The clicked item view.
         * @param position The position of the adapter item clicked in.
         * @see TaskAdapter#setOnTaskClickListener(OnTaskClickListener)
         */
        void onTaskClick(View itemView, int position);
    }
}
