package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.R;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The summary opens while the book's cover has not been fetched (decoded as the device does). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryCoverTest {

    /**
     * NATIVE graphics decodes bitmaps for real, so the header must render with no cover fetched.
     */
    @Test
    public void summaryOpensWithoutTheCover() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID); // nothing asked for the cover yet
        viewer.findViewById(R.id.btn_index).performClick();
        device.run(300);
        // Child 0 of the summary list is the header holding the book's title.
        View header = ((ListView) viewer.findViewById(R.id.list_summary)).getChildAt(0);
        assertEquals("Viagem pelas Águas", ((TextView) header.findViewById(R.id.book_title)).getText().toString());
    }
}
