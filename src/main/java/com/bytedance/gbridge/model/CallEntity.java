/*
 * Pairs a call name with the callback that should receive its result, plus an add time and a
 * timeout. Nothing in this class compares the two times, so any expiry check has to read them
 * through the getters or the public fields.
 */
package com.bytedance.gbridge.model;

import com.bytedance.gbridge.GBridgeCallback;

public class CallEntity {
    public String callName;
    public GBridgeCallback callback;
    public long addTime;
    public long timeout;

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public GBridgeCallback getCallback() {
        return callback;
    }

    public void setCallback(GBridgeCallback callback) {
        this.callback = callback;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
