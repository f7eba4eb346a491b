/*
 * Sends form-encoded GET or POST requests to the base address on the app's background executor,
 * parses the JSON answer with fastjson into the caller's class, and hands response and data to an
 * ApiCallback on the main thread. Each request returns an HttpCancel shared with the worker.
 * Canceling before the worker runs skips the network, and canceling at any time stops the
 * callback, although the dialog is still hidden. cacheApi can answer from ACache and stores
 * successful parsed answers. An optional X-Hmac header signs the sorted parameters with the stored
 * access token.
 */
package com.obroro.baolun.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obroro.baolun.App;
import com.obroro.baolun.Config;
import com.obroro.baolun.http.core.HttpCancel;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.pref.ACache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网络请求：在App.getBackExecutor()上用HttpURLConnection请求 基地址+路径，
 * 把返回的JSON用fastjson解析成给定的类，在主线程交给回调。取消的请求不再回调。
 */
public class Http {
    private static final String TAG = "Http";
    /**
     * When this system property is set, it replaces Config.BASE_URL as the prefix that every
     * encoded path is appended to.
     */
    public static final String BASE_URL_PROPERTY = "baolun.base_url";

    /**
     * post and get pass no cache key and a time of 0, so ACache is neither read nor written.
     */
    public static <T> HttpCancel post(Context context, String url, HttpRequestParams params, HttpUIDelegate uiDelegate,
                                      String title, boolean isNeedHmac, Class<T> clazz, ApiCallback<T> callback) {
        return request(context, true, url, params, uiDelegate, title, isNeedHmac, clazz, callback, null, 0);
    }

    public static <T> HttpCancel get(Context context, String url, HttpRequestParams params, HttpUIDelegate uiDelegate,
                                     String title, boolean isNeedHmac, Class<T> clazz, ApiCallback<T> callback) {
        return request(context, false, url, params, uiDelegate, title, isNeedHmac, clazz, callback, null, 0);
    }

    /**
     * 带缓存的请求：答案按onlyKey(为空时按 地址+参数)存在ACache里。checkCache时先查缓存，
     * 有效的缓存直接回答；isRequestTime时缓存从这次请求起只保存cacheVaildTime秒，否则一直保存到下次更新。
     */
    public static <T> HttpCancel cacheApi(Context context, boolean isPost, String url, HttpRequestParams params,
                                          HttpUIDelegate uiDelegate, String title, boolean isNeedHmac, boolean checkCache,
                                          boolean isRequestTime, String onlyKey, Class<T> clazz, long cacheVaildTime,
                                          ApiCallback<T> callback) {
        // Without onlyKey the key is the path, "?" and the sorted name=value text, so the same
        // parameters put in any order hit the same entry; for example "user/info?id=7&page=1".
        String key = TextUtils.isEmpty(onlyKey) ? url + "?" + params : onlyKey;
        String cached = checkCache ? ACache.get(context).getAsString(key) : null;
        // A cache hit still goes through deliver, so the callback runs on a later main-loop turn.
        // If the cached text no longer parses, the response counts as failed.
        if (cached != null) {
            HttpCancel cancel = new HttpCancel();
            deliver(context, cancel, uiDelegate, title, callback, parse("cache:" + key, 200, cached, clazz));
            return cancel;
        }
        // -1 tells the worker to save with no expiry; otherwise cacheVaildTime is narrowed to an
        // int number of seconds.
        return request(context, isPost, url, params, uiDelegate, title, isNeedHmac, clazz, callback, key,
                isRequestTime ? (int) cacheVaildTime : -1);
    }

    private static <T> HttpCancel request(final Context context, final boolean isPost, final String path,
                                          final HttpRequestParams params, final HttpUIDelegate uiDelegate,
                                          final String title, final boolean isNeedHmac, final Class<T> clazz,
                                          final ApiCallback<T> callback, final String cacheKey, final int cacheTime) {
        final HttpCancel cancel = new HttpCancel();
        // ACache in the worker uses the application context; the original context is kept for
        // deliver's destroyed check.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (uiDelegate != null) {
            // Called from the main thread, runOnMain shows the dialog at once, before the work is
            // queued; from other threads it is posted.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    uiDelegate.showDialog(title);
                }
            });
        }
        App.getBackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A request canceled before it reached the executor makes no network call; the
                // null result tells deliver to only hide the dialog.
                if (cancel.isCanceled()) {
                    deliver(context, cancel, uiDelegate, title, callback, null);
                    return;
                }
                Result<T> result = execute(appContext, isPost, path, params, isNeedHmac, clazz);
                // Only successful answers that parsed to a non-null object are cached, so errors
                // never overwrite a good entry. The raw body is stored and parsed again on a hit.
                if (cacheKey != null && result.response.isSuccessful() && result.data != null) {
                    if (cacheTime >= 0)
                        ACache.get(appContext).put(cacheKey, result.response.body, cacheTime);
                    else
                        ACache.get(appContext).put(cacheKey, result.response.body);
                }
                deliver(context, cancel, uiDelegate, title, callback, result);
            }
        });
        return cancel;
    }

    static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, Config.BASE_URL);
    }

    private static <T> Result<T> execute(Context context, boolean isPost, String path, HttpRequestParams params,
                                         boolean isNeedHmac, Class<T> clazz) {
        if (params == null) params = new HttpRequestParams();
        String url = baseUrl();
        HttpURLConnection conn = null;
        try {
            // The path is URL-encoded with spaces as %20 instead of the form-style "+"; for
            // example "a b" becomes "a%20b".
            url += URLEncoder.encode(path, "UTF-8").replace("+", "%20");
            String form = params.encode();
            // For GET the encoded form is appended to the address after "&"; POST sends the same
            // text as the body instead.
            if (!isPost && form.length() > 0) url += "&" + form;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            // The signature covers the unencoded sorted text from toSignString, not the form. With
            // no stored token the header is left out and the request is still sent.
            if (isNeedHmac) {
                String token = ACache.get(context).getAsString(Config.ACCESS_TOKEN);
                if (!TextUtils.isEmpty(token))
                    conn.setRequestProperty("X-Hmac", hmac(token, params.toSignString()));
            }
            if (isPost) {
                byte[] body = form.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // A fixed length needs the UTF-8 byte count, which differs from the string length
                // when there are non-ASCII characters.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, which can be null; in that
            // case the body is "".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            if (Config.showLog) Log.d(TAG, url + " " + params + " -> " + code + " " + text);
            // Any code outside 2xx, 3xx included, fails with an IOException naming the code. The
            // body is kept and nothing is parsed.
            if (code < 200 || code >= 300)
                return new Result<>(new HttpResponse(url, code, text, new java.io.IOException("HTTP " + code)), null);
            return parse(url, code, text, clazz);
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + url + " " + e);
            return new Result<>(new HttpResponse(url, -1, null, e), null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 解析失败时data为null，response带着错误 */
    private static <T> Result<T> parse(String url, int code, String text, Class<T> clazz) {
        // On success the error is null, so isSuccessful depends only on the code.
        try {
            return new Result<>(new HttpResponse(url, code, text, null), JSON.parseObject(text, clazz));
        } catch (Exception e) {
            Log.w(TAG, "unparsable answer from " + url + ": " + e);
            return new Result<>(new HttpResponse(url, code, text, e), null);
        }
    }

    /** 在主线程关闭进度框并交给回调；已取消的请求只关闭进度框 */
    private static <T> void deliver(final Context context, final HttpCancel cancel, final HttpUIDelegate uiDelegate,
                                    final String title, final ApiCallback<T> callback, final Result<T> result) {
        // Always posted, even from the main thread, so the callback never runs inside the caller's
        // own call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null result is the marker for a request canceled before it ran.
                boolean canceled = cancel.isCanceled() || result == null;
                if (uiDelegate != null)
                    uiDelegate.hideDialog(canceled ? null : result.response, title);
                if (canceled || callback == null)
                    return;
                // Only an Activity can count as destroyed; any other context is treated as alive.
                boolean destroy = context instanceof Activity && ((Activity) context).isDestroyed();
                callback.onApiCallback(result.response, result.data, destroy);
            }
        });
    }

    private static void runOnMain(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * Hex-encodes HMAC-SHA256 of the message, keyed with the token's UTF-8 bytes; the result is
     * always 64 lowercase hex digits. "& 0xff" keeps negative bytes as two digits, for example -1
     * becomes "ff".
     */
    static String hmac(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] sum = mac.doFinal(message.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : sum) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1, then closes the stream and decodes the bytes as UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Carries the outcome from the worker to the main thread; data is null on any failure.
     */
    private static class Result<T> {
        final HttpResponse response;
        final T data;

        Result(HttpResponse response, T data) {
            this.response = response;
            this.data = data;
        }
    }
}
