package com.obroro.mingyao.http;

import com.obroro.mingyao.http.core.HttpResponse;

/**
 * Receives a server reply on the main thread. ApiHelper calls the three-argument form, with
 * destroy true when the screen behind the request is finishing or gone; it passes on to the
 * two-argument form only while the screen is there. Override either.
 */
public class ApiCallback<T> {

    protected void onApiCallback(HttpResponse response, T data) {
    }

    protected void onApiCallback(HttpResponse response, T data, boolean destroy) {
        if (!destroy) onApiCallback(response, data);
    }
}
