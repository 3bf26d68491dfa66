/*
 * Gives each tunnel string one shared bridge object and forwards every bridge operation to a
 * GBridgeImpl built for that same tunnel. Instances live in a static map filled by getInstance.
 * Engine-call handlers sit in a second static map, also keyed by tunnel, so a handler set through
 * setEngineCall on an instance can be read back statically through getCurrentEngineCall. Native
 * code registers modules and events, sends events and calls, and listens, while the engine side
 * feeds messages in through handleMsgFromEngine, handleMsgFromEngineSync and handleEngineMixCall.
 */
package com.bytedance.gbridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GBridge {

    /**
     * Process-wide registry from tunnel to bridge; nothing in this class removes entries, so a
     * bridge stays reachable here once created.
     */
    public static Map<String, GBridge> mBridgeMap = new ConcurrentHashMap<>();
    /**
     * Engine-call handler per tunnel, shared by all GBridge instances; a later setEngineCall for
     * the same tunnel replaces the earlier handler.
     */
    public static Map<String, IEngineCall> mEngineCallMap = new ConcurrentHashMap<>();
    public IGBridge bridgeImpl;
    public String mCurrentTunnel;

    /**
     * Double-checked creation: the unlocked containsKey skips the lock once the tunnel exists, and
     * the recheck under the class lock stops two threads from both creating a bridge for the same
     * tunnel. A null tunnel makes ConcurrentHashMap throw NullPointerException.
     */
    public static GBridge getInstance(String tunnel) {
        if (!mBridgeMap.containsKey(tunnel)) {
            synchronized (GBridge.class) {
                if (!mBridgeMap.containsKey(tunnel)) {
                    GBridge bridge = new GBridge(tunnel);
                    mBridgeMap.put(tunnel, bridge);
                }
            }
        }
        return mBridgeMap.get(tunnel);
    }

    /**
     * Public, so calling it directly makes a bridge that is not stored in mBridgeMap and is not
     * the one getInstance returns.
     */
    public GBridge(String tunnel) {
        mCurrentTunnel = tunnel;
        bridgeImpl = new GBridgeImpl(tunnel);
    }

    /**
     * Returns null until setEngineCall has run on a bridge for this tunnel.
     */
    public static IEngineCall getCurrentEngineCall(String tunnel) {
        return mEngineCallMap.get(tunnel);
    }

    public void setEngineCall(IEngineCall engineCall) {
        mEngineCallMap.put(mCurrentTunnel, engineCall);
    }

    /**
     * @param status 方法参数与定义不一致是否crash
     */
    public void setCheckParamNull(boolean status) {
        // Like every forwarding method below, does nothing when bridgeImpl is null, since the
        // field is public and can be replaced after construction.
        if (bridgeImpl != null) {
            bridgeImpl.setCheckParamNull(status);
        }
    }

    public void setCallbackTimeout(long timeout) {
        if (bridgeImpl != null) {
            bridgeImpl.setCallbackTimeout(timeout);
        }
    }

    /**
     * Fixed protocol version; GBridgeContext writes the same value 3 as native_sdk_ver in failure
     * replies.
     */
    public int getSdkVerInt() {
        return 3;
    }

    /**
     * 注册的module类不能被混淆
     *
     * @param module
     */
    public void registerModule(IBridgeModule module) {
        if (bridgeImpl != null) {
            bridgeImpl.registerModule(module);
        }
    }

    /**
     * 注册需要从JS得到的event name
     *
     * @param event
     */
    public void registerEvent(String event) {
        if (bridgeImpl != null) {
            bridgeImpl.registerEvent(event);
        }
    }

    /**
     * 发送事件（是否有回调，是否有成功/显示回调）
     *
     * @param event
     * @param data
     */
    @Deprecated
    public void sendEvent(String event, JSONObject data) {
        if (bridgeImpl != null) {
            bridgeImpl.sendEvent(event, data);
        }
    }

    /**
     * Map overload of the deprecated JSONObject variant above; both reach the same-named method on
     * bridgeImpl.
     */
    public void sendEvent(String event, Map<String, Object> data) {
        if (bridgeImpl != null) {
            bridgeImpl.sendEvent(event, data);
        }
    }

    public void call(String name) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name);
        }
    }
    /**
     * js调用java方法，有param，无回调
     *
     * @param name
     * @param data
     */
    @Deprecated
    public void call(String name, JSONObject data) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data);
        }
    }

    /**
     * js调用java方法，有param，无回调
     *
     * @param name
     * @param data
     */
    public void call(String name, Map<String, Object> data) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data);
        }
    }

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     */
    @Deprecated
    public void call(String name, JSONObject data, GBridgeCallback callback) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data, callback);
        }
    }

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     */
    public void call(String name, Map<String, Object> data, GBridgeCallback callback) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data, callback);
        }
    }

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     * @param timeout  设定超时时间，调用出去多久没有返回开始算超时
     */
    @Deprecated
    public void call(String name, JSONObject data, GBridgeCallback callback, long timeout) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data, callback, timeout);
        }
    }

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     * @param timeout  设定超时时间，调用出去多久没有返回开始算超时
     */
    public void call(String name, Map<String, Object> data, GBridgeCallback callback, long timeout) {
        if (bridgeImpl != null) {
            bridgeImpl.call(name, data, callback, timeout);
        }
    }


    /**
     * 跟js交互方式一：通过监听的方法，JS返回数据给Native（不需要JS接收Native传递的参数时使用）
     *
     * @param event
     * @param callback
     */
    public void listen(String event, GBridgeCallback callback) {
        if (bridgeImpl != null) {
            bridgeImpl.listen(event, callback);
        }
    }

    /**
     * 取消监听
     *
     * @param event
     */
    public void unListen(String event) {
        if (bridgeImpl != null) {
            bridgeImpl.unListen(event);
        }
    }

    /**
     * 给js调用
     */
    public void handleMsgFromEngine(String jsonData) {
        if (bridgeImpl != null) {
            bridgeImpl.handleMsgFromEngine(jsonData);
        }
    }


    /**
     * 给js调用
     *
     * @param jsonData
     * @return
     */
    public String handleMsgFromEngineSync(String jsonData) {
        // Synchronous path: the reply string goes straight back to the engine caller, or null when
        // bridgeImpl is missing.
        if (bridgeImpl != null) {
            return bridgeImpl.handleMsgFromEngineSync(jsonData);
        }
        return null;
    }

    /**
     * 是否有此Native方法
     *
     * @param methodName
     * @return
     */
    public boolean hasNativeAPI(String methodName) {
        if (bridgeImpl != null) {
            return bridgeImpl.hasNativeAPI(methodName);
        }
        // Without an impl, no native API is reported.
        return false;
    }

    /**
     * Returns bridgeImpl's reply string, or null when bridgeImpl is missing.
     */
    public String handleEngineMixCall(String jsonData) {
        if (bridgeImpl != null) {
            return bridgeImpl.handleEngineMixCall(jsonData);
        }
        return null;
    }

    public void sendLocalEvent(String event, Map<String, Object> data) {
        if (bridgeImpl != null) {
            bridgeImpl.sendLocalEvent(event, data);
        }
    }
}
