// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.NanoHTTPD) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD).
package org.nanohttpd.protocols.http;

import java.io.IOException;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public abstract class NanoHTTPD {

    public static final class ResponseException extends Exception {

        /**
         * This stub drops the status and keeps only the message, unlike nanohttpd, whose
         * ResponseException stores it and returns it from getStatus.
         */
        public ResponseException(Status status, String message) {
            super(message);
        }
    }

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // nanohttpd 2.3.1 hands its own HTTPSession here; its body size is read where that class is visible
                long bodySize = ((fi.iki.elonen.NanoHTTPD.HTTPSession) session).getBodySize();
                org.nanohttpd.protocols.http.HTTPSession bridged =
                        new org.nanohttpd.protocols.http.HTTPSession(session, bodySize);
                return NanoHTTPD.this.serve(bridged).toNanoHttpd2();
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public final int getListeningPort() {
        return server.getListeningPort();
    }
}
