// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.HTTPSession) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD).
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Status;

public class HTTPSession implements IHTTPSession {

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    private final long bodySize;

    HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session, long bodySize) {
        this.session = session;
        this.bodySize = bodySize;
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public Method getMethod() {
        return Method.valueOf(session.getMethod().name());
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @Override
    public Map<String, String> getParms() {
        return session.getParms();
    }

    @Override
    public Map<String, List<String>> getParameters() {
        return session.getParameters();
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    public long getBodySize() {
        return bodySize;
    }

    @Override
    public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
        try {
            session.parseBody(files);
        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
            throw new NanoHTTPD.ResponseException(Status.lookup(e.getStatus().getRequestStatus()), e.getMessage());
        }
    }
}
