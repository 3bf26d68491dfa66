package com.bytedance.gbridge;

import java.util.Map;

import org.json.JSONObject;

/**
 * Contract for a per-tunnel bridge. GBridge forwards each method to it unchanged.
 */
public interface IGBridge {
    /**
     * @param status 方法参数与定义不一致是否crash
     */
    void setCheckParamNull(boolean status);

    void setCallbackTimeout(long timeout);

    /**
     * 注册的module类不能被混淆
     *
     * @param module
     */
    void registerModule(IBridgeModule module);

    /**
     * 注册需要从JS得到的event name
     *
     * @param event
     */
    void registerEvent(String event);

    /**
     * 发送事件（是否有回调，是否有成功/显示回调）
     *
     * @param event
     * @param data
     */
    @Deprecated
    void sendEvent(String event, JSONObject data);

    /**
     * Map form of sendEvent, kept beside the deprecated JSONObject form.
     */
    void sendEvent(String event, Map<String, Object> data);

    /**
     * 给js调用
     */
    void handleMsgFromEngine(String jsonData);


    /**
     * 给js调用
     *
     * @param jsonData
     * @return
     */
    String handleMsgFromEngineSync(String jsonData);

    /**
     * Call with a name only: no params and no callback.
     */
    void call(String name);

    /**
     * js调用java方法，有param，无回调
     *
     * @param name
     * @param data
     */
    @Deprecated
    void call(String name, JSONObject data);

    /**
     * js调用java方法，有param，无回调
     *
     * @param name
     * @param data
     */
    void call(String name, Map<String, Object> data);

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     */
    @Deprecated
    void call(String name, JSONObject data, GBridgeCallback callback);

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     */
    void call(String name, Map<String, Object> data, GBridgeCallback callback);

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     * @param timeout  设定超时时间
     */
    @Deprecated
    void call(String name, JSONObject data, GBridgeCallback callback, long timeout);

    /**
     * js调用java方法，有param，有回调
     *
     * @param name
     * @param data
     * @param callback 务必要在onSuccess、onFailed、onTimeout方法中关闭掉
     * @param timeout  设定超时时间
     */
    void call(String name, Map<String, Object> data, GBridgeCallback callback, long timeout);


    /**
     * 跟js交互方式一：通过监听的方法，JS返回数据给Native（不需要JS接收Native传递的参数时使用）
     *
     * @param event
     * @param callback
     */
    void listen(String event, GBridgeCallback callback);

    /**
     * 取消监听
     *
     * @param event
     */
    void unListen(String event);

    /**
     * 是否有此Native方法
     *
     * @param methodName
     * @return
     */
    boolean hasNativeAPI(String methodName);

    /**
     * Returns the reply as a string. GBridge returns null instead when it has no implementation.
     */
    String handleEngineMixCall(String jsonStr);

    void sendLocalEvent(String event, Map<String, Object> data);
}
