/*
 * Cancel flag shared by the caller, Http's background worker and its main-thread delivery.
 */
package com.obroro.baolun.http.core;

/**
 * 请求的取消句柄：取消之后，请求的结果不再交给回调
 */
public class HttpCancel {
    /**
     * volatile, so a cancel set on the main thread is seen by the background worker.
     */
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
