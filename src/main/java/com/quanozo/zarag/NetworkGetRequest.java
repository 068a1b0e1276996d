/*
 * Sends an asynchronous GET through NetworkPostRequest's shared OkHttp client and hands the reply
 * to the given callback.
 */
package com.quanozo.zarag;

import okhttp3.Callback;
import okhttp3.Request;

public class NetworkGetRequest {

    public void run(String url, Callback callback) {
        NetworkPostRequest.client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
