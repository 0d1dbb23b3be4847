/*
 * Sends posting, registering and unregistering through the default EventBus, so every caller
 * shares one bus. Each register needs a matching unregister.
 */
package com.obroro.mingyao.util;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus 的简单封装。
 */
public class EventUtil {

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
