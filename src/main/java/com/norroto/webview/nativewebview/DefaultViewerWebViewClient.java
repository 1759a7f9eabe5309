package com.norroto.webview.nativewebview;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Web view client of the book viewer: every finished page is announced as "on-page-change" with
 * the page's "url", which the viewer maps back to a publication page.
 */
public class DefaultViewerWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Intent intent = new Intent("on-page-change");
        intent.putExtra("url", url);
        // Broadcast only within this app's process, using the view's own context; receivers
        // registered through the system never see it.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }
}
