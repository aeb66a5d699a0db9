// Stand-in for Fast Android Networking's AndroidNetworking: GET requests handed on to OkHttp 3.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    public static final OkHttpClient client = new OkHttpClient();

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /**
     * Cancelled requests end with an error.
     */
    public static void cancelAll() {
        client.dispatcher().cancelAll();
    }
}
