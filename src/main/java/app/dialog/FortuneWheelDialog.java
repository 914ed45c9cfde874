/*
 * Runs a daily fortune wheel with eight reward slots. The constructor and each button refresh
 * derive spinState and spinsLeft from the shared user state and server settings. A tap on the spin
 * button only checks those limits and then shows or requests a wheel interstitial. The spin itself
 * has two steps: fetchSpinResult asks the server for a result and keeps it in pendingResult, and
 * spinWheel later turns that result into a slot and animates the wheel there. A non-null
 * rotateAnimation marks a spin in progress, and both it and pendingResult are cleared when the
 * animation ends.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdManager;
import ads.NativeAdHelper;
import analytics.ApiManager;
import analytics.ResponseCallback;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import com.quavifen.RocketApplication;
import com.yiqing.spacetreasure.R;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FortuneWheelDialog extends BaseDialog{
    // 0: can spin, 1: waiting for the cooldown, 2: no more spins today
    private int spinState;
    /**
     * Spins left in the current round, as computed by refreshSpinState; it is zero whenever
     * spinState is 1 or 2.
     */
    private int spinsLeft;
    private View wheelLayout;
    private RotateAnimation rotateAnimation;
    private View dialogView;
    private TextView spinButtonText;
    /**
     * The server's "data" object for the next spin, set by fetchSpinResult and used by spinWheel;
     * null means no result is waiting.
     */
    private JSONObject pendingResult;
    /**
     * fromAngle and currentAngle are cumulative rotations in degrees, so currentAngle keeps
     * growing across spins and each spin starts from where the last one stopped.
     */
    private float fromAngle = 0.0f;
    private float currentAngle = 0.0f;

    public FortuneWheelDialog(Activity activity) {
        super(activity);

        refreshSpinState();
    }

    /**
     * Gatekeeper for the spin button: it never rotates the wheel itself, it only checks the state
     * and then shows or requests the wheel interstitial.
     */
    private void trySpin() {
        // No view means the dialog has not been built or has been reset.
        if(wheelLayout == null) {
            return;
        }
        // wheel is spinning
        if(rotateAnimation != null) {
            return;
        }
        if(spinState == 2) {
            Toast.makeText(activity, R.string.dialog_fortune_wheel_can_not_spin_today, Toast.LENGTH_LONG).show();
            return;
        } else if(spinState == 1) {
            UserRewards user = AppState.getInstance().getUser();
            long remaining = user.getWheelRemaining();
            String msg = activity.getString(R.string.dialog_fortune_wheel_try_again_later, AppUtils.formatRemainingTime(remaining));
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // With no ad ready, a new ad load is started so a later tap can succeed, and the user is
        // told why nothing happened.
        if(AdManager.isWheelAdReady()){
            NativeAdHelper.showWheelInterstitial();
        } else{
            NativeAdHelper.requestWheelInterstitial();
            Toast.makeText(activity, R.string.dialog_fortune_wheel_can_not_spin_no_ad, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The daily limit is checked before the per-round repeat limit, so a
     * finished day reports state 2 even while a cooldown is running.
     */
    private void refreshSpinState() {
        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();

        int repeatLimit = config.getWheelRepeatLimit();
        int wheelRepeat = user.getWheelRepeat();
        int dailyLimit = config.getWheelDailyLimit();

        // Fortune wheel: can not spin today
        if(user.getWheelClicks() >= dailyLimit) {
            spinsLeft = 0;
            spinState = 2;
        }
        // Fortune wheel: all repeats used, wait for the cooldown
        else if(wheelRepeat >= repeatLimit) {
            if(user.getWheelRemaining() > 0) {
                spinsLeft = 0;
                spinState = 1;
            } else {// cooldown over, reset wheel clicks
                // Resets the round's repeat counter in the user state, so the next refresh takes
                // the final else branch.
                user.setRepeatClicks("wheel", 0);
                spinsLeft = repeatLimit;
                spinState = 0;
            }
        } else {
            // Clamped to zero in case the repeat count ever exceeds repeatLimit.
            spinsLeft = Math.max(0, repeatLimit - wheelRepeat);
            spinState = 0;
        }
    }

    /**
     * Recomputes the state first so the label shows the current spinsLeft; the button is disabled
     * once spinsLeft reaches zero.
     */
    private void updateSpinButton() {
        refreshSpinState();

        if(spinsLeft <= 0) {
            spinButtonText.setEnabled(false);
        }

        String text = activity.getString(R.string.dialog_fortune_wheel_spin_button, String.valueOf(spinsLeft));
        spinButtonText.setText(text.toUpperCase());
    }

    @Override
    protected void reset() {
        super.reset();

        // Stops the fill-after rotation on the old view before the reference is dropped.
        wheelLayout.clearAnimation();
        wheelLayout = null;

        // Cancelling a running animation and clearing the field lets a rebuilt dialog spin again.
        if(rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }

        dialogView = null;

        // Angles restart at zero because a freshly built view starts unrotated.
        fromAngle = 0.0f;
        currentAngle = 0.0f;
        pendingResult = null;
    }

    @Override
    protected View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_fortune_wheel, null);

        View spinButton = view.findViewById(R.id.okButton);
        spinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trySpin();
            }
        });
        spinButtonText = spinButton.findViewById(R.id.buttonTextView);
        updateSpinButton();

        View cancelView = view.findViewById(R.id.cancelButton);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ServerSettings config = AppState.getInstance().getConfig();
        JSONArray wheelRewardList = config.getWheelRewardList();
        // Fills the eight slot images. View ids rewardImageView0 to rewardImageView7 and drawables
        // ic_wheel_reward_<name> are looked up by name, and slot i takes entry i of the server
        // reward list. A missing entry only logs, which leaves that slot's image unset.
        for(int i = 0; i < 8; ++i) {
            String viewName = "rewardImageView" + String.valueOf(i);
            ImageView rewardImageView = view.findViewById(activity.getResources().getIdentifier(viewName, "id", activity.getPackageName()));
            try {
                String reward = wheelRewardList.getString(i);
                int imageId = activity.getResources().getIdentifier("ic_wheel_reward_" + reward, "drawable", activity.getPackageName());
                rewardImageView.setImageResource(imageId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        wheelLayout = view.findViewById(R.id.wheelLayout);

        dialogView = view;
        return view;
    }

    public int getSpinState() {
        return spinState;
    }

    /**
     * Asynchronous: pendingResult is set only when the reply has no "error" key, so spinWheel
     * shows the cannot-spin toast if it runs before a reply or after a failed request.
     */
    public void fetchSpinResult(String adName) {
        ApiManager.getInstance().spinWheel(new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> params) {
                if(!response.has("error")) {
                    try {
                        pendingResult = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, adName);
    }

    /**
     * Finds every slot whose reward name matches the server's rewardName, picks one of them at
     * random and rotates the wheel to it.
     */
    public void spinWheel() {
        if(pendingResult == null) {
            Toast.makeText(activity, R.string.dialog_fortune_wheel_can_not_spin, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            ServerSettings config = AppState.getInstance().getConfig();
            UserRewards user = AppState.getInstance().getUser();

            String rewardName = pendingResult.getString("rewardName");

            JSONArray wheelRewardList = config.getWheelRewardList();
            List<Integer> rewardPositions = new ArrayList<>();
            for (int i = 0; i < wheelRewardList.length(); ++i) {
                String reward = wheelRewardList.getString(i);
                if(rewardName.equals(reward)) {
                    rewardPositions.add(i);
                }
            }

            // pick a position
            double randomIndex = Math.random() * rewardPositions.size();
            // Example: with matches at indices 2 and 5 and Math.random() returning 0.7, 0.7 * 2 =
            // 1.4 truncates to index 1, so pos is 5.
            int pos = rewardPositions.get((int)randomIndex);

            Logger.log("treasurehunt", "FortuneWheelDialog " + pos);

            // The new spin starts at the angle where the last one ended.
            fromAngle = currentAngle;

            float extra360 = 360.0f * 5;
            // Five full turns plus the offset from the current slot to the target slot, at 45
            // degrees per slot. Example: from 0 to pos 3 gives 1800 + 135, ending at 1935. From
            // there 1935 % 360 = 135 is slot 3, so pos 6 adds 1800 + 135 and ends at 3870, which
            // is 270, slot 6. A lower target makes degree negative, but the total still turns
            // forward because 1800 outweighs at most 315.
            float degree = 45.0f * (pos - (int)(currentAngle % 360.0f / 45.0f));
            currentAngle += extra360 + degree;


            rotateAnimation = new RotateAnimation(fromAngle, currentAngle, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            rotateAnimation.setDuration(2000);
            // Keeps the wheel at its final angle after the animation ends instead of snapping
            // back.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Refreshes the main activity's tabs, then clears the busy flag and the used
                    // result so the next spin needs a new fetch.
                    RocketApplication.getMainActivity().refreshTabs();

                    rotateAnimation = null;
                    pendingResult = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            rotateAnimation.setAnimationListener(listener);

            wheelLayout.startAnimation(rotateAnimation);


            // The label updates right away, while the wheel is still turning.
            updateSpinButton();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
