package com.norroto;

import android.net.Uri;

import backend.BackendServer;

import com.norroto.server.HttpServer;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the tests share: the backend stand-in on the websiteUrl setting's port, and calls to the app's server. */
public final class Fixture {

    public static final String LOGIN = "helena.prado";
    public static final String PASSWORD = "Giz2024";

    private static BackendServer backend;

    public static synchronized BackendServer startBackend() throws IOException {
        if (backend == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.websiteUrl)).getPort();
            backend = BackendServer.start(port, new File("stubs/backend/data"));
        }
        return backend;
    }

    public static synchronized void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** A status and body answered by the app's own HTTP server. */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** GET (form == null) or POST of a form to the app's server, as the web UI calls it. */
    public static Answer call(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.getPort() + "/" + path).openConnection();
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Answer(status, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    /** Logs in through the app's server as the web UI does: login, then saveUser. */
    public static Answer login(String login, String password) throws IOException {
        Answer answer = call("api/provisioning/login", "login=" + login + "&password=" + password);
        if (answer.status == 200) {
            call("saveUser?login=" + login + "&password=" + password, null);
        }
        return answer;
    }
}
