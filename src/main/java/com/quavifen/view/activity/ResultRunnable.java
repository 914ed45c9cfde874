/*
 * Runs on the UI thread after the feedback fade. Unless the activity is finishing, it hides the
 * feedback and picks the next screen from the user's round count, which onAnswerChecked has
 * already incremented.
 */
package com.quavifen.view.activity;

import android.view.View;

class ResultRunnable implements Runnable {

    final AnswerAnimationListener listener;

    ResultRunnable(AnswerAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Skipping here keeps it from touching the views of a closing screen.
        if (listener.watcher.activity.isFinishing()) {
            return;
        }
        listener.watcher.activity.getNumberInput().setFocusableInTouchMode(true);
        if (listener.correct) {
            listener.watcher.activity.getPointsText().setAlpha(0.0F);
        } else {
            listener.watcher.activity.getIncorrectImage().setVisibility(View.INVISIBLE);
        }
        if (listener.watcher.userRewards.getNumberTimes() >= listener.watcher.activity.getTotalTimes()) {
            listener.watcher.activity.showEndScreen();
        } else if (listener.watcher.userRewards.getNumberTimes() != 0 && listener.watcher.userRewards.getNumberTimes() % listener.watcher.activity.getAdTimes() == 0) {
            listener.watcher.activity.showRetryScreen();
        } else {
            listener.watcher.activity.startNextNumber();
        }
    }
}
