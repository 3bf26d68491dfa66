/*
 * Wraps one message received from the engine together with its tunnel, so a native handler can
 * answer it. Success replies are packed by MsgPacker.packCallbackMsg and failure replies are built
 * here field by field; both go to EngineCaller.postToEngine on the stored tunnel.
 */
package com.bytedance.gbridge;

import com.bytedance.gbridge.model.BridgeMsg;
import com.bytedance.gbridge.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class GBridgeContext {
    public BridgeMsg bridgeMsg;
    public String mCurrentTunnel;

    public GBridgeContext(String tunnel, BridgeMsg bridgeMsg) {
        mCurrentTunnel = tunnel;
        this.bridgeMsg = bridgeMsg;
    }

    public BridgeMsg getBridgeMsg() {
        return bridgeMsg;
    }

    @Deprecated
    public void callBackResult(JSONObject data) {
        if (bridgeMsg != null) {
            EngineCaller.postToEngine(mCurrentTunnel, MsgPacker.packCallbackMsg(bridgeMsg, data));
        } else {
            LogUtil.w("callBackResult：bridgeMsg null.");
        }
    }

    public void callBackResult(Map<String, Object> data) {
        // A null map is passed on as null data instead of being wrapped in a new JSONObject.
        if (bridgeMsg != null) {
            EngineCaller.postToEngine(mCurrentTunnel,
                    data != null ? MsgPacker.packCallbackMsg(bridgeMsg, new JSONObject(data)) : MsgPacker.packCallbackMsg(bridgeMsg, null));
        } else {
            LogUtil.w("callBackResult：bridgeMsg null.");
        }
    }

    public void callBackFailed(int code, String failMsg) {
        if (bridgeMsg != null) {
            // pack the failure message for the engine
            JSONObject msg = new JSONObject();
            try {
                // callback_id, target, type and source are copied from the incoming message, and
                // msg_id is the current time in milliseconds.
                msg.put("native_sdk_ver", 3);
                msg.put("msg_id", System.currentTimeMillis());
                msg.put("type", bridgeMsg.getType());
                msg.put("target", bridgeMsg.getTarget());
                msg.put("callback_id", bridgeMsg.getCallbackId());
                msg.put("source", bridgeMsg.getSource());
                msg.put("code", code);
                msg.put("failMsg", failMsg);
                // With org.json, putting a null value removes the key, so data and param are left
                // out of the message.
                msg.put("data", null);
                msg.put("param", null);
            } catch (Exception e) {
                LogUtil.e("packetCallbackFailMsg", e);
            }
            // Posted even if a put above threw, so the engine may receive a partly filled message.
            EngineCaller.postToEngine(mCurrentTunnel, msg);
        } else {
            LogUtil.w("callBackFailed：bridgeMsg null.");
        }
    }
}
