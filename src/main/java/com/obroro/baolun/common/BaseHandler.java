/*
 * Handler that passes each message to a replaceable callback until isDestroy is set; after that,
 * messages are dropped. The NULL callback suits a handler that only posts Runnables, because those
 * never reach handleMessage.
 */
package com.obroro.baolun.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 把消息交给callback的Handler；界面销毁(isDestroy)之后不再处理消息
 */
public class BaseHandler extends Handler {
    /** 不处理消息的callback，用于只post Runnable的Handler */
    public static final Handler.Callback NULL = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    /**
     * volatile, so a value set on another thread is seen by the looper thread.
     */
    public volatile boolean isDestroy;
    public Handler.Callback callback;

    public BaseHandler(Handler.Callback callback) {
        this.callback = callback;
    }

    public BaseHandler(Looper looper, Handler.Callback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // The callback's boolean result is ignored, and a null callback drops the message.
        if (!isDestroy && callback != null)
            callback.handleMessage(msg);
    }
}
