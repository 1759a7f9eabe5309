package com.norroto;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import backend.BackendServer;

import com.norroto.activity.main.MainActivity;
import com.norroto.server.HttpServer;

import host.Device;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the tests share: the backend stand-in on the websiteUrl setting's port, and calls to the app's server. */
public final class Fixture {

    /**
     * These credentials match the stub users.json. BookshelfTest replaces the PASSWORD text in a
     * copy of that file.
     */
    public static final String LOGIN = "helena.prado";
    public static final String PASSWORD = "Giz2024";

    /**
     * One backend per JVM. Every access goes through the synchronized methods below.
     */
    private static BackendServer backend;

    public static synchronized BackendServer startBackend() throws IOException {
        return startBackend(new File("stubs/backend/data"));
    }

    /** The backend stand-in on the given data folder (a copy that a test changes), unless one runs already. */
    public static synchronized BackendServer startBackend(File data) throws IOException {
        // A running backend is returned as is, even if it was started on other data. A test that
        // needs its own data folder must start it before any other start in the test.
        if (backend == null) {
            // The port comes from the websiteUrl setting, so the app reaches this backend without
            // changing the setting.
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.websiteUrl)).getPort();
            backend = BackendServer.start(port, data);
        }
        return backend;
    }

    public static synchronized void stopBackend() {
        if (backend != null) {
            backend.stop();
            // Cleared so that the next start creates a new backend.
            backend = null;
        }
    }

    /**
     * Ends the download queue thread of the test's app: on a device the process ends with the app,
     * here the next test of the class starts the app, and so another queue thread, in this JVM.
     */
    public static void stopDownloadQueue() {
        // Finds the queue only by its thread name. interrupt only asks the thread to stop and does
        // not wait for it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DownloadQueue")) {
                thread.interrupt();
            }
        }
    }

    /** A status and body answered by the app's own HTTP server. */
    public static final class Answer {
        public final int status;
        public final byte[] bytes;
        public final String body;

        Answer(int status, byte[] bytes) {
            this.status = status;
            this.bytes = bytes;
            // The body is always decoded as UTF-8. For binary answers, compare bytes instead.
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** GET (form == null) or POST of a form to the app's server, as the web UI calls it. */
    public static Answer call(String path, String form) throws IOException {
        return call(path, form, null);
    }

    /** As call, with a Range header when range is not null. */
    public static Answer call(String path, String form, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.getPort() + "/" + path).openConnection();
        // Asks for an uncompressed answer, so bytes compare with the files on disk.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws for 4xx and 5xx statuses, so the error stream is read instead. It
        // can be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Answer(status, in == null ? new byte[0] : IOUtils.toByteArray(in));
    }

    /** Logs in through the app's server as the web UI does: login, then saveUser. */
    public static Answer login(String login, String password) throws IOException {
        // Login and password go into the form unencoded. A value containing & or = would break the
        // form.
        Answer answer = call("api/provisioning/login", "login=" + login + "&password=" + password);
        if (answer.status == 200) {
            // saveUser is sent only after a 200 login, and its answer is not checked.
            call("saveUser?login=" + login + "&password=" + password, null);
        }
        return answer;
    }

    /** Starts the app as the launcher does, logs helena.prado in as the web UI does and loads the catalogue; answers the user's id. */
    public static String startLoggedIn(Device device) throws Exception {
        startBackend();
        Application app = RuntimeEnvironment.getApplication();
        device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String user = new JSONObject(login(LOGIN, PASSWORD).body).getString("id");
        // Unlike the tests' own calls, this one asks for 20 items per page.
        publications("", "{}", 1, 20, true, false);
        return user;
    }

    /** Downloads the unit (the publication's id: all of it) as the download page asks it, and waits until it is downloaded. */
    public static JSONObject download(Device device, String friendlyId, String publicationId, String unitId) throws Exception {
        // The download call's status is not checked. A refused request shows up only as a timeout
        // in the wait.
        call("downloadDownloadUnit?downloadUnitId=" + unitId + "&publicationId=" + publicationId, null);
        return waitUntilDownloaded(device, friendlyId, unitId);
    }

    /** The catalogue as the bookshelf asks for it: text, category filter (JSON), page, page size, refresh, downloaded only. */
    public static JSONObject publications(String text, String categories, int page, int pageSize, boolean forceUpdate, boolean downloadedOnly) throws Exception {
        // Text and categories are URL-encoded, so "{}" is sent as %7B%7D.
        Answer answer = call("publications", "stringFilter=" + URLEncoder.encode(text, "UTF-8") + "&categories=" + URLEncoder.encode(categories, "UTF-8")
                + "&startingPage=" + page + "&totalOfItems=" + pageSize + "&forceUpdate=" + forceUpdate + "&downloadStatus=" + downloadedOnly);
        // The body is the failure message, so the server's error shows when the status is not 200.
        assertEquals(answer.body, 200, answer.status);
        return new JSONObject(answer.body);
    }

    /** publicationDetailsByFriendlyId, as the download page reads it. */
    public static JSONObject details(String friendlyId) throws Exception {
        return new JSONObject(call("publicationDetailsByFriendlyId/" + friendlyId, null).body);
    }

    /** The status of a unit (the root unit when unitId is the publication's id) in the publication's details. */
    public static String status(JSONObject details, String unitId) throws Exception {
        JSONObject root = details.getJSONObject("downloadUnit");
        // The publication's own id selects the root unit. Other ids are searched only among the
        // root's direct children, and an id not found gives null.
        if (details.getString("id").equals(unitId)) {
            return root.getString("status");
        }
        JSONArray units = root.getJSONArray("downloadUnits");
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getString("id").equals(unitId)) {
                return units.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    /** Waits until the unit is DOWNLOADED and the queue is done with its publication (it encrypts after setting the status), with no unit of it left pending. */
    public static JSONObject waitUntilDownloaded(Device device, String friendlyId, String unitId) throws Exception {
        // An array, because the lambda can only capture effectively final locals but must hand the
        // last answer back.
        JSONObject[] details = new JSONObject[1];
        device.runUntil(() -> {
            try {
                details[0] = details(friendlyId);
                // Read from the one answer, so that the unit's status and the queue's state agree.
                JSONObject root = details[0].getJSONObject("downloadUnit");
                return "DOWNLOADED".equals(status(details[0], unitId)) && !root.getBoolean("isDownloading") && !root.getBoolean("hasPending");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000);
        return details[0];
    }
}
