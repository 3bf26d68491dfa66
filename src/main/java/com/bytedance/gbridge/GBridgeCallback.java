/*
 * Reports a bridge call's outcome: success payload, failure code, or timeout.
 */
package com.bytedance.gbridge;

import org.json.JSONObject;

public interface GBridgeCallback {
    void onSuccess(JSONObject data);

    void onFailed(int code, String failMsg);

    void onTimeout();
}
