/*
 * Integer error codes numbered from 100 to 104, distinct from the code 0 that MsgPacker writes
 * into every packed message.
 */
package com.bytedance.gbridge.model;

public class BridgeError {
    public static final int ERROR_UNSUPPORT = 100;
    public static final int ERROR_NOT_SUPPORT_SYNC = 101;
    public static final int ERROR_LACK_PARAM = 102;
    public static final int ERROR_NOT_SUPPORT_ASYN = 103;
    public static final int ERROR_NOT_MIX_CALL_API = 104;
}
