/*
 * Opens the configured account recovery page in a WebView and passes the user's profile, device
 * identifiers and balances as query parameters. JavaScript is enabled and links open in the same
 * view. The back key steps through page history before closing the screen, and a spinner shows
 * until the page reports full progress. onDestroy tears the WebView down and detaches it from its
 * parent.
 */
package com.quavifen.view.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import app.reward.AppState;
import app.reward.DeviceInfo;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import app.rewards.BaseActivity;
import util.Logger;

public class RecoverAccountActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recover_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.recover_account_screen_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::closeScreen);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The spinner stays visible until the chrome client sees progress 100.
        progressBar = findViewById(R.id.loading);

        progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webView);
        UserRewards user = AppState.getInstance().getUser();
        DeviceInfo device = AppState.getInstance().getDevice();
        ServerSettings config = AppState.getInstance().getConfig();

        // Query values are encoded so that characters like '&' or '#' cannot alter the request
        String params = "name=" + Uri.encode(String.valueOf(user.getFirstName()))
                + "&email=" + Uri.encode(String.valueOf(user.getEmail()))
                + "&ua=" + Uri.encode(String.valueOf(device.getUserAgent()))
                + "&userId=" + Uri.encode(String.valueOf(user.getId()))
                + "&invitation=" + Uri.encode(String.valueOf(user.getInvitation()))
                + "&uuid=" + Uri.encode(String.valueOf(device.getDeviceHash()))
                + "&androidId=" + Uri.encode(String.valueOf(device.getAndroidId()))
                + "&points=" + Uri.encode(String.valueOf(user.getPoints()))
                + "&money=" + Uri.encode(String.valueOf(user.getAvailableQian()))
                + "&rewardsNum=" + Uri.encode(String.valueOf(user.getRewardsNum()));
        // String.valueOf turns a null field into the text "null" before encoding, so every
        // parameter is always present; '?' is appended directly to the configured base.
        String recoverUrl = config.getRecover() + "?" + params;
        webView.loadUrl(recoverUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.debug("treasurehunt", "onProgressChanged " + newProgress);
                // Progress can be reported many times per page, and only the value 100 hides the
                // spinner.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blanking the content and clearing history come first; the view is removed from its
            // parent before destroy is called, and the field is nulled afterwards.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; on the first page it finishes the activity
        // and still passes the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This matches the click listener signature so it can be passed as a method reference.
     */
    private void closeScreen(View view) {
        finish();
    }
}
