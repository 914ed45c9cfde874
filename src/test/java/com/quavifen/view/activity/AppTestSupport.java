package com.quavifen.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import analytics.ApiManager;
import analytics.ApiManagerTest;
import app.reward.AppPrefs;
import app.reward.AppState;
import app.reward.UserRewards;
import server.GameServer;
import util.AppStateHolder;

// Shared steps of the activity tests: the game-server stand-in, a logged-in user, and starting
// activities the way the app starts them.
class AppTestSupport {
    static GameServer server() throws Exception {
        return GameServer.start();
    }

    static JSONObject serverUser() throws Exception {
        return server().userInfo(AppState.getInstance().getDevice().getUuid());
    }

    // Logs in as the splash does and marks the start as done, so BaseActivity screens open.
    static void login() throws Exception {
        server();
        ApiManagerTest.call(cb -> ApiManager.getInstance().login(cb));
        AppStateHolder.getInstance().setStage(1);
    }

    // Starts the app past the privacy dialog up to the main screen; autoFly unlocks the auto mode.
    static MainActivity openMain(boolean autoFly) throws Exception {
        server();
        AppPrefs.setPrivacyPolicyAccepted();
        start(SplashActivity.class);
        Intent intent = nextStarted();
        if (autoFly) {
            UserRewards user = AppState.getInstance().getUser();
            while (!user.isSpeedNumberReached()) {
                user.incrementSpeedNumber();
            }
            user.setTypedClicks("kai_fang", "click", 2);
        }
        MainActivity main = start(MainActivity.class, intent);
        settle();
        return main;
    }

    // Idles the main looper (and lets the clock run) until the condition holds, ~10 s at most.
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        return done.getAsBoolean();
    }

    // Lets posted work, short delays and animations run (about one second of looper time).
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    // The next activity the app started, once it has started one.
    static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
