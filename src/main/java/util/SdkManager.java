package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quavifen.RocketApplication;

// Tells the listener when the app comes to the foreground (its first activity started) and goes
// to the background (its last started activity stopped), and keeps the resumed activity current.
public class SdkManager implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onAppForeground();

        void onAppBackground();
    }

    private AppStateListener listener;
    private int startedCount = 0;

    public void register(Application app, AppStateListener listener) {
        this.listener = listener;
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            listener.onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            listener.onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // every activity, the splash too, so exitApp and the fatal errors reach the one shown
        RocketApplication.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
