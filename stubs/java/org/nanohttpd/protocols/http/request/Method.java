// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.request.Method) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD.Method):
// the same constants, by name.
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH,
    PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
