/*
 * Shows a stored HTML5 package, chosen by the "fileId" extra, in a title-less web view served by
 * the local HTTP server, and prefers an index page specific to the "profile" extra.
 */
package com.norroto.activity.html5;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norroto.NorrotoContext;
import com.norroto.server.HttpServer;
import com.norroto.webview.nativewebview.NorrotoWebView;

import java.io.File;

public class Html5ViewActivity extends Activity {

    private NorrotoWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before any content is set, so it comes before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        String fileId = getIntent().getExtras().getString("fileId");
        String profile = getIntent().getExtras().getString("profile");

        // For profile "tablet" the candidate is "index_tablet.html"; a null profile yields
        // "index_null.html".
        String indexFileName = "index_" + profile + ".html";

        File destination = new File(NorrotoContext.getFilePath(fileId));

        File indexFile = new File(destination, indexFileName);

        // When the profile page is not in the package's folder, the generic index.html is served
        // instead.
        if (!indexFile.exists()) {
            indexFileName = "index.html";
        }

        // The page is fetched through the local server, for example
        // /file/<fileId>/index_tablet.html on 127.0.0.1.
        String url= "http://127.0.0.1:" + HttpServer.getPort() + "/file/" + fileId + "/" + indexFileName;

        webView = new NorrotoWebView(this);
        webView.loadUrl(url);

        setContentView(webView);
    }
}
