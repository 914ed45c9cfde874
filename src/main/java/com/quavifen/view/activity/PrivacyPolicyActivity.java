/*
 * Shows a fixed policy page in a WebView under a toolbar with a back arrow, and hides the spinner
 * when loading reaches 100. Links open inside the same WebView. The back key steps through its
 * history before closing the screen. onDestroy empties and detaches the view before destroying it.
 */
package com.quavifen.view.activity;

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

import app.rewards.BaseActivity;
import util.Logger;

public class PrivacyPolicyActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private static String policyUrl = "https://static.appmaker.example/treasurehunt/privacy_policy.html";

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.common_privacy_policy);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.loading);

        webView = findViewById(R.id.webView);
        webView.loadUrl(policyUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps every link inside this
                // WebView instead of passing it to another app.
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
                // Only a progress of exactly 100 hides the spinner. This class never shows it
                // again for later link loads.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The null check, together with nulling the field afterwards, makes a second teardown do
        // nothing. The page is blanked and its history cleared before the view is removed from its
        // parent and destroyed.
        if (webView != null) {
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves through the WebView history when it can. Otherwise the screen finishes
            // and the key still goes on to the superclass.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
