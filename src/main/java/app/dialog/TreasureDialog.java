/*
 * Drives the treasure choice from the user's getting-reward string in AppState. An empty string
 * means no chest has been chosen, so the chests are live and the get button is hidden; otherwise
 * the reward is shown and the get button appears. Choosing and getting both call the API and
 * redraw from AppState when the reply arrives, if the dialog is still open. A successful get shows
 * a toast, closes the dialog and refreshes the main activity's tabs.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import analytics.ApiManager;
import app.reward.AppState;
import com.quavifen.view.activity.MainActivity;
import com.yiqing.spacetreasure.R;
import util.AppUtils;

/**
 * The day's treasure once every fly of the day is done: the user chooses one of the chests
 * (choose_treasure), which shows the reward it holds, then gets it (get_treasure) into My rewards.
 */
public class TreasureDialog extends BaseDialog {
    private TextView infoTextView;
    private View getButton;

    public TreasureDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_treasure, null);
        infoTextView = view.findViewById(R.id.treasureInfoTextView);
        getButton = view.findViewById(R.id.getButton);
        int[] chestIds = {R.id.treasure1, R.id.treasure2, R.id.treasure3};
        for (int i = 0; i < chestIds.length; i++) {
            final int index = i;
            // Each chest passes its position, 0 to 2, as the index sent with chooseTreasure.
            view.findViewById(chestIds[i]).setOnClickListener((v) -> chooseTreasure(index));
        }
        getButton.setOnClickListener((v) -> getTreasure());
        view.findViewById(R.id.cancelButton).setOnClickListener((v) -> dismiss());
        showTreasure();
        return view;
    }

    private void showTreasure() {
        String reward = AppState.getInstance().getUser().getGettingReward();
        if (reward.isEmpty()) {
            getButton.setVisibility(View.GONE);
            infoTextView.setText(R.string.dialog_treasure_choose);
        } else {
            // "country:type:amount"
            String[] parts = reward.split(":");
            getButton.setVisibility(View.VISIBLE);
            infoTextView.setText(activity.getString(R.string.dialog_treasure_reward,
                    AppUtils.getStringByName(parts[1]), parts[2]));
        }
    }

    private void chooseTreasure(int index) {
        // Once a reward has been chosen, further chest taps are ignored, so only one choice is
        // sent.
        if (!AppState.getInstance().getUser().getGettingReward().isEmpty()) {
            return;
        }
        ApiManager.getInstance().chooseTreasure(index, (response, params) -> {
            if (infoTextView != null) {
                showTreasure();
            }
        });
    }

    private void getTreasure() {
        ApiManager.getInstance().getTreasure((response, params) -> {
            if (!response.has("error")) {
                Toast.makeText(activity, R.string.dialog_treasure_got, Toast.LENGTH_LONG).show();
                dismiss();
                ((MainActivity) activity).refreshTabs();
            } else if (infoTextView != null) {
                showTreasure();
            }
        });
    }

    @Override
    protected void reset() {
        super.reset();
        infoTextView = null;
    }
}
