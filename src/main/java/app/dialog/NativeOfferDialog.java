/*
 * Shows one native offer from the imported offer SDK, with its points, icon, title, description
 * and instruction. setNativeAd must come first; with no ad, the bare layout is returned with no
 * listeners. Every button dismisses the dialog first. OK then activates the offer through
 * OfferManager, and More opens the "ayet" offerwall.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ads.AdManager;
import app.reward.OfferManager;
import com.bumptech.glide.Glide;
import com.yiqing.spacetreasure.R;
import com.ayetstudios.publishersdk.models.NativeOfferResponse;

public class NativeOfferDialog extends BaseDialog{
    private NativeOfferResponse.NativeAd nativeAd;

    public NativeOfferDialog(Activity activity) {
        super(activity);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onOkClick(View view) {
        dismiss();
        // Uses the offer id of the ad that was set when the view was built.
        OfferManager.getInstance().activateOffer(activity, nativeAd.getOfferId(), null);
    }

    private void onMoreClick(View view) {
        dismiss();
        AdManager.showOfferwall("ayet", activity);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected View createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_native_offer, null);
        if(nativeAd == null) {
            return view;
        }

        TextView pointsTv = view.findViewById(R.id.pointsNumTextView);
        // The points value is cast to int, which drops any fraction, so 12.7 shows as "+12"
        // followed by the clicks label.
        pointsTv.setText("+" +  (int)nativeAd.getPoints() + " " + activity.getString(R.string.common_clicks));

        View cancelView = view.findViewById(R.id.cancelButton);
        View okView = view.findViewById(R.id.okButton);
        View moreView = view.findViewById(R.id.moreButton);

        cancelView.setOnClickListener((v)->onCancelClick(v));
        okView.setOnClickListener((v)->onOkClick(v));
        moreView.setOnClickListener((v)->onMoreClick(v));

        ImageView imageView = view.findViewById(R.id.appIcon);
        Glide.with(activity).load(nativeAd.getIconUrl()).into(imageView);

        TextView titleTv = view.findViewById(R.id.titleTextView);
        titleTv.setText(nativeAd.getTitle());

        TextView descTv = view.findViewById(R.id.appDesc);
        descTv.setText(nativeAd.getDescription());

        TextView instructionTv = view.findViewById(R.id.appInstruction);
        instructionTv.setText(nativeAd.getInstruction());

        return view;
    }

    public void setNativeAd(NativeOfferResponse.NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
