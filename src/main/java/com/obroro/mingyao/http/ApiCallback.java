package com.obroro.mingyao.http;

import com.obroro.mingyao.http.core.HttpResponse;

/**
 * Receives a server reply on the main thread. ApiHelper calls the three-argument form, which
 * passes on to the two-argument form; override either.
 */
public class ApiCallback<T> {

    protected void onApiCallback(HttpResponse response, T data) {
    }

    protected void onApiCallback(HttpResponse response, T data, boolean destroy) {
        onApiCallback(response, data);
    }
}
