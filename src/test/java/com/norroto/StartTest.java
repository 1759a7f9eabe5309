package com.norroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.norroto.activity.main.MainActivity;
import com.norroto.server.HttpServer;
import com.norroto.service.SsoAuthenticationService;

import host.Device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The application and MainActivity start as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsServerAndLoadsTheWebUiOnceAutoLoginWasTried() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NorrotoApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must point at MainActivity, so the launcher and the tests below start
        // the same activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Device device = new Device(null, null);
        MainActivity activity = device.launch(MainActivity.class, launch);

        String index = "http://127.0.0.1:" + HttpServer.getPort() + "/index.html";
        HttpURLConnection connection = (HttpURLConnection) new URL(index).openConnection();
        // The server already answers index.html once launch returns, even before the web view has
        // loaded anything.
        assertEquals(200, connection.getResponseCode());
        WebView webView = activity.findViewById(R.id.webview);
        // The web view loads only after auto-login has been tried, which is not part of launch, so
        // the test polls for up to 10 seconds.
        device.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        assertEquals(index, shadowOf(webView).getLastLoadedUrl());

        // An SSO answer that reaches the app started without a token changes nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SsoAuthenticationService.SSO_AUTHENTICATION));
        // One step lets the broadcast's receiver run before the URL is checked again.
        device.step();
        assertEquals(index, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadsTheWebUiFromALinkWithoutToken() throws Exception {
        Device device = new Device(null, null);
        // A link with no token must not stop the web UI from loading.
        MainActivity activity = device.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("norroto://sso")));
        WebView webView = activity.findViewById(R.id.webview);
        device.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        assertEquals("http://127.0.0.1:" + HttpServer.getPort() + "/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void storeOfVersionOneGainsEveryLaterUserField() throws Exception {
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "norroto.realm");
        // A User holding only login at schema version 1, written where the default Realm opens
        // norroto.realm.
        Files.write(store.toPath(), "{\"schemaVersion\":1,\"schema\":{\"User\":{\"login\":\"String\"}}}".getBytes(StandardCharsets.UTF_8));
        Realm.init(RuntimeEnvironment.getApplication());
        // Opening the default instance runs the migration. The rewritten file must then list the
        // json and ssoToken fields added after version 1.
        Realm.getDefaultInstance();
        String saved = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"json\"") && saved.contains("\"ssoToken\""));
    }
}
