/*
 * Downloads a unit whose page.pdf is stored encrypted. The test asks action/openExternalPdf to
 * open it and checks the ACTION_VIEW intent: a PDF type, a read grant, and a content URI for a
 * copy in the app's files folder that starts with "%PDF". It then makes starting an unresolved
 * activity fail and checks the toast saying no PDF reader was found.
 */
package com.norroto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norroto.Fixture;
import com.norroto.NorrotoContext;

import host.Device;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** action/openExternalPdf hands a decrypted copy of a unit's PDF to a PDF viewer, or says there is none. */
@RunWith(RobolectricTestRunner.class)
public class OpenExternalPdfTest {

    /**
     * The unit's folder id, used both to find its files and in the action's folderId parameter.
     */
    private static final String UNIT_FILE = "92B62D1DB3BE00213E4F56B1257E2194";

    @Test
    public void sharesTheDecryptedPdfWithAViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startLoggedIn(device);
        Fixture.download(device, "atlas-do-bairro", "C1D48702595B09D5A095D98403663B48", "D3D8091535B0849BE0E3FBDC7E2771AF");
        // The stored file does not start with "%PDF", so it is kept in a form that a viewer could
        // not read as it is.
        assertEquals("LumC", head(new File(NorrotoContext.getFilePath(UNIT_FILE), "2/page.pdf")));
        // Drains every activity already started, so the next read returns the one started by the
        // action.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start left
        }

        Fixture.call("action/openExternalPdf?file=2/page.pdf&folderId=" + UNIT_FILE, null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI path repeats the file parameter under /files/.
        assertEquals("content://com.norroto.com.norroto.provider/files/2/page.pdf", view.getData().toString());
        // The copy handed to the viewer is written under getFilesDir at the same relative path,
        // and it starts with the PDF signature.
        assertEquals("%PDF", head(new File(app.getFilesDir(), "2/page.pdf")));

        // Robolectric now throws ActivityNotFoundException when no installed activity resolves the
        // intent, so the action takes its no-reader path.
        shadowOf(app).checkActivities(true);
        Fixture.call("action/openExternalPdf?file=2/page.pdf&folderId=" + UNIT_FILE, null);
        // The toast is posted, so the looper must turn once before it can be read.
        device.step();
        assertEquals("Não foi encontrando nenhum app para ler PDFs, por favor, instale o leitor e tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads at most the first four bytes and decodes them as ISO-8859-1, one character per byte,
     * so any byte value compares as text.
     */
    private static String head(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.toString(IOUtils.toByteArray(in, 4), "ISO-8859-1");
        }
    }
}
