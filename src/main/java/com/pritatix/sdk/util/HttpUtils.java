/*
 * Runs each GET or POST on a cached thread pool, reads the whole body as UTF-8 and posts it to the
 * callable through a main-looper Handler. Each failure becomes the NET_ERROR JSON rather than an
 * exception: no connection, a timeout, an exception, or a status outside 200–299. Callers
 * therefore get a string either way. Requests are not retried and can't be cancelled.
 */
package com.pritatix.sdk.util;

import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.callback.Callable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run off the main thread; the answer is handed to the callable on the main thread.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * What a failed request (no connection, timeout, an HTTP error status) answers. Callers look
     * for NET_ERROR_MSG in it; as JSON with a non-"0" status it also reads as a refusal.
     */
    public static final String NET_ERROR_MSG = "网络请求异常，请稍后重试";
    /**
     * The failure answer: status "-1" with NET_ERROR_MSG as its message.
     */
    private static final String NET_ERROR = "{\"status\":\"-1\",\"message\":\"" + NET_ERROR_MSG + "\"}";
    private static final int TIMEOUT_MS = 10000;

    /**
     * A cached pool starts a new thread when every thread is busy, so concurrent requests don't
     * queue behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * GET url with params ("a=1&b=2") as its query.
     */
    public static void asyncGet(String url, String params, Callable<String> callable) {
        String full = PreCheck.isAnyBlank(params) ? url : url + (url.contains("?") ? "&" : "?") + params;
        request("GET", full, null, callable);
    }

    /**
     * POST params ("a=1&b=2") to url as a form body.
     */
    public static void asyncPost(String url, String params, Callable<String> callable) {
        // A null params becomes an empty body, because a non-null body is what makes send write
        // one; POST therefore always sends a form body and GET never does.
        request("POST", url, params == null ? "" : params, callable);
    }

    private static void request(final String method, final String url, final String body, final Callable<String> callable) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String answer = send(method, url, body);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callable the request still runs and its answer is dropped.
                        if (callable != null) {
                            callable.call(answer);
                        }
                    }
                });
            }
        });
    }

    private static String send(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Connect and read each have 10 s, so a request can take longer than 10 s in total.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 2xx, including a redirect that isn't followed, answers NET_ERROR
            // without reading the error body.
            if (code < 200 || code >= 300) {
                BaseUtil.logDebugMsg(TAG, method + " " + url + " -> " + code);
                return NET_ERROR;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    answer.write(buf, 0, n);
                }
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BaseUtil.logDebugMsg(TAG, method + " " + url + " -> " + e);
            return NET_ERROR;
        } finally {
            // Runs on success and on failure alike, so every connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
