/*
 * Presents an app-install offer from the server config. loadOffer must run first: it stores the
 * offer id, the offer JSON and a rewards map holding its points, and createView reads all three.
 * When AppUtils reports the offer completed, only a get-reward button shows, which records the
 * install in AppState and opens the app. Otherwise the install button calls confirmListener and
 * opens the offer's appUrl, and cancel only dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.reward.AppState;
import app.reward.CurrencyNames;
import com.bumptech.glide.Glide;
import com.yiqing.spacetreasure.R;
import util.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallOfferDialog extends BaseDialog{
    String offerId = "";
    JSONObject offer;
    /**
     * Built by loadOffer with a single points entry stored as an Integer.
     */
    private Map<String, Object> rewards;

    public InstallOfferDialog(Activity activity) {
        super(activity);
    }

    private void onGetRewardClick(View view) {
        // Records the install in the shared app state before launching the installed app by its
        // offer id.
        AppState.getInstance().onOfferInstalled(offerId);

        // open app
        AppUtils.openApp(activity, offerId);
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Dismisses and notifies the listener before reading appUrl, so an offer without that key
     * throws only after both have happened.
     */
    private void onInstallClick(View view) {
        dismiss();
        if(confirmListener != null) {
            confirmListener.onConfirm();
        }

        try {
            String appUrl = this.offer.getString("appUrl");
            AppUtils.openUrl(activity, appUrl);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected View createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_install_offer, null);

        View moneyRewardsView = view.findViewById(R.id.moneyRewards);
        View pointsRewardsView = view.findViewById(R.id.pointsRewards);
        if(rewards != null) {
            // show rewards
            if(rewards.containsKey(CurrencyNames.moneyName)){
                TextView moneyNumTv = view.findViewById(R.id.moenyNumTextView);
                // The money row shows a fixed "+$$$"; loadOffer adds only points, so this row is
                // hidden for loaded offers.
                moneyNumTv.setText("+$$$");
            } else {
                moneyRewardsView.setVisibility(View.GONE);
            }
            if(rewards.containsKey(CurrencyNames.pointsName)){
                int pointsEarned = (int)rewards.get(CurrencyNames.pointsName);
                TextView pointsNumTv = view.findViewById(R.id.pointsNumTextView);
                pointsNumTv.setText("+" + String.valueOf(pointsEarned) + " " + activity.getString(R.string.common_clicks));
            } else {
                pointsRewardsView.setVisibility(View.GONE);
            }
        }

        View cancelTextView = view.findViewById(R.id.cancelTextView);
        View okTextView = view.findViewById(R.id.okButton);
        TextView getRewardButtonTextView = view.findViewById(R.id.getRewardButton);
        TextView titleView = view.findViewById(R.id.titleTextView);
        // The completed check chooses between the reward button alone and the cancel and install
        // pair, and sets the matching title.
        if(AppUtils.isOfferCompleted(activity, offerId)){
            getRewardButtonTextView.setVisibility(View.VISIBLE);
            cancelTextView.setVisibility(View.GONE);
            okTextView.setVisibility(View.GONE);
            getRewardButtonTextView.setOnClickListener((v) -> this.onGetRewardClick(v));
            titleView.setText(R.string.common_congratulations);
        } else {
            getRewardButtonTextView.setVisibility(View.GONE);
            cancelTextView.setVisibility(View.VISIBLE);
            okTextView.setVisibility(View.VISIBLE);

            cancelTextView.setOnClickListener((v) -> this.onCancelClick(v));
            okTextView.setOnClickListener((v) -> this.onInstallClick(v));
            titleView.setText(R.string.dialog_install_offer_title);
        }

        // Load app icon
        ImageView appIcon = view.findViewById(R.id.appIcon);
        // The icon URL is built from the offer id, and Glide loads it into the view
        // asynchronously.
        String iconUrl = "https://static.offers.example/treasurehunt/offer_icons/" + offerId + ".png";
        Glide.with(activity).load(iconUrl).into(appIcon);

        // get the text of offer
        try {
            // Prefers language-specific keys, such as "name_es" and "desc_es" on a Spanish locale,
            // and falls back to plain "name" and "desc"; a missing fallback key throws a
            // RuntimeException.
            String language = Locale.getDefault().getLanguage();
            String keyName = "name" + "_" + language;
            String keyDesc = "desc" + "_" + language;
            String defaultName = offer.getString("name");
            String name = (offer.has(keyName)) ? offer.getString(keyName) : defaultName;
            String defaultDesc = offer.getString("desc");
            String desc = (offer.has(keyDesc)) ? offer.getString(keyDesc) : defaultDesc;

            TextView titleTextView = view.findViewById(R.id.appTitle);
            titleTextView.setText(name);
            TextView descTextView = view.findViewById(R.id.appDesc);
            descTextView.setText(desc);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        return view;
    }

    public void loadOffer(String offerId) {
        this.offerId = offerId;
        this.offer = AppState.getInstance().getConfig().getInstallOffer(offerId);

        this.rewards = new HashMap<>();
        try {
            // An offer without a points value makes loadOffer throw a RuntimeException.
            int points = this.offer.getInt(CurrencyNames.pointsName);
            rewards.put(CurrencyNames.pointsName, points);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
