/*
 * Calls the web view's device, application-launch and download bridges the way a page would, and
 * checks their answers. Before MainActivity is launched, Robolectric shadows fix the Wi-Fi MAC,
 * the OS release and the storage figures that the device bridge reports. The single test then
 * changes connectivity and app parameters between calls to see each answer follow. It exports a
 * diagnosis and inspects the shared zip. It launches a package with extras and asks whether
 * backend files exist. The order matters where the test drains recorded activity starts, so that
 * each intent it reads belongs to the call just made.
 */
package com.norroto.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.norroto.Fixture;
import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.activity.main.MainActivity;
import com.norroto.server.HttpServer;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The four bridges that the app's web view gives its pages, called as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {

    @Test
    public void bridgesAnswerThePage() throws Exception {
        Fixture.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // getDeviceId is expected to return this MAC from the Wi-Fi connection info.
        shadowOf(wifi).setMacAddress("3c:5a:b4:01:02:03");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Only Build.VERSION.RELEASE changes. The "API Level: 35" in the expected string therefore
        // comes from the SDK Robolectric runs, while "8.1" comes from this release.
        ShadowBuild.setVersionRelease("8.1.0");
        // Registers 76800 available blocks for the app's file folder. With Robolectric's default
        // 4096-byte block, 76800 × 4096 = 314,572,800 bytes = 300 × 1024 × 1024, which gives the
        // "300MB" below.
        ShadowStatFs.registerStats(NorrotoContext.getFileFolder(false), 100000, 76800, 76800);
        Device device = new Device(null, null);
        MainActivity main = device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        WebView webView = main.findViewById(R.id.webview);
        NativeDeviceExtension deviceBridge = (NativeDeviceExtension) shadowOf(webView).getJavascriptInterface("NativeDeviceExtension");
        NativeApplicationLaunchExtension launcher = (NativeApplicationLaunchExtension) shadowOf(webView).getJavascriptInterface("NativeApplicationLaunchExtension");
        NativeDownloadExtension download = (NativeDownloadExtension) shadowOf(webView).getJavascriptInterface("NativeDownloadExtension");

        assertEquals("3c:5a:b4:01:02:03", deviceBridge.getDeviceId());
        assertEquals(String.valueOf(HttpServer.getPort()), deviceBridge.getServerPort());
        assertTrue(deviceBridge.isOnline());
        // With no active network, isOnline has to turn false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(deviceBridge.isOnline());
        // A value put into the app parameters appears in the JSON the bridge returns.
        NorrotoContext.getAppParameters().put("turma", "6A");
        assertEquals("{\"turma\":\"6A\"}", deviceBridge.getAppParameters());
        assertEquals("300MB", deviceBridge.getAvailableSpace());
        assertEquals("Oreo v8.1, API Level: 35", deviceBridge.getOsVersion());

        // log runs logcat into diagnosis.txt and logfull.txt; exportDiagnosis shares both zipped through the FileProvider.
        deviceBridge.log("verificação");
        // log writes both files asynchronously, so the test waits until both exist.
        device.runUntil(() -> new File(NorrotoContext.getFilePath("diagnosis.txt")).exists() && new File(NorrotoContext.getFilePath("logfull.txt")).exists(), 5000);
        // Empties the queue of recorded activity starts, so the next intent read is the one
        // exportDiagnosis starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start left
        }
        deviceBridge.exportDiagnosis();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI under the app's provider authority, named
        // diagnostico_ followed by digits and ending in .zip.
        assertTrue(shared.toString(), shared.toString().matches("content://com\\.norroto\\.com\\.norroto\\.provider/files/diagnostico_\\d+\\.zip"));
        List<String> entries = new ArrayList<>();
        // The URI's last segment is the zip's file name in the app's files folder.
        try (ZipFile zip = new ZipFile(new File(app.getFilesDir(), shared.getLastPathSegment()))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // Exactly these two entries, in this order.
        assertEquals("[diagnosis.txt, logfull.txt]", entries.toString());
        // No temporary zip may remain in the public Documents folder after the export.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "diag_temp.zip").exists());

        // Launching an installed package (here the app itself) with the page's extras; false when not installed.
        assertTrue(launcher.launch(app.getPackageName(), "[{\"key\":\"turma\",\"value\":\"6A\"},{\"key\":\"aula\",\"value\":\"3\"}]"));
        // Runs pending main-looper work so the launch is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("6A", launched.getStringExtra("turma"));
        assertEquals("3", launched.getStringExtra("aula"));
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A package that is not installed gives false and starts nothing.
        assertFalse(launcher.launch("br.com.exemplo.naoinstalado", "[]"));

        // Whether a file exists on the backend.
        assertTrue(download.simpleDownloadFile("/ixvebex-theme/theme.css"));
        assertFalse(download.simpleDownloadFile("/ixvebex-theme/nada.css"));
    }
}
