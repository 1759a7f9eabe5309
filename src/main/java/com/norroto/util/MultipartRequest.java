/*
 * Callers queue parts with addFormField and addFilePart and then call execute, which opens a new
 * connection, writes every text field before any file whatever the order of the calls, ends the
 * body with the closing boundary and returns the status. The part lists are never cleared, so a
 * second execute sends all the parts again.
 */
package com.norroto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data POST over HttpURLConnection: text fields and files are collected first and
 * sent, in the order added, by execute(). Cookies go through the process-wide CookieHandler.
 */
public class MultipartRequest {
    private static final String LINE_FEED = "\r\n";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final URL url;
    /**
     * Random per instance, so it is unlikely to occur inside a value or a file. Each part opens
     * with "--" plus this string, and the body ends with it followed by "--".
     */
    private final String boundary = "----NorrotoBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final List<Part> formFields = new ArrayList<Part>();
    private final List<Part> fileParts = new ArrayList<Part>();

    public MultipartRequest(String requestUrl) throws IOException {
        this.url = new URL(requestUrl);
    }

    public void addFormField(String name, String value) {
        formFields.add(new Part(name, value, null));
    }

    public void addFilePart(String fieldName, File file) {
        fileParts.add(new Part(fieldName, null, file));
    }

    /**
     * Sends the request and returns the HTTP status code; the response body is read and dropped
     * so the connection can be reused.
     */
    public int execute() throws IOException {
        // openConnection does not connect yet; the settings below must be made before
        // getOutputStream starts the request.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // Asks the server not to compress the response, which is only drained anyway.
            connection.setRequestProperty("accept-encoding", "identity");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Try-with-resources closes the body stream before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                for (Part field : formFields) {
                    write(out, "--" + boundary + LINE_FEED);
                    write(out, "Content-Disposition: form-data; name=\"" + field.name + "\"" + LINE_FEED);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_FEED);
                    write(out, LINE_FEED);
                    // A null value is sent as an empty string; the trailing CRLF ends the value
                    // before the next boundary.
                    write(out, (field.value == null ? "" : field.value) + LINE_FEED);
                }
                for (Part part : fileParts) {
                    File file = part.file;
                    // The type is guessed from the file name's extension; an unknown extension
                    // gives null, so octet-stream is used.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    write(out, "--" + boundary + LINE_FEED);
                    write(out, "Content-Disposition: form-data; name=\"" + part.name + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED);
                    write(out, "Content-Type: " + contentType + LINE_FEED);
                    write(out, "Content-Transfer-Encoding: binary" + LINE_FEED);
                    write(out, LINE_FEED);
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // The CRLF separates the raw file bytes from the next boundary line.
                    write(out, LINE_FEED);
                }
                write(out, "--" + boundary + "--" + LINE_FEED);
                out.flush();
            }

            int status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the error stream is read
            // instead; it can be null.
            InputStream response = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (response != null) {
                try (InputStream in = response) {
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) != -1) {
                        // drain
                    }
                }
            }
            return status;
        } finally {
            // Runs on success and on any IOException alike.
            connection.disconnect();
        }
    }

    /**
     * A text field has value set and file null; a file part has the reverse.
     */
    private static final class Part {
        final String name;
        final String value;
        final File file;

        Part(String name, String value, File file) {
            this.name = name;
            this.value = value;
            this.file = file;
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(UTF_8));
    }
}
