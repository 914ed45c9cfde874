package ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the current activity for the {@code ads} package.
 */
public class ActivityHolder extends AdNetwork {
    private static WeakReference<Activity> activityRef;

    /**
     * Called by {@link #setActivity(Activity)} after the reference is stored;
     * does nothing.
     */
    public static void onActivitySet() {
    }

    /**
     * Held weakly so this holder does not keep the activity alive. get() returns null once the
     * activity is collected.
     */
    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        onActivitySet();
    }
}
