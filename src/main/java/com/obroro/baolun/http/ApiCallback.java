/*
 * Base callback that callers subclass by overriding the two-argument method; Http calls the
 * three-argument form, which drops the result when the requesting screen is gone.
 */
package com.obroro.baolun.http;

import com.obroro.baolun.http.core.HttpResponse;

/**
 * 请求结果的回调，在主线程运行。失败时data为null，response说明原因。
 */
public class ApiCallback<T> {

    /**
     * @param destroy 发出请求的界面已经销毁，这时不再调用界面的回调
     */
    public void onApiCallback(HttpResponse response, T data, boolean destroy) {
        if (!destroy)
            onApiCallback(response, data);
    }

    protected void onApiCallback(HttpResponse response, T data) {
    }
}
