/*
 * Common base for the app's activities: it locks portrait orientation, runs subclass setup only on
 * a fresh start, logs a screen-shown event, and keeps the resumed activity in the application's
 * current-activity slot.
 */
package app.rewards;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavifen.RocketApplication;

import app.reward.EventNames;
import tracking.EventTracker;
import util.AppStateHolder;
import util.AppUtils;
import util.Logger;

public abstract class BaseActivity extends AppCompatActivity {
    protected abstract void onInitialize(Bundle savedInstanceState);

    protected void onAfterInit() {
        // Do nothing.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A recreation with saved state, or an app state of -1, counts as a killed process and
        // restarts the app instead of initializing.
        if (savedInstanceState == null && AppStateHolder.getInstance().getState() != -1) {
            onInitialize(savedInstanceState);
            onAfterInit();
        } else {
            Logger.log("treasurehunt", "BaseActivity app was force killed");
            AppUtils.restartApp();
        }

        EventTracker.logEvent(EventNames.eventShowUi + this.getClass().getSimpleName().toLowerCase());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The slot is cleared only if it still holds this activity, so another activity's entry
        // stays in place.
        if (RocketApplication.getCurrentActivity() == this) {
            RocketApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        RocketApplication.setCurrentActivity(this);
    }
}
