/*
 * Binds a JSON array of winner rows, each an inner array read by index. Index 1 holds a user id
 * for the profile picture, and index 2 a profile name shortened to a capitalized first name and
 * last initial. Index 3 holds a colon-separated reward string giving the card drawable and dollar
 * amount, and index 4 a time in seconds shown as day/month.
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

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

import util.AppUtils;

/**
 * RecycleView adapter for the winners list.
 */
public class WinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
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
    public WinnersAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Set winners.
     *
     * @param items Rankings of winners.
     */
    public void setItems(JSONArray items) {
        // Does not notify the adapter, so the list shows the new array only after the caller
        // notifies it or the rows rebind.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
        WinnerViewHolder holder = (WinnerViewHolder) generalHolder;

        try {
            JSONArray item = items.getJSONArray(position);

            String uid = item.getString(1);

            String profileBitmapURL = "https://static.cdn.example/treasurehunt/profile_pics/" + uid + ".jpg";
            int cornerRadius = AppUtils.dpToPx(8);
            Glide.with(context)
                    .load(profileBitmapURL)
                    .placeholder(R.drawable.ic_profile_pic)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                    .into(holder.iconView);

            String profileName = item.getString(2);
            // Splits at most once, so "alpha beta gamma" gives "alpha" and "beta gamma".
            String[] parts = profileName.trim().split(" ", 2);

            String firstName = "";
            String lastName = "";
            try {
                // Capitalizes only the first letter. An empty name makes substring throw, and the
                // catch keeps the empty part, so the row shows an empty name.
                firstName = parts[0].substring(0, 1).toUpperCase() + parts[0].substring(1);
            } catch (Exception e) {
                firstName = parts[0];
            }

            // Last name is shortened to its initial.
            if (parts.length > 1) {
                // Uppercases before trimming. With "alpha  beta" the second part is " beta", which
                // becomes "BETA" and then "B.", so the row shows "Alpha B.".
                lastName = (parts[1].toUpperCase()).trim();

                if (!lastName.isEmpty()) {
                    lastName = String.valueOf(lastName.charAt(0)) + ".";
                }
            }

            if (!lastName.isEmpty()) {
                profileName = firstName + " " + lastName;
            } else {
                profileName = firstName;
            }

            holder.nameView.setText(profileName);

            // For "x:gold:5" the type is "gold" and the amount "5", giving drawable
            // bg_card_gold_round and "$5". Fewer than three segments throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            String[] rewardInfo = item.getString(3).split(":");
            String rewardType = rewardInfo[1];
            String amount = rewardInfo[2];

            int bgRoundRes = context.getResources().getIdentifier("bg_card_" + rewardType + "_round", "drawable", context.getPackageName());
            holder.rewardTypeView.setImageResource(bgRoundRes);
            holder.amountView.setText("$" + amount);

            long timestamp = item.getLong(4);
            // The stored time is in seconds and Calendar needs milliseconds, so 1500 becomes
            // 1,500,000.
            timestamp *= 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            // Formatted in the default time zone as day/month without zero padding.
            String date = DateFormat.format("d/M", calendar).toString();
            holder.timeView.setText(date);
        } catch (JSONException e) {
            // A missing or mistyped field is only logged; views after it keep what they showed
            // before.
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WinnerViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_winners, parent, false));
    }

    /**
     * ViewHolder for a winner.
     */
    public static class WinnerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hunter's profile picture.
         */
        public ImageView iconView;
        /**
         * Hunter's name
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
        public WinnerViewHolder(View view) {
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
