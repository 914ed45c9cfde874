/*
 * Runs a memory drill: a random digit string is shown for a configured time, then hidden, and the
 * user must type it back. Typing drives the game. The text watcher checks the answer once the
 * input reaches the configured length. On a match it credits progress and points, then fades in
 * feedback for one second, and when the fade ends it shows either the next number or the end
 * screen. setState switches between the intro, gaming and end screens, and restoreState picks the
 * first screen from saved progress. The shared handler holds the delayed hide step and is emptied
 * in onDestroy, while onStop cancels any running feedback fade.
 */
package com.quavifen.view.activity;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import analytics.ApiManager;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import app.rewards.BaseActivity;
import util.Logger;

public class SpeedNumberActivity extends BaseActivity {
    private static final int STATE_INTRO = 0;
    private static final int STATE_GAMING = 1;
    private static final int STATE_END = 2;

    private TextView numberText;
    private TextView progressText;
    private TextView pointsText;
    private EditText numberInput;
    private Handler handler;
    /**
     * Last state passed to setState; it starts at intro until restoreState runs.
     */
    private int gameState = STATE_INTRO;

    private View gamingLayout;
    private Button startButton;
    private TextView introText;
    private ImageView incorrectImage;
    /**
     * The view currently fading in as answer feedback, either the points text or the wrong-answer
     * image; onStop cancels its animation, and it stays null until the first complete answer.
     */
    private View feedbackView;

    private void showEndScreen() {
        setState(STATE_END);
    }

    /**
     * Shows a new number, then after the configured speed in milliseconds hides it and hands focus
     * and the soft keyboard to the input.
     */
    private void generateNewNumber() {
        Logger.log("treasurehunt", "SpeedNumberActivity genrateNewNumber");
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        long numberDuration = serverSettings.getSpeed();

        // Clearing the input fires the text watcher with length zero, which returns at once
        // because it is under numberLength, so no answer is checked here.
        numberInput.setText("");
        numberText.setText(buildRandomNumber());
        numberText.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The input stays disabled until this point, so typing is only possible once the
                // number has disappeared.
                numberText.setVisibility(View.INVISIBLE);
                numberInput.setEnabled(true);
                numberInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(numberInput, 0);
            }
        }, numberDuration);
    }

    /**
     * Shows the end screen when saved progress has already reached the configured total, e.g. 5 of
     * 5; otherwise it shows the intro with the start button.
     */
    private void restoreState() {
        UserRewards userRewards = AppState.getInstance().getUser();
        ServerSettings serverSettings = AppState.getInstance().getConfig();

        int progress = userRewards.getSpeedNumber();
        int progressMax = serverSettings.getTotalTimes();
        if (progress >= progressMax) {
            setState(STATE_END);
            return;
        }

        setState(STATE_INTRO);
    }

    /**
     * Builds numberLength digits, each 0 to 9, because Math.random() is below 1 and the int cast
     * truncates the product with 10. Leading zeros are kept because the result is text, e.g.
     * "0471" for length 4.
     */
    private String buildRandomNumber() {
        ServerSettings serverSettings = AppState.getInstance().getConfig();
        String s = "";
        for (int i = 0; i < serverSettings.getNumberLength(); ++i) {
            int n = (int) (Math.random() * 10);
            s += n;
        }
        return s;
    }

    /**
     * Only visibility and text change here and no number is generated, so startGame must call
     * generateNewNumber after switching to gaming.
     */
    private void setState(int state) {
        gameState = state;
        switch (gameState) {
            case STATE_INTRO:
                introText.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                gamingLayout.setVisibility(View.INVISIBLE);
                introText.setText(R.string.speed_number_screen_intro);
                break;
            case STATE_GAMING:
                introText.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                gamingLayout.setVisibility(View.VISIBLE);
                incorrectImage.setVisibility(View.INVISIBLE);
                numberText.setVisibility(View.VISIBLE);
                break;
            // The end text shows the reward for a full run, speed points times total times; for
            // example 10 and 5 give "50".
            case STATE_END:
                introText.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                gamingLayout.setVisibility(View.INVISIBLE);

                ServerSettings serverSettings = AppState.getInstance().getConfig();
                String format = getString(R.string.speed_number_screen_end_info,
                        String.valueOf(serverSettings.getSpeedPoints() * serverSettings.getTotalTimes()));
                introText.setText(format);
        }
    }

    private void startGame() {
        Logger.log("treasurehunt", "SpeedNumberActivity startGame");
        setState(STATE_GAMING);
        generateNewNumber();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Logger.log("treasurehunt", "SpeedNumberActivity createActivity");
        setContentView(R.layout.activity_speed_number);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.speed_number_screen_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Created on the UI thread during onInitialize, so the delayed hide step runs on that
        // thread.
        handler = new Handler();

        numberText = findViewById(R.id.nubmerTextView);
        numberInput = findViewById(R.id.inputNumberEditText);
        progressText = findViewById(R.id.progressTextView);
        pointsText = findViewById(R.id.pointsTextView);
        // The points text starts fully transparent and is only faded in after a correct answer.
        pointsText.setAlpha(0.f);

        UserRewards userRewards = AppState.getInstance().getUser();
        ServerSettings serverSettings = AppState.getInstance().getConfig();

        int progress = userRewards.getSpeedNumber();
        int progressMax = serverSettings.getTotalTimes();
        final int numberLength = serverSettings.getNumberLength();

        // Progress is shown as done over total, e.g. "3/5".
        progressText.setText(progress + "/" + progressMax);

        // The length filter caps the input at numberLength characters, so the check below runs
        // exactly when the entry is complete.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(numberLength);
        numberInput.setFilters(filters);
        numberInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Partial entries are ignored because the comparison needs the full length.
                if (s.length() < numberLength) return;

                // The expected answer is read back from the number text, which still holds the
                // digits while hidden.
                String ans = numberText.getText().toString();
                boolean correct = s.toString().equals(ans);

                if (correct) {
                    // On a match, the progress count, the local points and the server report are
                    // all updated, with the reward taken from speedPoints.
                    userRewards.incrementSpeedNumber();
                    progressText.setText(userRewards.getSpeedNumber() + "/"
                            + progressMax);
                    int validPoints = serverSettings.getSpeedPoints();
                    userRewards.addPoints(validPoints);
                    ApiManager.getInstance().reportPoints(validPoints, "speed_number", null);

                    String format = getString(R.string.speed_number_screen_clicks,
                            String.valueOf(serverSettings.getSpeedPoints()));
                    pointsText.setText(format);
                    feedbackView = pointsText;
                } else {
                    feedbackView = incorrectImage;
                }

                // Each answer restarts the fade from alpha 0 to 1 over 1000 ms.
                feedbackView.setVisibility(View.VISIBLE);
                feedbackView.setAlpha(0.f);
                feedbackView.animate().alpha(1.f);
                feedbackView.animate().setDuration(1000);
                feedbackView.animate().start();
                // When the fade ends, the next round starts. That work is posted to the UI thread
                // and skipped once the activity is finishing.
                feedbackView.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;

                                numberInput.setFocusableInTouchMode(true);
                                // Resets only the feedback view that was shown: the points text
                                // goes back to transparent and the image is hidden.
                                if (correct) pointsText.setAlpha(0.f);
                                else incorrectImage.setVisibility(View.INVISIBLE);

                                // Reads the count after the increment, so the correct answer that
                                // reaches progressMax leads to the end screen and no further
                                // number.
                                if (userRewards.getSpeedNumber() < progressMax) {
                                    generateNewNumber();
                                } else {
                                    showEndScreen();
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Input is locked and the keyboard hidden during feedback; generateNewNumber's
                // delayed step enables both again.
                numberInput.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
            }
        });

        gamingLayout = findViewById(R.id.gamingLayout);
        startButton = findViewById(R.id.startButton);
        introText = findViewById(R.id.introTextView);
        incorrectImage = findViewById(R.id.incorrectImageView);

        // Must run after every view above is found, since setState touches introText, startButton,
        // gamingLayout and incorrectImage.
        restoreState();
    }

    /**
     * Dispatches by view id; only the start button is acted on.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startButton:
                startGame();
                break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending hide step so it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        Logger.log("treasurehunt", "SpeedNumberActivity onStop");
        super.onStop();
        if (feedbackView != null) {
            feedbackView.animate().cancel();
        }
    }
}
