/*
 * Runs the daily check-in. show() refuses with a toast if today's check-in is already done;
 * otherwise it opens the dialog and sends the check-in. The view starts with AppState's normal
 * reward. When a reply arrives, its values replace the texts and the main activity's tabs are
 * refreshed. OK closes the dialog and may show the check-in ad.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdManager;
import analytics.ApiManager;
import app.reward.AppState;
import com.quavifen.view.activity.MainActivity;
import com.yiqing.spacetreasure.R;

import org.json.JSONObject;

/**
 * Daily check-in. The check-in is sent when the dialog opens, and the reply's reward and streak
 * are shown; once checked in today only a tip is shown.
 */
public class CheckinDialog extends BaseDialog {
    private TextView infoTextView;
    private TextView streakTextView;

    public CheckinDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        // This is checked before super.show, so a second attempt on the same day opens no dialog
        // and sends no request.
        if (AppState.getInstance().getCheckinTask().isCheckedInToday()) {
            Toast.makeText(activity, R.string.tips_has_checked_in, Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog opens before the request is sent, so createView has already set both text
        // views when the reply is handled.
        super.show();
        ApiManager.getInstance().checkIn((response, params) -> {
            JSONObject data = response.optJSONObject("data");
            // reset sets infoTextView to null on dismiss, so a reply that arrives after closing is
            // ignored; a reply without data leaves the normal reward on screen.
            if (data == null || infoTextView == null) {
                return;
            }
            infoTextView.setText(activity.getString(R.string.daily_checkin_dialog_info,
                    String.valueOf(data.optInt("dailyReward"))));
            streakTextView.setText(activity.getString(R.string.daily_checkin_dialog_streak,
                    String.valueOf(data.optInt("continuousCheckin"))));
            ((MainActivity) activity).refreshTabs();
        });
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_checkin, null);
        infoTextView = view.findViewById(R.id.infoTextView);
        streakTextView = view.findViewById(R.id.streakTextView);
        infoTextView.setText(activity.getString(R.string.daily_checkin_dialog_info,
                String.valueOf(AppState.getInstance().getCheckinTask().getNormalReward())));
        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The check-in ad is shown only when AppState allows auto fly, and only after the
                // dialog has closed.
                if (AppState.getInstance().isAutoFlyAllowed()) {
                    AdManager.showCheckinAd();
                }
            }
        });
        return view;
    }

    @Override
    protected void reset() {
        super.reset();
        infoTextView = null;
        streakTextView = null;
    }
}
