/*
 * Opens the selection bar through action/showSelectionBar in three ways. The first is a new
 * selection, which sends highlight() and, when the bar hides, cleanRanges(). The second is a tap
 * on an existing highlight that passes an annotation, which lets the highlight be removed by its
 * id. The third is the same tap with showCommentView=true, which opens CommentHighlightActivity
 * filled from the annotation. On the comment screen the test rejects a text that is not a link,
 * saves a valid one with a new semantics value, and checks the JSON the viewer passes back to the
 * page.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.norroto.Fixture;
import com.norroto.R;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The page's selection bar, highlight, delete, and a comment edited in CommentHighlightActivity. */
@RunWith(RobolectricTestRunner.class)
public class HighlightTest {

    @Test
    public void selectionBarHighlightsDeletesAndComments() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        View bar = viewer.findViewById(R.id.highlight_top_bar);

        Fixture.call("action/showSelectionBar", null); // a new selection
        device.runUntil(() -> bar.getVisibility() == View.VISIBLE, 5000);
        // A new selection has no annotation, so the bar shows without its delete button.
        assertEquals(View.GONE, viewer.findViewById(R.id.delete_highlight).getVisibility());
        viewer.findViewById(R.id.highlight).performClick();
        assertEquals("norroto.highlighter.highlight();", Book.script(viewer, 0));
        Fixture.call("action/hideSelectionBar", null);
        device.runUntil(() -> bar.getVisibility() == View.GONE, 5000);
        assertEquals("norroto.highlighter.cleanRanges();", Book.script(viewer, 1));

        // The annotation JSON is URL-encoded so its braces, quotes and spaces survive as one query
        // parameter. Its id "h7" is the argument that removeCurrentHighlight must receive later.
        String annotation = URLEncoder.encode("{\"id\":\"h7\",\"note\":\"Rever\",\"semantics\":\"doubt\",\"link\":\"exemplo.com.br\"}", "UTF-8");
        Fixture.call("action/showSelectionBar?annotation=" + annotation, null); // a tap on a highlight
        device.runUntil(() -> bar.getVisibility() == View.VISIBLE, 5000);
        viewer.findViewById(R.id.delete_highlight).performClick();
        assertEquals("norroto.highlighter.removeCurrentHighlight(\"h7\")", Book.script(viewer, 0));

        Fixture.call("action/showSelectionBar?showCommentView=true&annotation=" + annotation, null);
        device.runUntil(() -> device.top() instanceof CommentHighlightActivity, 5000);
        CommentHighlightActivity comment = (CommentHighlightActivity) device.top();
        // When the comment screen opens, the viewer first asks the page to highlight, with the
        // argument true.
        assertEquals("norroto.highlighter.highlight(true)", Book.script(viewer, 0));
        assertEquals("Rever", ((EditText) comment.findViewById(R.id.comment)).getText().toString());
        // The annotation's semantics "doubt" selects the matching radio button.
        assertTrue(((RadioButton) comment.findViewById(R.id.doubt)).isChecked());
        EditText link = comment.findViewById(R.id.link);
        assertEquals("exemplo.com.br", link.getText().toString());
        // A text with spaces is refused as a link, and openLink shows the invalid_url toast
        // instead of opening anything.
        link.setText("não é um link");
        comment.findViewById(R.id.openLink).performClick();
        assertEquals(comment.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        device.step(); // clicks are debounced until the looper turns

        link.setText("exemplo.com.br/agua");
        // Choosing the explanation radio changes the semantics sent back to "clarification".
        comment.findViewById(R.id.explanation).performClick();
        comment.findViewById(R.id.save_comment).performClick();
        device.runUntil(() -> device.top() == viewer, 5000);
        // The result is the note text, the new semantics and the new link as JSON, with "/"
        // escaped as "\/". That JSON is then quoted again as a JavaScript string argument, which
        // is why the quotes are escaped twice.
        assertEquals("norroto.highlighter.onCommentResult(\"{\\\"semantics\\\":\\\"clarification\\\",\\\"text\\\":\\\"Rever\\\",\\\"link\\\":\\\"exemplo.com.br\\/agua\\\"}\");",
                Book.script(viewer, 2));
        // Saving the comment also closes the selection bar.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
