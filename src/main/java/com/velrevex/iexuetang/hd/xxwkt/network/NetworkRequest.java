/*
 * Posts URL-encoded forms with HttpURLConnection. newSyncRequest does the blocking call.
 * newAsyncRequest runs it on the AsyncTask pool, lets the handler parse the body on that thread,
 * then posts exactly one of onRequestCompleted, onNetworkTimeout or onDataError to the main
 * looper. dataOf unwraps the server's {code, msg, data} reply for handlers.
 */
package com.velrevex.iexuetang.hd.xxwkt.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the arguments as a form POST. The asynchronous form parses the body with the handler off
 * the main thread and reports the outcome on the main thread.
 */
public final class NetworkRequest {

    /**
     * Used for both the connect time-out and the read time-out, so one call can take up to about
     * 20 s before it fails.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final RequestDataHandler handler;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread built this
     * object.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkRequest(@Nullable RequestDataHandler handler) {
        this.handler = handler;
    }

    public void newAsyncRequest(final String url, final Map<String, String> args) {
        // The task shares the pool with other AsyncTask work, so several requests can run at once
        // and finish in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String body;
                try {
                    // Any IOException, including a status other than 200, is reported as
                    // onNetworkTimeout.
                    body = newSyncRequest(url, args);
                } catch (IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onNetworkTimeout(url);
                        }
                    });
                    return;
                }
                try {
                    // Any exception from the handler's parsing, checked or not, is caught and
                    // reported as onDataError.
                    final Object result = handler.onResponse(url, body);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onRequestCompleted(url, result);
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onDataError(url, e);
                        }
                    });
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * @return the response body
     * @throws IOException on a failed connection, a time-out or a status other than 200
     */
    public String newSyncRequest(String url, Map<String, String> args) throws IOException {
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with '&', so {a=1,
        // b="x y"} becomes "a=1&b=x+y".
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code is what sends the request and waits for the reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * @return the "data" of a server reply whose "code" is 200
     * @throws Exception with the reply's "msg" for any other code
     */
    public static JsonElement dataOf(String response) throws Exception {
        // For example, {"code":200,"data":{…}} returns the data object, and {"code":500,"msg":"x"}
        // throws Exception("x"). A reply with no code field throws a NullPointerException.
        JsonObject reply = new JsonParser().parse(response).getAsJsonObject();
        if (reply.get("code").getAsInt() != 200)
            throw new Exception(reply.get("msg").getAsString());
        return reply.get("data");
    }

    public interface RequestDataHandler {
        /**
         * Runs off the main thread; its return value goes to onRequestCompleted and an exception
         * to onDataError.
         */
        Object onResponse(@NonNull String url, @NonNull String response) throws Exception;

        void onRequestCompleted(@NonNull String url, @Nullable Object result);

        void onNetworkTimeout(@NonNull String url);

        void onDataError(@NonNull String url, @NonNull Exception exception);
    }
}
