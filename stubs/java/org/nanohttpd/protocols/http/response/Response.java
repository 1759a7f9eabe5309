// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.response.Response) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD.Response
// and the response factories of fi.iki.elonen.NanoHTTPD).
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {

    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.toNanoHttpd2(), mimeType, txt));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.toNanoHttpd2(), mimeType, data, totalBytes));
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status.toNanoHttpd2(), mimeType, data));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    /** The nanohttpd 2.3.1 response this one hands on to (for the NanoHTTPD stand-in's serve bridge). */
    public fi.iki.elonen.NanoHTTPD.Response toNanoHttpd2() {
        return response;
    }
}
