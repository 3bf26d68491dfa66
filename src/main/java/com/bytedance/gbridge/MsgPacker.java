/*
 * Converts bridge messages between JSONObject and BridgeMsg, and invokes bridge handlers by
 * reflection. The three pack methods build outgoing JSON for an event, a call and a reply, while
 * unpackMsg turns incoming JSON back into a BridgeMsg. The reply packer reuses addressing fields
 * from a message that was unpacked earlier. Every method catches its own exceptions, logs them
 * through LogUtil and still returns, so callers get a partial object or null instead of an
 * exception.
 */
package com.bytedance.gbridge;

import com.bytedance.gbridge.model.BridgeMsg;
import com.bytedance.gbridge.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class MsgPacker {

    /**
     * Spreads the list into the method's arguments in order, so its size and element types must
     * match the signature. Any failure, including an exception thrown inside the target method, is
     * logged and becomes null, the same result a void method gives.
     */
    public static Object invokeMethod(Method method, Object dispatcher, List<Object> params) {
        try {
            return method.invoke(dispatcher, params.toArray());
        } catch (Exception e) {
            LogUtil.e("callMethod", e);
        }
        return null;
    }

    @Deprecated
    public static JSONObject packEventMsg(String eventName, JSONObject param) {
        JSONObject result = new JSONObject();
        try {
            // The id is the send time in milliseconds, so two messages packed in the same
            // millisecond get the same id.
            result.put(BridgeMsg.MSG_NATIVE_SDK_VER, 3);
            result.put(BridgeMsg.MSG_ID, System.currentTimeMillis());
            result.put(BridgeMsg.MSG_TYPE, BridgeMsg.TYPE_EVENT);
            result.put(BridgeMsg.MSG_TARGET, eventName);
            result.put(BridgeMsg.MSG_SOURCE, BridgeMsg.SOURCE_NATIVE);

            // org.json removes a key that is put with null, so a null param omits data, and the
            // later null puts leave failMsg and param absent instead of writing null.
            result.put(BridgeMsg.MSG_DATA, param);
            result.put(BridgeMsg.CALLBACK_ID, 0);
            result.put(BridgeMsg.MSG_CODE, 0);
            result.put(BridgeMsg.MSG_FAIL_MSG, null);
            result.put(BridgeMsg.MSG_PARAM, null);
        } catch (Exception e) {
            LogUtil.e("packetEventMsg", e);
        }
        return result;
    }
    @Deprecated
    public static JSONObject packCallMsg(String callName, JSONObject param, long callbackId) {
        JSONObject result = new JSONObject();
        try {
            result.put(BridgeMsg.MSG_NATIVE_SDK_VER, 3);
            result.put(BridgeMsg.MSG_ID, System.currentTimeMillis());
            result.put(BridgeMsg.MSG_TYPE, BridgeMsg.TYPE_CALL);
            result.put(BridgeMsg.MSG_SOURCE, BridgeMsg.SOURCE_NATIVE);
            result.put(BridgeMsg.MSG_TARGET, callName);
            result.put(BridgeMsg.CALLBACK_ID, callbackId);
            // Unlike an event, a call carries its payload under param and leaves data out.
            result.put(BridgeMsg.MSG_PARAM, param);
            result.put(BridgeMsg.MSG_CODE, 0);
            result.put(BridgeMsg.MSG_FAIL_MSG, null);
            result.put(BridgeMsg.MSG_DATA, null);
        } catch (Exception e) {
            LogUtil.e("packetCallMsg", e);
        }
        return result;
    }

    @Deprecated
    public static JSONObject packCallbackMsg(BridgeMsg originMsg, JSONObject result) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(BridgeMsg.MSG_NATIVE_SDK_VER, 3);
            msg.put(BridgeMsg.MSG_ID, System.currentTimeMillis());
            // If originMsg is null, the exception raised here leaves a message holding only the
            // version and the id.
            msg.put(BridgeMsg.MSG_TYPE, originMsg.getType());
            msg.put(BridgeMsg.MSG_TARGET, originMsg.getTarget());
            msg.put(BridgeMsg.CALLBACK_ID, originMsg.getCallbackId());
            msg.put(BridgeMsg.MSG_SOURCE, originMsg.getSource());

            msg.put(BridgeMsg.MSG_DATA, result);
            msg.put(BridgeMsg.MSG_CODE, 0);
            msg.put(BridgeMsg.MSG_FAIL_MSG, null);
            msg.put(BridgeMsg.MSG_PARAM, null);
        } catch (Exception e) {
            LogUtil.e("packetCallbackMsg", e);
        }
        return msg;
    }


    public static BridgeMsg unpackMsg(JSONObject msgJson) {
        BridgeMsg msg = new BridgeMsg();
        try {
            msg.setMsgId(msgJson.optLong(BridgeMsg.MSG_ID));
            msg.setCallbackId(msgJson.optLong(BridgeMsg.CALLBACK_ID));
            msg.setType(msgJson.optInt(BridgeMsg.MSG_TYPE));
            msg.setTarget(msgJson.optString(BridgeMsg.MSG_TARGET));
            msg.setParam(msgJson.optJSONObject(BridgeMsg.MSG_PARAM));
            msg.setData(msgJson.optJSONObject(BridgeMsg.MSG_DATA));
            msg.setCode(msgJson.optInt(BridgeMsg.MSG_CODE));
            msg.setFailMsg(msgJson.optString(BridgeMsg.MSG_FAIL_MSG));
            msg.setSource(msgJson.optInt(BridgeMsg.MSG_SOURCE));
            // Set to 3 whatever native_sdk_ver the JSON holds. Missing numeric keys read as 0, and
            // a missing or non-object param or data reads as null.
            msg.setNativeSdkVer(3);
            msg.setUnitySdkVer(msgJson.optInt(BridgeMsg.MSG_UNITY_SDK_VER));
        } catch (Exception e) {
            LogUtil.e("unPacketMsg", e);
        }
        return msg;
    }
}
