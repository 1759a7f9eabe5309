/*
 * Searches from the popup shown on large screens. A two-letter query is refused with a toast. The
 * query "agua" sends NorrotoSearch for the current page. The next-hit button moves to page 2,
 * where the same search is sent again. A refused query sent later clears the hit list.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.norroto.R;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Search in the book in the popup of large screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class SearchPopupTest {

    @Test
    public void popupHighlightsAHitHereAndGoesToOneOnAnotherPage() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        viewer.findViewById(R.id.search_large).performClick();
        View popup = viewer.searchPopupWindow.getContentView();
        SearchView query = popup.findViewById(R.id.searchView);
        query.setQuery("ab", true);
        // "ab" is refused before any search runs, with the search_charaters_not_allowed toast.
        assertEquals(viewer.getString(R.string.search_charaters_not_allowed), ShadowToast.getTextOfLatestToast());

        query.setQuery("agua", true); // hits on pages 1, 2, 5 and 6
        device.step();
        // The second argument is '1' on both page 1 and page 2 here. In SearchTest it is '2' after
        // reaching page 4.
        assertEquals("window.NorrotoSearch(\"agua\", '1')", Book.script(viewer, 0));
        popup.findViewById(R.id.nextSearchItem).performClick();
        Book.waitFor(device, viewer, Book.FILES_1 + "index_alu.html#pagina-2");
        // After the move, the search is sent again so the hit is shown on the new page.
        assertEquals("window.NorrotoSearch(\"agua\", '1')", Book.script(viewer, 0));

        query.setQuery("ab", true); // refused: the list empties
        device.step();
        // A refused query empties the list, so no earlier hits are left on screen.
        assertEquals(0, ((ListView) popup.findViewById(R.id.searchList)).getChildCount());
    }
}
