/*
 * Checks what the app's own HTTP server answers besides its web UI. Each test starts the app
 * through a Device and BackendServer through Fixture, logs in through the app's server, then calls
 * the server's paths and compares the answers with the files under stubs/backend/data. Those are
 * the same files BackendServer serves, so an equal byte array shows the app passed the content on
 * unchanged. The last test swaps BackendServer for a small JDK HttpServer on the same port, so it
 * controls when the backend answers 401.
 */
package com.norroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import br.com.ixvebex.cryptoapi.Crypto;

import com.sun.net.httpserver.HttpServer;

import host.Device;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/** What the app's server serves besides the web UI: covers, downloaded files, mapping, search, the backend proxy. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * PDF is passed as both the publication id and the unit id, which downloads the whole
     * publication. PAGES is the folder its pages are stored under, both on disk and in the
     * server's file/ and mapping/ paths.
     */
    private static final String PDF = "C1D48702595B09D5A095D98403663B48";
    private static final String PAGES = "92B62D1DB3BE00213E4F56B1257E2194";
    /**
     * This relative path resolves against the working directory. It is the folder
     * Fixture.startBackend() serves, so original() reads exactly what the backend hands out.
     */
    private static final String DATA = "stubs/backend/data/";

    /**
     * Runs after every test, failing ones included, so that this test's queue thread stops before
     * the next test starts another app.
     */
    @After
    public void endApp() {
        Fixture.stopDownloadQueue();
    }

    private static byte[] original(String path) throws Exception {
        return Files.readAllBytes(new File(DATA + path).toPath());
    }

    @Test
    public void servesCoversDecryptedFilesMappingAndSearch() throws Exception {
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        // A page size of 0 with forceUpdate true only makes the app refresh its catalogue from the
        // backend before the count below.
        Fixture.publications("", "{}", 1, 0, true, false);
        // A call with only the categories filter falls back to the server's defaults for the other
        // fields, and its size counts all 3 publications.
        assertEquals(3, new JSONObject(Fixture.call("publications", "categories=%7B%7D").body).getInt("size"));
        // The cover path is cover/<cover file id>/<publication id>, and the bytes must equal the
        // PNG in the backend data.
        assertArrayEquals(original("files/3D925F73BA04705839703A7E44376CA6.png"), Fixture.call("cover/3D925F73BA04705839703A7E44376CA6/" + PDF, null).bytes);

        Fixture.call("downloadDownloadUnit?downloadUnitId=" + PDF + "&publicationId=" + PDF, null);
        Fixture.waitUntilDownloaded(device, "atlas-do-bairro", PDF);
        // The stored page is encrypted on disk, yet file/ below answers the plain original bytes,
        // so the server decrypts as it serves.
        assertTrue(new Crypto().isEncrypted(new File(NorrotoContext.getFilePath(PAGES), "1/page.pdf")));
        byte[] page = original("files/" + PAGES + "/1/page.pdf");
        assertArrayEquals(page, Fixture.call("file/" + PAGES + "/1/page.pdf", null).bytes);
        // The Range header is inclusive, so bytes=100-199 is 100 bytes. That equals
        // copyOfRange(page, 100, 200), whose end index is exclusive, in a 206 answer.
        Fixture.Answer part = Fixture.call("file/" + PAGES + "/1/page.pdf", null, "bytes=100-199");
        assertEquals(206, part.status);
        assertArrayEquals(Arrays.copyOfRange(page, 100, 200), part.bytes);
        assertArrayEquals(original("files/" + PAGES + "/1/coord.txt"), Fixture.call("mapping/" + PAGES + "/1", null).bytes);

        // doSearch/<publication id>/<term> answers a JSON array of hits, with pageIndex given as a
        // string.
        JSONArray found = new JSONArray(Fixture.call("doSearch/" + PDF + "/coreto", null).body);
        assertEquals(1, found.length());
        assertEquals("1", found.getJSONObject(0).getString("pageIndex"));
    }

    @Test
    public void proxiesTheBackendLoggingInAgainWhenItForgotTheSession() throws Exception {
        new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        // A fresh BackendServer replaces the one that saw the login. The proxied calls below must
        // still succeed against a server that has not seen it.
        Fixture.stopBackend();
        Fixture.startBackend();

        Fixture.Answer requested = Fixture.call("api/provisioning/requestPublication/" + PDF, null);
        assertEquals(200, requested.status);
        assertEquals("REQUESTED", new JSONObject(requested.body).getString("status"));
        // The ixvebex/ prefix reaches the same backend API, and ixvebex-theme/ serves the
        // backend's theme folder.
        assertEquals(200, Fixture.call("ixvebex/api/provisioning/requestPublication/" + PDF, null).status);
        assertArrayEquals(original("theme/theme.css"), Fixture.call("ixvebex-theme/theme.css", null).bytes);
    }

    @Test
    public void lessonPagesGiveTheUserIdOfTheOpenedPublication() throws Exception {
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.publications("", "{}", 1, 0, true, false);
        Fixture.download(device, "viagem-pelas-aguas", "016BCAF6947EC48AC071C513BC98B132", "6FB1F46D452002CCA67EA84D3031C249");

        // This user id is URL-encoded and holds an apostrophe and non-ASCII letters. The page
        // below must contain it unchanged inside a JavaScript string literal.
        Fixture.call("action/openMakerPublication?friendlyId=viagem-pelas-aguas&label=1&userId=" + URLEncoder.encode("joana.d'ávila", "UTF-8"), null);
        String page = Fixture.call("file/1FFA5F28F6B5DD1D00165440F1F6B64D/index_alu.html", null).body;
        assertTrue(page, page.contains("return \"joana.d'ávila\""));
    }

    @Test
    public void proxiesAPostWholeAgainAfterLoggingInAgain() throws Exception {
        new Device(null, null);
        // Frees the websiteUrl port so that the JDK server below can bind it.
        Fixture.stopBackend();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.websiteUrl)).getPort();
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A one-element array lets the handler lambda change the flag.
        boolean[] loggedIn = {false};
        backend.createContext("/", exchange -> {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            // Until a login path arrives, every request gets 401. After that, the request body is
            // echoed back with 200, so the answer shows what body the app sent.
            if (exchange.getRequestURI().getPath().startsWith("/api/provisioning/login/")) {
                loggedIn[0] = true;
                body = "{\"login\":\"helena.prado\"}".getBytes();
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(loggedIn[0] ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        try {
            // Sets the credentials the app logs in again with, without Fixture.login, because this
            // backend has no real login.
            NorrotoContext.setCurrentUserInfo(Fixture.LOGIN, Fixture.PASSWORD);
            // The first POST gets 401. The app then logs in and sends the POST again, and the
            // echoed body must be the whole form, UTF-8 percent-escapes included.
            Fixture.Answer saved = Fixture.call("api/notes", "nota=Ler+o+cap%C3%ADtulo+3");
            assertEquals(200, saved.status);
            assertEquals("nota=Ler+o+cap%C3%ADtulo+3", saved.body);
        } finally {
            // Stops at once, even when an assertion fails, so the port is free for later tests.
            backend.stop(0);
        }
    }
}
