/*
 * Checks the player's typed answer in the number memory game once the input reaches full length,
 * then plays feedback for it. It reads the hidden target and the length limit from NumberActivity,
 * passes the result to handleAnswer, then fades in either the points text or the incorrect image.
 * It then locks the input until the next round starts.
 */
package com.quavifen.view.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.yiqing.spacetreasure.R;

import app.reward.UserRewards;

class AnswerWatcher implements TextWatcher {

    final NumberActivity activity;
    final UserRewards userRewards;

    AnswerWatcher(NumberActivity activity, UserRewards userRewards) {
        this.activity = activity;
        this.userRewards = userRewards;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // This fires only when the input reaches numberLength, since the length filter on the
        // field caps it there; the empty text set at the start of each round returns here.
        if (s.length() < activity.getNumberLength()) {
            return;
        }
        // The target view is hidden while the player types but still holds the generated digits,
        // so it serves as the answer key; the match is exact string equality.
        final String numStr = activity.getTargetText().getText().toString();
        final boolean correct = s.toString().equals(numStr);
        // This must run before the message is built, because handleAnswer sets lastPoints for a
        // correct answer and the message reads it.
        activity.handleAnswer(correct);
        if (correct) {
            final String message = activity.getString(R.string.speed_number_screen_clicks, String.valueOf(activity.getLastPoints()));
            activity.getPointsText().setText(message);
            activity.setFeedbackView(activity.getPointsText());
        } else {
            activity.setFeedbackView(activity.getIncorrectImage());
        }
        // The fade goes from alpha 0 to 1 over 1000 ms, and the listener gets the correct flag to
        // decide what follows the animation.
        if (activity.getFeedbackView() != null) {
            activity.getFeedbackView().setVisibility(View.VISIBLE);
            activity.getFeedbackView().setAlpha(0.0F);
            activity.getFeedbackView().animate().alpha(1);
            activity.getFeedbackView().animate().setDuration(1000);
            activity.getFeedbackView().animate().start();
            activity.getFeedbackView().animate().setListener(new AnswerAnimationListener(this, correct));
        }
        // Disabling the field and hiding the keyboard stop further edits from re-running this
        // check; the next round enables the field again after the display delay.
        activity.getNumberInput().setEnabled(false);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getNumberInput().getWindowToken(), 0);
    }
}
