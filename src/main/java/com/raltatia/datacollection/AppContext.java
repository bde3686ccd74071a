/*
 * Process-wide statics: the application context, which the entry points assign before any work,
 * and a single OkHttpClient built on first request.
 */
package com.raltatia.datacollection;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The application context the SDK works with, and the one HTTP client it shares.
 */
public class AppContext {
    public static Context context;

    private static OkHttpClient httpClient;

    /**
     * synchronized, so concurrent first callers all get the same client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
