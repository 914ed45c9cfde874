package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.seldara.android.internal.data.Orientation;
import com.seldara.android.internal.data.SessionStartAction;
import com.seldara.android.internal.offerwall.Offerwall;
import com.seldara.android.internal.offerwall.OfferwallActivity;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.AppContext;
import sdk.OfferwallCallback;
import sdk.OfferwallSdk;
import sdk.PlayerMetaData;

import okhttp3.Interceptor;

/**
 * The main SeldaRa singleton.
 */
public final class SeldaRaSdk extends OfferwallSdk implements SessionTracker.SessionCallback {
    public static final String LOG_TAG = "SeldaRa";
    /**
     * The negative values are terminal states and the non-negative ones follow the setup sequence
     * in ascending order.
     */
    public static final int STATE_DISABLED = -1;
    public static final int STATE_ERROR = -2;
    public static final int STATE_NEEDS_INITIALIZATION = 0;
    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_NEEDS_CAMPAIGN_REFRESH = 2;
    public static final int STATE_REFRESHING_CAMPAIGN = 3;
    public static final int STATE_NEEDS_DOWNLOAD = 4;
    public static final int STATE_DOWNLOADING = 5;
    public static final int STATE_READY = 6;

    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    @SuppressLint("StaticFieldLeak")
    private static final SeldaRaSdk INSTANCE = new SeldaRaSdk();

    /**
     * This holds calls started through performNetworkCall so that a session end or re-init can
     * cancel them. Each call removes itself when it completes.
     */
    private final List<Call<?>> mInFlightNetworkCalls = new ArrayList<>(2);

    private AppContext mError;
    private Offerwall mOfferwall;
    private Orientation mOrientation = Orientation.AUTO;
    private SessionTracker mSessionTracker;
    private Transport mTransport;

    private void cancelPendingNetworkCalls() {
        for (Call<?> call : mInFlightNetworkCalls) {
            call.cancel();
        }
        mInFlightNetworkCalls.clear();
    }

    /**
     * Gets an instance.
     */
    public static SeldaRaSdk get() {
        return INSTANCE;
    }

    /**
     * Logs an error message to LogCat.
     */
    public static void logError(String message) {
        Log.e(LOG_TAG, message);
    }

    /**
     * Logs an error message with an exception to LogCat.
     */
    public static void logError(String message, Throwable error) {
        Log.e(LOG_TAG, message, error);
    }

    @SuppressWarnings("SameParameterValue")
    private <T> void performNetworkCall(Call<T> call) {
        performNetworkCall(call, null);
    }

    @SuppressWarnings("SameParameterValue")
    private <T> void performNetworkCall(Call<T> call, Callback<T> callback) {
        // The call is registered before enqueue, so a cancel issued right after still finds it.
        mInFlightNetworkCalls.add(call);
        call.enqueue(new Callback<T>() {
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // The call is removed before the caller's callback runs, so the callback can start
                // new calls without them being cleared.
                mInFlightNetworkCalls.remove(call);
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                mInFlightNetworkCalls.remove(call);
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    public String getBaseUrl() {
        return mTransport.getBaseUrl();
    }

    /**
     * Gets the {@link Offerwall} wrapped by this class.
     */
    public Offerwall getOfferWall() {
        return mOfferwall;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * Initializes the SDK, cancelling any pending network calls.
     * @param context Any context; its application context is used.
     * @param appId   The app ID passed to the transport.
     */
    public void init(Context context, String appId) {
        // Re-initialising drops calls made with the previous transport before it is replaced.
        cancelPendingNetworkCalls();

        final Context appContext = context.getApplicationContext();

        // The tracker is created only once, so repeated init() calls do not register duplicate
        // lifecycle callbacks on the Application.
        if (mSessionTracker == null) {
            mSessionTracker = new SessionTracker();
            mSessionTracker.addCallback(this);
            mSessionTracker.startTracking(appContext);
        }

        mTransport = new Transport(appContext, mSessionTracker, appId);

        // Create the offerwall.
        Offerwall offerwall = new Offerwall(appContext, mTransport);
        // The old offerwall is detached from session events before it hands over to the new one.
        // The internal error-recording callback is added only on the first init.
        if (mOfferwall != null) {
            mSessionTracker.removeCallback(mOfferwall);
            mOfferwall.transferTo(offerwall);
        } else {
            offerwall.addCallback(new OfferwallCallback() {
                @Override
                public void onOfferwallClosed() {
                    OfferwallCallback.super.onOfferwallClosed();
                }

                @Override
                public void onOfferwallLoadingFailed(String reason) {
                    // This reads the field, so it records the error from whichever offerwall is
                    // current when the failure arrives.
                    mError = mOfferwall.getError();
                }

                @Override
                public void onOfferwallLoadingFinished() {
                    OfferwallCallback.super.onOfferwallLoadingFinished();
                }

                @Override
                public void onOfferwallLoadingStarted() {
                    OfferwallCallback.super.onOfferwallLoadingStarted();
                }

                @Override
                public void onOfferwallRewardReceived(int amount) {
                    OfferwallCallback.super.onOfferwallRewardReceived(amount);
                }
            });
        }

        mOfferwall = offerwall;
        mSessionTracker.addCallback(mOfferwall);
        mError = null;

        // If an activity is already resumed, no new resume will start a session, so the new
        // offerwall is told directly.
        if (mSessionTracker.isSessionActive()) {
            mOfferwall.onSessionStart();
        }
    }

    public boolean isPlayerIdSet() {
        return mTransport.hasOptionalField("player_id");
    }

    @Override
    public void onSessionEnd() {
        cancelPendingNetworkCalls();
    }

    @Override
    public void onSessionStart() {
        // Without a player ID no session call is sent. setPlayerMetaData() calls this again once
        // the fields are set.
        if (!isPlayerIdSet()) {
            return;
        }

        Call<SeldaRaResponse<SessionStartAction>> call = mTransport.getRetrofitService()
                .trackSession();
        performNetworkCall(call, new Callback<SeldaRaResponse<SessionStartAction>>() {
            @Override
            public void onFailure(Call<SeldaRaResponse<SessionStartAction>> call, Throwable t) {
                // Do nothing.
            }

            @Override
            public void onResponse(Call<SeldaRaResponse<SessionStartAction>> call,
                    Response<SeldaRaResponse<SessionStartAction>> response) {
                // Non-2xx responses and empty bodies leave orientation and offerwall settings
                // unchanged.
                SeldaRaResponse<SessionStartAction> body = response.isSuccessful() ? response.body() : null;
                if (body == null) {
                    return;
                }

                SessionStartAction sessionStartAction = body.data;
                mOrientation = sessionStartAction.orientation;

                // Parse the background color.
                if (sessionStartAction.offerwallBackground != null) {
                    // Opaque white is used when the hex string does not parse. For example,
                    // "FF0000" is parsed as "#FF0000", which is red.
                    int backgroundColor = Color.WHITE;
                    try {
                        backgroundColor = Color.parseColor("#"
                                + sessionStartAction.offerwallBackground);
                    } catch (IllegalArgumentException ignore) {
                        // Do nothing.
                    }
                    mOfferwall.setBackgroundColor(backgroundColor);
                }

                if (sessionStartAction.enableOfferwallPolling != null) {
                    // The server sends an integer flag. Any nonzero value enables polling, and
                    // null leaves the current setting alone.
                    mOfferwall.setOfferCompletionPollingEnabled(
                            sessionStartAction.enableOfferwallPolling != 0);
                }
            }
        });
    }

    @Override
    public void registerOfferwallCallback(OfferwallCallback callback) {
        mOfferwall.addCallback(callback);
    }

    public void setHttpInterceptor(Interceptor interceptor) {
        mTransport.setHttpInterceptor(interceptor);
    }

    @Override
    public void setPlayerMetaData(PlayerMetaData playerMetaData) {
        mTransport.setOptionalFields(playerMetaData.optionalFields);
        // This sends the session call right away with the new fields, without waiting for a
        // resume.
        onSessionStart();
    }

    @Override
    public void showOfferwall(Context context) {
        // The player ID is checked before readiness, so a missing ID is the error that gets
        // reported.
        if (!isPlayerIdSet()) {
            logError("SeldaRa is not ready to show offer wall since Player ID is missing");
        } else if (mOfferwall.isReady()) {
            OfferwallActivity.start(context);
        } else {
            logError("SeldaRa is not ready to show offer wall");
        }
    }

    @Override
    public void unregisterOfferwallCallback(OfferwallCallback callback) {
        if (!mOfferwall.removeCallback(callback)) {
            logError("Could not unregister callback " + callback);

        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }
}
