/*
 * Tests the download queue through the local server's endpoints, with one book of each type in the
 * test catalogue: each test logs in, fetches the catalogue with force update, queues units and
 * waits on Fixture.waitUntilDownloaded. A partial .tmp file named after the unit in the app's
 * files directory plays the part of an interrupted transfer, which must be resumed with a Range
 * request or replaced when the server ignores the Range. Results are checked through the served
 * files, full-text search, Realm and the WebView's evaluated script.
 */
package com.norroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import br.com.ixvebex.cryptoapi.Crypto;

import com.norroto.activity.main.MainActivity;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.StringValue;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.search.FullTextSearch;
import com.sun.net.httpserver.HttpServer;

import host.Device;

import io.realm.Realm;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Downloads through the queue: each book type indexed and encrypted, pause and Range resume, remove, update. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Publication ids; each also names the book's root download unit, as download(id, id) shows.
     */
    private static final String MAKER = "016BCAF6947EC48AC071C513BC98B132";
    private static final String ESSIA = "4F0A281B576CE010A2C7471585D7A19D";
    private static final String PDF = "C1D48702595B09D5A095D98403663B48";
    /**
     * A chapter unit of the ESSIA book and the file that chapter downloads.
     */
    private static final String ESSIA_UNIT = "460FA81B51281C5AF169B72D7AEFF1F5";
    private static final String ESSIA_FILE = "B4E581DB31D9F329232C4B4C857C02EF";
    /**
     * Backend path that serves a file by id; tests append the id to fetch the same bytes the queue
     * downloads.
     */
    private static final String DOWNLOAD = "/br/com/ixvebex/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stops the queue first, then the backend, after every test, including a failed one.
     */
    @After
    public void endApp() {
        Fixture.stopDownloadQueue();
        Fixture.stopBackend();
    }

    /**
     * Asks the local server to queue a unit; a 200 means it was queued, so callers then wait with
     * Fixture.waitUntilDownloaded.
     */
    private static void download(String unitId, String publicationId) throws Exception {
        assertEquals(200, Fixture.call("downloadDownloadUnit?downloadUnitId=" + unitId + "&publicationId=" + publicationId, null).status);
    }

    @Test
    public void downloadsEachBookTypeIndexedAndEncryptedThenRemovesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.publications("", "{}", 1, 0, true, false);
        MainActivity activity = device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // Root units of all three books are queued together, then awaited one by one.
        for (String id : new String[]{MAKER, ESSIA, PDF}) {
            download(id, id);
        }
        Fixture.waitUntilDownloaded(device, "viagem-pelas-aguas", MAKER);
        Fixture.waitUntilDownloaded(device, "contos-da-beira-do-rio", ESSIA);
        JSONObject atlas = Fixture.waitUntilDownloaded(device, "atlas-do-bairro", PDF);
        assertTrue(atlas.getJSONObject("downloadUnit").getBoolean("completelyDownloaded"));
        // Download status true lists only downloaded books: all 3 of them, and 1 whose text
        // matches beira.
        assertEquals(3, Fixture.publications("", "{}", 1, 0, false, true).getInt("size"));
        assertEquals(1, Fixture.publications("beira", "{}", 1, 0, false, true).getInt("size"));
        // Reading a downloaded book's stored details leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            PublicationDownloadManager.getPublicationDetailsByPublicationId(MAKER);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
        // MainActivity hands each change of a publication to the page.
        WebView webView = activity.findViewById(R.id.webview);
        // Waits up to 5000 ms for the page to be handed a refreshPublication call.
        device.runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("refreshPublication({"), 5000);

        // Each book's text is searchable after download; the MAKER book is searched with alu, the
        // others with an empty third argument.
        assertFalse(FullTextSearch.findOccurrences("gota", MAKER, "alu").isEmpty());
        assertFalse(FullTextSearch.findOccurrences("barqueiro", ESSIA, "").isEmpty());
        assertFalse(FullTextSearch.findOccurrences("coreto", PDF, "").isEmpty());
        File stored = new File(NorrotoContext.getFilePath(ESSIA_FILE), "content.json");
        // The chapter content kept on disk is encrypted.
        assertTrue(new Crypto().isEncrypted(stored));

        // Removal resets the book to UNLOADED, deletes its file, drops the downloaded count to 2
        // and takes the login off the unit's users.
        assertEquals(200, Fixture.call("removeDownloadUnit?downloadUnitId=" + ESSIA, null).status);
        assertEquals("UNLOADED", Fixture.status(Fixture.details("contos-da-beira-do-rio"), ESSIA));
        assertFalse(stored.exists());
        assertEquals(2, Fixture.publications("", "{}", 1, 0, false, true).getInt("size"));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertFalse(StringValue.isMemberOf(realm.where(DownloadUnit.class).equalTo("id", ESSIA).findFirst().getUsers(), Fixture.LOGIN));
        }
    }

    @Test
    public void resumesAPausedUnitWithARangeRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.publications("", "{}", 1, 0, true, false);
        byte[] zip;
        // The whole file is fetched directly so that its first half can be written as the partial
        // .tmp.
        try (InputStream in = new URL(NorrotoContext.getWebsiteUrl(DOWNLOAD + ESSIA_FILE)).openStream()) {
            zip = in.readAllBytes();
        }
        // What a transfer paused halfway leaves behind.
        File part = new File(app.getFilesDir(), ESSIA_UNIT + ".tmp");
        Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));

        // The queue takes the root unit first, so the chapter is paused before its turn.
        download(ESSIA_UNIT, ESSIA);
        assertEquals(200, Fixture.call("pauseDownloadUnit?downloadUnitId=" + ESSIA_UNIT, null).status);
        JSONObject details = Fixture.waitUntilDownloaded(device, "contos-da-beira-do-rio", ESSIA);
        // Once the root unit is done, the chapter is still PAUSED and its partial file still holds
        // exactly half the bytes.
        assertEquals("PAUSED", Fixture.status(details, ESSIA_UNIT));
        assertEquals(zip.length / 2, part.length());

        // Resume continues from the .tmp, which is gone at the end; the served content must equal
        // the test data's content.json byte for byte.
        assertEquals(200, Fixture.call("resumeDownloadUnit?downloadUnitId=" + ESSIA_UNIT, null).status);
        Fixture.waitUntilDownloaded(device, "contos-da-beira-do-rio", ESSIA_UNIT);
        assertFalse(part.exists());
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/files/" + ESSIA_FILE + "/content.json").toPath()),
                Fixture.call("file/" + ESSIA_FILE + "/content.json", null).bytes);
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePartialFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.publications("", "{}", 1, 0, true, false);
        Map<String, byte[]> files = new HashMap<>();
        // Both files are fetched from the real backend before it stops; keys repeat the request
        // query, fileId=<id>, so the server below finds each one by its query.
        for (String id : new String[]{"27B89E9445934B2E7663A6342B416521", ESSIA_FILE}) {
            try (InputStream in = new URL(NorrotoContext.getWebsiteUrl(DOWNLOAD + id)).openStream()) {
                files.put("fileId=" + id, in.readAllBytes());
            }
        }
        Fixture.stopBackend();
        // In its place a server that answers each file whole, with 200, whatever Range it is asked.
        int port = Uri.parse(app.getString(R.string.websiteUrl)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            byte[] body = files.getOrDefault(ex.getRequestURI().getQuery(), new byte[0]);
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            // An unknown query gets 404 with length -1, which tells HttpServer there is no body; a
            // known one gets the whole file with 200.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // A 100-byte prefix of the right file plays the part of a partial transfer that this
            // server will not continue.
            Files.write(new File(app.getFilesDir(), ESSIA_UNIT + ".tmp").toPath(), Arrays.copyOf(files.get("fileId=" + ESSIA_FILE), 100));
            download(ESSIA_UNIT, ESSIA);
            Fixture.waitUntilDownloaded(device, "contos-da-beira-do-rio", ESSIA_UNIT);
        } finally {
            // Stopped in finally so the port is freed even when the wait fails.
            server.stop(0);
        }
        // The served content matches the original exactly, so the full 200 answer replaced the
        // prefix instead of being appended to it.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/files/" + ESSIA_FILE + "/content.json").toPath()),
                Fixture.call("file/" + ESSIA_FILE + "/content.json", null).bytes);
    }

    @Test
    public void updatesToANewerVersionKeepingTheDownloadedUnits() throws Exception {
        // Chapter unit ids, and the file that chapter 2 has before and after the new version.
        String chapter1 = "6FB1F46D452002CCA67EA84D3031C249";
        String chapter2 = "B668D882EFEB31EF13F34319168BCC19";
        String oldFile = "B8C1D85272A9A417465BB28294912103";
        String newFile = "5E0D1A7C3B9F48E2A6D4C8B1F0E29A37";
        // The backend data is copied so the catalogue entry can be edited without touching the
        // files under stubs.
        File data = temp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/backend/data"), data);
        Device device = new Device(null, null);
        Fixture.startBackend(data);
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.publications("", "{}", 1, 0, true, false);
        download(MAKER, MAKER);
        Fixture.waitUntilDownloaded(device, "viagem-pelas-aguas", chapter2);

        // The publisher puts out a new version whose second chapter has a new file.
        FileUtils.copyDirectory(new File(data, "files/" + oldFile), new File(data, "files/" + newFile));
        File entry = new File(data, "catalog/" + MAKER + ".json");
        // The entry gets a new version id and points chapter 2 at the new file; a forced refresh
        // then marks the book outdated.
        FileUtils.writeStringToFile(entry, FileUtils.readFileToString(entry, StandardCharsets.UTF_8)
                .replace("277C0CBBFCC3718D85DEC342963ABF6C", "9A52B6F291D47BFEAB1F9C72FB5819E1").replace(oldFile, newFile), StandardCharsets.UTF_8);
        JSONObject outdated = Fixture.publications("aguas", "{}", 1, 0, true, false).getJSONArray("publications").getJSONObject(0);
        assertTrue(outdated.getJSONObject("downloadUnit").getBoolean("isOutdated"));

        // The update leaves chapter 1 DOWNLOADED and downloads chapter 2 again: the new file's
        // folder holds index_alu.html and the old file's folder is gone.
        assertEquals(200, Fixture.call("updatePublicationVersion?publicationId=" + MAKER, null).status);
        assertEquals("DOWNLOADED", Fixture.status(Fixture.details("viagem-pelas-aguas"), chapter1));
        JSONObject updated = Fixture.waitUntilDownloaded(device, "viagem-pelas-aguas", chapter2);
        assertFalse(updated.getJSONObject("downloadUnit").getBoolean("isOutdated"));
        assertTrue(new File(NorrotoContext.getFilePath(newFile), "index_alu.html").exists());
        assertFalse(new File(NorrotoContext.getFilePath(oldFile)).exists());

        // A unit stored under the older version, before the others, makes the book outdated.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // Setting the root unit back to the older version id inside a write transaction is
            // enough for the details to report the book as outdated again.
            realm.where(DownloadUnit.class).equalTo("id", MAKER).findFirst().setPublicationVersionId("277C0CBBFCC3718D85DEC342963ABF6C");
            realm.commitTransaction();
        }
        assertTrue(Fixture.details("viagem-pelas-aguas").getJSONObject("downloadUnit").getBoolean("isOutdated"));

        // The book left the catalogue: an update finds no new content and keeps what is downloaded.
        assertTrue(entry.delete());
        // Refreshed after the entry is deleted; the update still answers 200 and the new file
        // stays on disk.
        Fixture.publications("", "{}", 1, 0, true, false);
        assertEquals(200, Fixture.call("updatePublicationVersion?publicationId=" + MAKER, null).status);
        assertTrue(new File(NorrotoContext.getFilePath(newFile), "index_alu.html").exists());
    }
}
