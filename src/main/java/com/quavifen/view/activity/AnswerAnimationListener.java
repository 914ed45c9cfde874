/*
 * Connects the end of the answer-feedback fade animation back to the game. When the fade ends, a
 * ResultRunnable carrying this listener's watcher and correctness flag is posted to the activity's
 * UI thread.
 */
package com.quavifen.view.activity;

import android.animation.Animator;

class AnswerAnimationListener implements Animator.AnimatorListener {
    final AnswerWatcher watcher;
    final boolean correct;

    AnswerAnimationListener(AnswerWatcher watcher, boolean correct) {
        this.watcher = watcher;
        this.correct = correct;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        watcher.activity.runOnUiThread(new ResultRunnable(this));
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
