package com.obroro.mingyao.http.core;

/** The HTTP outcome of a server call: the status code, or 0 when no reply came. */
public class HttpResponse {

    private final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
