/*
 * Derives foreground sessions from process-wide lifecycle events. A session starts when any
 * activity resumes while the tracker considers the app backgrounded, and ends when the system
 * reports TRIM_MEMORY_UI_HIDDEN. Each start creates a new random UUID session id and notifies
 * every registered SessionCallback; an end notifies them without changing the id. Events flow only
 * after startTracking has been called, and each call registers another pair of listeners.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Tracks application session length for use with the offerwall.
 */
public final class SessionTracker implements SessionIdProvider {

    private final List<SessionCallback> mSessionCallbacks = new ArrayList<>(3);
    /**
     * Starts true, so the first activity resumed after startTracking opens a session.
     */
    private boolean mInBackground = true;
    /**
     * Seeded so getSessionId never returns null before the first session starts; it is replaced on
     * each start.
     */
    private String mSessionId = UUID.randomUUID().toString();

    private void onSessionEnded() {
        for (SessionCallback callback : mSessionCallbacks) {
            callback.onSessionEnd();
        }
    }

    private void onSessionStarted() {
        // The new id is set before the callbacks run, so any callback reading getSessionId sees
        // the new session's id.
        mSessionId = UUID.randomUUID().toString();
        for (SessionCallback callback : mSessionCallbacks) {
            callback.onSessionStart();
        }
    }

    public void addCallback(SessionCallback callback) {
        // Duplicates are allowed: a callback added twice is notified twice, and removeCallback
        // drops only its first occurrence.
        mSessionCallbacks.add(callback);
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    public boolean isSessionActive() {
        return !mInBackground;
    }

    public void removeCallback(SessionCallback callback) {
        mSessionCallbacks.remove(callback);
    }

    /**
     * Starts tracking the application session length for the given application.
     */
    public void startTracking(Context context) {
        // The cast requires the application context to be an Application instance.
        Application application = (Application) context.getApplicationContext();

        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Do nothing.
            }

            @Override
            public void onLowMemory() {
                // Do nothing.
            }

            @Override
            public void onTrimMemory(int level) {
                // NOTE: Not sure how accurate this is in determining if the app is visible. Onward!
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && !mInBackground) {
                    mInBackground = true;
                    onSessionEnded();
                }
            }
        });

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Do nothing.
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Do nothing.
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Do nothing.
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the first resume after a background period starts a session; moving between
                // activities of a visible app changes nothing.
                if (mInBackground) {
                    mInBackground = false;
                    onSessionStarted();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Do nothing.
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Do nothing.
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Do nothing.
            }
        });
    }

    public interface SessionCallback {
        void onSessionEnd();
        void onSessionStart();
    }
}
