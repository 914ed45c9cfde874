/*
 * Fills leaderboard rows in a RecyclerView from a JSONArray of entries. The rank shown is the list
 * position plus one, so the array must arrive ordered best first. Each row loads a profile picture
 * through Glide with rounded corners and derives a display name from the email. It shows the
 * "miles" value as given and a multiplier read from the AppState config for that same position.
 * setRanks swaps the array and redraws all rows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.yiqing.spacetreasure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reward.AppState;

import util.AppUtils;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private JSONArray ranks;

    public RankAdapter(Context context, JSONArray ranks) {
        this.context = context;
        this.ranks = ranks;
    }

    public void setRanks(JSONArray ranks) {
        this.ranks = ranks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null array shows an empty list.
        return ranks == null ? 0 : ranks.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast happens outside the try, so only JSON errors are caught; a failed entry leaves
        // the recycled row's previous content.
        RankAdapter.RankViewHolder rankHolder = (RankAdapter.RankViewHolder) holder;

        try {
            JSONObject entry = ranks.getJSONObject(position);

            // Position 0 shows "1".
            String rank = String.valueOf(position + 1);
            rankHolder.rankText.setText(rank);

            // The picture address is built from the entry's userId; Glide shows the placeholder
            // until the image loads.
            String picUrl = "https://static.media.example/treasurehunt/profile_pics/" + entry.getString("userId") + ".jpg";
            // The corner radius is 8dp converted to pixels for the current screen density.
            int radius = AppUtils.dpToPx(8);
            RequestBuilder<Drawable> builder = Glide.with(context)
                    .load(picUrl)
                    .placeholder(R.drawable.ic_profile_pic);
            builder.apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                    .into(rankHolder.iconView);

            String name;
            // An email that is blank after trimming gets the generic hunter name. Otherwise only
            // the part before the first "@" is passed to toDisplayName.
            String email = entry.getString("email").trim();
            if (email.equals("")) {
                name = context.getString(R.string.common_hunter);
            } else {
                name = AppUtils.toDisplayName(email.split("@")[0]);
            }
            rankHolder.nameText.setText(name);

            String distance = entry.getString("miles");
            rankHolder.distanceText.setText(distance);

            // The multiplier comes from the config by row position and is shown with an "X"
            // prefix, e.g. 3 becomes "X3".
            int probability = AppState.getInstance().getConfig().getMultiple(position);
            rankHolder.probabilityText.setText("X" + probability);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so getItemViewType is not overridden.
        return new RankAdapter.RankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rank, parent, false));
    }

    public static class RankViewHolder extends RecyclerView.ViewHolder {
        public TextView rankText;
        public ImageView iconView;
        public TextView nameText;
        public TextView distanceText;
        public TextView probabilityText;

        public RankViewHolder(View itemView) {
            super(itemView);
            rankText = itemView.findViewById(R.id.rankText);
            iconView = itemView.findViewById(R.id.iconImageView);
            nameText = itemView.findViewById(R.id.nameTextView);
            distanceText = itemView.findViewById(R.id.distanceText);
            probabilityText = itemView.findViewById(R.id.probabilityText);
        }
    }
}
