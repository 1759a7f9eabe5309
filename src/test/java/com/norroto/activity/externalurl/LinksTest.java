/*
 * Checks how links leave the app. The server's action/openExternalLink starts a VIEW intent. The
 * main web view keeps pages of the local server and hands any other URL to a custom tab.
 * ExternalUrlActivity loads the URL given in its url extra.
 */
package com.norroto.activity.externalurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norroto.Fixture;
import com.norroto.R;
import com.norroto.activity.main.MainActivity;
import com.norroto.server.HttpServer;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links out of the app: the page's openExternalLink, a link the web UI follows, ExternalUrlActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void linksOpenOutsideOrInTheInAppBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        MainActivity main = device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Drains the activities started during launch, so the checks below see only this test's
        // intents.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start left
        }

        // The URL arrives percent-encoded, and the started intent must carry it decoded.
        Fixture.call("action/openExternalLink?url=https%3A%2F%2Fexample.org%2Fmapa", null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/mapa", view.getDataString());

        // The main web view keeps the local server's pages and hands any other link to the in-app browser (custom tab).
        WebView webView = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the web view loads the local page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:" + HttpServer.getPort() + "/index.html#!/bookshelf"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // True means the web view does not load the URL. After the looper runs, an intent with the
        // custom tabs session extra is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/ajuda"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.org/ajuda", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        ExternalUrlActivity external = device.launch(ExternalUrlActivity.class,
                new Intent(app, ExternalUrlActivity.class).putExtra("url", "https://example.org/video"));
        // The activity's only web view is looked up from its decor view and must have loaded the
        // url extra.
        assertEquals("https://example.org/video", shadowOf(Device.webViews(external.getWindow().getDecorView()).get(0)).getLastLoadedUrl());
    }
}
