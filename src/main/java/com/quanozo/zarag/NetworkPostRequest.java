/*
 * Enqueues an asynchronous POST of the given body; the reply reaches the callback on an OkHttp
 * worker thread.
 */
package com.quanozo.zarag;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NetworkPostRequest {

    /**
     * One client, shared with NetworkGetRequest, so both reuse its connection pool.
     */
    static final OkHttpClient client = new OkHttpClient();

    public void run(String url, RequestBody body, Callback callback) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }
}
