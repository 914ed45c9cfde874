/*
 * Counts down the click ad's cooldown. createView starts a main-thread tick that rewrites the
 * remaining time every second until AdManager reports none left; then the dialog closes and
 * confirms. reset removes any pending tick, so closing early stops the count.
 */
package app.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ads.AdManager;
import com.yiqing.spacetreasure.R;
import util.AppUtils;

/**
 * Shown while the click ad is still cooling down: counts the cooldown down each second, then
 * closes and calls the confirm listener.
 */
public class ClickAdDialog extends BaseDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView countDownTextView;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = AdManager.getRemainingCooldown();
            // While time remains, the tick posts itself again one second later. For example, with
            // 3500 ms left the text is rewritten about four times, and the tick after that closes
            // the dialog.
            if (remaining > 0) {
                countDownTextView.setText(activity.getString(R.string.dialog_click_ad_countdown,
                        AppUtils.formatRemainingTime(remaining)));
                handler.postDelayed(this, 1000);
            } else {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        }
    };

    public ClickAdDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_click_ad, null);
        countDownTextView = view.findViewById(R.id.countDownTextView);
        handler.post(tick);
        return view;
    }

    @Override
    protected void reset() {
        super.reset();
        handler.removeCallbacks(tick);
    }
}
