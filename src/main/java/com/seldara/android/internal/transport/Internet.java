/*
 * Keeps one process-wide connectivity watcher that registers a system network callback once. Each
 * network gained or lost is relayed on the main thread to the registered callbacks. Callers can
 * also poll the current state with isConnected. Callbacks may be added or removed from any thread
 * while a notification runs.
 */
package com.seldara.android.internal.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.seldara.android.internal.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity and tells its callbacks, on the main thread, when it changes.
 */
public final class Internet {
    /**
     * Created lazily by the synchronized get, so concurrent first calls still build one watcher.
     */
    private static Internet sInstance;

    private final ConnectivityManager mConnectivityManager;
    /**
     * Copy-on-write, so a notification loop on the main thread walks a snapshot even while another
     * thread adds or removes a callback.
     */
    private final List<ConnectivityCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private Internet(Context context) {
        mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A default request, so onAvailable and onLost fire once per matching network rather than
        // once per overall state change.
        mConnectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // The system delivers network callbacks off the main thread, so each
                        // notification is moved there before any callback runs.
                        Util.runOnMainThread(() -> {
                            for (ConnectivityCallback callback : mCallbacks) {
                                callback.onInternetConnected();
                            }
                        });
                    }

                    @Override
                    public void onLost(Network network) {
                        Util.runOnMainThread(() -> {
                            for (ConnectivityCallback callback : mCallbacks) {
                                callback.onInternetDisconnected();
                            }
                        });
                    }
                });
    }

    public static synchronized Internet get(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the singleton never
            // holds on to an activity.
            sInstance = new Internet(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isConnected() {
        // There is no active network info when no default network exists, which counts as
        // disconnected.
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void addConnectivityCallback(ConnectivityCallback callback) {
        // A callback already registered is not added twice, so it is never notified twice for one
        // event.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeConnectivityCallback(ConnectivityCallback callback) {
        mCallbacks.remove(callback);
    }

    public interface ConnectivityCallback {
        void onInternetConnected();

        void onInternetDisconnected();
    }
}
