/*
 * Hooks that Http calls on the main thread: showDialog when a network request starts, and
 * hideDialog once per request, including cache hits and cancels, both with that request's title.
 */
package com.obroro.baolun.http;

import com.obroro.baolun.http.core.HttpResponse;

/**
 * 请求过程中的界面提示：请求开始时按标题显示进度框，结束时按标题关闭
 */
public interface HttpUIDelegate {
    void showDialog(String title);

    /**
     * @param response 请求的结果；为null时只关闭进度框
     */
    void hideDialog(HttpResponse response, String title);
}
