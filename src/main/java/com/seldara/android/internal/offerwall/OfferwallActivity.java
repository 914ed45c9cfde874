package com.seldara.android.internal.offerwall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.seldara.android.internal.SeldaRaActivity;
import com.seldara.android.internal.SeldaRaSdk;

/**
 * Shows the offerwall's web page.
 */
public final class OfferwallActivity extends SeldaRaActivity implements Offerwall.OfferwallPresenter {
    private static final int FILE_CHOOSER_REQUEST = 1;

    private Offerwall mOfferwall;
    private WebView mWebView;
    private ValueCallback<Uri[]> mFileChooserCallback;

    public static void start(Context context) {
        Intent intent = new Intent(context, OfferwallActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOfferwall = SeldaRaSdk.get().getOfferWall();
        mWebView = mOfferwall.open(this);
        setContentView(mWebView);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mOfferwall.close(this);
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && mFileChooserCallback != null) {
            mFileChooserCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFileChooserCallback = null;
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public boolean openFileChooser(ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
        mFileChooserCallback = filePathCallback;
        startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
        return true;
    }

    @Override
    public void openPlayStore(String appId) {
        try {
            openUrl(Uri.parse("market://details?id=" + appId));
        } catch (ActivityNotFoundException e) {
            openUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
        }
    }

    @Override
    public void openUrl(Uri url) {
        startActivity(new Intent(Intent.ACTION_VIEW, url));
    }
}
