/*
 * Immutable outcome of one request, built by Http on every path, success or not, and passed to
 * hideDialog and the callbacks.
 */
package com.obroro.baolun.http.core;

/**
 * 一次请求的结果：HTTP状态码、返回的文本，以及网络错误或解析错误
 */
public class HttpResponse {
    public final String url;
    /** HTTP状态码，没有拿到回应时为-1 */
    public final int code;
    public final String body;
    /** 网络错误或无法解析的返回，成功时为null */
    public final Throwable error;

    public HttpResponse(String url, int code, String body, Throwable error) {
        this.url = url;
        this.code = code;
        this.body = body;
        this.error = error;
    }

    public boolean isSuccessful() {
        // Both checks are needed: a 200 whose JSON could not be parsed carries an error and fails,
        // and code -1 always fails.
        return error == null && code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "HttpResponse{" + code + ", " + url + (error == null ? "" : ", " + error) + "}";
    }
}
