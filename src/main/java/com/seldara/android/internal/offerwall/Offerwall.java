/*
 * Hosts the offerwall page in a WebView handed to one presenter at a time, tracks its loading
 * state and forwards events to registered OfferwallCallbacks. open builds a WebView whose clients
 * turn page progress into STATE_DOWNLOADING and page finish into STATE_READY. They also report
 * load errors and route seldara: links to parsed SeldaRaActions. close releases the presenter and
 * derives state again from connectivity. Session start reads Config off the main thread to enable
 * or disable the wall, and connectivity events keep READY and ERROR in step with the network. One
 * random salt per instance ties together the page URL, completion polling and reward signatures.
 */
package com.seldara.android.internal.offerwall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldara.android.internal.Config;
import com.seldara.android.internal.SeldaRaSdk;
import com.seldara.android.internal.SessionTracker;
import com.seldara.android.internal.Util;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.transport.Internet;
import com.seldara.android.internal.transport.Transport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.AppContext;
import sdk.OfferwallCallback;

public final class Offerwall implements SessionTracker.SessionCallback, Internet.ConnectivityCallback {

    /**
     * CopyOnWriteArrayList lets the notify loops keep iterating while callbacks are added or
     * removed, even from inside a callback.
     */
    private final List<OfferwallCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Context mContext;
    private final String mSalt;
    private final OfferCompletionChecker mOfferChecker;
    private final Internet mInternet;
    private final Transport mTransport;
    // -2 failed or offline, -1 disabled, 0 not started, 1 starting, 5 loading, 6 ready
    private int mState = SeldaRaSdk.STATE_NEEDS_INITIALIZATION;
    private AppContext mError;
    /**
     * Applied only to WebViews created afterwards, so it must be set before open.
     */
    private int mBackground;
    /**
     * The presenter currently showing the wall, or null when closed. Events that need a presenter
     * are dropped while this is null.
     */
    private OfferwallPresenter mOwner;
    /**
     * Kept so a new opening or transferTo can cancel an open-tracking request that is still in
     * flight.
     */
    private Call<Void> mOngoingLogOfferwallCall;

    public Offerwall(Context context, Transport transport) {
        // Holding the application context keeps this long-lived object and its WebViews from
        // retaining an Activity.
        mContext = context.getApplicationContext();
        mTransport = transport;
        mInternet = Internet.get(context);
        // Made once per instance and shared by the offerwall URL, the completion checker and
        // reward verification, so rewards must match this instance's salt.
        mSalt = generateSalt();
        mOfferChecker = new OfferCompletionChecker(transport, mSalt, rewardAmount -> notifyRewardReceived(rewardAmount));
    }

    private static AppContext createOfflineError() {
        return AppContext.a("No internet connectivity");
    }

    /**
     * Draws 10 characters with SecureRandom from a 36-symbol alphabet, A to Z and 0 to 9 in mixed
     * order. That gives 36^10, about 3.7e15, equally likely salts.
     */
    private static String generateSalt() {
        final char[] chars = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
        final StringBuilder sb = new StringBuilder();
        final Random random = new SecureRandom();
        for (int i = 0; i < 10; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    private void notifyClosed() {
        for (OfferwallCallback cb : mCallbacks) {
            cb.onOfferwallClosed();
        }
    }

    private void notifyFailedToLoad(String error) {
        for (OfferwallCallback cb : mCallbacks) {
            cb.onOfferwallLoadingFailed(error);
        }
    }

    private void notifyLoadingFinished() {
        for (OfferwallCallback cb : mCallbacks) {
            cb.onOfferwallLoadingFinished();
        }
    }

    private void notifyLoadingStarted() {
        for (OfferwallCallback cb : mCallbacks) {
            cb.onOfferwallLoadingStarted();
        }
    }

    private void notifyRewardReceived(int amount) {
        for (OfferwallCallback cb : mCallbacks) {
            cb.onOfferwallRewardReceived(amount);
        }
    }

    /**
     * Does nothing if the payload fails to parse or no presenter is attached. Both open actions
     * first mark a click, which starts completion polling.
     */
    private void onSeldaRaCallback(String callback) {
        SeldaRaAction response = SeldaRaAction.parse(callback);
        if (response != null && mOwner != null) {
            if (response instanceof SeldaRaAction.OpenBrowserAction) {
                final SeldaRaAction.OpenBrowserAction browserAction = (SeldaRaAction.OpenBrowserAction) response;
                mOfferChecker.onOfferClick();
                mOwner.openUrl(Uri.parse(browserAction.url));
            } else if (response instanceof SeldaRaAction.OpenPlayStoreAction) {
                final SeldaRaAction.OpenPlayStoreAction playStoreAction = (SeldaRaAction.OpenPlayStoreAction) response;
                mOfferChecker.onOfferClick();
                mOwner.openPlayStore(playStoreAction.appId);
                // The store page opens by appId. Only url's redirects are followed, through
                // Transport.
                mTransport.followRedirects(playStoreAction.url);
            } else if (response instanceof SeldaRaAction.Reward) {
                final SeldaRaAction.Reward reward = (SeldaRaAction.Reward) response;
                // Rewards sent by the page get the same duplicate check and signature check as
                // polled ones.
                mOfferChecker.consumeReward(reward);
            } else {
                SeldaRaSdk.logError("Unknown SeldaRa redirect");
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView onCreateWebView() {
        // A new WebView is built on every open, and its URL loads asynchronously after return.
        final WebView webView = new WebView(mContext);
        webView.setBackgroundColor(mBackground);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                onProgressUpdate(newProgress);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                if (mOwner != null) {
                    return mOwner.openFileChooser(filePathCallback, fileChooserParams);
                } else {
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the step from DOWNLOADING to READY notifies, so a page finish in any other
                // state reports nothing.
                if (mState == SeldaRaSdk.STATE_DOWNLOADING) {
                    setState(SeldaRaSdk.STATE_READY);
                    notifyLoadingFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                notifyLoadingStarted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The older callback reports only main-page errors, like the main-frame check in
                // the newer overload below.
                onError(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads exist for different Android versions and share one routing rule.
                // Returning true stops the WebView from loading the URL itself.
                return onOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onOverrideUrlLoading(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, iframes and other subresources are ignored. Only a main-page
                // failure counts as a load error.
                if (request.isForMainFrame()) {
                    onError(error.getDescription().toString());
                }
            }
        });

        // The URL is computed on the thread pool, and loadUrl is posted back because WebView
        // methods must run on the main thread.
        SeldaRaSdk.THREAD_POOL.execute(() -> {
            final String url = mTransport.getOfferwallUrl(mSalt);
            Util.runOnMainThread(() -> webView.loadUrl(url));
        });

        return webView;
    }

    private void onError(String description) {
        // Only a failure during loading records the error and notifies callbacks. The presenter is
        // closed in any state.
        if (mState == SeldaRaSdk.STATE_DOWNLOADING) {
            mError = AppContext.a(description);
            setState(SeldaRaSdk.STATE_ERROR);
            notifyFailedToLoad(description);
        }
        if (mOwner != null) {
            mOwner.close();
        }
    }

    private boolean onOverrideUrlLoading(final String url) {
        final Uri parsedUri = Uri.parse(url);
        final OfferwallPresenter presenter = mOwner;
        boolean handled = true;

        if ("seldara".equals(parsedUri.getScheme())) {
            final String action = parsedUri.getHost();
            if (action != null) {
                if (!action.equals("close")) {
                    onSeldaRaCallback(action);
                } else if (presenter != null) {
                    presenter.close();
                    close(presenter);
                }
            }
        } else if ("adunits.seldara.com".equals(parsedUri.getHost())) {
            handled = false;
        } else {
            handled = presenter != null;
            if (handled) {
                presenter.openUrl(parsedUri);
            }
        }

        return handled;
    }

    private void onProgressUpdate(int newProgress) {
        if (mOwner != null) {
            // Any progress with a presenter attached sets DOWNLOADING, so a later navigation
            // inside the wall goes back through DOWNLOADING to READY.
            setState(SeldaRaSdk.STATE_DOWNLOADING);
        }
    }

    /**
     * With silent true, as from close or session start, intermediate states are forced to READY or
     * ERROR according to connectivity. With silent false, as from connectivity events, those
     * states are left alone. ERROR becomes READY once online, and READY becomes ERROR with an
     * offline error when the connection drops.
     */
    private void refreshState(boolean silent) {
        final boolean hasInternet = mInternet.isConnected();
        switch (mState) {
            case SeldaRaSdk.STATE_ERROR: {
                if (hasInternet) {
                    setState(SeldaRaSdk.STATE_READY);
                }
                break;
            }
            case SeldaRaSdk.STATE_DISABLED:
            case SeldaRaSdk.STATE_NEEDS_INITIALIZATION:
            case SeldaRaSdk.STATE_INITIALIZING:
            case SeldaRaSdk.STATE_NEEDS_CAMPAIGN_REFRESH:
            case SeldaRaSdk.STATE_REFRESHING_CAMPAIGN:
            case SeldaRaSdk.STATE_NEEDS_DOWNLOAD:
            case SeldaRaSdk.STATE_DOWNLOADING: {
                if (!silent) {
                    return;
                }
                setState(hasInternet ? SeldaRaSdk.STATE_READY : SeldaRaSdk.STATE_ERROR);
                break;
            }
            case SeldaRaSdk.STATE_READY: {
                if (!hasInternet) {
                    mError = createOfflineError();
                    setState(SeldaRaSdk.STATE_ERROR);
                }
                break;
            }
        }
    }

    private void setState(int state) {
        // mState is written only here, so every state change goes through Util.runOnMainThread.
        Util.runOnMainThread(() -> mState = state);
    }

    public void addCallback(OfferwallCallback listener) {
        mCallbacks.add(listener);
    }

    void close(OfferwallPresenter presenter) {
        // Calls from any presenter other than the current owner are ignored. The owner is cleared
        // before the checker and callbacks hear of the close, and state is derived again last.
        if (presenter != null && mOwner == presenter) {
            mOwner = null;
            mOfferChecker.onOfferwallClosed();
            notifyClosed();
            refreshState(true);
        }
    }

    public AppContext getError() {
        return mError;
    }

    public int getState() {
        return mState;
    }

    public boolean isReady() {
        return mState == SeldaRaSdk.STATE_READY;
    }

    @Override
    public void onInternetConnected() {
        refreshState(false);
    }

    @Override
    public void onInternetDisconnected() {
        refreshState(false);
    }

    @Override
    public void onSessionEnd() {
        // Connectivity is watched only during a session. onSessionStart registers this again.
        mInternet.removeConnectivityCallback(this);
    }

    @Override
    public void onSessionStart() {
        // The first session start reads Config on the thread pool. Later starts only refresh state
        // from connectivity.
        if (mState == SeldaRaSdk.STATE_NEEDS_INITIALIZATION) {
            setState(SeldaRaSdk.STATE_INITIALIZING);
            SeldaRaSdk.THREAD_POOL.submit(() -> {
                if (Config.get(mContext).offerwallEnabled) {
                    refreshState(true);
                } else {
                    // Closed first, so the disabled state is the last one set.
                    close(mOwner);
                    setState(SeldaRaSdk.STATE_DISABLED);
                }
            });
        } else {
            refreshState(false);
        }
        mInternet.addConnectivityCallback(this);
    }

    /**
     * With no current owner, this counts as a new opening: the click window is reset, a completion
     * check starts and the open is logged. An existing owner is just replaced. A fresh WebView is
     * built either way.
     */
    WebView open(OfferwallPresenter presenter) {
        if (mOwner == null) {
            mOfferChecker.onOfferwallOpened();
            // Cancels the previous tracking request so at most one is held.
            if (mOngoingLogOfferwallCall != null) {
                mOngoingLogOfferwallCall.cancel();
                mOngoingLogOfferwallCall = null;
            }
            mOngoingLogOfferwallCall = mTransport.getRetrofitService().trackOfferwallOpen();
            mOngoingLogOfferwallCall.enqueue(new Callback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    mOngoingLogOfferwallCall = null;
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    mOngoingLogOfferwallCall = null;
                }
            });
        }
        mOwner = presenter;
        return onCreateWebView();
    }

    public boolean removeCallback(OfferwallCallback listener) {
        return mCallbacks.remove(listener);
    }

    public void setBackgroundColor(int color) {
        mBackground = color;
    }

    public void setOfferCompletionPollingEnabled(boolean enabled) {
        mOfferChecker.setPollingEnabled(enabled);
    }

    /**
     * Implemented by the UI that shows the WebView. The routing in onOverrideUrlLoading and
     * onSeldaRaCallback calls it to leave the page or close.
     */
    public interface OfferwallPresenter {

        void close();

        boolean openFileChooser(ValueCallback<Uri[]> filePathCallback,
                                WebChromeClient.FileChooserParams fileChooserParams);

        void openPlayStore(String appId);

        void openUrl(Uri url);
    }

    /**
     * Moves every callback to the successor and cancels pending open-tracking. The presenter,
     * state and completion checker stay with this instance.
     */
    public void transferTo(Offerwall successor) {
        for (OfferwallCallback cb : mCallbacks) {
            successor.addCallback(cb);
        }
        mCallbacks.clear();
        if (mOngoingLogOfferwallCall != null) {
            mOngoingLogOfferwallCall.cancel();
            mOngoingLogOfferwallCall = null;
        }
    }
}
