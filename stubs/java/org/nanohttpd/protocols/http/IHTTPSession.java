// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.IHTTPSession) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD).
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {

    String getUri();

    Method getMethod();

    Map<String, String> getHeaders();

    Map<String, String> getParms();

    Map<String, List<String>> getParameters();

    InputStream getInputStream();

    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
