/*
 * Drives login through the app's local server and MainActivity under Robolectric: each test
 * creates a Device, starts the test backend, and checks results through Fixture calls, the
 * WebView's shadow and NorrotoContext. Stopping the backend makes the app answer from its stored
 * user, so online and offline results are compared for the same user. The launch tests poll the
 * shadow WebView for the loaded URL or the evaluated script instead of reading it at once.
 */
package com.norroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.norroto.activity.main.MainActivity;
import com.norroto.managers.UserManager;
import com.norroto.server.HttpServer;

import host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;

/** Log in with a password (online and offline), SSO from a deep link, auto-login at start, log out. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    /**
     * The bookshelf route on the local server; the port is read on each call rather than kept in a
     * constant.
     */
    private static String bookshelf() {
        return "http://127.0.0.1:" + HttpServer.getPort() + "/index.html#!/bookshelf";
    }

    /**
     * Polls for at most 10000 ms until the WebView has loaded a URL, then returns that URL.
     */
    private static String loadedUrl(Device device, Activity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webview);
        device.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void logsInWithPasswordAndOfflineAgainstTheStoredUser() throws Exception {
        new Device(null, null);
        Fixture.startBackend();
        // A wrong password is refused with 401 while the backend is up.
        assertEquals(401, Fixture.login(Fixture.LOGIN, "Giz2023").status);
        Fixture.Answer online = Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        assertEquals(200, online.status);
        assertEquals("8C2C0CE9ADF8496A8F03BAEC75A43B0D", new JSONObject(online.body).getString("id"));

        // With the backend down, the same login is answered from the stored user and yields the
        // same id; a wrong password must then not succeed, whatever status it gets.
        Fixture.stopBackend();
        Fixture.Answer offline = Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        assertEquals(200, offline.status);
        assertEquals("8C2C0CE9ADF8496A8F03BAEC75A43B0D", new JSONObject(offline.body).getString("id"));
        assertNotEquals(200, Fixture.login(Fixture.LOGIN, "Giz2023").status);
    }

    @Test
    public void ssoDeepLinkLogsInAndHandsTheUserToThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startBackend();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("norroto://sso?token=cfaf5dd56291d2d4fdb0692607eedeb4"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        MainActivity activity = device.launch(MainActivity.class, link);
        WebView webView = activity.findViewById(R.id.webview);
        // Waits up to 10000 ms for the script that reports success; the user's login must appear
        // both in that script and in NorrotoContext.
        device.runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("onAuthenticationSuccess"), 10000);
        assertEquals(bookshelf(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("tiago.moreira"));
        assertEquals("tiago.moreira", NorrotoContext.getCurrentUserLogin());

        // The backend forgets the session: the catalogue logs in again with the SSO token.
        Fixture.stopBackend();
        Fixture.startBackend();
        assertEquals(3, Fixture.publications("", "{}", 1, 0, true, false).getInt("size"));
    }

    @Test
    public void storedUserLogsInAtStartOnlineAndOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        // What a new start of the app has forgotten: the current user and the backend's session.
        NorrotoContext.setCurrentUserInfo(null, null);
        NorrotoApplication.clearCookies();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // The first launch logs in online, which the non-empty cookie store confirms; the second,
        // with the backend stopped, must reach the bookshelf from the stored user alone.
        assertEquals(bookshelf(), loadedUrl(device, device.launch(MainActivity.class, launch)));
        assertEquals(Fixture.LOGIN, NorrotoContext.getCurrentUserLogin());
        assertFalse(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());

        Fixture.stopBackend();
        NorrotoContext.setCurrentUserInfo(null, null);
        assertEquals(bookshelf(), loadedUrl(device, device.launch(MainActivity.class, launch)));
        assertEquals(Fixture.LOGIN, NorrotoContext.getCurrentUserLogin());
    }

    @Test
    public void logoutEndsTheSessionAndTheAutoLogin() throws Exception {
        new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        assertEquals(200, Fixture.call("logout", null).status);
        // Logout clears both the current user and the auto-login user.
        assertNull(NorrotoContext.getCurrentUserLogin());
        assertNull(UserManager.findByAutoLogin());
        // Logging out again, with no auto-login user left, is fine too.
        assertEquals(200, Fixture.call("logout", null).status);
        // %7B%7D is an encoded {}; after logout the catalogue is refused with 401, with no user
        // left to log in with.
        assertEquals(401, Fixture.call("publications", "stringFilter=&categories=%7B%7D&startingPage=1&totalOfItems=0&forceUpdate=false&downloadStatus=false").status);
    }
}
