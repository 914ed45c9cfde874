/*
 * Binds a JSON array of winner rows to list rows, reading each row as an inner array by index. The
 * indexes hold a user id for the profile picture, an email whose local part becomes the shown
 * name, a colon-separated reward string that picks a card drawable and a dollar amount, and a
 * yyyy-MM-dd date shown as day/month. setItems swaps the whole array and redraws, and
 * onCreateViewHolder has one row layout, so every holder is a RankWinnerViewHolder.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.yiqing.spacetreasure.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import util.AppUtils;

/**
 * RecycleView adapter for the rank winners list.
 */
public class RankWinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Application context.
     */
    private Context context;
    /**
     * Rankings of winners.
     */
    private JSONArray items;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param items   Rankings of winners.
     */
    public RankWinnersAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Set winners.
     *
     * @param items Rankings of winners.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        // Without this the RecyclerView keeps the row count and rows of the previous array.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list, so no row is bound before items are set.
        if (items == null) {
            return 0;
        }

        return items.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
        // The cast holds because onCreateViewHolder creates no other holder type.
        RankWinnerViewHolder holder = (RankWinnerViewHolder) generalHolder;

        try {
            // A missing or mistyped field throws JSONException here or below, and binding stops at
            // that point, so views after it keep what they showed before.
            JSONArray item = items.getJSONArray(position);

            String uid = item.getString(0);
            String profileBitmapURL = "https://static.cdn.example/treasurehunt/profile_pics/" + uid + ".jpg";
            // The corner radius is 8 dp converted to pixels for RoundedCorners, and the
            // placeholder shows until the picture loads.
            int cornerRadius = AppUtils.dpToPx(8);
            Glide.with(context)
                    .load(profileBitmapURL)
                    .placeholder(R.drawable.ic_profile_pic)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                    .into(holder.iconView);

            String email = item.getString(1);
            // An empty email shows the common hunter string. Otherwise only the text before the
            // first @ goes to AppUtils.toDisplayName, or the whole email if it has no @.
            String name = email.equals("") ? context.getString(R.string.common_hunter) : AppUtils.toDisplayName(email.split("@")[0]);
            holder.nameView.setText(name);

            // Index 1 is the reward type and index 2 the amount. For "x:gold:5" that gives
            // drawable bg_card_gold_round and text "$5". Fewer than three segments throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            String[] rewardInfo = item.getString(2).split(":");
            String rewardType = rewardInfo[1];
            String amount = rewardInfo[2];

            // getIdentifier returns 0 when no drawable has that name.
            int bgRoundRes = context.getResources().getIdentifier("bg_card_" + rewardType + "_round", "drawable", context.getPackageName());
            holder.rewardTypeView.setImageResource(bgRoundRes);
            holder.amountView.setText("$" + amount);

            String dateString = item.getString(3);
            // Parses in the default locale. A string that does not match yyyy-MM-dd throws
            // ParseException, which is rethrown below as a RuntimeException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Date parsedDate = sdf.parse(dateString);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(parsedDate.getTime());
            // d/M prints day then month without zero padding, in the default time zone.
            String date = DateFormat.format("d/M", calendar).toString();
            holder.timeView.setText(date);
        } catch (JSONException e) {
            // Malformed JSON is only logged, so the row stays partly bound rather than failing the
            // whole list.
            e.printStackTrace();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankWinnerViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_rank_winners, parent, false));
    }

    /**
     * ViewHolder for a winner.
     */
    public static class RankWinnerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hunter's profile picture.
         */
        public ImageView iconView;
        /**
         * Hunter's name, taken from the email.
         */
        public TextView nameView;
        /**
         * Type of reward.
         */
        public ImageView rewardTypeView;
        /**
         * Amount of reward.
         */
        public TextView amountView;
        /**
         * Time.
         */
        public TextView timeView;

        /**
         * Constructor.
         *
         * @param view itemView of ViewHolder.
         */
        public RankWinnerViewHolder(View view) {
            super(view);

            // Views are looked up once per holder, so the row layout must contain all five ids.
            iconView = view.findViewById(R.id.iconImageView);
            nameView = view.findViewById(R.id.nameTextView);
            rewardTypeView = view.findViewById(R.id.rewardTypeImageView);
            amountView = view.findViewById(R.id.qianTextView);
            timeView = view.findViewById(R.id.timeTextView);
        }
    }
}
