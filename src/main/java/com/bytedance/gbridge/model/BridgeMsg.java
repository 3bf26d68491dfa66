/*
 * Holds one bridge message as mutable fields, together with the JSON key names and the type and
 * source codes that MsgPacker uses to move messages between JSON and this object.
 * MsgPacker.unpackMsg fills an instance from incoming JSON, and packCallbackMsg copies type,
 * target, callback id and source out of one to address its reply. The fields are public and also
 * exposed through getters and setters, so both routes read and write the same state.
 */
package com.bytedance.gbridge.model;

import org.json.JSONObject;

public class BridgeMsg {
    /**
     * Key names of the JSON wire form. MsgPacker writes and reads each message field under these
     * strings, so renaming one changes the format on both sides.
     */
    public static final String MSG_ID = "msg_id";
    public static final String MSG_TYPE = "type";
    public static final String CALLBACK_ID = "callback_id";
    public static final String MSG_TARGET = "target";
    public static final String MSG_DATA = "data";
    public static final String MSG_PARAM = "param";
    public static final String MSG_CODE = "code";
    public static final String MSG_FAIL_MSG = "failMsg";
    public static final String MSG_VALUE = "value";
    public static final String MSG_SOURCE = "source";
    public static final String MSG_UNITY_SDK_VER = "unity_sdk_ver";
    public static final String MSG_NATIVE_SDK_VER = "native_sdk_ver";
    /**
     * Codes stored in the type field, in the order given by the comment on that field.
     */
    public static final int TYPE_CALL = 0;
    public static final int TYPE_LISTEN = 1;
    public static final int TYPE_UNLISTEN = 2;
    public static final int TYPE_EVENT = 3;
    /**
     * Codes stored in the source field; packEventMsg and packCallMsg always stamp SOURCE_NATIVE.
     */
    public static final int SOURCE_ENGINE = 1;
    public static final int SOURCE_NATIVE = 2;

    /**
     * unpackMsg overwrites every field below, so after unpacking, an absent numeric key shows up
     * as 0 rather than keeping some other default.
     */
    public long msgId = 0L;
    //0-call 1-listen 2-unlisten 3-event
    public int type = 0;
    public long callbackId = 0L;
    /**
     * target and failMsg have no initializer and stay null until a setter or unpackMsg assigns
     * them.
     */
    public String target;
    public int source;
    public JSONObject data = null;
    public JSONObject param = null;
    public int code = 0;
    public String failMsg;
    public int unitySdkVer = 0;
    /**
     * unpackMsg sets this to 3 regardless of what the incoming JSON carries.
     */
    public int nativeSdkVer = 0;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(long callbackId) {
        this.callbackId = callbackId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getParam() {
        return param;
    }

    public void setParam(JSONObject param) {
        this.param = param;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getUnitySdkVer() {
        return unitySdkVer;
    }

    public void setUnitySdkVer(int unitySdkVer) {
        this.unitySdkVer = unitySdkVer;
    }

    public int getNativeSdkVer() {
        return nativeSdkVer;
    }

    public void setNativeSdkVer(int nativeSdkVer) {
        this.nativeSdkVer = nativeSdkVer;
    }

    /**
     * Quotes target and failMsg, prints the JSON objects through their own toString, and shows
     * null for any reference field that is unset.
     */
    @Override
    public String toString() {
        return "BridgeMsg{" +
                "msgId=" + msgId +
                ", type=" + type +
                ", callbackId=" + callbackId +
                ", target='" + target + '\'' +
                ", source=" + source +
                ", data=" + data +
                ", param=" + param +
                ", code=" + code +
                ", failMsg='" + failMsg + '\'' +
                ", unitySdkVer=" + unitySdkVer +
                ", nativeSdkVer=" + nativeSdkVer +
                '}';
    }
}
