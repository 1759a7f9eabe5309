package com.norroto.server;

import java.io.InputStream;

/**
 * Answer built locally by the server (from the stored catalogue or publication details) instead of
 * being proxied from the backend: an HTTP status code and, for a 200, the JSON body.
 */
public class OfflineResponse {
    private int statusCode;
    /**
     * Only a 200 carries a body, so for other codes this may be null. Whoever reads the stream is
     * responsible for closing it.
     */
    private InputStream data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
