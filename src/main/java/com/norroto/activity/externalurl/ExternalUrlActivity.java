/*
 * Shows the URL from the "url" extra in a web view that fills the activity and has a transparent
 * background.
 */
package com.norroto.activity.externalurl;

import android.app.Activity;
import android.os.Bundle;

import com.norroto.webview.nativewebview.NorrotoWebView;

/**
 * This activity simply opens a url on a webview.
 */
public class ExternalUrlActivity extends Activity {
    private NorrotoWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        String url = extras.getString("url");

        webView = new NorrotoWebView(this);
        // 0x00FFFFFF has an alpha of 0, so the background is fully transparent.
        webView.setBackgroundColor(0x00FFFFFF);
        webView.loadUrl(url);
        setContentView(webView);
    }
}
