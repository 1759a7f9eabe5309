/*
 * Tests the error-report screen from the page's bridge call to the files the backend keeps. One
 * test covers three sends in a fixed order: with only a title, which gives a validation toast;
 * with the backend stopped, which gives a connection toast; and after a restart, which succeeds
 * and is checked by reading the saved title, description and zip. The other test checks that the
 * up arrow closes the screen without sending. Both launch MainActivity on a Device and call
 * openSendReport through the web view's NativeViewExtension. They then step the device and take
 * the top activity as ReportError.
 */
package com.norroto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.norroto.Fixture;
import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.activity.main.MainActivity;
import com.norroto.webview.NativeViewExtension;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The page's "Relatar problema" opens ReportError, which sends title, description and a zip to the backend. */
@RunWith(RobolectricTestRunner.class)
public class ReportErrorTest {

    @Test
    public void sendsTheReportOnlyWithTitleAndDescription() throws Exception {
        // The reports folder of this backend start; it is asked for again after the restart
        // further down, where the saved report is looked for.
        File reports = Fixture.startBackend().getReportsDir();
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        // Launches with the package's launcher intent, the same way the home screen starts the
        // app.
        MainActivity main = device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Opens the app database before the report is made; the final check expects norroto.db
        // inside the report's zip.
        NorrotoContext.getWritableDatabase();
        WebView webView = main.findViewById(R.id.webview);
        ((NativeViewExtension) shadowOf(webView).getJavascriptInterface("NativeViewExtension")).openSendReport();
        // Steps the device so the activity start requested by openSendReport takes effect before
        // top() is read.
        device.step();
        ReportError report = (ReportError) device.top();

        ((EditText) report.findViewById(R.id.title)).setText("Página em branco");
        // Only the title is filled, so this send must be refused with a toast instead of going
        // out.
        shadowOf(report).clickMenuItem(R.id.action_send);
        device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Por favor, preencha título e descrição.", ShadowToast.getTextOfLatestToast());

        ((EditText) report.findViewById(R.id.description)).setText("O capítulo 2 abre sem texto & sem imagens");
        // The backend is stopped before the second send so the upload fails. The toast count
        // reaching 2 counts the earlier validation toast plus this one.
        Fixture.stopBackend();
        shadowOf(report).clickMenuItem(R.id.action_send);
        device.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000);
        assertEquals("Erro ao tentar enviar relatório, por favor, verifique sua conexão.", ShadowToast.getTextOfLatestToast());

        // A fresh start; getReportsDir is read from this start because the successful send goes to
        // it.
        reports = Fixture.startBackend().getReportsDir();
        shadowOf(report).clickMenuItem(R.id.action_send);
        // The screen finishing is taken as the sign that the send succeeded.
        device.runUntil(report::isFinishing, 10000);
        File[] saved = reports.listFiles();
        // Exactly one saved report shows that the two refused or failed attempts left nothing
        // behind.
        assertEquals(1, saved.length);
        // The accents and the "&" must come back unchanged, checking how title and description are
        // encoded on the way.
        assertEquals("Página em branco", new String(Files.readAllBytes(new File(saved[0], "title.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("O capítulo 2 abre sem texto & sem imagens", new String(Files.readAllBytes(new File(saved[0], "description.txt").toPath()), StandardCharsets.UTF_8));
        File[] zips = saved[0].listFiles((dir, name) -> name.endsWith(".zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // The entry list is the failure message, so a miss shows every name; endsWith allows a
        // folder prefix before each name.
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.endsWith("log.txt")));
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.endsWith("norroto.db")));
    }

    @Test
    public void upArrowLeavesWithoutSending() throws Exception {
        Fixture.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        MainActivity main = device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((NativeViewExtension) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("NativeViewExtension")).openSendReport();
        device.step();
        ReportError report = (ReportError) device.top();

        ((EditText) report.findViewById(R.id.title)).setText("Página em branco");
        ((EditText) report.findViewById(R.id.description)).setText("O capítulo 2 abre sem texto");
        // android.R.id.home is the action bar's up arrow.
        shadowOf(report).clickMenuItem(android.R.id.home);
        assertTrue(report.isFinishing());
        // Checked right after the click, with no device step. The progress bar still INVISIBLE is
        // the test's sign that no upload began.
        assertEquals(View.INVISIBLE, report.artifactProgressBar.getVisibility());
    }
}
