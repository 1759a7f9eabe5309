/*
 * Checks that a new database has both search index tables, then searches from SearchActivity,
 * which opens on non-large screens. A refused query is answered with a toast and clears the list.
 * Clicking a hit on another page returns to the viewer at that page and sends NorrotoSearch so the
 * hit is highlighted there.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SearchView;

import com.norroto.R;
import com.norroto.activity.viewermaker.search.SearchActivity;
import com.norroto.database.NorrotoDatabase;
import com.norroto.search.entity.SearchItem;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search in the book in SearchActivity (phones); SearchPopupTest has the large screens' popup. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void freshDatabaseHasBothIndexTables() {
        // Both tables must exist in a new database before anything is searched.
        assertTrue(NorrotoDatabase.tableExists("tb_publicationpage"));
        assertTrue(NorrotoDatabase.tableExists("tb_publication_summary"));
    }

    @Test
    public void searchActivityGoesToTheHitThenHighlightsIt() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        viewer.findViewById(R.id.search).performClick();
        device.runUntil(() -> device.top() instanceof SearchActivity, 5000);
        SearchActivity search = (SearchActivity) device.top();
        SearchView query = search.findViewById(R.id.searchView);
        query.setQuery("ab", true);
        assertEquals(search.getString(R.string.search_charaters_not_allowed), ShadowToast.getTextOfLatestToast());

        query.setQuery("Rio", true);
        ListView results = search.findViewById(R.id.searchList);
        device.step();
        query.setQuery("ab", true); // refused: the list empties
        device.step();
        // The "Rio" results shown before are removed once "ab" is refused.
        assertEquals(0, results.getChildCount());
        query.setQuery("Rio", true);
        // Adapter position 3 is the fourth hit. Its page index must be 4, the page reached below.
        SearchItem fourth = (SearchItem) results.getAdapter().getItem(3);
        assertEquals(4, fourth.getPageIndex()); // "A vida de um rio. Um rio nasce...": the second on page 4
        shadowOf(results).performItemClick(3);
        Book.waitFor(device, viewer, Book.FILES_2 + "index_alu.html#pagina-4");
        // On page 4, loaded from FILES_2, the search call's second argument is '2'.
        assertEquals("window.NorrotoSearch(\"Rio\", '2')", Book.script(viewer, 0));
    }
}
