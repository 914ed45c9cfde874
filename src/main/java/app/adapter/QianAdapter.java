/*
 * Shows a list of rewards in a RecyclerView. Each row has an icon, a title, a progress bar with a
 * percentage, and a withdraw button. The id, type and amount come from the supplied JSONArray.
 * Progress and the repeat count come from the user held by AppState. The repeat limit comes from
 * the config entry with the same id. Tapping withdraw opens WithdrawQianActivity for result with
 * request code 1 and the row's id, so the result returns to the hosting activity. setItems swaps
 * the array and redraws every row.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavifen.view.activity.WithdrawQianActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reward.AppState;
import app.reward.UserRewards;

import util.AppUtils;
import util.Logger;

public class QianAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This activity both launches the withdraw screen and receives its result through
     * startActivityForResult.
     */
    private Activity activity;
    private JSONArray items;

    public QianAdapter(Activity activity, JSONArray items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(JSONArray rewards) {
        this.items = rewards;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null array shows an empty list instead of throwing.
        return items == null ? 0 : items.length();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, and onCreateViewHolder inflates
        // viewType directly, so these two methods must stay in step; every row shares this one
        // type.
        return R.layout.list_item_qian;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Logger.log("treasurehunt", "QianListAdatper onBindViewHolder");

        // A missing key or bad index throws JSONException, which is caught below; the recycled
        // holder then keeps whatever it showed from its previous binding.
        try {
            JSONObject item = items.getJSONObject(position);
            int id = item.getInt("id");
            String type = item.getString("type");
            String amount = item.getString("amount");

            QianAdapter.QianViewHolder qianHolder = (QianAdapter.QianViewHolder) holder;

            // The drawable name is built from the type, e.g. type "paypal" looks up
            // "bg_card_paypal_round".
            int drawableResource = AppUtils.getIdentifier("bg_card_" + type + "_round", "drawable");
            qianHolder.iconView.setImageResource(drawableResource);

            String title;
            // Bitcoin amounts get no dollar sign. For example, amount "5" gives "5 " plus the
            // localized type name for bitcoin, and "$5 " plus the name for any other type.
            if (type.equals("bitcoin")) {
                title = amount + " " + AppUtils.getStringByName(type);
            } else {
                title = "$" + amount + " " + AppUtils.getStringByName(type);
            }
            qianHolder.titleView.setText(title);

            UserRewards user = AppState.getInstance().getUser();
            float progress = user.getProgress(id);
            int repeat = user.getRepeat(id);

            JSONObject qian = AppState.getInstance().getConfig().getRewardById(id);
            int maxRepeat = qian.getInt("repeat");

            // Once the repeat limit is reached, progress is forced to 100 so the bar shows full
            // whatever the stored progress is.
            if (maxRepeat != 0) {
                if (repeat >= maxRepeat) {
                    progress = 100;
                }
            }

            // The bar value is capped at 100 and floored, but the text uses the uncapped value.
            // For example, 87.12345 gives a bar of 87 and the text "87.123%", while 130 gives a
            // bar of 100 and the text "130.000%".
            int progressInt = (int) Math.floor(Math.min(progress, 100));
            String progressStr = String.format("%.3f", progress);
            qianHolder.progressBar.setProgress(progressInt);
            qianHolder.progressText.setText(progressStr + "%");

            // The listener is set on every bind, which replaces one left on a recycled holder, and
            // it captures this row's id.
            qianHolder.withdrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(QianAdapter.this.activity, WithdrawQianActivity.class);
                    intent.putExtra("qianId", id);
                    QianAdapter.this.activity.startActivityForResult(intent, 1);
                }
            });

            // Enabled when full and, with a limit, not exhausted; maxRepeat 0 means no limit.
            if ((maxRepeat == 0 || repeat < maxRepeat) && progressInt >= 100) {
                qianHolder.withdrawButton.setEnabled(true);
                qianHolder.withdrawButton.setAlpha(1.0f);
            } else {
                qianHolder.withdrawButton.setEnabled(false);
                qianHolder.withdrawButton.setAlpha(0.4f);
            }

            // When the limit is reached, the done icon replaces the button; INVISIBLE rather than
            // GONE keeps the layout space, so the row does not shift.
            if (maxRepeat != 0 && repeat >= maxRepeat) {
                qianHolder.doneIcon.setVisibility(View.VISIBLE);
                qianHolder.withdrawButton.setVisibility(View.INVISIBLE);
            } else {
                qianHolder.doneIcon.setVisibility(View.INVISIBLE);
                qianHolder.withdrawButton.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new QianViewHolder(view);
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding does not search
     * the view tree again.
     */
    public static class QianViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;
        public ProgressBar progressBar;
        public Button withdrawButton;
        public TextView progressText;
        public ImageView doneIcon;

        public QianViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iconImageView);
            titleView = itemView.findViewById(R.id.titleTextView);
            progressBar = itemView.findViewById(R.id.progressBar);
            withdrawButton = itemView.findViewById(R.id.withdrawButton);
            progressText = itemView.findViewById(R.id.progressTextView);
            doneIcon = itemView.findViewById(R.id.doneImageView);
        }
    }
}
