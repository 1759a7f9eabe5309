/*
 * Opens the book with only CHAPTER_1 downloaded and reaches chapter 2 in three ways. A typed label
 * gives page_not_available. A summary row gives a toast naming the missing part. nextPage from
 * page 3 gives a dialog whose positive button opens the download screen. Once chapter 2 is
 * downloaded, openMakerPublication with label 4 must bring back the same viewer, opened at that
 * page from FILES_2.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norroto.Fixture;
import com.norroto.R;
import com.norroto.activity.download.DownloadActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** With chapter 2 not downloaded, its pages give their messages and the download screen. */
@RunWith(RobolectricTestRunner.class)
public class NotDownloadedTest {

    @Test
    public void offersTheDownloadScreenAndOpensTheChapterItDownloads() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.CHAPTER_1);
        TextView label = viewer.findViewById(R.id.page);
        label.setText("5");
        viewer.findViewById(R.id.goToPage).performClick();
        // The label exists but its chapter is missing, so the toast is page_not_available, not the
        // page_not_found given for an unknown label.
        assertEquals(viewer.getString(R.string.page_not_available), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.btn_index).performClick();
        device.run(300);
        shadowOf((ListView) viewer.findViewById(R.id.list_summary)).performItemClick(4);
        assertEquals("Parte Capítulo 2 – Rios, lagos e mares não baixada.", ShadowToast.getTextOfLatestToast());

        label.setText("3");
        viewer.findViewById(R.id.goToPage).performClick();
        // Page 3 is the last page loaded from chapter 1's files, so nextPage from there crosses
        // into chapter 2.
        Book.waitFor(device, viewer, "#pagina-3");
        Fixture.call("action/nextPage", null);
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.access_chapters_not_downloaded), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must open DownloadActivity on the book's download route.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.runUntil(() -> device.top() instanceof DownloadActivity, 5000);
        WebView downloadPage = device.top().findViewById(R.id.webview);
        assertTrue(shadowOf(downloadPage).getLastLoadedUrl().endsWith("/index.html#!/download/" + Book.FRIENDLY_ID));

        // The download page downloads chapter 2, then opens it at its first page.
        Fixture.download(device, Book.FRIENDLY_ID, Book.ID, Book.CHAPTER_2);
        // The label query parameter chooses the page to open, here 4, the first of chapter 2.
        Fixture.call("action/openMakerPublication?friendlyId=" + Book.FRIENDLY_ID + "&userId=x&label=4", null);
        Book.waitFor(device, viewer, Book.FILES_2 + "index_alu.html#pagina-4");
        // The viewer that was opened first comes back to the top, not a new one.
        assertEquals(viewer, device.top());
    }
}
