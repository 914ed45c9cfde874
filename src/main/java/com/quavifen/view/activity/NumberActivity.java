/*
 * Runs a number memory game: a random digit string is shown for a configured delay, hidden, and
 * the player types it back. Round settings come from the number section of the server config, and
 * the shared user object tracks rounds played and points earned. setScreenState switches the
 * visible widgets among start, input, end and continue screens, and refreshState chooses among
 * them from the round count. AnswerWatcher calls back through the package-private accessors and
 * wrappers to score answers and move on, and each scored answer is reported to the server.
 */
package com.quavifen.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.EventNames;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import app.rewards.BaseActivity;
import ads.AdManager;
import analytics.ApiManager;
import analytics.ResponseCallback;
import tracking.EventTracker;
import util.AppUtils;
import util.AppUtils.AdLoadCallback;
import util.Logger;

public class NumberActivity extends BaseActivity {

    /**
     * These are the screen states handled by setScreenState; STATE_CONTINUE shows the button whose
     * click leads to an ad before play goes on.
     */
    private static final int STATE_START = 0;
    private static final int STATE_INPUT = 1;
    private static final int STATE_END = 2;
    private static final int STATE_CONTINUE = 3;

    private int state = STATE_START;
    private Handler handler;
    private TextView targetText;
    private EditText numberInput;
    private TextView progressText;
    private TextView pointsText;
    private Button startButton;
    private View continueButton;
    private ImageView incorrectImage;
    private TextView introText;

    /**
     * These round settings are read once from the config in onInitialize. speedDelay is the ms the
     * target stays visible, totalTimes caps the rounds, adTimes is the round interval for the
     * continue screen, and numberLength is the digit count.
     */
    private int speedDelay;
    private int totalTimes;
    private int adTimes;
    private int numberLength;
    /**
     * This holds the points from the last correct answer and is left unchanged by a wrong one, so
     * it is read only right after a correct answer.
     */
    private int lastPoints;

    /**
     * This is the view being faded in as answer feedback, either pointsText or incorrectImage; it
     * is kept so onStop can cancel its animation.
     */
    private View feedbackView;

    // Accessors used by the answer watcher and its animation callbacks
    int getAdTimes() {
        return adTimes;
    }

    View getFeedbackView() {
        return feedbackView;
    }

    ImageView getIncorrectImage() {
        return incorrectImage;
    }

    EditText getNumberInput() {
        return numberInput;
    }

    int getNumberLength() {
        return numberLength;
    }

    int getLastPoints() {
        return lastPoints;
    }

    TextView getTargetText() {
        return targetText;
    }

    TextView getPointsText() {
        return pointsText;
    }

    int getTotalTimes() {
        return totalTimes;
    }

    void setFeedbackView(View feedbackView) {
        this.feedbackView = feedbackView;
    }

    /**
     * These package-private wrappers let AnswerWatcher and its animation listener drive the
     * private game flow.
     */
    void handleAnswer(boolean correct) {
        onAnswerChecked(correct);
    }

    void showEndScreen() {
        showEndState();
    }

    void startNextNumber() {
        generateNewNumber();
    }

    void showRetryScreen() {
        showContinueState();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Logger.debug("treasurehunt", "SpeedNumberActivity createActivity");
        setContentView(R.layout.activity_number);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.speed_number_screen_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // A Handler built with no arguments posts to the current thread's looper, here the UI
        // thread, so the delayed hide in generateNewNumber may touch views.
        handler = new Handler();
        targetText = findViewById(R.id.nubmerTextView);
        numberInput = findViewById(R.id.inputNumberEditText);
        progressText = findViewById(R.id.progressTextView);
        pointsText = findViewById(R.id.pointsTextView);
        // The points text stays transparent until the answer feedback fades it in.
        pointsText.setAlpha(0.0F);

        UserRewards user = AppState.getInstance().getUser();
        ServerSettings config = AppState.getInstance().getConfig();
        JSONObject numberConfig = config.getNumberConfig();
        // If a key is missing, parsing stops there: fields read earlier keep their values and the
        // later ones stay at 0.
        try {
            totalTimes = numberConfig.getInt("totalTimes");
            numberLength = numberConfig.getInt("numberLength");
            speedDelay = numberConfig.getInt("speed");
            adTimes = numberConfig.getInt("adTimes");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The filter caps input at numberLength digits, which is exactly the length at which
        // AnswerWatcher checks the answer.
        numberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberLength)});
        numberInput.addTextChangedListener(new AnswerWatcher(this, user));

        startButton = findViewById(R.id.startButton);
        continueButton = findViewById(R.id.continueButton);
        introText = findViewById(R.id.introTextView);
        incorrectImage = findViewById(R.id.incorrectImageView);
        // This must run after every view is looked up, since setScreenState touches each of them.
        refreshState();

        AdManager.setupOfferwall(this);
        AdManager.onAdStarted();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.startButton) {
            startGame();
        } else if (view.getId() == R.id.continueButton) {
            // The branch depends on AdManager.isAdDisabled: when it is true AdManager shows its
            // number ad, and otherwise an ad is loaded through AppUtils with a 15000 timeout
            // argument.
            if (AdManager.isAdDisabled()) {
                AdManager.showNumberAd();
            } else {
                AdManager.onAdStarted();
                AppUtils.loadAd(this, AppUtils.numberAdUnit, 15000, new AdLoadCallback() {
                    @Override
                    public void onAdFailed() {
                        // The failure is moved to the UI thread because the Toast must be shown
                        // there; the event logs the user's fly set and round count.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NumberActivity.this, R.string.number_screen_no_number_ad, Toast.LENGTH_LONG).show();
                                UserRewards userRewards = AppState.getInstance().getUser();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("fly_set", String.valueOf(userRewards.getFlySet()));
                                params.put("number_times", String.valueOf(userRewards.getNumberTimes()));
                                EventTracker.logEventWithParams(EventNames.eventNoNumberAd, params);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks keeps the delayed hide runnable from touching views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        AdManager.releaseAds();
    }

    @Override
    protected void onStop() {
        Logger.debug("treasurehunt", "SpeedNumberActivity onStop");
        super.onStop();
        if (feedbackView != null) {
            // This stops a running feedback fade while the screen is not visible.
            feedbackView.animate().cancel();
        }
    }

    private void startGame() {
        Logger.debug("treasurehunt", "SpeedNumberActivity startGame");
        setScreenState(STATE_INPUT);
        generateNewNumber();
    }

    /**
     * This is the public counterpart of startGame and takes the same steps.
     */
    public void resumeGame() {
        Logger.debug("treasurehunt", "SpeedNumberActivity resumeGame");
        setScreenState(STATE_INPUT);
        generateNewNumber();
    }

    /**
     * The screen is chosen from the stored round count. For totalTimes 20 and adTimes 5, a count
     * of 20 ends the game, 10 with the ad flag unset shows the continue screen, and 0 or 7 shows
     * the start screen. The check for 0 keeps a fresh user off the continue screen.
     */
    private void refreshState() {
        UserRewards userRewards = AppState.getInstance().getUser();
        int times = userRewards.getNumberTimes();
        progressText.setText(times + "/" + totalTimes);
        if (times >= totalTimes) {
            setScreenState(STATE_END);
        } else if (times != 0 && times % adTimes == 0 && !AppPrefs.isNumberAdShowed()) {
            setScreenState(STATE_CONTINUE);
        } else {
            setScreenState(STATE_START);
        }
    }

    private void showContinueState() {
        setScreenState(STATE_CONTINUE);
    }

    private void showEndState() {
        setScreenState(STATE_END);
    }

    /**
     * Clearing the input fires AnswerWatcher with empty text, which it ignores. The digits then
     * stay visible for speedDelay ms before they are hidden and the field is enabled, focused and
     * given the keyboard.
     */
    private void generateNewNumber() {
        Logger.debug("treasurehunt", "SpeedNumberActivity genrateNewNumber");
        numberInput.setText("");
        targetText.setText(createRandomNumber());
        targetText.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                targetText.setVisibility(View.INVISIBLE);
                numberInput.setEnabled(true);
                numberInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(numberInput, 0);
            }
        }, speedDelay);
    }

    /**
     * Scores one answer: it bumps the round count, updates the progress text, awards points for a
     * correct answer and reports them to the server.
     */
    private void onAnswerChecked(boolean correct) {
        UserRewards user = AppState.getInstance().getUser();
        int times = user.getNumberTimes();
        // The count is checked before it is incremented, so the ad flag is cleared at counts 0,
        // adTimes, 2*adTimes and so on; with adTimes 0 the modulo throws ArithmeticException.
        if (times % adTimes == 0) {
            AppPrefs.setNumberAdShowed(false);
        }
        user.incrementNumberTimes();
        progressText.setText(user.getNumberTimes() + "/" + totalTimes);
        int points = 0;
        if (correct) {
            JSONObject numberConfig = AppState.getInstance().getConfig().getNumberConfig();
            try {
                JSONArray rangeArray = numberConfig.getJSONArray("points");
                final int min = rangeArray.getInt(0);
                final int max = rangeArray.getInt(1);
                // This picks from min up to max - 1: for a range [10, 20], Math.random() * 10
                // truncates to 0..9, giving 10..19, and when min equals max the result is always
                // min.
                points = min + (int)(Math.random() * (max - min));
                lastPoints = points;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A wrong answer, or a failed config parse, adds 0 points but is still reported.
        user.addPoints(points);
        ApiManager.getInstance().reportPoints(points, "number", new ResponseCallback() {
            @Override
            public void onResponse(JSONObject jsonResponse, Map<String, String> params) {
                // On an error reply, the progress text is rewritten from the user's current count.
                if (jsonResponse.has("error")) {
                    progressText.setText(user.getNumberTimes() + "/" + totalTimes);
                }
            }
        });
    }

    /**
     * Builds numberLength random decimal digits as a string, so leading zeros can occur; for
     * example, digits 0, 4 and 7 give "047".
     */
    private String createRandomNumber() {
        String numberStr = "";
        for (int i = 0; i < numberLength; i++) {
            int number = (int) (10 * Math.random());
            numberStr += number;
        }
        return numberStr;
    }

    /**
     * Each call first hides the continue button, target, incorrect image and input, so each state
     * turns on only what it needs; every named state also sets introText and startButton.
     */
    private void setScreenState(int screenState) {
        state = screenState;
        continueButton.setVisibility(View.INVISIBLE);
        targetText.setVisibility(View.INVISIBLE);
        incorrectImage.setVisibility(View.INVISIBLE);
        numberInput.setVisibility(View.INVISIBLE);
        switch (state) {
            case STATE_START:
                introText.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                introText.setText(R.string.speed_number_screen_intro);
                break;
            case STATE_INPUT:
                introText.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                targetText.setVisibility(View.VISIBLE);
                incorrectImage.setVisibility(View.VISIBLE);
                numberInput.setVisibility(View.VISIBLE);
                incorrectImage.setVisibility(View.INVISIBLE);
                targetText.setVisibility(View.VISIBLE);
                break;
            case STATE_END:
                introText.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                introText.setText(R.string.number_screen_end_info);
                break;
            case STATE_CONTINUE:
                introText.setVisibility(View.VISIBLE);
                introText.setText(R.string.speed_number_screen_continue_info);
                startButton.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                targetText.setVisibility(View.VISIBLE);
                // The target is masked while the game waits to continue.
                targetText.setText("*****");
                break;
            default:
                break;
        }
    }
}
