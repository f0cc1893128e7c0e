/*
 * Gives every caller greenrobot's process-wide default EventBus.
 */
package com.dalrinor.utils;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {
    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
