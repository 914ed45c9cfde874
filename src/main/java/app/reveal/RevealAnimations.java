package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

public final class RevealAnimations {

  /**
   * Creates an animator that reveals a specified {@link CircularRevealWidget}. Use the returned {@link
   * Animator} as you would any other, such as for {@link Animator#start()}.
   *
   * <p>Before using returned {@link Animator}, the view must hold a non-{@code null} {@link
   * CircularRevealWidget.RevealInfo}.
   *
   * @param revealView the view that is clipped in to reveal the content.
   * @param x the x coordinate of the center of the reveal circle (in px).
   * @param y the y coordinate of the center of the reveal circle (in px).
   * @param radius the end radius of the reveal circle (in px).
   * @return an {@link Animator} for the entire reveal animation.
   * @throws java.lang.IllegalStateException if {@code revealView} does not have a non-{@code null}
   *     {@link CircularRevealWidget.RevealInfo}.
   */
  public static Animator createRevealAnimator(
      CircularRevealWidget revealView, float x, float y, float radius) {
    // The target RevealInfo is built before the current one is read, so both animators share the
    // same end radius but only the inner one starts from the stored radius.
    ObjectAnimator revealAnimator =
        ObjectAnimator.ofObject(
            revealView,
            CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
            CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
            new CircularRevealWidget.RevealInfo(x, y, radius));

    CircularRevealWidget.RevealInfo revealInfo = revealView.getRevealInfo();
    // The check comes after the animator is built, so a null RevealInfo still fails with an
    // exception instead of returning a partial animation.
    if (revealInfo != null) {
      float innerRadius = revealInfo.radius;
      // Center coordinates are truncated to int here, e.g. 10.9 px becomes 10, so the two
      // animators can differ by up to a pixel.
      Animator innerAnimator =
          ViewAnimationUtils.createCircularReveal(
              (View) revealView, (int) x, (int) y, innerRadius, radius);

      AnimatorSet set = new AnimatorSet();
      // Both run in parallel; timing set on the returned set applies to both.
      set.playTogether(revealAnimator, innerAnimator);
      return set;
    }

    throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
  }

  /**
   * Creates a listener that alerts the {@link CircularRevealWidget} to changes in animation state.
   *
   * @param revealView the view that clipped to reveal the content.
   * @return a listener for animation state change events.
   */
  public static Animator.AnimatorListener createRevealListener(CircularRevealWidget revealView) {
    // Start and end are forwarded so the view can toggle its reveal state; cancellation also
    // reaches onAnimationEnd through the adapter.
    return new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        revealView.destroyCircularRevealCache();
      }

      @Override
      public void onAnimationStart(Animator animator) {
        revealView.buildCircularRevealCache();
      }
    };
  }
}
