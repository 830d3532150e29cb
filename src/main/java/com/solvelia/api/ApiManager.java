package com.solvelia.api;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

/**
 * Class Manages all external REST APIs. Lazy init on APIs and lazy init on OkHttpClient, for heavy
 * API use.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class ApiManager {

    /**
     * Every API built here resolves its relative paths, such as "/send", against this base; the
     * system property solvelia.fcm.url points it at another send endpoint.
     */
    private static final String FCM_BASE_URL = System.getProperty("solvelia.fcm.url", "https://fcm.googleapis.com/fcm");

    // HTTP response cache max size: 10MB
    private static final int HTTP_RESPONSE_CACHE_MAX_SIZE = 10 * 1024 * 1024;

    /**
     * These are created lazily on first use and reset by clearApiCache. Access is not
     * synchronized.
     */
    private static OkHttpClient okHttpClient;
    private static Cache responseCache;

    private static EveyApi eveyApi;

    private ApiManager() {
    }

    /**
     * Built once and reused. After clearApiCache, the next call builds a new adapter over a new
     * client and cache.
     */
    public static EveyApi getEveyApi() {
        if (eveyApi == null) {
            eveyApi = getRestAdapterBuilder(FCM_BASE_URL)
                    .build()
                    .create(EveyApi.class);
        }

        return eveyApi;
    }

    private static RestAdapter.Builder getRestAdapterBuilder(String endPoint) {
        // The key is read once per builder and captured by the interceptor, so every request from
        // that adapter carries the same Authorization value.
        final String authorizationKey = "key=" + EveyApp.getInstance().getString(R.string
                .SERVER_API_KEY);

        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new GsonConverter(new Gson()))
                .setExecutors(newAsyncExecutor(), newMainThreadExecutor())
                .setClient(getRetrofitClient())
                .setEndpoint(endPoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Content-Type", "application/json");
                        request.addHeader("Authorization", authorizationKey);
                    }
                });
    }


    /**
     * Set up OkClient for Retrofit Client.
     */
    private static Client getRetrofitClient() {
        return new OkClient(getOkHttpClient());
    }


    /**
     * Set up OkHttpClient constraints and external cookie-handling.
     */
    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            List<ConnectionSpec> specs = new ArrayList<>();
            // Both specs are allowed, so the client accepts modern TLS and plain HTTP connections.
            specs.add(ConnectionSpec.MODERN_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);

            okHttpClient = new OkHttpClient();

            // This uses the process-wide CookieHandler. If none is set, getDefault returns null
            // and no cookies are handled.
            okHttpClient.setCookieHandler(CookieHandler.getDefault());

            okHttpClient.setConnectionSpecs(specs);

            // Enable Response caching.
            File cacheDir = new File(EveyApp.getInstance().getCacheDir(), UUID.randomUUID().toString());
            responseCache = new Cache(cacheDir, HTTP_RESPONSE_CACHE_MAX_SIZE);
            okHttpClient.setCache(responseCache);
        }

        return okHttpClient;
    }


    /**
     * Ping an external HTTP URL. Background Threads execution required.
     */
    public static Response pingUrl(String url) throws IOException {
        // This goes through a fresh OkClient over the shared OkHttpClient rather than the REST
        // adapter, so the interceptor's headers are not added.
        return getRetrofitClient().execute(new Request("GET", url, null, null));
    }


    /**
     * Remove all internal cached API data, including Persisted responses.
     */
    public static void clearApiCache() {
        // Drop the API and the client first, so the next getEveyApi rebuilds both with a new cache
        // directory. Then delete the old cache; a failed delete is only logged.
        releaseApis();
        okHttpClient = null;
        try {
            if (responseCache != null) {
                responseCache.delete();
            }
        } catch (IOException e) {
            Timber.e(e.toString());
        }
    }


    /**
     * Return a new Thread Factory with a priority below Android's UI thread. Suitable for
     * background working.
     */
    private static Executor newAsyncExecutor() {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                // The wrapper sets the priority from inside the new thread, just before the task
                // runs.
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set thread's priority to be less important than Android's UI thread.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        r.run();
                    }
                }, "Retrofit-Idle");
            }
        });
    }


    /**
     * Return the main thread executor used to execute our callbacks in the Main (UI) thread.
     */
    private static Executor newMainThreadExecutor() {
        return new MainThreadExecutor();
    }


    private static void releaseApis() {
        // Manually release all APIs.
        eveyApi = null;
    }
}
