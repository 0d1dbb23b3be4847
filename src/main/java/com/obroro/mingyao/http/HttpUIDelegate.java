package com.obroro.mingyao.http;

import com.obroro.mingyao.http.core.HttpResponse;

/** Shows the loading text while a server call runs, and its outcome when it ends. */
public interface HttpUIDelegate {

    void showDialog(String msg);

    void hideDialog(HttpResponse response, String msg);
}
