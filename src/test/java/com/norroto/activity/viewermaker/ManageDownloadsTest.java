/*
 * Opens the download screen twice, through the manage-download button on the first summary row.
 * The first time, it checks the download route for the book's friendly id and sends a
 * "refresh-publication" broadcast, which must produce exactly one new script. Then
 * popDownloadToViewer must return to the same viewer. The second time, the book's download unit is
 * removed before the pop, and the app must end on MainActivity as its only activity.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norroto.Fixture;
import com.norroto.R;
import com.norroto.activity.download.DownloadActivity;
import com.norroto.activity.main.MainActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manage downloads from the summary; the download page sends the viewer back, or closes it once nothing is left. */
@RunWith(RobolectricTestRunner.class)
public class ManageDownloadsTest {

    @Test
    public void downloadScreenReturnsToTheViewerOrClosesItWhenTheBookIsRemoved() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        manageDownloads(device, viewer);
        WebView page = device.top().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/index.html#!/download/" + Book.FRIENDLY_ID));
        // The script count is taken just before the broadcast. Checking +1 then shows that the
        // single broadcast produced exactly one script, whatever the page ran while loading.
        int scripts = Device.scripts(page).size();
        LocalBroadcastManager.getInstance(viewer).sendBroadcast(new Intent("refresh-publication").putExtra("publicationId", Book.ID));
        device.step();
        assertEquals(scripts + 1, Device.scripts(page).size()); // refreshPublication, once
        Fixture.call("action/popDownloadToViewer", null);
        device.runUntil(() -> device.top() == viewer, 5000);

        manageDownloads(device, viewer);
        // Removing the unit whose id is Book.ID before the pop is what changes the outcome from
        // going back to the viewer to closing it.
        Fixture.call("removeDownloadUnit?downloadUnitId=" + Book.ID, null);
        Fixture.call("action/popDownloadToViewer", null);
        device.runUntil(() -> device.top() instanceof MainActivity, 5000);
        // A count of one shows the viewer was finished, not merely covered by MainActivity.
        assertEquals(1, device.activities().size());
    }

    /**
     * Shared by both rounds: it opens the summary, lets the device run 300 before reading the
     * list's laid-out children, then clicks the button on row 0.
     */
    private static void manageDownloads(Device device, ViewerActivity viewer) throws InterruptedException {
        viewer.findViewById(R.id.btn_index).performClick();
        device.run(300);
        ((ListView) viewer.findViewById(R.id.list_summary)).getChildAt(0).findViewById(R.id.btn_manage_download).performClick();
        device.runUntil(() -> device.top() instanceof DownloadActivity, 5000);
    }
}
