/*
 * Static holder for the backend connection. It stores the base server url, builds endpoint urls
 * from it, creates OkHttp clients and owns a shared executor. Every url getter except
 * buildDeviceManagerUrl throws BackendException while serverUrl is null, so setServerUrl must run
 * first. Both clients follow redirects through RedirectInterceptor. On a permanent redirect from
 * the stored server, it rewrites serverUrl and the saved preference and notifies receivers through
 * the manager given to setBroadcastManager.
 */
package com.mivonia.velnonor.client.backend;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.mivonia.velnonor.client.VelnonorApplication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.PreviewCaptureThread;

public class Backend {

    /**
     * volatile, so a write made on one thread is seen by readers on any other thread.
     */
    public static volatile boolean      registered  = false;
    public static ExecutorService       executor;

    private static String               serverUrl;
    private static LocalBroadcastManager broadcastManager;

    /**
     * Static initializers run in textual order, so this field must stay above trustManagers and
     * above the static block that reads it.
     */
    private static final X509TrustManager trustAllManager = defaultTrustManager();
    private static final TrustManager[] trustManagers = new TrustManager[]{trustAllManager};
    private static    SSLContext sslContext;

    static {
        // The SSL context wraps the same trust manager that createTrustingHttpClient hands to
        // OkHttp. If getInstance or init fails, the exception is dropped and sslContext stays null
        // or uninitialized, and createTrustingHttpClient then throws when it asks for the socket
        // factory.
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException ignored) {}
    }

    /**
     * Initializing the default TrustManagerFactory with a null KeyStore loads the system trust
     * store, and the first X509TrustManager is returned. Any failure, or finding none, throws
     * IllegalStateException. During static initialization this surfaces as
     * ExceptionInInitializerError.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }

    public static void setBroadcastManager(LocalBroadcastManager manager) {
        broadcastManager = manager;
    }

    @Nullable
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(@Nullable String url) {
        serverUrl = url;
    }

    /**
     * Timeouts are 10 s for connect and 30 s for read and write. RedirectInterceptor is an
     * application interceptor, so each follow-up request it issues through chain.proceed still
     * passes through the Stetho network interceptor.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                // RedirectInterceptor follows redirects itself, so it sees a 301/308 of the server
                .followRedirects(false)
                .addInterceptor(new RedirectInterceptor())
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
    }

    /**
     * Same as createHttpClient, except that TLS uses sslContext's socket factory together with
     * trustAllManager. This depends on the static block having initialized sslContext.
     */
    public static OkHttpClient createTrustingHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                // RedirectInterceptor follows redirects itself, so it sees a 301/308 of the server
                .followRedirects(false)
                .sslSocketFactory(sslContext.getSocketFactory(), trustAllManager)
                .addInterceptor(new RedirectInterceptor())
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
    }

    public static String buildDeviceManagerUrl(String server) {
        return server + "/api/deviceManager/";
    }

    public static String getDeviceManagerUrl() {
        checkServerUrl();
        return serverUrl + "/api/deviceManager/";
    }

    public static String getWebSocketUrl() throws MalformedURLException {
        checkServerUrl();
        URL serverUri = new URL(serverUrl);
        if (serverUrl.startsWith("http://")) {
            if (serverUri.getPort() != -1) {
                return "ws://" + serverUri.getHost() + ":" + serverUri.getPort() + "/device";
            }
            return "ws://" + serverUri.getHost() + "/device";
        }
        if (serverUri.getPort() != -1) {
            return "wss://" + serverUri.getHost() + ":" + serverUri.getPort() + "/device";
        }
        return "wss://" + serverUri.getHost() + "/device";
    }

    public static String getApiUrl() {
        checkServerUrl();
        return serverUrl + "/api/";
    }

    public static String getStorageUrl() {
        checkServerUrl();
        return serverUrl + "/api/storage";
    }

    public static String buildApiUrl(@NonNull String apiPath) {
        checkServerUrl();
        return serverUrl + apiPath;
    }

    private static void checkServerUrl() {
        if (serverUrl == null) throw new BackendException("Server url not found!");
    }

    /**
     * Creates a cached thread pool when none exists or the current one is shut down. After
     * shutdownExecutor, which calls shutdownNow, the next call creates a fresh pool.
     */
    public static void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }



    /**
     * The fields hold the values of the last response this instance handled. Each client built
     * above gets its own instance.
     */
    static class RedirectInterceptor implements Interceptor {

        int     statusCode;
        String  location;
        String  previousUrl;
        String[] parts;

        private RedirectInterceptor() {}

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            statusCode = response.code();
            if (response.code() == 301 || response.code() == 308) {
                location = response.headers().get("Location");
                previousUrl = getServerUrl();
                if (location != null && previousUrl != null) {
                    // A permanent redirect of our own server to an api path moves the stored
                    // server url to the part of the location before that path
                    if (request.url().toString().startsWith(previousUrl)) {
                        parts = location.split("/api/");
                        if (parts.length > 1) {
                            // Requires VelnonorApplication.initPreferences to have run.
                            // BackendService reads backendServerUrl from preferences when its
                            // worker starts.
                            VelnonorApplication.preferences.edit().putString("backendServerUrl", parts[0]).apply();
                            Backend.serverUrl = parts[0];
                            if (broadcastManager != null) {
                                broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_PAGE"));
                                broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_LABEL"));
                            }
                            // After the change, a running preview capture thread is asked for a
                            // new capture.
                            PreviewCaptureThread previewCaptureThread = PreviewCaptureThread.getInstance();
                            if (previewCaptureThread != null && previewCaptureThread.running) {
                                previewCaptureThread.requestCapture();
                            }
                        }
                    }
                    // Only one hop is followed. chain.proceed continues past this interceptor, so
                    // if the follow-up is itself a redirect, that response is returned unchanged.
                    return chain.proceed(request.newBuilder().url(location).build());
                }
            } else if (statusCode == 302 || statusCode == 303 || statusCode == 307) {
                // Temporary redirects are followed once without touching the stored url. A
                // redirect without a Location header is returned as it is.
                location = response.headers().get("Location");
                if (location != null) {
                    return chain.proceed(request.newBuilder().url(location).build());
                }
            }
            return response;
        }

    }

    /**
     * Unchecked, and its constructor is private, so only Backend throws it.
     */
    public static class BackendException extends RuntimeException {

        private BackendException(String message) {
            super(message);
        }

    }

}
