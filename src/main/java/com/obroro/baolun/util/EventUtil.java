/*
 * Thin wrappers over the default EventBus instance, so every caller shares one bus; register and
 * unregister first check isRegistered so repeated calls do nothing.
 */
package com.obroro.baolun.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * 事件总线(EventBus默认实例)
 */
public class EventUtil {
    /** 退出登录的事件，字符串事件以它开头 */
    public static final String LOG_OUT = "log_out";

    /** 重复注册和没有@Subscribe方法的类都忽略 */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber))
            return;
        try {
            // EventBus throws EventBusException when the subscriber has no @Subscribe methods; it
            // is swallowed, so such an object simply receives no events.
            bus.register(subscriber);
        } catch (EventBusException ignored) {
        }
    }

    /**
     * Skips objects that were never registered, where EventBus would otherwise only log a warning.
     */
    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber))
            bus.unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
