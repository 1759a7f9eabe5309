/*
 * Drives the draw popup of an opened book from start to finish on a large screen. The test first
 * checks the draw.init call the page gets, then waits for the page to make the draw button
 * clickable and opens the popup. It clicks each tool row by row and compares the JavaScript call
 * the viewer sends against what the row expects. After turning to page 2, it checks that the new
 * init call carries the colour, width and tool chosen here. Last, it checks that no new "pool-"
 * thread was left running.
 */
package com.norroto.activity.viewermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.norroto.Fixture;
import com.norroto.R;

import host.Device;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The draw popup's tools, colours, strokes and text settings reach norroto.draw and carry over to the next page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DrawTest {

    @Test
    public void drawPopupDrivesThePageDrawing() throws Exception {
        Device device = new Device(null, null);
        ViewerActivity viewer = Book.open(device, Book.ID);
        // The first page's init call holds the starting choices: colour "#F4C946", line width "3"
        // and tool "pick". The check at the end of the test looks for the same call on page 2,
        // carrying the values chosen in the popup instead.
        assertTrue(Device.scripts(viewer.findViewById(R.id.book)).contains(
                "setTimeout(function(){norroto.draw.init(\"#F4C946\", \"3\", \"pick\", 'portrait');}, 1000);"));
        // Live threads are recorded before the popup is first shown, so the final check counts
        // only threads started by what follows.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        View drawButton = viewer.findViewById(R.id.btn_draw);
        // The button stays disabled until the page reports that its draw.init has run, so a click
        // here would do nothing.
        assertFalse(drawButton.isClickable());
        Fixture.call("action/enableDrawButton", null); // once the page's draw.init has run
        device.runUntil(drawButton::isClickable, 5000);
        drawButton.performClick();
        assertTrue(viewer.drawPopupWindow.isShowing());
        // Opening the popup is itself a script call; enable() must be sent before any tool call is
        // checked.
        assertEquals("norroto.draw.enable();", Book.script(viewer, 0));

        View tools = viewer.drawPopupWindow.getContentView();
        // Each row holds a view id and the script that clicking it must send. A null script marks
        // a click that opens the colour or stroke panel, and the next row clicks a button found in
        // the same content view. The rows choose red "#FF0000", width "8" and tool "square". Page
        // 2's init expects "square", so the later undo, redo, text and erase clicks do not replace
        // the tool that carries over.
        Object[][] steps = {
            {R.id.square, "norroto.draw.useTool(\"square\")"},
            {R.id.color, null},
            {R.id.color_btn_4, "norroto.draw.useColor(\"#FF0000\")"},
            {R.id.stroke, null},
            {R.id.stroke4, "norroto.draw.useLineWidth(\"8\")"},
            {R.id.undo, "norroto.draw.useTool(\"undo\")"},
            {R.id.redo, "norroto.draw.useTool(\"redo\")"},
            {R.id.textDraw, "norroto.draw.useTool(\"text\")"},
            {R.id.text_color_btn_7, "norroto.draw.useTextColor(\"#0072BC\")"},
            {R.id.erase, "norroto.draw.useTool(\"erase\")"},
            {R.id.delete, "norroto.draw.clearAll()"},
            {R.id.closeDraw, "norroto.draw.disable()"},
        };
        for (Object[] step : steps) {
            device.step(); // clicks are debounced until the looper turns
            tools.findViewById((Integer) step[0]).performClick();
            device.step();
            // When a click leaves an AlertDialog showing, its positive button is pressed and the
            // looper turned before the script is compared. The expected call is therefore the one
            // sent after confirming.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                device.step();
            }
            // Rows with a null script only open a panel, so there is nothing to compare.
            if (step[1] != null) {
                assertEquals(step[1], Book.script(viewer, 0));
            }
        }
        ((SeekBar) tools.findViewById(R.id.opacity)).setProgress(40);
        device.step();
        assertEquals("norroto.draw.useTextOpacity(\"40\")", Book.script(viewer, 0));

        viewer.findViewById(R.id.next_page).performClick();
        Book.waitFor(device, viewer, "#pagina-2");
        // A new page disables the draw button again until that page's own init has run.
        assertFalse(drawButton.isClickable());
        assertTrue(Device.scripts(viewer.findViewById(R.id.book)).contains(
                "setTimeout(function(){norroto.draw.init(\"#FF0000\", \"8\", \"square\", 'portrait');}, 1000);"));
        // The popup, its stroke panel and the viewer start no thread each time they are shown.
        assertEquals(Collections.emptyList(), Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).collect(Collectors.toList()));
    }
}
