// Stands in for the NanoHTTPD 3.x API (org.nanohttpd.protocols.http.response.Status) that HttpServer is
// written against, which was never published; it hands on to nanohttpd 2.3.1
// (fi.iki.elonen.NanoHTTPD.Response.Status): the same constants, by name.
package org.nanohttpd.protocols.http.response;

public enum Status {
    SWITCH_PROTOCOL, OK, CREATED, ACCEPTED, NO_CONTENT, PARTIAL_CONTENT, MULTI_STATUS,
    REDIRECT, FOUND, REDIRECT_SEE_OTHER, NOT_MODIFIED, TEMPORARY_REDIRECT,
    BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, METHOD_NOT_ALLOWED, NOT_ACCEPTABLE,
    REQUEST_TIMEOUT, CONFLICT, GONE, LENGTH_REQUIRED, PRECONDITION_FAILED, PAYLOAD_TOO_LARGE,
    UNSUPPORTED_MEDIA_TYPE, RANGE_NOT_SATISFIABLE, EXPECTATION_FAILED, TOO_MANY_REQUESTS,
    INTERNAL_ERROR, NOT_IMPLEMENTED, SERVICE_UNAVAILABLE, UNSUPPORTED_HTTP_VERSION;

    /** The status with this code, or null when nanohttpd 2.3.1 knows none. */
    public static Status lookup(int requestStatus) {
        fi.iki.elonen.NanoHTTPD.Response.Status status = fi.iki.elonen.NanoHTTPD.Response.Status.lookup(requestStatus);
        return status == null ? null : valueOf(status.name());
    }

    public int getRequestStatus() {
        return toNanoHttpd2().getRequestStatus();
    }

    fi.iki.elonen.NanoHTTPD.Response.Status toNanoHttpd2() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }
}
