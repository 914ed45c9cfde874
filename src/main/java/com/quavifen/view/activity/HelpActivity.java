/*
 * Contact screen that loads the configured contact page in a WebView and passes the user's name,
 * email, ids, device details and balances as query parameters. A progress bar stays visible until
 * the page reports 100 percent. Links open inside the same WebView, and the back key walks the
 * WebView history before it closes the screen. onDestroy empties, detaches and destroys the
 * WebView before the activity finishes tearing down.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import app.rewards.BaseActivity;

import app.reward.AppState;
import app.reward.DeviceInfo;
import app.reward.ServerSettings;
import app.reward.UserRewards;

import util.Logger;

// 帮助
public class HelpActivity extends BaseActivity {

	private ProgressBar loadingBar;
	private WebView webView;

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		setContentView(R.layout.activity_help);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.contact_screen_title);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		loadingBar = findViewById(R.id.loading);
		loadingBar.setVisibility(View.VISIBLE);

		webView = findViewById(R.id.webViewContactUs);
		UserRewards user = AppState.getInstance().getUser();
		DeviceInfo device = AppState.getInstance().getDevice();
		ServerSettings config = AppState.getInstance().getConfig();
		// Text values are URL encoded, so a value containing & or = keeps the query string.
		String params = "name=" + Uri.encode(user.getFirstName()) + "&email=" + Uri.encode(user.getEmail())
				+ "&ua=" + Uri.encode(device.getUserAgent()) + "&userId=" + Uri.encode(user.getId())
				+ "&invitation=" + Uri.encode(user.getInvitation()) + "&uuid=" + device.getDeviceHash()
				+ "&androidId=" + Uri.encode(device.getAndroidId()) + "&points=" + user.getPoints()
				+ "&money=" + user.getAvailableQian() + "&rewardsNum=" + user.getRewardsNum();
		// The parameters go after a literal "?", so the contact address becomes that address
		// followed by ?name=...&email=... and so on.
		String url = config.getContactUs() + "?" + params;
		webView.loadUrl(url);

		// Loading the URL here and returning true keeps every navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Logger.debug("treasurehunt", "onProgressChanged " + newProgress);
				// The bar is hidden only at exactly 100, so a page that stalls below that keeps it
				// showing.
				if (newProgress == 100) {
					loadingBar.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The content is blanked and the history cleared, then the view is removed from its
			// parent so destroy runs on a detached WebView.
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
			// Back first moves through the page history; when there is none left, the activity
			// finishes.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
