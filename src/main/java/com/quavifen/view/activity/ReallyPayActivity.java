/*
 * Loads a page whose address comes from the server settings into a WebView, under a toolbar with a
 * back arrow. A loading spinner is shown at start and hidden at full progress. Links stay inside
 * the WebView, and back steps through its history before closing. onDestroy empties, detaches and
 * destroys the view.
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

import app.reward.AppState;
import app.reward.ServerSettings;
import app.rewards.BaseActivity;
import util.Logger;

public class ReallyPayActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_really_pay);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.really_pay_screen_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.loading);

        // The spinner is made visible before loading begins. onProgressChanged hides it once
        // progress reaches 100.
        progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webView);

        ServerSettings config = AppState.getInstance().getConfig();
        // The address is read each time the screen is created, so it follows the current server
        // settings.
        String reallyPayUrl = config.getReallyPay();
        webView.loadUrl(reallyPayUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps navigation inside this
                // screen.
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
                if (newProgress == 100) {
                    // Only exactly 100 hides the spinner, and nothing here shows it again for
                    // later links.
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The content is blanked and the history cleared before the view is removed from its
            // parent and destroyed. The field is then nulled, so this block runs at most once.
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
            // When the WebView has no earlier page, finish is called and the key is still passed
            // to the superclass.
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
