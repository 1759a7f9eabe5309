/*
 * Pages through the book using every route the viewer offers, and a second test checks the parsed
 * PublicationJson on its own. The navigation test answers the page's initMaker request, then moves
 * with the arrow buttons, page-side actions, a typed label, summary sections, the objects list and
 * the teacher view. It checks each URL it reaches. Pages 1 to 3 load from FILES_1 and page 5 from
 * FILES_2. The student view loads index_alu.html and the teacher view loads index_prof.html.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.Fixture;
import com.norroto.R;
import com.norroto.json.PublicationJson;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/** Open the MAKER book, page through it, go to a label, the summary and the teacher view. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

    @Test
    public void opensPagesThroughTheBookAndSwitchesToTheTeacherView() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        TextView label = viewer.findViewById(R.id.page);
        assertEquals("1", label.getText().toString());
        assertTrue(Device.scripts(viewer.findViewById(R.id.book)).contains("norroto.highlighter.load();"));

        // The page asks for its values once loaded.
        Fixture.call("action/initMaker", null);
        // The init script sent back must start with the current publication id. The assertion
        // after it passes the script as its message, so a failure shows the whole script.
        device.runUntil(() -> Book.script(viewer, 0).startsWith("norroto.currentPublicationId=\"" + Book.ID + "\""), 5000);
        assertTrue(Book.script(viewer, 0), Book.script(viewer, 0).contains("norroto.currentProfile=\"alu\";norroto.currentUser={id:\"8C2C0CE9ADF8496A8F03BAEC75A43B0D\", login: \"helena.prado\"}"));

        viewer.findViewById(R.id.prev_page).performClick();
        // Previous on page 1 does not navigate; it only shows the book_first_page toast.
        assertEquals(viewer.getString(R.string.book_first_page), ShadowToast.getTextOfLatestToast());
        device.step(); // clicks are debounced until the looper turns
        viewer.findViewById(R.id.next_page).performClick();
        Book.waitFor(device, viewer, Book.FILES_1 + "index_alu.html#pagina-2");
        // nextPage and previousPage are asked for by the page itself, not by the viewer's buttons,
        // yet they must move the viewer and its page label in the same way.
        Fixture.call("action/nextPage", null);
        Book.waitFor(device, viewer, "#pagina-3");
        Fixture.call("action/previousPage", null);
        Book.waitFor(device, viewer, "#pagina-2");
        assertEquals("2", label.getText().toString());

        label.setText("5");
        viewer.findViewById(R.id.goToPage).performClick();
        // Label 5 resolves to a page in FILES_2, so a typed label can cross into a different
        // download unit.
        Book.waitFor(device, viewer, Book.FILES_2 + "index_alu.html#pagina-5");
        label.setText("55");
        viewer.findViewById(R.id.goToPage).performClick();
        // A label the book does not have gives page_not_found and leaves the page as it is.
        assertEquals(viewer.getString(R.string.page_not_found), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.btn_index).performClick();
        device.run(300);
        ListView summary = viewer.findViewById(R.id.list_summary);
        View header = summary.getChildAt(0);
        assertEquals("Viagem pelas Águas", ((TextView) header.findViewById(R.id.book_title)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.cover)).getDrawable());
        // The summary header shows the teacher view group. Its button is clicked later to switch
        // views.
        assertEquals(View.VISIBLE, header.findViewById(R.id.teacherViewGroup).getVisibility());
        shadowOf(summary).performItemClick(3); // "A chuva volta ao chão", page 3
        Book.waitFor(device, viewer, Book.FILES_1 + "index_alu.html#pagina-3");

        viewer.findViewById(R.id.btn_index).performClick();
        // The objects button switches the same list to the book's media, so item 1 now stands for
        // a media entry rather than a section.
        header.findViewById(R.id.btn_objects).performClick();
        device.run(300);
        shadowOf(summary).performItemClick(1); // the video on page 2
        device.runUntil(() -> "2".equals(label.getText().toString()), 5000);
        // A media entry moves to its page but ends the URL with the media's anchor instead of a
        // #pagina one.
        assertTrue(Book.url(viewer).endsWith(Book.FILES_1 + "index_alu.html#/midia-nuvem"));

        header.findViewById(R.id.btn_teacher_view).performClick();
        // The teacher view keeps page 2 and swaps only the profile file.
        Book.waitFor(device, viewer, Book.FILES_1 + "index_prof.html#pagina-2");
        viewer.findViewById(R.id.btn_index).performClick();
        device.run(300);
        ImageView teacherStatus = summary.getChildAt(0).findViewById(R.id.teacher_status);
        // After the switch, the header's teacher status shows img_on.
        assertEquals(R.drawable.img_on, shadowOf(teacherStatus.getBackground()).getCreatedFromResId());
    }

    @Test
    public void parsedBookFindsLabelsKeepsUrlsAndSerializes() throws Exception {
        // A page template whose label, pageIndex and url are filled by String.format. Single
        // quotes keep the literal readable and are turned into double quotes before parsing.
        String page = "{'downloadUnit':'U','label':'%d','pageIndex':%d,'url':'p%d.html','profiles':[{'url':'x.html'}]}";
        PublicationJson book = new PublicationJson(("{'id':'A','versionId':'V','friendlyId':'f','title':'T','hasPages':false,"
                + "'sections':[{'id':'s','title':'S','pageIndex':1}],'medias':[{'title':'M','type':{'id':7},'page':2,'url':'m'}],'pages':["
                + String.format(page, 1, 1, 1) + "," + String.format(page, 2, 2, 2) + "]}").replace('\'', '"'));
        // Both pages belong to unit "U", which is set as the current download unit before the
        // label lookup.
        book.setCurrentDownloadUnitId("U");
        // The label "2,1" must resolve to the page with pageIndex 2.
        assertEquals(2, book.fromPageLabel("2,1").getPageIndex());
        // The page keeps its own url "p1.html", not the url "x.html" of its profile entry.
        assertEquals("p1.html", book.getPages().get(0).getUrl());
        // ObjectOutputStream throws NotSerializableException if any object reached from the book
        // cannot be serialized, so finishing without an error is the check.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(book);
    }
}
