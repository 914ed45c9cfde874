/*
 * Drives the main rocket screen, which moves the user along a track and pays rewards in one of two
 * modes chosen by AppState.isAutoFlyAllowed. In auto mode, startFlyRun starts a main-thread
 * Handler chain that adds kilometres on each update interval until the round time runs out. Then
 * handleFlyStart offers a click ad, and completeFlyRound reports the round and may start a
 * countdown before the next one. In the other mode, startFlyTimer uses a java.util.Timer to add
 * random points on each tick up to the day's maximum, after which a dialog sets a wait and reports
 * the session. Both modes share the AppState spinning and reward-ready flags, flyElapsed,
 * clickAdActive and one countdownTimer, and refreshViews redraws the track from them. initData
 * runs once, after the first layout that has a user, and creates the Handler that the ticker, the
 * login dialogs and the fly rounds post to, so all of those depend on it having run.
 */
package app.rewards;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.quavifen.RocketApplication;
import com.quavifen.misc.antiemulator.AntiEmulator;
import com.quavifen.service.PushNotificationService;
import com.quavifen.view.activity.MainActivity;
import com.quavifen.view.activity.MyRewardsActivity;
import com.quavifen.view.activity.NumberActivity;
import com.quavifen.view.activity.SpeedNumberActivity;
import com.quavifen.view.activity.UserInfoActivity;
import com.quavifen.view.activity.WithdrawQianOldActivity;
import com.quavifen.view.activity.WithdrawRankRewardActivity;
import com.yiqing.spacetreasure.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;
import ads.AdManager;
import ads.NativeAdHelper;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.BaseEntry;
import app.reward.CurrencyNames;
import app.reward.EventNames;
import app.reward.OfferManager;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import app.timewindow.TimeWindowChecker;
import app.dialog.BaseDialog;
import app.dialog.CheckinDialog;
import app.dialog.ClickAdDialog;
import app.dialog.DialogManager;
import app.dialog.FortuneWheelDialog;
import app.dialog.GotClickRewardsDialog;
import app.dialog.GotKaifangRewardsDialog;
import app.dialog.GotRankRewardsDialog;
import app.dialog.InputEmailDialog;
import app.dialog.InstallOfferDialog;
import app.dialog.NativeOfferDialog;
import app.dialog.RewardDialog;
import app.dialog.TreasureDialog;
import util.AppUtils;
import util.Logger;
import com.ayetstudios.publishersdk.models.NativeOfferResponse;
import tracking.EventTracker;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

/**
* Main fragment of the app that "fly" the user.
*/
public class CubeFragment extends Fragment {

    /**
     * The track runs from startLineView at the bottom to endLineView at the top. Every position is
     * computed as endLineView.getY() plus the track height minus a fraction of it, so fraction 0
     * sits on the start line and fraction 1 on the end line.
     */
    private View endLineView;
    private View currentLineView;
    private View startLineView;
    private TextView startClickNumText;
    private TextView endClickNumTextView;

    private TextView topText;
    private static final String TAG = "treasurehunt";

    private ImageView rocketImage;

    /**
     * Works as a pair with markDataChanged, and whichever of the two arrives second triggers the
     * refresh. For example, if data changes while the screen is hidden, needUpdate waits until
     * this call refreshes with animation. Both flags are then cleared, so a later data change
     * waits for another markVisible.
     */
    public void markVisible() {
        fragmentVisible = true;
        if (needUpdate) {
            refreshMilesAndQian(true);
            needUpdate = false;
            fragmentVisible = false;
        }
    }

    /**
     * If the fragment was already marked visible, the refresh happens now. Otherwise needUpdate
     * stays set until markVisible is called. fragmentVisible is reset after a refresh, so only one
     * data change is refreshed per visibility mark.
     */
    public void markDataChanged() {
        needUpdate = true;
        if (fragmentVisible) {
            refreshMilesAndQian(true);
            needUpdate = false;
            fragmentVisible = false;
        }
    }

    private LinearLayout bannerAdContainer;


    private ViewGroup bottomInfoLayout;
    private ViewGroup getMoreClicksLayout;
    private TextView countDownText;
    private TextView bottomText;

    private ImageView wheelImage;

    /**
     * -1 means the baseline has not yet been loaded from prefs. checkLevelUp loads it on first
     * use, and onPause saves it back.
     */
    private int rateBaseline = -1;

    /**
     * needUpdate records a data change that has not been shown yet. fragmentVisible records a
     * visibility mark that has not been used for a refresh yet.
     */
    private boolean needUpdate = false;
    private boolean fragmentVisible = false;

    private TextView qianText;

    private boolean soundOn;

    private Handler handler;

    /**
     * Milliseconds played in the current auto fly round. Each flyTick adds one update interval to
     * it. Only completeFlyRound and the day-change reset clear it, so stopping a round with the
     * button and starting again continues from the same elapsed time.
     */
    private long flyElapsed;

    /**
     * Time of the last tick that ran while this screen was in front. 0 means no such tick yet, and
     * the day-change checks are skipped until one has happened.
     */
    private long lastTickTime;
    private ImageView installOfferImage;

    private FortuneWheelDialog moreClicksDialog;

    /**
     * Created fresh for each view in onCreateView, replacing any earlier one, and cancelled in
     * onDestroy.
     */
    private Timer touchTimer;

    /**
     * Creates the wheel dialog on first use and keeps it, so showWheel, the get-more-clicks button
     * and onStart all see the same instance and its spin state.
     */
    public FortuneWheelDialog getMoreClicksDialog() {
        if (moreClicksDialog == null) {
            moreClicksDialog = new FortuneWheelDialog(getActivity());
        }
        return moreClicksDialog;
    }

    private ImageView rewardImage;

    private ViewGroup flyBonusLayout;

    private ViewGroup rankRewardInfoContainer;
    private TextView rankRewardAmountText;
    private TextView rankCountDownText;

    private RewardDialog rewardDialog;

    private SpinKitView loadingView;

    private GotClickRewardsDialog clickRewardDialog;

    private TextView loadingClickAdText;

    private TextView currentClickNumText;

    private ConstraintLayout rootLayout;
    private TextView milesText;
    private TextView addQianText;
    private TextView addMilesText;

    private ImageView accelerateImage;
    private ViewGroup rightButtonContainer;
    private ImageView dailyCheckinImage;
    private ImageView watchVideoImage;
    private ImageView dailyTaskImage;
    /**
     * Last touch position, kept in parent coordinates: the root view's left and top are added to
     * the event's own coordinates.
     */
    private float touchX;
    private float touchY;
    private InstallOfferDialog installOfferDialog;

    private LottieAnimationView clickPromptAnimation;

    private TreasureDialog treasureDialog;

    private NativeOfferDialog adDialog;
    private ImageView userInfoImage;

    private GotKaifangRewardsDialog addClicksDialog;
    private CheckinDialog checkinDialog;
    private ClickAdDialog clickAdDialog;
    /**
     * Wait before the next manual session, passed to startCountdown and formatTime. applyAddClicks
     * recomputes it on each end of session, and the confirm listener reads whatever value it holds
     * when the user confirms.
     */
    private int kaiFangWait;

    public CubeFragment() {
    }

    /**
     * Brings the button column back by setting translationX to 0 over 200 ms, which undoes the
     * off-screen x set by hideRightButtons. The container is not clickable while it slides.
     */
    private void showRightButtons() {
        rightButtonContainer.animate().cancel();
        rightButtonContainer.animate().translationX(0);
        rightButtonContainer.animate().setDuration(200);
        rightButtonContainer.animate().start();
        rightButtonContainer.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightButtonContainer.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rightButtonContainer.setClickable(true);
            }
        });
    }

    private void playClickAd() {
        AdManager.showClickAd();
    }

    /**
     * The dialog is created once and reused. A call made while it is already showing does nothing,
     * so repeated triggers from login and from the button do not stack.
     */
    private void showDailyCheckinDialog() {
        if (checkinDialog == null) {
            checkinDialog = new CheckinDialog(getActivity());
        }
        if (!checkinDialog.isShowing()) {
            Logger.log(TAG, "CubeFragment showDailyCheckinDialog");
            checkinDialog.show();
        }
    }

    /**
     * Shown only when isInstallOfferAvailable holds. With force update set, the dialog cannot be
     * cancelled and has no cancel button, and a tap on the positive button also runs
     * AppUtils.handleForceUpdate after opening or linking.
     */
    private void showNewAppDialog() {
        if (isInstallOfferAvailable()) {
            final ServerSettings config = AppState.getInstance().getConfig();
            final String url = config.getAppUrl();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_download_new_app_title);
            builder.setMessage(R.string.dialog_download_new_app_info);
            // The label is chosen when the dialog is built, but the click handler checks again
            // whether the app is installed, because the app can be installed while the dialog is
            // open.
            String btnText = AppUtils.isAppInstalled(getActivity(), config.getAppId()) ?
                    getString(R.string.common_open) : getString(R.string.common_install);
            builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (AppUtils.isAppInstalled(getActivity(), config.getAppId())) {
                        AppUtils.launchApp(getActivity(), config.getAppId());
                    } else {
                        AppUtils.openLink(getActivity(), url);
                    }
                    if (config.isForceUpdate()) {
                        AppUtils.handleForceUpdate();
                    }
                }
            });
            if (config.isForceUpdate()) {
                builder.setCancelable(false);
            } else {
                builder.setNegativeButton(R.string.common_cancel, null);
            }
            builder.create().show();
        }
    }

    /**
     * Used when a click ad is ready but its cooldown has not passed. Confirming this dialog leads
     * through onLoadingDone to the rewards dialog. The listener is attached only when the dialog
     * is first created.
     */
    private void showLoadingDialog() {
        if (clickAdDialog == null) {
            clickAdDialog = new ClickAdDialog(getActivity());
            clickAdDialog.setOnConfirmListener(() -> onLoadingDone());
        }
        clickAdDialog.show();
    }

    private void showFloatText(final String text, float x, float y) {
        showFloatTextAnimated(text, x, y, false);
    }

    /**
     * Adds a temporary TextView to rootLayout and measures it with UNSPECIFIED specs, so its size
     * is known before any layout pass. It is centred on x with its bottom edge at y, then slides
     * upward over 500 ms and removes itself.
     */
    private void showFloatTextAnimated(final String text, float x, float y, boolean scale) {
        // 显示浮动的数字
        final TextView floatText = new TextView(getContext());
        floatText.setText(text);
        int distance;
        // A negative distance moves the text upward. The larger variant (36 sp, 400 px) is used
        // when applyAdRewardKm reports the end of a segment. The normal one uses 24 sp and 250 px.
        if (scale) {
            floatText.setTextSize(36);
            distance = 400;
            distance = -distance;
        } else {
            floatText.setTextSize(24);
            distance = 250;
            distance = -distance;
        }
        floatText.setTextColor(ContextCompat.getColor(getContext(), R.color.textFloat));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(floatText);

        floatText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int width = floatText.getMeasuredWidth();
        int height = floatText.getMeasuredHeight();

        // width / 2 is integer division. For x = 500 and a measured width of 81, the text starts
        // at 460.
        floatText.setX(x - width / 2);
        floatText.setY(y - height);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, distance);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(500);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted instead of run inside the callback, so the view leaves its
                // parent after the animation callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) floatText.getParent()).removeView(floatText);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        floatText.startAnimation(animationSet);
    }

    private void showWheel() {
        getMoreClicksDialog().show();
    }

    /**
     * Does nothing while a countdown is running. The reward map shown depends on the ad state.
     * With an ad ready it uses the points map for the ad network that would play. Without one, it
     * uses the fly reward map at the last index of the current set, and the no_ad points map
     * otherwise.
     */
    private void showClickRewardsDialog() {
        UserRewards user = AppState.getInstance().getUser();

        if (user.getRemainingClickTime() > 0) {
            return;
        }

        if (clickRewardDialog == null) {
            clickRewardDialog = new GotClickRewardsDialog(getActivity());
            // Confirm plays the click ad, or shows a toast if none is ready. Cancel goes to
            // onNoAdRewardClaim, which completes the round without an ad unless the dialog is
            // marked as ad-watched.
            clickRewardDialog.setOnConfirmListener(() -> showClickAdOrToast());
            clickRewardDialog.setOnCancelListener(() -> onNoAdRewardClaim());
        }
        if (!clickRewardDialog.isShowing()) {
            Logger.log(TAG, "CubeFragment showGotClickRewardsDialog");
            ServerSettings config = AppState.getInstance().getConfig();
            int current = user.getFlyTimes();
            boolean isEnd = config.isLastIndex(user.getFlySet(), current);
            Map<String, Object> rewardMap;
            if (AdManager.isAdReady()) {
                rewardMap = user.getPointsMap(AdManager.getClickAdNetwork());
            } else {
                if (isEnd) {
                    rewardMap = user.getFlyRewardMap();
                } else {
                    rewardMap = user.getPointsMap("no_ad");
                }
            }

            // The miles entry is overwritten with the kilometres gathered this round. For example,
            // extraNumber 120 plus stepCount 30 shows 150.
            rewardMap.put(CurrencyNames.milesName, user.getExtraNumber() + user.getStepCount());

            // Marking the dialog as ad-watched at the end of a set means cancelling it there does
            // not complete the round through onNoAdRewardClaim.
            clickRewardDialog.setAdWatched(isEnd);
            clickRewardDialog.setRewards(rewardMap);
            clickRewardDialog.show();
        }
    }

    /**
     * Three paths. If the ad is ready and still cooling down, the loading dialog opens. If it is
     * ready and not cooling down, the rewards dialog opens. If it is not ready, the code waits up
     * to 15000 ms and then shows the rewards dialog on the UI thread, while loading the ad. When
     * an ad wait is already pending, nothing happens here, and onRewardReady checks that same
     * pending placement.
     */
    private void handleFlyStart() {
        if (AdManager.isAdReady()) {
            if (AdManager.getRemainingCooldown() > 0) {
                showLoadingDialog();
            } else {
                showClickRewardsDialog();
            }
        } else if (!AppUtils.hasPendingAd()) {
            // ad is not ready: wait for it, then show the rewards
            AppUtils.waitForAd(getActivity(), AppUtils.adPlacement, 15000, new AppUtils.AdWaitCallback() {
                @Override
                public void onWaitFinished() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showClickRewardsDialog();
                        }
                    });
                }
            });
            loadClickAd();
        }
    }

    /**
     * Anything other than pointsName is treated as money and gets a "$" prefix. The label fades
     * from 0.5 to full opacity over 1500 ms and is then hidden again.
     */
    private void animateAddedValue(final String value, final String field) {
        final TextView target;
        final String text;
        if (field.equals(CurrencyNames.pointsName)) {
            target = addMilesText;
            text = "+" + value;
        } else {
            target = addQianText;
            text = "+$" + value;
        }
        target.setVisibility(View.VISIBLE);
        target.setText(text);
        target.setAlpha(0.5f);
        target.animate().alpha(1.0f);
        target.animate().setDuration(1500);
        target.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        target.animate().start();
    }

    /**
     * The install-offer task's title is used as the app id for the offer dialog.
     */
    private void showLastInstallOffer() {
        BaseEntry installOffer = AppState.getInstance().getInstallOfferTask();
        if (installOffer != null) {
            showInstallOffer(installOffer.getTitle());
        }
    }

    /**
     * Only in auto mode. The offer is reloaded and shown only when the dialog is not already
     * showing, so a second call during display leaves the current offer in place.
     */
    private void showInstallOffer(final String appId) {
        if (!AppState.getInstance().isAutoFlyAllowed()) {
            return;
        }
        if (installOfferDialog == null || !installOfferDialog.isShowing()) {
            if (installOfferDialog == null) {
                installOfferDialog = new InstallOfferDialog(requireActivity());
            }
            installOfferDialog.loadOffer(appId);
            installOfferDialog.show();
        }
    }

    private void prepareNoop() {
    }

    /**
     * If round has reached maxRound, the manual session ends: the timer stops and the kai_fang
     * dialog works out kaiFangWait as the wait before the next session. If not, a random number of
     * points is added and capped so that round never goes past maxRound.
     */
    private void applyAddClicks() {
        // round is the user's checkin count, which acts as the points already earned in this
        // manual session, and maxRound is the day's reward cap.
        final UserRewards userRewards = AppState.getInstance().getUser();
        int round = AppState.getInstance().getUser().getCheckinCount();
        int maxRound = AppState.getInstance().getUser().getDayReward();

        boolean firstTime = userRewards.getKaiFangClick() == 0;

        // With a points count of 7, the last day is reached once the kai_fang click count is 6 or
        // more. On that day the wait is 0 and the last-time message is used.
        boolean lastDay = userRewards.getKaiFangClick() >= AppState.getInstance().getConfig().getPointsCount() - 1;

        if (round >= maxRound) {
            // stop manual fly
            stopFlyTimer();

            kaiFangWait = 0;
            // The first session, a review build, or a user who has not reached the speed number is
            // charged getKaiFangInterval as the wait. Only reached users who are not on their first
            // or last day get 0.
            if (firstTime) {
                // first time
                kaiFangWait = AppState.getInstance().getUser().getKaiFangInterval();
            } else if (lastDay) {
                // last time
                kaiFangWait = 0;
            } else {
                if (AppUtils.isReviewing()) {
                    kaiFangWait = AppState.getInstance().getUser().getKaiFangInterval();
                } else {
                    boolean bypassCheck = userRewards.isSpeedNumberReached();
                    if (!bypassCheck) {
                        kaiFangWait = AppState.getInstance().getUser().getKaiFangInterval();
                    }
                }
            }


            if (addClicksDialog == null) {
                addClicksDialog = new GotKaifangRewardsDialog(getActivity());
                // The listener is attached once, when the dialog is first created, and reads
                // kaiFangWait at the time of confirm. Every recalculation above therefore must
                // happen before the dialog is shown.
                addClicksDialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Runs in this order: start the countdown, record the click time, report
                        // the session through recordFlyClickAt, and only then reset the cached
                        // number and increment the kai_fang click count. The report therefore
                        // carries the reward map from before the reset.
                        startCountdown(kaiFangWait);

                        userRewards.setTypedOfferTime("kai_fang", "click", AppState.getInstance().getCurrentTime());

                        recordFlyClickAt(kaiFangWait, "kai_fang");

                        userRewards.setCachedNumber(0);
                        AppPrefs.setKaiFangContinuousClicks(0);

                        userRewards.setTypedClicks("kai_fang", "click", userRewards.getKaiFangClick() + 1);

                        // Users who have not reached the speed number are sent to the play-game
                        // prompt. Others get a full game-state refresh instead.
                        if (!userRewards.isSpeedNumberReached()) {
                            showPlayGameDialog(true);
                        } else {
                            refreshGameState();
                        }

                        refreshMilesAndQian(true);

                    }
                });
            }

            if (!addClicksDialog.isShowing()) {
                Logger.log(TAG, "CubeFragment addClicks show click ad alert dialog");
                // The message is built from round and the wait computed above. On the last day it
                // is replaced by the last-time message, which has no wait in it.
                String msg = getResources().getString(R.string.cube_screen_kai_fang_interval_dialog_msg,
                        String.valueOf(round), AppUtils.formatTime(kaiFangWait));
                if (lastDay) {
                    msg = getResources().getString(R.string.cube_screen_kai_fang_interval_dialog_msg_last_time,
                            String.valueOf(round));
                }
                Map<String, Object> rewardMap = new HashMap<String, Object>();
                // The dialog shows the whole session's points, equal to round, as its reward.
                rewardMap.put(CurrencyNames.pointsName, round);
                addClicksDialog.setRewards(rewardMap);
                addClicksDialog.setInfo(msg);
                addClicksDialog.show();
            }
        } else {
            // Review builds add exactly 1 point per tick. Otherwise a random amount is capped at
            // the maximum. For round 95, maxRound 100 and a random 8, the cap gives 5, so current
            // becomes 100 and the next tick takes the end-of-session branch.
            int addflyAmount = 1;
            if (!AppUtils.isReviewing()) {
                addflyAmount = AppState.getInstance().getConfig().getRandomManualPoints();
                if (round + addflyAmount > maxRound) {
                    addflyAmount = maxRound - round;
                }
            }
            int current = round + addflyAmount;
            userRewards.setCachedNumber(current);
            // The rocket is redrawn before the float text is placed, so the "+N KM" label appears
            // above its new position.
            updateRocketPosition();
            afterClicksAdded();
            float x = rocketImage.getX() + rocketImage.getWidth() / 2;
            float y = rocketImage.getY();
            showFloatText("+" + addflyAmount + " KM", x, y);
        }
    }

    /**
     * Called on every auto fly tick. config.getDistanceWithFlag returns a Boolean end flag and an
     * Integer distance. The distance accumulates in extraNumber, for example 40 plus 5 gives 45,
     * and the end flag selects the larger float text.
     */
    private void applyAdRewardKm() {
        final UserRewards userRewards = AppState.getInstance().getUser();
        final ServerSettings config = AppState.getInstance().getConfig();

        int amount = AppState.getInstance().getUser().getExtraNumber();

        Object[] result = config.getDistanceWithFlag();
        boolean isEnd = (Boolean) result[0];
        int distanceAdd = (Integer) result[1];

        amount += distanceAdd;
        userRewards.setExtraNumber(amount);

        updateRocketByClicks();

        float x = rocketImage.getX() + rocketImage.getWidth() / 2;
        float y = rocketImage.getY();

        showFloatTextAnimated("+" + distanceAdd + " KM", x, y, isEnd);
    }

    /**
     * Returns without showing anything outside auto mode, while the dialog is already open, or
     * when OfferManager has no best offer. Otherwise the reused dialog is given the current best
     * offer before showing.
     */
    private void showAdPrompt() {
        if (!AppState.getInstance().isAutoFlyAllowed()) {
            return;
        }
        if (adDialog != null && adDialog.isShowing()) {
            return;
        }
        NativeOfferResponse.NativeAd offer = OfferManager.getInstance().getBestOffer();
        if (offer == null) {
            return;
        }
        if (adDialog == null) {
            adDialog = new NativeOfferDialog(requireActivity());
        }

        adDialog.setNativeAd(offer);
        adDialog.show();
    }

    /**
     * Start button logic.
     */
    private boolean canStartFlyRound() {
        UserRewards user = AppState.getInstance().getUser();
        // A positive remaining click time means a countdown is running, and no round may start
        // until it reaches zero.
        boolean restTimeOver = user.getRemainingClickTime() <= 0;
        if (!restTimeOver) {
            return false;
        }
        return !isLoading();
    }

    /**
     * Skipped while the kai_fang dialog is showing and in review builds. The message carries
     * speedPoints times totalTimes, for example 50 × 10 = 500, and is parsed as HTML, with the
     * legacy mode flag on API 24 and above. The positive button opens SpeedNumberActivity.
     */
    private void showPlayGameDialog(boolean canSkip) {
        BaseDialog alertDialog = addClicksDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (AppUtils.isReviewing()) {
            return;
        }
        final Context wrapper = new ContextThemeWrapper(getContext(), R.style.ClickAdAlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(R.string.cube_screen_kai_fang_play_game_dialog_title);
        builder.setPositiveButton(R.string.cube_screen_kai_fang_play_game_dialog_input_invitation_code_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), SpeedNumberActivity.class);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.common_cancel, null);
        final ServerSettings config = AppState.getInstance().getConfig();
        String msg = getString(R.string.cube_screen_kai_fang_play_game_dialog_msg_auto,
                String.valueOf(config.getSpeedPoints() * config.getTotalTimes()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(msg));
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Looks at each visible task whose url is "install_offer" and whose app, named by the title,
     * is installed on the device. For each, it asks showInstallOffer to open. Once that dialog is
     * showing, later matches do not replace it.
     */
    private void checkInstallOffers() {
        List<BaseEntry> offers = AppState.getInstance().getVisibleTasks();
        for (BaseEntry offer : offers) {
            if (offer.getUrl().equals("install_offer")) {
                final String appId = offer.getTitle();
                if (AppUtils.isAppInstalled(requireContext(), appId)) {
                    showInstallOffer(appId);
                }
            }
        }
    }

    private void showTreasureDialog() {
        if (treasureDialog == null) {
            treasureDialog = new TreasureDialog(getActivity());
        }
        treasureDialog.show();
    }

    /**
     * A rate tip appears when points cross 100000 or 300000 since the last check. The baseline
     * comes from prefs, or from the current points when prefs hold 0. rateBaseline keeps that
     * baseline and is saved in onPause.
     */
    private void checkLevelUp() {
        if (!AppState.getInstance().isAutoFlyAllowed()) {
            return;
        }
        final UserRewards user = AppState.getInstance().getUser();
        // On first use the baseline comes from prefs. A stored 0 is replaced by the current
        // points, so a fresh install does not see a threshold crossing at once.
        if (rateBaseline == -1) {
            rateBaseline = AppPrefs.getLastRateDialogClicks();
            if (rateBaseline == 0) {
                rateBaseline = user.getPoints();
            }
        }
        if (!AppPrefs.isRated()) {
            // Example: a baseline of 95000 and 102000 current points crosses 100000 and shows the
            // tip.
            if (rateBaseline != user.getPoints()) {
                if ((rateBaseline < 100000 && user.getPoints() >= 100000) ||
                        (rateBaseline < 300000 && user.getPoints() >= 300000)) {
                    AppUtils.showTip(getContext());
                }
            }
        }
        // The baseline always moves to the current points, including when the user has rated, so
        // each threshold crossing is reported at most once.
        rateBaseline = user.getPoints();
    }

    /**
     * A manual open of the reward sheet, which is limited to once per day.
     */
    private void openRewardSheetDefault() {
        showRewardSheet(false);
    }

    /**
     * A manual open is blocked once the sheet was shown today. Auto opens (autoDismiss true)
     * skip that check. Each show records the prompt time.
     */
    private void showRewardSheet(boolean autoDismiss) {
        if (rewardDialog == null) {
            rewardDialog = new RewardDialog(getActivity());
            // Confirming the sheet goes on to refreshRewardSheet, which may open the treasure
            // dialog.
            rewardDialog.setOnConfirmListener(() -> refreshRewardSheet());
        }
        if (!autoDismiss) {
            boolean shownToday = TimeWindowChecker.isRankPromptDialogShownToday();
            if (shownToday) {
                return;
            }
        }
        rewardDialog.show();
        AppPrefs.setRankPromptDialogShowTime(AppState.getInstance().getCurrentTime());
    }

    /**
     * The start line is lower on screen than the end line, so the difference is positive. For
     * example, a start line at y 1400 and an end line at y 200 give a 1200 px track.
     */
    private int getRocketTrackHeight() {
        float height = startLineView.getY() - endLineView.getY();
        return (int) height;
    }

    /**
     * Shown after the rank-reward withdraw screen returns a result other than 1. The icon name is
     * built from the stored reward icon index, which pickRandomRewardIndex or updateRankReward
     * sets.
     */
    private void showRankRewardExplain() {
        int index = AppPrefs.getRewardIcon();
        String imgName = "ic_reward_" + index;
        int imgId = getResources().getIdentifier(imgName, "drawable", getContext().getPackageName());
        Drawable rewardDrawable = ContextCompat.getDrawable(requireContext(), imgId);
        rewardDrawable.setBounds(0, 0, AppUtils.dp(18), AppUtils.dp(18));
        ImageSpan rewardSpan = new ImageSpan(rewardDrawable, ImageSpan.ALIGN_BOTTOM);

        Drawable withdrawDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_redeem_history);
        withdrawDrawable.setBounds(0, 0, AppUtils.dp(18), AppUtils.dp(18));
        ImageSpan withdrawSpan = new ImageSpan(withdrawDrawable, ImageSpan.ALIGN_BOTTOM);

        String payAttentionInfo = getString(R.string.dialog_how_to_withdraw_rank_reward_message);

        SpannableString msg = new SpannableString(payAttentionInfo);

        String[] tokens = {
                "[rankIcon]",
                "[withdrawIcon]"
        };

        ImageSpan[] spans = {
                rewardSpan,
                withdrawSpan
        };

        // Each placeholder found in the text is covered by its 18 dp image span. A placeholder
        // missing from the text is skipped.
        for (int i = 0; i < tokens.length; i++) {
            int start = payAttentionInfo.indexOf(tokens[i]);
            if (start != -1) {
                int end = start + tokens[i].length();
                msg.setSpan(spans[i], start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        new AlertDialog.Builder(requireContext())
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Slides the button column to an x equal to the screen width, which puts it just past the
     * right edge, while a fly round runs.
     */
    private void hideRightButtons() {
        rightButtonContainer.animate().cancel();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        rightButtonContainer.animate().x(screenWidth);
        rightButtonContainer.animate().setDuration(200);
        rightButtonContainer.animate().start();
        rightButtonContainer.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightButtonContainer.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rightButtonContainer.setClickable(true);
            }
        });
    }

    /**
     * The manual-mode tick timer. Non-null means a session is running. stopFlyTimer sets it back
     * to null so that startFlyTimer can create a new one.
     */
    private Timer flyTimer;


    /**
     * Starts only when checkins remain and no countdown is running, and only if no timer exists
     * yet, so repeated calls from onStart do not add timers. The reward-ready flag is set first,
     * so updateFlyButton shows the stop icon.
     */
    private void startFlyTimer() {
        UserRewards userRewards = AppState.getInstance().getUser();
        long remainingTime = userRewards.getRemainingClickTime();
        boolean available = userRewards.hasCheckinRemaining() && remainingTime <= 0;

        if (available) {
            if (flyTimer == null) {
                AppState.getInstance().setRewardReady();
                flyTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on a background thread, so each tick hops to the UI
                        // thread before applyAddClicks touches views. The first tick comes after
                        // one full rate period.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyAddClicks();
                            }
                        });
                    }
                };
                int rate = AppState.getInstance().getConfig().getRate();
                flyTimer.schedule(task, rate, rate);
                updateLoadingPrompt();
                updateFlyButton();
            }
        } else {
            // When the manual session cannot start, users who have not reached the speed number
            // and are not on a review build get the play-game prompt.
            if (!userRewards.isSpeedNumberReached() && !AppUtils.isReviewing()) {
                showPlayGameDialog(false);
            }
        }
    }


    /**
     * Does nothing unless the bonus layout is visible. Listeners are cleared before cancelling, so
     * no end callback runs on children that are about to be removed.
     */
    private void clearFlyBonus() {
        if (flyBonusLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < flyBonusLayout.getChildCount(); i++) {
            flyBonusLayout.getChildAt(i).animate().setListener(null);
            flyBonusLayout.getChildAt(i).animate().cancel();
        }
        flyBonusLayout.removeAllViews();
        flyBonusLayout.setVisibility(View.GONE);
    }

    /**
     * The Runnable for the current auto round. It is kept so that a new round can remove the
     * previous one's pending post, and only one tick chain runs at a time.
     */
    private Runnable flyTick;

    /**
     * Checks run in order: the countdown and loading state, any active dialog from DialogManager,
     * the countdown again, and whether a round is already spinning. When the previous round's time
     * ran out and its ad step is still pending, the code goes back to handleFlyStart instead of
     * starting a new round.
     */
    private void startFlyRun() {
        final UserRewards userRewards = AppState.getInstance().getUser();
        final ServerSettings config = AppState.getInstance().getConfig();

        if (!canStartFlyRound()) {
            return;
        }

        if (isLoading()) {
            return;
        }

        if (DialogManager.getInstance().hasActiveDialog()) {
            return;
        }

        long remainingTime = AppState.getInstance().getUser().getRemainingClickTime();
        boolean isFinished = remainingTime <= 0;

        if (!isFinished) {
            return;
        }

        if (AppState.getInstance().isSpinning()) {
            return;
        }

        if (isClickAdActive()) {
            handleFlyStart();
            return;
        }

        // The click ad starts loading at round start, so it has the whole round to become ready
        // before handleFlyStart needs it.
        loadClickAd();

        AppState.getInstance().setSpinning();

        if (flyTick != null) {
            handler.removeCallbacks(flyTick);
        }

        flyTick = new Runnable() {
            @Override
            public void run() {
                // When onFlyEnded clears the spinning flag, the next tick returns without
                // reposting, which ends the chain.
                if (!AppState.getInstance().isSpinning()) {
                    return;
                }
                flyElapsed += config.getUpdateDistanceInterval();

                applyAdRewardKm();

                // Example: with an update interval of 1000 ms and a fly time of 30000 ms, the
                // round ends on the 30th tick. clickAdActive is then set before handleFlyStart, so
                // another start tap resumes the ad step.
                long remaining = AppState.getInstance().getConfig().getFlyTimeMillis() - flyElapsed;

                if (remaining <= 0) {
                    onFlyEnded();
                    setClickAdActiveFlag(true);
                    handleFlyStart();
                } else {
                    handler.postDelayed(this, config.getUpdateDistanceInterval());
                }
            }
        };

        handler.postDelayed(flyTick, config.getUpdateDistanceInterval());

        hideRightButtons();

        updateFlyButton();
        updateLoadingPrompt();
    }

    /**
     * Called from the first global layout that has a user, so view positions are set by the time
     * layoutRocketLines reads them. Only one of these dialogs is shown: the ban dialog, the
     * emulator check, the redeem-error dialog or the new-app prompt. The emulator check, when
     * enabled, replaces the redeem and new-app checks.
     */
    private void initData() {
        Logger.log(TAG, "CubeFragment initData");
        final UserRewards userRewards = AppState.getInstance().getUser();
        final ServerSettings config = AppState.getInstance().getConfig();

        refreshViews();

        refreshMilesAndQian(false);
        // alert error if needed

        boolean isGameBan = !AppState.getInstance().getUser().isStatus();
        if (isGameBan) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.common_error);
            String error = String.format(getResources().getString(R.string.server_error_1204),
                    AppState.getInstance().getUser().getInvitation());
            builder.setMessage(error);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.create().show();
        } else {
            if (AppState.getInstance().getConfig().isAntiEmulator()) {
                AntiEmulator.with(getContext())
                        .setCheckTelephony(false)
                        .detect(new AntiEmulator.OnEmulatorDetectorListener() {
                            @Override
                            public void onResult(boolean isEmulator) {
                                // The detection result may arrive off the UI thread, so the dialog
                                // is built on it. The dialog cannot be cancelled, and its only
                                // button ends the process.
                                if (isEmulator) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle(R.string.common_error);
                                            builder.setCancelable(false);
                                            builder.setMessage(getResources().getString(R.string.cube_screen_error_emulator));
                                            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    System.exit(0);
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        });
            } else {
                if (AppState.getInstance().getUser().isRedeemError()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.cube_screen_redeem_error);
                    String text = getResources().getString(R.string.cube_screen_redeem_error_info);

                    SpannableString spannable = new SpannableString(text);

                    Drawable redeemDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_redeem_grey);
                    redeemDrawable.setBounds(0, 0, AppUtils.dp(18), AppUtils.dp(18));
                    ImageSpan redeemSpan = new ImageSpan(redeemDrawable, ImageSpan.ALIGN_BOTTOM);

                    // The "[rewardIcon]" placeholder in the message is covered by the grey redeem
                    // icon.
                    int start = text.indexOf("[rewardIcon]");
                    int end = start + "[rewardIcon]".length();

                    spannable.setSpan(redeemSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    builder.setMessage(spannable);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), MyRewardsActivity.class);
                                    startActivity(intent);
                                }
                            });
                    builder.create().show();
                } else {
                    if (isInstallOfferAvailable()) {
                        showNewAppDialog();
                        ImageView imageView = getView().findViewById(R.id.newAppImageView);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // When fly is not available, the next kai_fang target is set one above the current count.
        // For a count of 2 the target becomes 3, so a later checkKaiFangReward sees the target as
        // not reached and runs once.
        if (AppState.getInstance().isFlyAvailable()) {
            checkKaiFangReward();
        } else {
            int count = userRewards.getClickCountFor("kai_fang");
            int nextCount = count + 1;
            AppPrefs.setNextKaiFangClickRepeat(nextCount);
        }

        updateTabVisibility();
        updateUserInfoVisibility();

        AdManager.loadAdOnAppStart();

        prepareNoop();

        // A user with an empty email is asked for one, but only while the fragment is attached to
        // an activity.
        if (AppState.getInstance().getUser().getEmail().isEmpty()) {
            if (getActivity() != null) {
                new InputEmailDialog(getActivity()).show();
            }
        }

        // Created here and not earlier, so tryShowLoginDialog and startTicker, which post to it,
        // are called only after this line.
        handler = new Handler(Looper.getMainLooper());

        tryShowLoginDialog();

        startTicker();

        AppUtils.refreshState(getContext(), false);
    }


    /**
     * Only started while a countdown is running. The remaining milliseconds go to
     * PushNotificationService as the "interval" extra.
     */
    private void startPushService() {
        // Push remaining time
        long remainingTime = AppState.getInstance().getUser().getRemainingClickTime();
        if (remainingTime <= 0) {
            return;
        }

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(getContext(), PushNotificationService.class);
        serviceIntent.putExtra("interval", remainingTime);
        requireContext().startService(serviceIntent);
    }

    /**
     * True from the moment an auto round's time runs out until completeFlyRound or the day reset
     * clears it. While it is set, startFlyRun returns to the ad step instead of starting a new
     * round.
     */
    private boolean clickAdActive = false;

    private boolean isClickAdActive() {
        return clickAdActive;
    }

    /**
     * Posts itself again every 1000 ms for the life of the handler. onDestroy stops it by removing
     * all callbacks.
     */
    private void startTicker() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The ticker does no work while auto fly is not allowed, but keeps ticking for when
                // it is.
                if (!AppState.getInstance().isAutoFlyAllowed()) {
                    handler.postDelayed(this, 1000);
                    return;
                }
                UserRewards userRewards = AppState.getInstance().getUser();
                ServerSettings config = AppState.getInstance().getConfig();

                // Runs once a second, but does work only while this fragment's activity is in
                // front and the fragment is visible. lastTickTime is updated only in that case, so
                // a day change is detected against the last visible tick.
                if (RocketApplication.getCurrentActivity() == getActivity() && isVisible()) {
                    if (CubeFragment.this.lastTickTime != 0) {
                        // The config offset is in hours and is converted to milliseconds, so an
                        // offset of 8 becomes 28800000.
                        int timezoneOffset = config.getTzOffset() * 60 * 60 * 1000;
                        int intervalType = AppUtils.checkDayInterval(
                                new Date(CubeFragment.this.lastTickTime), new Date(AppState.getInstance().getCurrentTime()), timezoneOffset);
                        // On a day change, any running round is stopped first. Daily counters, the
                        // fly set and times, flyElapsed and extraNumber are then reset, every open
                        // dialog is dismissed, and the track is redrawn before the end-of-day
                        // message appears.
                        if (intervalType != 0) {
                            // If spinning, stop first
                            if (AppState.getInstance().isSpinning()) {
                                onFlyEnded();
                            }

                            // Cross day
                            AppUtils.resetDailyState();

                            DialogManager.getInstance().dismissAll();

                            userRewards.setFlySet(0);

                            userRewards.setFlyTimes(0);

                            userRewards.resetRepeatClicksByCondition();
                            userRewards.resetKeyedClicks();

                            CubeFragment.this.flyElapsed = 0;
                            userRewards.setExtraNumber(0);

                            AppPrefs.setContinuousClickTimes(0);
                            setClickAdActiveFlag(false);
                            refreshViews();

                            AppState.getInstance().clearFlyList();
                            AppState.getInstance().clearRankItems();

                            String message;
                            if (AppPrefs.isLastRankRewardClaimed()) {
                                message = getString(R.string.dialog_fly_over_message);
                            } else {
                                message = getString(R.string.dialog_rank_over_message);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.common_ok,
                                    (dialog, id) -> {
                                        // After OK, a reset call is made and followed by either
                                        // the reward sheet or the rank reward request. The wait is
                                        // 5 s when the last rank reward was claimed and the
                                        // compute time otherwise. The countdown shows that same
                                        // wait.
                                        long delay;
                                        if (AppPrefs.isLastRankRewardClaimed()) {
                                            // Delay 5 seconds
                                            delay = 5 * 1000;
                                            handler.postDelayed(() -> {
                                                ApiManager.getInstance().resetFly((jObject, params) -> openRewardSheetDefault());
                                            }, 5 * 1000);
                                        } else {
                                            delay = config.getComputeTimeMillis();
                                            handler.postDelayed(() -> {
                                                ApiManager.getInstance().resetFly((jObject, params) -> requestRewardInfo());
                                            }, delay);
                                        }
                                        startCountdown(delay);
                                    });
                            builder.setCancelable(false);
                            builder.create().show();
                        }

                        // Separate from the timezone-based interval check above. A plain day
                        // difference resets keyed clicks and repeat clicks by their own
                        // conditions.
                        int diffInDays = AppUtils.dayDiff(
                                new Date(CubeFragment.this.lastTickTime), new Date(AppState.getInstance().getCurrentTime()));

                        if (diffInDays != 0) {
                            userRewards.resetKeyedClicksByCondition();
                            userRewards.resetRepeatClicksByStatus();
                        }
                    }
                    // The rank countdown label shows the time left until midnight and is updated
                    // on each visible tick.
                    String rankCountDownString = AppUtils.formatDuration(AppState.getInstance().getMillisUntilMidnight());
                    rankCountDownText.setText(rankCountDownString);

                    if (AppState.getInstance().isAutoFlyAllowed()) {
                        showWatchVideoButton();
                    }

                    CubeFragment.this.lastTickTime = AppState.getInstance().getCurrentTime();
                }

                handler.postDelayed(this, 1000);
            }
        });
    }

    private boolean isLoading() {
        return (loadingType != "");
    }

    /**
     * Selects the prompt in updateLoadingPrompt: "common", "addClicks", "clickAd" or "startApp".
     * An empty string means not loading.
     */
    private String loadingType = "";

    /**
     * Clears the reward-ready flag before redrawing, so the button and prompt show the idle state.
     * Setting the timer to null lets startFlyTimer create a new one.
     */
    private void stopFlyTimer() {
        AppState.getInstance().clearRewardReady();
        if (flyTimer != null) {
            flyTimer.cancel();
            flyTimer = null;
        }
        updateLoadingPrompt();
        updateFlyButton();
    }

    private void startPushServiceIf(Boolean isGranted) {
        if (isGranted) {
            startPushService();
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed. registerForActivityResult needs to be called before the fragment is created. A
     * granted result starts the push service.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new RequestPermission(), isGranted -> {
                startPushServiceIf(isGranted);
            });

    /**
    * Stops the running fly round and restores the idle screen.
    */
    private void onFlyEnded() {
        // Clearing the flag first makes the pending flyTick return on its next run. flyElapsed is
        // kept, so the round can resume where it stopped.
        AppState.getInstance().clearSpinning();

        clearFlyBonus();

        showRightButtons();
        updateFlyButton();
        updateLoadingPrompt();
    }

    /**
     * A non-winner's reward is applied locally and the sheet opens. A winner goes to
     * WithdrawRankRewardActivity with the reward id and raw reward string, under request code 1,
     * and onActivityResult handles what comes back.
     */
    private void afterRewardRedeem(boolean userGotRankReward, UserRewards user, Map<String, Object> reward, JSONObject data) {
        if (!userGotRankReward) {
            user.applyRewardMap(reward);
            refreshMilesAndQian(true);
            openRewardSheetDefault();
        } else {
            Intent intent = new Intent(getContext(), WithdrawRankRewardActivity.class);
            intent.putExtra("rewardId", data.optInt("reward_id"));
            intent.putExtra("reward", data.optString("reward"));
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Only in auto mode. A pending install-offer task takes priority over a native offer. On the
     * same day the reward sheet opens, which is limited to once per day. Otherwise the rank reward
     * request waits until the compute time since the reset has passed.
     */
    private void tryShowLoginDialog() {
        Logger.log(TAG, "CubeFragment tryToShowDialogAfterLogin");
        if (!AppState.getInstance().isAutoFlyAllowed()) {
            return;
        }
        BaseEntry installOfferTask = AppState.getInstance().getInstallOfferTask();
        NativeOfferResponse.NativeAd nativeOffer = OfferManager.getInstance().getBestOffer();

        if (installOfferTask != null) {
            showLastInstallOffer();
        } else {
            if (nativeOffer != null) {
                showAdPrompt();
            }
        }

        boolean checkinDone = AppState.getInstance().getCheckinTask().isCheckedInToday();
        if (!checkinDone) {
            showDailyCheckinDialog();
        }
        boolean sameDay = AppState.getInstance().isSameDay();
        if (sameDay) {
            openRewardSheetDefault();
        } else {
            long computeTime = AppState.getInstance().getConfig().getComputeTimeMillis();
            // Example: a compute time of 600000 ms with 240000 ms since the reset gives a 360000
            // ms countdown, after which the request is sent. Zero or less requests at once.
            long remaining = computeTime - AppState.getInstance().getMillisSinceReset();
            if (remaining > 0) {
                startCountdown(remaining);
                handler.postDelayed(() -> {
                    requestRewardInfo();
                }, remaining);
            } else {
                requestRewardInfo();
            }
        }
    }

    /**
     * Acts only in auto mode, when the kai_fang count is below its target, and when this
     * fragment's activity is in front. The count is then set to the target and kai_fang_end is
     * reported, with an empty map unless money was granted, so the check does not repeat.
     */
    private void checkKaiFangReward() {
        UserRewards userRewards = AppState.getInstance().getUser();

        int current = userRewards.getClickCountFor("kai_fang");
        int target = AppPrefs.getNextKaiFangClickRepeat();

        boolean complete = current >= target;

        if (AppState.getInstance().isAutoFlyAllowed() && !complete) {
            if (getActivity() != RocketApplication.getCurrentActivity()) {
                return;
            }

            Map<String, Object> userMap = new HashMap<String, Object>();
            double amount = 0;
            try {
                // If the fly rewards have no money entry, the JSON error is printed and the amount
                // stays 0, so no money is granted.
                amount = userRewards.getFlyRewards().getDouble(CurrencyNames.moneyName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            double qian = amount;

            // Money is granted only on a first check, when the count is 0. Confirming the dialog
            // refreshes the balances and runs tryShowLoginDialog again.
            if (current == 0 && qian != 0) {
                userMap.put(CurrencyNames.moneyName, qian);
                AppState.getInstance().getUser().applyRewardMap(userMap);
                GotKaifangRewardsDialog gotKaifangRewardsDialog = new GotKaifangRewardsDialog(getActivity());
                gotKaifangRewardsDialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        CubeFragment.this.refreshMilesAndQian(true);
                        tryShowLoginDialog();
                    }
                });
                gotKaifangRewardsDialog.setInfo(getString(R.string.cube_screen_kai_fang_got_money, "$" + qian));
                gotKaifangRewardsDialog.setRewards(userMap);
                gotKaifangRewardsDialog.show();
            }
            userRewards.setClickRepeat("kai_fang", target);
            ApiManager.getInstance().reportFly(userMap, "kai_fang_end", 0, "kai_fang",
                    new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject jObject, Map<String, String> params) {
                            jObject.has("error");
                        }
                    });
        }
    }

    /**
     * Runs only for a response without an error, and it marks the last rank reward as claimed. A
     * winner's reward string is split on ":", and the third field is the money amount, so "a:b:50"
     * pays 50. Other users get the reward object as a map, or no dialog if it is absent. A JSON
     * failure is rethrown as a RuntimeException.
     */
    private void handleRewardResponse(UserRewards user, JSONObject jObject, Map<String, String> params) {
        if (!jObject.has("error")) {
            AppPrefs.setLastRankRewardClaimed(true);
            try {
                JSONObject data = jObject.getJSONObject("data");
                boolean isWinner = data.getBoolean("is_winner");
                Map<String, Object> reward;
                if (isWinner) {
                    // reward is given as "a:b:amount"
                    int amount = Integer.parseInt(data.getString("reward").split(":")[2]);
                    reward = new HashMap<>();
                    reward.put(CurrencyNames.moneyName, amount);
                } else if (data.has("reward")) {
                    reward = AppUtils.jsonToMap(data.getJSONObject("reward"));
                } else {
                    reward = null;
                }
                if (reward != null) {
                    GotRankRewardsDialog rankRewardsDialog = new GotRankRewardsDialog(getActivity());
                    rankRewardsDialog.setRewards(reward);
                    rankRewardsDialog.setRank(data.getInt("rank_num"));
                    rankRewardsDialog.show();
                    Map<String, Object> rewardMap = reward;
                    // isWinner decides in afterRewardRedeem whether the reward is applied locally
                    // or sent to the withdraw screen.
                    rankRewardsDialog.setOnConfirmListener(() -> afterRewardRedeem(isWinner, user, rewardMap, data));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void onLoadingDone() {
        showClickRewardsDialog();
    }

    /**
     * Called when the click-rewards dialog is confirmed. If no ad is ready at that point, only a
     * toast appears and the round stays open.
     */
    private void showClickAdOrToast() {
        if (AdManager.isAdReady()) {
            playClickAd();
        } else {
            Toast.makeText(getContext(), R.string.cube_screen_no_click_ad, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Completes the round as "no_ad" unless the dialog was marked as ad-watched, which happens at
     * the end of a set.
     */
    private void onNoAdRewardClaim() {
        if (!clickRewardDialog.isAdWatched()) {
            completeFlyRound("no_ad");

            refreshMilesAndQian(true);
        }
    }

    /**
     * Handler for the acceleration button.
     * @param view target view
     */
    public void onAccelerateClick(View view) {
        // In auto mode the button toggles an auto round. In the other mode it toggles the manual
        // timer, using reward-ready as the running flag.
        Logger.log(TAG, "onClickImageViewAccelerate");

        if (AppState.getInstance().isAutoFlyAllowed()) {
            if (AppState.getInstance().isSpinning()) {
                onFlyEnded();
            } else {
                startFlyRun();
            }
        } else {
            if (AppState.getInstance().isRewardReady()) {
                stopFlyTimer();
            } else {
                startFlyTimer();
            }
        }
    }


    /**
     * The running flag depends on the mode: spinning in auto mode, reward-ready in the other.
     * While running, the stop icon shows and the tap prompt animation is hidden.
     */
    private void updateFlyButton() {
        boolean busy;
        if (AppState.getInstance().isAutoFlyAllowed()) {
            busy = AppState.getInstance().isSpinning();
        } else {
            busy = AppState.getInstance().isRewardReady();
        }
        if (busy) {
            accelerateImage.setImageResource(R.drawable.ic_stop);
            clickPromptAnimation.setVisibility(View.INVISIBLE);
            clickPromptAnimation.cancelAnimation();
        } else {
            accelerateImage.setImageResource(R.drawable.ic_start);
            clickPromptAnimation.setVisibility(View.VISIBLE);
            clickPromptAnimation.playAnimation();
        }
    }

    /**
     * After the sheet closes, the treasure dialog opens only if the day is maxed and it was not
     * shown today.
     */
    private void refreshRewardSheet() {
        UserRewards userRewards = AppState.getInstance().getUser();

        // The treasure dialog is considered only once the day's fly is maxed, and at most once per
        // day.
        boolean dayDone = userRewards.isFlyMaxed();

        boolean canShowRewardSheet = !TimeWindowChecker.isRankPromptDialog100ShownToday();

        if (dayDone) {
            if (canShowRewardSheet) {
                showTreasureDialog();
                AppPrefs.setRankPromptDialog100ShowTime(AppState.getInstance().getCurrentTime());
            }
        }
    }

    public void refreshGameState() {
        if (getActivity() != RocketApplication.getCurrentActivity()) {
            // this fragment's activity is not in front
            return;
        }

        UserRewards userRewards = AppState.getInstance().getUser();

        // Report the end of the kai fang interval once
        boolean kaiFangOver = userRewards.getKaiFangClick() != 0 && userRewards.getKaiFangRemaining() <= 0;
        if (kaiFangOver) {
            if (!AppPrefs.isKaiFangIntervalEndEventSent()) {
                AppPrefs.setKaiFangIntervalEndEventSent();
                EventTracker.logEvent(EventNames.eventKaifangIntervalEnd);
            }
        }

        int qianVisibility;
        if (AppState.getInstance().isAutoFlyAllowed()) {
            qianVisibility = View.VISIBLE;
        } else {
            qianVisibility = View.INVISIBLE;
        }
        // The qianLayout visibility records which mode the UI was last drawn for. A mismatch means
        // the mode changed, so any running round or timer is stopped and the screen is rebuilt.
        // updateTabVisibility then sets qianLayout to match, so later calls skip this block.
        if (qianVisibility != ((ViewGroup) getView().findViewById(R.id.qianLayout)).getVisibility()) {
            updateTabVisibility();

            if (AppState.getInstance().isSpinning()) {
                onFlyEnded();
            }

            if (AppState.getInstance().isRewardReady()) {
                stopFlyTimer();
            }

            pickRandomRewardIndex();
            refreshViews();

            showAdPrompt();
            checkKaiFangReward();
        }
    }

    private void loadClickAd() {
        AdManager.loadClickAd();
    }

    /**
     * Sets the install-offer icon, not the user-info icon. It is visible only in auto mode and
     * only when an install task, a native offer or a use-app task exists.
     */
    private void updateUserInfoVisibility() {
        int visibility = View.INVISIBLE;
        if (AppState.getInstance().isAutoFlyAllowed()) {
            if (AppState.getInstance().getInstallOfferTask() != null ||
                    OfferManager.getInstance().getBestOffer() != null ||
                    AppState.getInstance().getUseAppTask() != null) {
                visibility = View.VISIBLE;
            }
        }
        installOfferImage.setVisibility(visibility);
    }

    /**
     * Returns early when qianLayout already has the target visibility, so the tab buttons, the
     * banner and the watch-video button change only when the mode changes.
     */
    private void updateTabVisibility() {
        int visibility;
        if (AppState.getInstance().isAutoFlyAllowed()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        View qianLayout = getView().findViewById(R.id.qianLayout);
        if (visibility == qianLayout.getVisibility()) {
            return;
        }
        dailyTaskImage.setVisibility(visibility);
        dailyCheckinImage.setVisibility(visibility);
        wheelImage.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            showWatchVideoButton();
        } else {
            watchVideoImage.clearAnimation();
            watchVideoImage.setVisibility(visibility);
        }

        qianLayout.setVisibility(visibility);
        ((MainActivity) getActivity()).updateBottomMenu();

        bannerAdContainer.setVisibility(visibility);
        updateUserInfoVisibility();
    }

    /**
     * An empty app id always means no offer. Force update shows the offer even if the app is
     * installed or the API is too low. Otherwise the device API must be at least the configured
     * minimum and the app must not be installed.
     */
    private boolean isInstallOfferAvailable() {
        ServerSettings config = AppState.getInstance().getConfig();
        final String packageName = config.getAppId();
        if (packageName.isEmpty()) {
            return false;
        }
        if (config.isForceUpdate()) {
            return true;
        }

        if (Build.VERSION.SDK_INT < config.getMiniApi()) {
            return false;
        }

        return !AppUtils.isAppInstalled(getActivity(), config.getAppId());
    }

    /**
     * The bottom text starts visible and the info layout hidden, and each branch below adjusts
     * from there. While a countdown runs, both modes show the info layout instead of a text
     * prompt.
     */
    private void updateLoadingPrompt() {
        UserRewards userRewards = AppState.getInstance().getUser();

        loadingClickAdText.setVisibility(View.VISIBLE);

        bottomInfoLayout.setVisibility(View.INVISIBLE);

        if (AppState.getInstance().isAutoFlyAllowed()) {
            if (isLoading()) {
                int state = -1;
                // The loading type maps to a state number, and that number picks the text. Three
                // of the four states share the loading string. Only "startApp" uses its own.
                switch (loadingType) {
                    case "common":
                        state = 0;
                        break;
                    case "addClicks":
                        state = 1;
                        break;
                    case "clickAd":
                        state = 2;
                        break;
                    case "startApp":
                        state = 3;
                        break;
                }
                switch (state) {
                    case 0:
                        loadingClickAdText.setText(R.string.cube_screen_prompt_loading);
                        break;
                    case 1:
                        loadingClickAdText.setText(R.string.cube_screen_prompt_loading);
                        break;
                    case 2:
                        loadingClickAdText.setText(R.string.cube_screen_prompt_loading);
                        break;
                    case 3:
                        loadingClickAdText.setText(R.string.cube_screen_prompt_start_app);
                        break;
                    default:
                        break;
                }
            } else {
                if (userRewards.getRemainingClickTime() != 0) {
                    loadingClickAdText.setVisibility(View.INVISIBLE);
                    bottomInfoLayout.setVisibility(View.VISIBLE);
                } else if (AppState.getInstance().isSpinning()) {
                    loadingClickAdText.setText(R.string.cube_screen_prompt_stop_navigating);
                } else {
                    loadingClickAdText.setText(R.string.cube_screen_prompt_click_cube);
                }
            }
        } else {
            if (userRewards.getRemainingClickTime() != 0) {
                loadingClickAdText.setVisibility(View.INVISIBLE);
                bottomInfoLayout.setVisibility(View.VISIBLE);
            } else if (userRewards.hasCheckinRemaining()) {
                if (AppState.getInstance().isRewardReady()) {
                    loadingClickAdText.setText(R.string.cube_screen_prompt_stop_navigating);
                } else {
                    loadingClickAdText.setText(R.string.cube_screen_prompt_click_cube);
                }
            } else {
                // With no checkins left, regular users see the info layout with the "can not
                // navigate" text and a dashed timer. Review builds and yin users see a text prompt
                // instead.
                if (!AppUtils.isReviewing() && !userRewards.isYin()) {
                    loadingClickAdText.setVisibility(View.INVISIBLE);
                    bottomInfoLayout.setVisibility(View.VISIBLE);
                    bottomText.setVisibility(View.INVISIBLE);
                    topText.setText(R.string.cube_screen_bottom_info_top_can_not_navigate);
                    countDownText.setText("--:--:--");
                } else {
                    loadingClickAdText.setText(R.string.cube_screen_kai_fang_can_not_click_today);
                }
            }
        }
    }

    private void updateRocketPosition() {
        if (AppState.getInstance().isAutoFlyAllowed()) {
            updateRocketByClicks();
        } else {
            updateRocketByDistance();
        }
    }

    /**
     * The position comes from time played. The sum of getTimeAt over finished sets, plus flyTimes,
     * counts rounds done, each worth flyTimeMillis, and flyElapsed adds the current round. For
     * example, with getTotalTime 12, 30000 ms rounds, one finished set of 3 and flyTimes 2: 165000
     * / 360000 ≈ 0.458, so on a 1200 px track the rocket sits 550 px above the start line.
     */
    private void updateRocketByClicks() {
        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();
        float percentage = 0;

        int totalTimeSpan = config.getTotalTime();
        float totalTime = totalTimeSpan * config.getFlyTimeMillis();

        if (user.isFlyFinished()) {
            percentage = 1;
        } else {
            int flySet = user.getFlySet();
            int passedTimeSpan = 0;
            for (int i = 0; i < flySet; i++) {
                passedTimeSpan += config.getTimeAt(i);
            }
            passedTimeSpan += user.getFlyTimes();
            float passedTime = passedTimeSpan * config.getFlyTimeMillis() + flyElapsed;
            percentage = passedTime / totalTime;
        }
        int totalHeight = getRocketTrackHeight();
        float positionY = endLineView.getY() + totalHeight - totalHeight * percentage;
        // An overshoot past the end line is clamped, so the rocket never goes above the top of the
        // track.
        if (positionY < endLineView.getY()) {
            positionY = endLineView.getY();
        }
        currentLineView.setY(positionY);
        currentClickNumText.setY(positionY - (float) currentClickNumText.getHeight() / 2);
        rocketImage.setY(positionY - (float) rocketImage.getHeight() / 2);

        // The label adds the stored fly distance to this round's extraNumber and stepCount, so it
        // grows during a round before anything is reported.
        int number = user.getKeyedClicks("fly_distance");
        number += user.getExtraNumber() + user.getStepCount();
        currentClickNumText.setText(AppUtils.formatNumber(number) + " KM");
    }

    /**
     * The fraction is the user's number over the summed points. For example, 250 out of 1000 on a
     * 1200 px track puts the rocket 300 px above the start line.
     */
    private void updateRocketByDistance() {
        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();

        int total = config.sumPoints();
        int distance = user.getNumber();
        int positionHeight = getRocketTrackHeight();
        float positionY = endLineView.getY() + positionHeight - (float) distance / total * positionHeight;
        if (positionY < endLineView.getY()) {
            positionY = endLineView.getY();
        }
        currentLineView.setY(positionY);
        currentClickNumText.setY(positionY - (float) currentClickNumText.getHeight() / 2);
        rocketImage.setY(positionY - (float) rocketImage.getHeight() / 2);
        currentClickNumText.setText(AppUtils.formatNumber(distance) + " KM");
    }

    /**
     * Called every ticker second. Checking the current visibility first keeps the zoom animation
     * from restarting each second. The button appears only when the video cooldown is over and
     * both the rewarded video and the native rewarded ad are ready.
     */
    private void showWatchVideoButton() {
        long videoRewardRemainingTime = AppState.getInstance().getUser().getVideoRemaining();
        boolean loadedRewardVideo = AdManager.canShowVideo();
        boolean nativeReady = NativeAdHelper.isRewardedReady();
        boolean videoButtonShown = watchVideoImage.getVisibility() == View.VISIBLE;
        if (!videoButtonShown && videoRewardRemainingTime <= 0 && loadedRewardVideo && nativeReady) {
            watchVideoImage.setVisibility(View.VISIBLE);
            AnimationSet zoomAnimation = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.watch_video_button);
            watchVideoImage.startAnimation(zoomAnimation);
        }
    }

    private void afterClicksAdded() {
    }

    private void recordFlyClickAt(long nextClickTime, final String submitType) {
        sendFlyClick(nextClickTime, submitType, false);
    }

    /**
     * Needs clickRewardDialog in auto mode, because it reads the dialog's rewards. That mode
     * reaches here only after showClickRewardsDialog. The reward is applied locally before the
     * report is sent, and a server error only ends the running round.
     */
    private void sendFlyClick(long nextClickTime, final String submitType, boolean triggerVideo) {
        ServerSettings config = AppState.getInstance().getConfig();
        final UserRewards userRewards = AppState.getInstance().getUser();

        final String eventName;
        int distance = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        if (AppState.getInstance().isAutoFlyAllowed()) {
            // In auto mode the report carries this round's kilometres as miles. For "no_ad"
            // rounds, points come from the no_ad map rather than from what the dialog showed.
            map.put("miles", userRewards.getExtraNumber());
            distance = userRewards.getExtraNumber() + userRewards.getStepCount();
            Map<String, Object> rewards = clickRewardDialog.getRewards();
            if (rewards.containsKey(CurrencyNames.pointsName)) {
                if (!submitType.equals("no_ad")) {
                    String key = CurrencyNames.pointsName;
                    map.put(key, rewards.get(key));
                } else {
                    String key = CurrencyNames.pointsName;
                    map.put(key, userRewards.getPointsMap("no_ad").get(key));
                }
            }
            if (rewards.containsKey(CurrencyNames.moneyName)) {
                String key = CurrencyNames.moneyName;
                map.put(key, rewards.get(key));
            }
            eventName = "fly_click";
        } else {
            // In manual mode the whole reward map is reported and the distance stays 0, so
            // fly_distance does not change.
            map = userRewards.getRewardMap();
            eventName = "kai_fang_click";
        }

        userRewards.applyRewardMap(map);
        // Points are also added to the click count, and the stored fly_distance grows by this
        // round's distance.
        if (map.containsKey(CurrencyNames.pointsName)) {
            int amount = (Integer) map.get(CurrencyNames.pointsName);
            userRewards.addClickCount(amount);
        }
        int flyDistance = userRewards.getKeyedClicks("fly_distance");
        userRewards.setKeyedClicks("fly_distance", flyDistance + distance);
        ApiManager.getInstance().reportFlyWithLastFlag(map, eventName, nextClickTime, submitType, triggerVideo,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject jObject, Map<String, String> params) {
                        if (jObject.has("error")) {
                            onFlyEnded();
                        }
                    }
                });
    }

    /**
     * Requests the user's last rank reward.
     */
    private void requestRewardInfo() {
        UserRewards user = AppState.getInstance().getUser();
        // The date key is the one completeFlyRound stores when the user enters the rank.
        String dateStr = AppPrefs.getLastRankDate();
        ApiManager.getInstance().getUserLastRankReward(dateStr,
                (JSONObject jObject, Map<String, String> params) -> handleRewardResponse(user, jObject, params));
    }

    /**
     * Math.floor(Math.random() * 3) gives 0, 1 or 2, so each draw is 1 to 3. The loop repeats
     * until the draw differs from the stored index. With 2 stored, the result is 1 or 3.
     */
    private void pickRandomRewardIndex() {
        int current = AppPrefs.getRewardIcon();
        int index = 0;
        while (index == 0 || index == current) {
            // index value is between 1 and 3
            index = (int) (Math.floor(Math.random() * 3) + 1);
        }
        AppPrefs.setRewardIcon(index);
    }

    /**
     * Non-null while a countdown runs. startCountdown returns at once in that state, so repeated
     * calls from refreshViews do not stack timers.
     */
    private Timer countdownTimer;

    private void startCountdown(long interval) {
        if (countdownTimer != null) {
            return;
        }

        UserRewards userRewards = AppState.getInstance().getUser();
        // The next-click time is stored even for interval 0. getRemainingClickTime
        // reads it back, and the timer below depends on that.
        userRewards.setNextClickTime(AppState.getInstance().getCurrentTime() + interval);

        // With interval 0, no layout or timer is started. In auto mode the get-more-clicks button
        // shows. In the other mode, review builds and yin users see a review text, users past the
        // speed number see a kai_fang text, and everyone else gets the button.
        if (interval > 0) {
            bottomInfoLayout.setVisibility(View.VISIBLE);
            topText.setText(R.string.cube_screen_bottom_info_top);
            if (AppState.getInstance().isAutoFlyAllowed()) {
                getMoreClicksLayout.setVisibility(View.VISIBLE);
                bottomText.setVisibility(View.INVISIBLE);
            } else {
                if (AppUtils.isReviewing() || userRewards.isYin()) {
                    getMoreClicksLayout.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(R.string.cube_screen_bottom_info_bottom_review);
                } else {
                    boolean skip = userRewards.isSpeedNumberReached();
                    if (!skip) {
                        getMoreClicksLayout.setVisibility(View.VISIBLE);
                        bottomText.setVisibility(View.INVISIBLE);
                    } else {
                        getMoreClicksLayout.setVisibility(View.INVISIBLE);
                        bottomText.setVisibility(View.VISIBLE);
                        bottomText.setText(R.string.cube_screen_bottom_info_bottom_kai_fang);
                    }
                }
            }

            // From API 33 the notification permission has to be granted before the push service
            // starts. A denied request leaves the service off, and the countdown continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    startPushService();
                } else {
                    Logger.log(TAG, "request permission: POST_NOTIFICATIONS");
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            } else {
                startPushService();
            }

            // Starts a timer
            countdownTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread every 1000 ms, starting at once. When the remaining
                    // time reaches zero, the timer is cancelled and set to null there, so the next
                    // startCountdown can create a new one. The UI thread then hides the layout and
                    // refreshes.
                    final long remaining = AppState.getInstance().getUser().getRemainingClickTime();
                    if (remaining <= 0 && countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (remaining <= 0) {
                                bottomInfoLayout.setVisibility(View.INVISIBLE);
                                updateLoadingPrompt();
                                loadClickAd();
                                refreshGameState();
                            } else {
                                String text = AppUtils.formatTime(remaining);
                                countDownText.setText(text);
                            }
                        }
                    });
                }
            };
            countdownTimer.schedule(task, 0, 1000);
        }
    }

    /**
     * A countdown is restored only while the stored next-click time is still ahead. startCountdown
     * ignores the call if a countdown already runs.
     */
    private void restoreCountdown() {
        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards userRewards = AppState.getInstance().getUser();
        int currentClick = userRewards.getFlySet();
        int length = config.getTimeAt(currentClick);
        int remaining = length - userRewards.getFlyTimes();
        if (remaining < 0) {
            remaining = 0;
        }
        long diff = userRewards.getRemainingClickTime();
        if (diff > 0) {
            startCountdown(diff);
        }
    }

    private void setClickAdActiveFlag(boolean active) {
        clickAdActive = active;
    }

    /**
     * In auto mode the top reward amount and its icon are shown. Otherwise the container is hidden
     * and the icon index is reset to 1, which showRankRewardExplain reads later.
     */
    private void updateRankReward() {
        rankRewardInfoContainer.setVisibility(View.INVISIBLE);
        if (AppState.getInstance().isAutoFlyAllowed()) {
            rankRewardInfoContainer.setVisibility(View.VISIBLE);
            int value = AppState.getInstance().getConfig().getBigRewardTop();
            rankRewardAmountText.setText("$" + value);
            rewardImage.setImageResource(R.drawable.ic_rank_top_reward);
        } else {
            rewardImage.setImageResource(R.drawable.ic_reward_1);
            AppPrefs.setRewardIcon(1);
        }
    }

    /**
     * Hides the marker slots 1 to 7 and the end icon, then places markers between the lines. Slots
     * are found by building resource names from a 1-based index.
     */
    private void layoutRocketLines() {
        for (int i = 0; i < 7; i++) {
            String viewName = "rocketLineView" + (i + 1);
            String textName = "clickNumTextView" + (i + 1);
            String imageName = "qianImageView" + (i + 1);
            int idView = getResources().getIdentifier(viewName, "id", getContext().getPackageName());
            int idText = getResources().getIdentifier(textName, "id", getContext().getPackageName());
            int idImage = getResources().getIdentifier(imageName, "id", getContext().getPackageName());
            getView().findViewById(idView).setVisibility(View.INVISIBLE);
            getView().findViewById(idText).setVisibility(View.INVISIBLE);
            getView().findViewById(idImage).setVisibility(View.INVISIBLE);
        }
        getView().findViewById(R.id.qianImageViewEnd).setVisibility(View.INVISIBLE);

        ServerSettings config = AppState.getInstance().getConfig();
        UserRewards userRewards = AppState.getInstance().getUser();
        int totalHeight = getRocketTrackHeight();
        float positionY = 0;

        if (AppState.getInstance().isAutoFlyAllowed()) {
            int timeCount = config.getTimesCount();

            endClickNumTextView.setText(String.valueOf(config.getTotalTime()));
            getView().findViewById(R.id.qianImageViewEnd).setVisibility(View.VISIBLE);

            int totalTime = config.getTotalTime();
            // Each time unit gets an equal share of the height. For a total of 12 and a 1200 px
            // track, the share is 100 px. With sets of 3, 4 and 5, markers sit 300 px and 700 px
            // above the start line, labelled 3 and 7. The last set ends at the end line, which is
            // labelled 12.
            float partHeight = (float) totalHeight / totalTime;
            positionY = endLineView.getY() + totalHeight;
            int passed = 0;

            int i = 0;
            while (i < timeCount - 1) {
                int count = config.getTimeAt(i);
                passed += count;
                float segmentHeight = partHeight * count;
                i++;
                String viewName = "rocketLineView" + i;
                String textName = "clickNumTextView" + i;
                String qianName = "qianImageView" + i;
                int idView = getResources().getIdentifier(viewName, "id", getContext().getPackageName());
                int idText = getResources().getIdentifier(textName, "id", getContext().getPackageName());
                int idImage = getResources().getIdentifier(qianName, "id", getContext().getPackageName());

                View lineView = getView().findViewById(idView);
                TextView timeCountText = (TextView) getView().findViewById(idText);
                ImageView qianImage = (ImageView) getView().findViewById(idImage);

                lineView.setVisibility(View.VISIBLE);
                timeCountText.setVisibility(View.VISIBLE);
                qianImage.setVisibility(View.VISIBLE);

                positionY -= segmentHeight;
                lineView.setY(positionY);
                qianImage.setY(positionY - (float) qianImage.getHeight() / 2);
                timeCountText.setY(positionY - (float) timeCountText.getHeight() / 2);
                timeCountText.setText(String.valueOf(passed));
            }
        } else {
            // Get distance
            int totalDistance = config.sumPoints();
            endClickNumTextView.setText(AppUtils.formatNumber(totalDistance) + " KM");
            int count = config.getPointsCount();
            // The points are spaced evenly, whatever their values. With 4 points on a 1200 px
            // track, markers sit 300, 600 and 900 px above the start line, labelled with running
            // sums of getPointsAt.
            float partHeight = (float) totalHeight / count;
            positionY = endLineView.getY() + totalHeight;
            int passed = 0;
            for (int i = 0; i < count - 1; i++) {
                int viewIndex = i + 1;
                String viewName = "rocketLineView" + viewIndex;
                String textName = "clickNumTextView" + viewIndex;
                int idView = getResources().getIdentifier(viewName, "id", getContext().getPackageName());
                int idText = getResources().getIdentifier(textName, "id", getContext().getPackageName());
                View lineView = getView().findViewById(idView);
                TextView clickNumText = (TextView) getView().findViewById(idText);

                lineView.setVisibility(View.VISIBLE);
                clickNumText.setVisibility(View.VISIBLE);

                positionY -= partHeight;
                lineView.setY(positionY);
                clickNumText.setY(positionY - (float) clickNumText.getHeight() / 2);
                passed += config.getPointsAt(i);
                clickNumText.setText(AppUtils.formatNumber(passed) + " KM");
            }
        }
    }

    /**
     * Runs the rank reward view, the countdown restore, the marker layout and the rocket position,
     * in that order. It is safe to repeat, since each step sets absolute positions and
     * startCountdown ignores a running countdown.
     */
    public void refreshViews() {
        updateRankReward();

        restoreCountdown();
        // Reset the rocket
        layoutRocketLines();
        updateRocketPosition();
    }

    /**
     * The click ad is reloaded only when none is open, while a rewarded ad load is always
     * requested.
     */
    public void updateClickAd() {
        Logger.log(TAG, "CubeFragment updateClickAd");

        if (!AdManager.isClickAdOpen()) {
            loadClickAd();
        }

        AdManager.loadRewardedAd();
    }

    public void refreshMilesAndQian(boolean animate) {
        // The level-up check runs only while neither mode is running. A balance of 0 points clears
        // the reward-ready flag.
        if (!AppState.getInstance().isRewardReady() && !AppState.getInstance().isSpinning()) {
            checkLevelUp();
        }

        UserRewards user = AppState.getInstance().getUser();
        int points = user.getPoints();
        String numberText = AppUtils.formatNumber(points);
        if (points == 0) {
            AppState.getInstance().clearRewardReady();
        }

        // The old values are parsed back from the labels, after removing commas and the "$". Going
        // from 1,200 to 1,500 with animate set counts up over one second and shows "+300". A drop,
        // or animate false, sets the label directly.
        int oldPoints = Integer.parseInt(milesText.getText().toString().replace(",", ""));
        float oldMoney = Float.parseFloat(qianText.getText().toString().replace("$", ""));
        if (animate && points > oldPoints) {
            ValueAnimator animator = ValueAnimator.ofInt(oldPoints, points);
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    milesText.setText(AppUtils.formatNumber((int) animation.getAnimatedValue()));
                }
            });
            animator.start();
            String value = String.valueOf(points - oldPoints);
            animateAddedValue(value, CurrencyNames.pointsName);
        } else {
            milesText.setText(numberText);
        }

        if (animate && user.getAvailableQian() > oldMoney) {
            ValueAnimator animator = ValueAnimator.ofFloat(oldMoney, user.getAvailableQian());
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    qianText.setText("$" + AppUtils.formatMoney((float) animation.getAnimatedValue()));
                }
            });
            animator.start();
            String value = AppUtils.formatMoney(user.getAvailableQian() - oldMoney);
            animateAddedValue(value, CurrencyNames.moneyName);
        } else {
            qianText.setText("$" + AppUtils.formatMoney(user.getAvailableQian()));
        }

        updateLoadingPrompt();
    }

    /**
     * Any task update tries to start an auto round, and startFlyRun's checks decide whether one
     * actually starts.
     */
    public void onTaskUpdate(String taskType) {
        startFlyRun();
    }

    /**
     * Acts only when an ad wait is pending for the click-ad placement, and it clears that flag
     * first, so the rewards dialog is opened from one path only. A failed load still opens the
     * rewards dialog, which then uses the no-ad rewards.
     */
    public void onRewardReady(boolean loaded, String networkName) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (AppUtils.isAdPending(AppUtils.adPlacement)) {
                    AppUtils.clearAdPending(AppUtils.adPlacement);
                    if (loaded) {
                        if (AdManager.getRemainingCooldown() > 0L) {
                            showLoadingDialog();
                        } else {
                            showClickRewardsDialog();
                        }
                    } else {
                        showClickRewardsDialog();
                    }
                }
            }
        });
    }

    /**
     * Order matters: sendFlyClick reads extraNumber and stepCount, so it runs before both are set
     * to 0. At the end of a set, a countdown of getNextClickDelay starts, and the report asks for
     * a video trigger.
     */
    public void completeFlyRound(String adId) {
        UserRewards userRewards = AppState.getInstance().getUser();
        ServerSettings config = AppState.getInstance().getConfig();

        userRewards.setTypedClicks("fly", "click", userRewards.getFlyClicks() + 1);

        boolean rideEnds = userRewards.isFlyFinished();

        long nextTime = 0;
        if (rideEnds) {
            nextTime = userRewards.getNextClickDelay();
            startCountdown(nextTime);
        }


        sendFlyClick(nextTime, adId, rideEnds);


        AppState.getInstance().getUser().setExtraNumber(0);

        AppState.getInstance().getUser().setStepCount(0);

        AppPrefs.setContinuousClickTimes(0);
        flyElapsed = 0;
        if (rideEnds) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("fly_set", String.valueOf(userRewards.getFlySet()));
            paramMap.put("fly_times", String.valueOf(userRewards.getFlyTimes()));
            EventTracker.logEventWithParams(EventNames.eventFlySetEnd, paramMap);

            // The today-end event fires when the finished set index is at least the set count
            // minus one, for example set 2 of 3.
            int total = config.getTimesCount() - 1;
            if (userRewards.getFlySet() >= total) {
                // last fly set
                EventTracker.logEventWithParams(EventNames.eventFlyTodayEnd, paramMap);
            }

            userRewards.resetRepeatClicks();

            userRewards.updateFlyPosition();

            userRewards.resetNumberTimes();

            AdManager.refreshNetworks();
        } else {
            userRewards.incrementFlyTimes();
        }

        setClickAdActiveFlag(false);
        refreshViews();

        // When the fly click count equals getHalfFirstTime, for example the fifth completed round
        // when that value is 5, the user enters the rank: today's key is stored, the claim flag is
        // cleared and the sheet opens without the once-per-day limit. Otherwise a no_ad round that
        // did not end a set starts the next round at once.
        if (userRewards.getFlyClicks() == config.getHalfFirstTime()) {
            AppPrefs.setLastRankDate(AppState.getInstance().getTodayKey());
            AppPrefs.setLastRankRewardClaimed(false);
            EventTracker.logEvent(EventNames.eventEnterRank);
            showRewardSheet(true);
        } else if (adId.equals("no_ad") && (!rideEnds)) {
            startFlyRun();
        }
    }

    /**
     * Ignored until a user exists. While either mode is running, only the accelerate button
     * responds.
     */
    public void onClick(View v) {
        if (!AppState.getInstance().hasUser()) {
            return;
        }
        boolean flying = AppState.getInstance().isRewardReady();
        boolean spinning = AppState.getInstance().isSpinning();
        boolean stopMode = flying || spinning;
        if (stopMode && v.getId() != R.id.accelerateImageView) {
            return;
        }
        UserRewards userRewards = AppState.getInstance().getUser();
        switch (v.getId()) {
            case R.id.installOfferImageView:
                BaseEntry installOfferTask = AppState.getInstance().getInstallOfferTask();
                BaseEntry useAppTask = AppState.getInstance().getUseAppTask();
                NativeOfferResponse.NativeAd nativeOffer = OfferManager.getInstance().getBestOffer();
                if (installOfferTask != null) {
                    showLastInstallOffer();
                } else if (nativeOffer != null) {
                    showAdPrompt();
                } else if (useAppTask != null) {
                    AdManager.showOfferwall(useAppTask.getLabel(), requireActivity());
                }
                break;
            case R.id.wheelImageView:
                showWheel();
                break;
            case R.id.newAppImageView:
                showNewAppDialog();
                break;
            case R.id.getMoreClicksButton:
                if (AppState.getInstance().isAutoFlyAllowed()) {
                    BaseEntry offer = AppState.getInstance().getInstallOfferTask();
                    NativeOfferResponse.NativeAd bestOffer = OfferManager.getInstance().getBestOffer();
                    if (offer != null) {
                        startActivity(new Intent(getContext(), NumberActivity.class));
                    } else if (bestOffer != null) {
                        showAdPrompt();
                    } else {
                        // When the wheel's spin state is 0 the wheel opens. Any other state
                        // switches to another tab.
                        if (getMoreClicksDialog().getSpinState() == 0) {
                            getMoreClicksDialog().show();
                        } else {
                            ((MainActivity) getActivity()).setSelectedTab(R.id.tab_zenvu);
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), SpeedNumberActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.dailyTaskImageView:
            case R.id.rewardImageView:
                if (AppState.getInstance().isAutoFlyAllowed()) {
                    // In auto mode, a maxed day opens the treasure dialog. Otherwise the reward
                    // sheet opens without the once-per-day limit.
                    if (userRewards.isFlyMaxed()) {
                        showTreasureDialog();
                    } else {
                        showRewardSheet(true);
                    }
                }
                break;
            case R.id.accelerateImageView:
                onAccelerateClick(v);
                break;
            case R.id.milesLayout:
                ((MainActivity) getActivity()).setSelectedTab(R.id.tab_rewards);
                break;
            case R.id.qianLayout:
                Intent intent = new Intent();
                intent.setClass(getContext(), WithdrawQianOldActivity.class);
                startActivity(intent);
                break;
            case R.id.dialyCheckinImageView:
                showDailyCheckinDialog();
                break;
            case R.id.watchVideoImageView:
                // The button is hidden straight after the video is requested. showWatchVideoButton
                // shows it again on a later tick once the conditions hold.
                AdManager.showRewardedVideo(getActivity());
                watchVideoImage.clearAnimation();
                watchVideoImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.userInfoImageView:
                Intent userInfoIntent = new Intent();
                userInfoIntent.setClass(getContext(), UserInfoActivity.class);
                startActivity(userInfoIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the views and sends their clicks through onClick. Data setup waits for the global
     * layout listener below, because the track positions need a finished layout.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.log(TAG, "CubeFragment onCreateView");
        final View view = inflater.inflate(R.layout.fragment_cube, container, false);
        rootLayout = (ConstraintLayout) view.findViewById(R.id.cubeFramentLayout);

        loadingView = (SpinKitView) view.findViewById(R.id.loading);

        loadingClickAdText = (TextView) view.findViewById(R.id.loadingClickAdTextView);

        // bind views
        userInfoImage = (ImageView) view.findViewById(R.id.userInfoImageView);
        userInfoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        accelerateImage = (ImageView) view.findViewById(R.id.accelerateImageView);
        accelerateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        dailyTaskImage = (ImageView) view.findViewById(R.id.dailyTaskImageView);
        dailyTaskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        dailyCheckinImage = (ImageView) view.findViewById(R.id.dialyCheckinImageView);
        dailyCheckinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        watchVideoImage = (ImageView) view.findViewById(R.id.watchVideoImageView);
        watchVideoImage.setVisibility(View.GONE);
        watchVideoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        installOfferImage = (ImageView) view.findViewById(R.id.installOfferImageView);
        installOfferImage.setVisibility(View.INVISIBLE);
        installOfferImage.setOnClickListener(this::onClick);

        wheelImage = (ImageView) view.findViewById(R.id.wheelImageView);
        wheelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        ImageView newAppImage = (ImageView) view.findViewById(R.id.newAppImageView);
        newAppImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });
        newAppImage.setVisibility(View.INVISIBLE);

        currentClickNumText = (TextView) view.findViewById(R.id.currentClickNumTextView);
        currentClickNumText.setText("");

        startClickNumText = (TextView) view.findViewById(R.id.startClickNumTextView);

        endClickNumTextView = (TextView) view.findViewById(R.id.endClickNumTextView);


        currentLineView = view.findViewById(R.id.rocketCurrentLineView);
        startLineView = view.findViewById(R.id.rocketStartLineView);
        endLineView = view.findViewById(R.id.rocketEndLineView);
        rocketImage = (ImageView) view.findViewById(R.id.rocketImageView);

        soundOn = AppPrefs.isSoundOn();

        rewardImage = (ImageView) view.findViewById(R.id.rewardImageView);
        rewardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        bannerAdContainer = (LinearLayout) view.findViewById(R.id.bannerAdContainer);
        NativeAdHelper.attachBanner(bannerAdContainer);

        milesText = (TextView) view.findViewById(R.id.milesTextView);
        // The balance labels start as "0" because refreshMilesAndQian parses their text back as
        // numbers.
        milesText.setText("0");

        qianText = (TextView) view.findViewById(R.id.qianTextView);
        qianText.setText("0");

        addMilesText = (TextView) view.findViewById(R.id.addMilesTextView);
        addMilesText.setVisibility(View.INVISIBLE);

        addQianText = (TextView) view.findViewById(R.id.addQianTextView);
        addQianText.setVisibility(View.INVISIBLE);

        ViewGroup milesLayout = (ViewGroup) view.findViewById(R.id.milesLayout);
        milesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppState.getInstance().isAutoFlyAllowed()) {
                    CubeFragment.this.onClick(v);
                }
            }
        });

        ViewGroup qianLayout = (ViewGroup) view.findViewById(R.id.qianLayout);
        qianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        bottomInfoLayout = (ViewGroup) view.findViewById(R.id.bottomInfoLayout);
        bottomInfoLayout.setVisibility(View.INVISIBLE);

        getMoreClicksLayout = bottomInfoLayout.findViewById(R.id.getMoreClicksButton);
        getMoreClicksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CubeFragment.this.onClick(v);
            }
        });

        countDownText = bottomInfoLayout.findViewById(R.id.countDownTextView);
        bottomText = bottomInfoLayout.findViewById(R.id.bottomTextView);
        topText = bottomInfoLayout.findViewById(R.id.topTextView);

        flyBonusLayout = (ViewGroup) view.findViewById(R.id.flyBonusLayout);

        rightButtonContainer = (ViewGroup) view.findViewById(R.id.rightButtonContainer);

        clickPromptAnimation = view.findViewById(R.id.clickPromptAnimation);

        rankCountDownText = view.findViewById(R.id.rankCountDownText);
        rankRewardAmountText = view.findViewById(R.id.rankRewardAmountText);
        rankRewardInfoContainer = view.findViewById(R.id.rankRewardInfoContainer);

        if (touchTimer != null) {
            touchTimer.cancel();
        }
        touchTimer = new Timer();

        // If no user exists yet, the listener stays registered and tries again on the next layout.
        // It removes itself only after initData has run once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean initiated = AppState.getInstance().hasUser();
                if (!initiated) {
                    return;
                }

                initData();

                // remove listener
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // track the touch position
        view.setOnTouchListener(new View.OnTouchListener() {
            // Records the touch position in parent coordinates and always consumes the event once
            // a user exists.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean initiated = AppState.getInstance().hasUser();
                if (!initiated) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                touchX = x + v.getLeft();
                touchY = y + v.getTop();

                int action = event.getAction();
                AppState.getInstance().getUser();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.log(TAG, "onTouch down");
                        break;
                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float x_move = event.getX();
                        float y_move = event.getY();
                        touchX = x_move + v.getLeft();
                        touchY = y_move + v.getTop();
                        break;
                }
                return true;
            }
        });

        AppUtils.startSession();

        AdManager.initTimer();
        AdManager.initOfferwall(getActivity());

        return view;
    }

    /**
     * Cancels the countdown and touch timers, removes every pending handler post, including the
     * ticker and flyTick, and sets the handler to null. stopFlyTimer then clears the reward-ready
     * flag.
     */
    @Override
    public void onDestroy() {
        Logger.log(TAG, "CubeFragment onDestroy");

        AppUtils.endSession();

        AdManager.onDestroy();

        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        if (this.touchTimer != null) {
            this.touchTimer.cancel();
            this.touchTimer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        stopFlyTimer();

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.log(TAG, "CubeFragment onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible again, it redraws, refreshes the balances without
        // animation, rechecks the mode, reloads the ads and marks itself visible for a pending
        // data refresh.
        if (!hidden) {
            // refresh data
            refreshViews();
            refreshMilesAndQian(false);
            refreshGameState();
            updateClickAd();
            markVisible();
        }
    }

    @Override
    public void onPause() {
        Logger.log(TAG, "CubeFragment onPause");
        AdManager.onPause();
        // Stores the rate baseline, this round's extraNumber and the manual checkin count in prefs
        // before the fragment pauses.
        AppPrefs.setLastRateDialogClicks(rateBaseline);
        AppPrefs.setContinuousClickTimes(AppState.getInstance().getUser().getExtraNumber());
        AppPrefs.setKaiFangContinuousClicks(AppState.getInstance().getUser().getCheckinCount());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the rank reward withdraw screen. The sheet reopens, and any
        // result other than 1 also shows the explanation dialog.
        if (requestCode == 1) {
            openRewardSheetDefault();
            if (resultCode != 1) {
                showRankRewardExplain();
            }
        }
    }

    @Override
    public void onResume() {
        Logger.log(TAG, "CubeFragment onResume");
        super.onResume();
        if (!isHidden()) {
            markVisible();
        }

        AdManager.onResume();

        // The rest needs a loaded user, since it reads AppState data.
        boolean initiated = AppState.getInstance().hasUser();
        if (initiated) {
            updateClickAd();

            NotificationManager manager = (NotificationManager) getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears notification id 1, the one posted by the push service, when the
            // screen returns.
            manager.cancel(1);

            refreshGameState();

            checkInstallOffers();
            updateUserInfoVisibility();
        }
    }

    @Override
    public void onStart() {
        Logger.log(TAG, "CubeFragment onStart");
        super.onStart();

        AdManager.onStart();

        // Skipped while the wheel dialog is open. If the manual reward-ready flag survived a stop,
        // the manual timer is restarted, and startFlyTimer creates it only when none exists.
        if (this.isVisible() && AppState.getInstance().hasUser()) {
            if (moreClicksDialog != null && moreClicksDialog.isShowing()) {
                return;
            }
            refreshViews();

            refreshMilesAndQian(true);

            boolean timerRunning = AppState.getInstance().isRewardReady();
            if (timerRunning) {
                startFlyTimer();
            }

            prepareNoop();

            // The new-app icon is hidden again if the offer stopped applying while the screen was
            // away, for example after the app was installed.
            ImageView newAppImage = getView().findViewById(R.id.newAppImageView);
            if (newAppImage.getVisibility() == View.VISIBLE) {
                if (!isInstallOfferAvailable()) {
                    newAppImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onStop() {
        Logger.log(TAG, "CubeFragment onStop");
        super.onStop();

        AdManager.onStop();
    }
}
