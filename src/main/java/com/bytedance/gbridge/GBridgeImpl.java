/*
 * Bridges reflected native methods and a named script engine. registerModule stores each annotated
 * method of a module in methodInfos under its call name. handleMsgFromEngine,
 * handleMsgFromEngineSync and handleEngineMixCall parse engine JSON through MsgPacker, check the
 * flags and required parameters, then invoke the method with arguments built by buildArgs.
 * Outgoing calls store a CallEntity in pendingCalls under the message id. Replies resolve that
 * entry on the main thread, and a self-rescheduling timeout scan fires onTimeout for entries that
 * wait too long. Events go out only for names in registeredEvents; sendEvent also needs the engine
 * to have enabled the name with a listen message.
 */
package com.bytedance.gbridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.gbridge.annotation.GBridgeMethod;
import com.bytedance.gbridge.annotation.GBridgeParam;
import com.bytedance.gbridge.exception.MethodExistException;
import com.bytedance.gbridge.model.BridgeError;
import com.bytedance.gbridge.model.BridgeMsg;
import com.bytedance.gbridge.model.CallEntity;
import com.bytedance.gbridge.model.MethodInfo;
import com.bytedance.gbridge.model.ParamInfo;
import com.bytedance.gbridge.utils.LogUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback is used only for the timeout scan that timeoutHandler drives.
 */
public class GBridgeImpl implements IGBridge, Handler.Callback{

    /**
     * Simple class names, so a primitive and its wrapper both match; buildArgs uses these lists to
     * choose a default for a missing optional parameter.
     */
    public static List<String> numericTypeNames = new ArrayList<>(10);
    public static List<String> stringTypeNames = new ArrayList<>(1);
    public static List<String> booleanTypeNames = new ArrayList<>(2);

    static {
        numericTypeNames.add(int.class.getSimpleName());
        numericTypeNames.add(Integer.class.getSimpleName());
        numericTypeNames.add(long.class.getSimpleName());
        numericTypeNames.add(Long.class.getSimpleName());
        numericTypeNames.add(float.class.getSimpleName());
        numericTypeNames.add(Float.class.getSimpleName());
        numericTypeNames.add(short.class.getSimpleName());
        numericTypeNames.add(Short.class.getSimpleName());
        numericTypeNames.add(double.class.getSimpleName());
        numericTypeNames.add(Double.class.getSimpleName());

        stringTypeNames.add(String.class.getSimpleName());

        booleanTypeNames.add(boolean.class.getSimpleName());
        booleanTypeNames.add(Boolean.class.getSimpleName());
    }

    /**
     * Passed to EngineCaller on every outgoing message to select the engine call interface.
     */
    public String engineName;

    /**
     * Milliseconds; the limit for any pending call whose own timeout is 0 or less.
     */
    public long callbackTimeout = 10 * 1000;

    /**
     * When false, checkRequiredParams accepts every message, and missing required parameters reach
     * the method as null.
     */
    public boolean checkParamNull = true;

    //桥接对象列表
    public List<IBridgeModule> modules = new ArrayList<>();
    //注册的事件
    public List<String> registeredEvents = new ArrayList<>();
    //开启的事件
    public List<String> enabledEvents = new ArrayList<>();
    //注册的方法信息
    public Map<String,MethodInfo> methodInfos = new ConcurrentHashMap<>();
    //等待回调的调用
    public Map<Long,CallEntity> pendingCalls = new ConcurrentHashMap<>();
    //监听引擎侧消息
    public Map<String,GBridgeCallback> callListeners = new ConcurrentHashMap<>();

    /**
     * Bound to the constructing thread's Looper; it only carries the timeout-scan message.
     */
    public Handler timeoutHandler;
    public Handler mainHandler;

    /**
     * Must run on a thread with a Looper, because Handler(Callback) binds to the current thread's
     * Looper and throws when there is none.
     */
    public GBridgeImpl(String engineName) {
        //start timeout check
        timeoutHandler = new Handler(this);
        // Starts the scan at once; handleMessage reschedules itself, so the scan repeats as long
        // as that Looper processes messages.
        timeoutHandler.sendEmptyMessage(0);

        // Replies to calls made from this side are posted here, so their callbacks run on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());

        this.engineName = engineName;

    }

    @Override
    public boolean handleMessage(Message msg) {
        if(pendingCalls.size() > 0){
            Set<Long> keys = pendingCalls.keySet();
            // Iterating a ConcurrentHashMap key set while removing entries does not throw, so
            // expired calls can be removed inside the loop.
            for (long key : keys) {
                CallEntity callEntity = pendingCalls.get(key);
                if(callEntity == null){
                    continue;
                }
                GBridgeCallback callback = callEntity.getCallback();
                // Calls without a callback are skipped and are never timed out by this scan.
                if(callback==null){
                    continue;
                }
                // Example: a call added at 1,000 with timeout 0 falls back to callbackTimeout
                // (10,000). At 11,000 the elapsed time is 10,000, so the call times out.
                long elapsed = System.currentTimeMillis() - callEntity.getAddTime();
                // The default is read on every scan, so setCallbackTimeout also changes the limit
                // of calls already pending with timeout 0.
                long timeout = callEntity.getTimeout() > 0 ? callEntity.getTimeout() : this.callbackTimeout;
                if(elapsed >= timeout){
                    //timeout
                    pendingCalls.remove(key);
                    // The entry is removed before onTimeout, so a reply that arrives later finds
                    // no CallEntity and is dropped by handleEngineCallback.
                    callback.onTimeout();
                    LogUtil.d("CallBack Timeout{"+"name:"+callEntity.getCallName()+",addTime:"+callEntity.getAddTime()+"}");
                }
            }
        }
        // A one-second interval means a call with a 10,000 ms limit is reported somewhere between
        // 10,000 and about 11,000 ms after addTime.
        timeoutHandler.sendEmptyMessageDelayed(0,1000);
        // Returning false lets Handler dispatch on to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }

    @Override
    public void setCheckParamNull(boolean checkParamNull) {
        this.checkParamNull = checkParamNull;
    }

    @Override
    public void setCallbackTimeout(long timeout) {
        if(timeout<=0){
            LogUtil.w("timeout must >0");
            return;
        }
        this.callbackTimeout = timeout;
    }

    @Override
    public void registerModule(IBridgeModule iBridgeModule) {

        if(iBridgeModule==null){
            LogUtil.w("module can't be null.");
            return;
        }

        // contains uses equals, so registering an equal module again is ignored and its methods
        // are reflected only once.
        if(!modules.contains(iBridgeModule)){
            modules.add(iBridgeModule);
        }else{
            LogUtil.d("already register:"+iBridgeModule.toString());
            return;
        }

        // getDeclaredMethods lists only methods declared on the module's own class, including
        // private ones, and no inherited ones.
        Method[] methods = iBridgeModule.getClass().getDeclaredMethods();
        for (Method method : methods){
            GBridgeMethod methodAnnotation = method.getAnnotation(GBridgeMethod.class);
            if (methodAnnotation!=null){
                MethodInfo methodInfo = new MethodInfo();
                methodInfo.setSync(methodAnnotation.sync());
                methodInfo.setMixCall(methodAnnotation.mixCall());
                methodInfo.setThreading(methodAnnotation.threading());
                // An empty callName falls back to the Java name; for example, a method open
                // annotated with callName "" is registered as "open".
                if(!TextUtils.isEmpty(methodAnnotation.callName())){
                    methodInfo.setCallName(methodAnnotation.callName());
                }else {
                    methodInfo.setCallName(method.getName());
                }
                List<ParamInfo> paramInfos=new ArrayList<>();
                Class<?>[] types = method.getParameterTypes();
                Annotation[][] parameterAnnotations= method.getParameterAnnotations();
                // Each annotation on a parameter becomes one ParamInfo carrying that parameter's
                // type. buildArgs later yields one argument per ParamInfo, so the list must match
                // the Java parameter list one to one for the reflective invoke to succeed.
                if(parameterAnnotations!=null && types!=null) {
                    int index = 0;
                    for (int i = 0; i < parameterAnnotations.length; i++) {
                        Annotation[] annotations = parameterAnnotations[i];
                        if (annotations!=null){
                            for (Annotation annotation:annotations){
                                ParamInfo paramInfo = new ParamInfo();
                                GBridgeParam paramAnnotation = (GBridgeParam) annotation;
                                paramInfo.setName(paramAnnotation.value());
                                paramInfo.setOptional(paramAnnotation.optional());
                                // getName gives the full type, such as java.lang.String, and
                                // getSimpleName the short one, String; the matching in buildArgs
                                // and checkRequiredParams uses the short one.
                                paramInfo.setType(types[index].getName());
                                paramInfo.setSimpleType(types[index].getSimpleName());
                                paramInfos.add(paramInfo);
                            }
                            index++;
                        }
                    }
                }
                methodInfo.setMethod(method);
                methodInfo.setObj(iBridgeModule);
                methodInfo.setParams(paramInfos);
                // All modules share one namespace of call names. A duplicate throws, leaving the
                // module in modules and keeping methods already put from earlier modules and from
                // earlier in this loop.
                if(methodInfos.get(methodInfo.getCallName())!=null){
                    throw new MethodExistException("Method:["+methodInfo.getCallName()+"] exist,Make sure every method have different name.");
                }
                methodInfos.put(methodInfo.getCallName(),methodInfo);
                if(LogUtil.DEBUG){
                    //debug
                    StringBuilder methodInfoStr = new StringBuilder();
                    // Logs a line such as "[open]openPage(url:String,ctx:GBridgeContext)".
                    methodInfoStr.append("[").append(methodInfo.getCallName()).append("]").append(method.getName()).append("(");
                    for(int i=0;i<paramInfos.size();i++){
                        ParamInfo paramInfo = paramInfos.get(i);
                        methodInfoStr.append(paramInfo.getName()).append(":").append(paramInfo.getSimpleType());
                        if(i+1 < paramInfos.size()){
                            methodInfoStr.append(",");
                        }
                    }
                    methodInfoStr.append(")");
                    LogUtil.d(methodInfoStr.toString());
                }
            }
        }
    }

    @Override
    public void registerEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            LogUtil.w("event can't be null or empty.");
            return;
        }
        // Duplicates are ignored; only registered names are sent by sendEvent and sendLocalEvent.
        if(!registeredEvents.contains(event)){
            registeredEvents.add(event);
        }
    }

    @Override
    @Deprecated
    public void sendEvent(String event, JSONObject data) {
        if (TextUtils.isEmpty(event)) {
            LogUtil.w("event can't be null or empty.");
            return;
        }

        // The event is sent only when the native side registered it and the engine enabled it by a
        // listen message; otherwise it is silently dropped.
        if(registeredEvents.contains(event)){
            //检查是否开启了事件
            if(enabledEvents.contains(event)){
                EngineCaller.postToEngine(engineName, MsgPacker.packEventMsg(event, data));
            }
        }
    }

    @Override
    public void sendEvent(String event, Map<String, Object> data) {
        if(data!=null){
            // A null map is passed on as a null JSON payload instead of an empty object.
            sendEvent(event,new JSONObject(data));
        }else{
            sendEvent(event,(JSONObject)null);
        }
    }

    @Override
    public void call(String target) {
        // Sends with no data and no callback.
        call(target,(JSONObject)null);
    }

    @Override
    public void call(String target, Map<String, Object> data) {
        if(data!=null){
            call(target,new JSONObject(data));
        }else{
            call(target,(JSONObject)null);
        }
    }

    @Override
    public void call(String target, Map<String, Object> data, GBridgeCallback callback) {
        if(data!=null){
            // Timeout 0 makes the scan use callbackTimeout.
            call(target,new JSONObject(data),callback,0);
        }else{
            call(target,(JSONObject)null,callback,0);
        }
    }

    @Override
    public void call(String target, Map<String, Object> data, GBridgeCallback callback, long timeout) {
        if(data!=null){
            call(target,new JSONObject(data),callback,timeout);
        }else{
            call(target,(JSONObject)null,callback,timeout);
        }
    }

    @Override
    @Deprecated
    public void call(String target, JSONObject data) {
        if (TextUtils.isEmpty(target)) {
            LogUtil.w("target can't be null or empty.");
            return;
        }

        //构造消息包
        long id = System.currentTimeMillis();
        // The id is only the current time, and nothing enters pendingCalls, so any reply to this
        // call finds no entry in handleEngineCallback and is dropped.
        EngineCaller.postToEngine(engineName, MsgPacker.packCallMsg(target, data, id));
    }

    @Override
    @Deprecated
    public void call(String target, JSONObject data, GBridgeCallback callback) {
        // Timeout 0 selects callbackTimeout when the scan runs.
        this.call(target, data,callback, 0);
    }

    @Override
    @Deprecated
    public void call(String target, JSONObject data, GBridgeCallback callback, long timeout) {

        if (TextUtils.isEmpty(target)) {
            LogUtil.w("target can't be null or empty.");
            return;
        }

        //构造消息包
        long id = System.currentTimeMillis();
        // The timestamp, moved on to the next id that no pending call holds, is both the message
        // id and the pendingCalls key, and the engine echoes it back as callback_id.
        while(pendingCalls.containsKey(id)){
            id++;
        }
        CallEntity callEntity = new CallEntity();
        callEntity.setTimeout(timeout);
        // addTime is the start of the window that handleMessage measures against the timeout.
        callEntity.setAddTime(System.currentTimeMillis());
        callEntity.setCallback(callback);
        callEntity.setCallName(target);
        //将调用加入到等待回调列表
        pendingCalls.put(id, callEntity);
        // The entry is stored before posting, so even a reply handled right away finds it.
        EngineCaller.postToEngine(engineName, MsgPacker.packCallMsg(target, data, id));
    }

    @Override
    public void listen(String target, GBridgeCallback callback) {

        if (TextUtils.isEmpty(target)) {
            LogUtil.w("target can't be null or empty.");
            return;
        }

        // Only the first callback for a target is kept; a later listen for the same target keeps
        // the old callback but still sends another listen message.
        if(!callListeners.containsKey(target)){
            //关联监听
            callListeners.put(target,callback);
        }

        //构造监听消息包
        JSONObject listenMsg = new JSONObject();
        try {
            listenMsg.put("native_sdk_ver", 3);
            // msg_id and callback_id come from separate clock reads; incoming events are matched
            // to listeners by target, not by id.
            listenMsg.put("msg_id", System.currentTimeMillis());
            listenMsg.put("type", BridgeMsg.TYPE_LISTEN);
            listenMsg.put("source", BridgeMsg.SOURCE_NATIVE);
            listenMsg.put("target", target);
            listenMsg.put("callback_id", System.currentTimeMillis());
            // JSONObject.put with a null value removes the key, so param, failMsg and data are
            // left out of the JSON sent.
            listenMsg.put("param", null);
            listenMsg.put("code", 0);
            listenMsg.put("failMsg", null);
            listenMsg.put("data", null);
        } catch (Exception e) {
            LogUtil.e("packetListenMsg",e);
        }
        // If packing throws, the fields set before the failure are still posted.
        EngineCaller.postToEngine(engineName, listenMsg);
    }

    @Override
    public void unListen(String target) {
        if (TextUtils.isEmpty(target)) {
            LogUtil.w("target can't be null or empty.");
            return;
        }

        //构造取消监听消息包
        JSONObject unListenMsg = new JSONObject();
        try {
            unListenMsg.put("native_sdk_ver", 3);
            unListenMsg.put("msg_id", System.currentTimeMillis());
            unListenMsg.put("type", BridgeMsg.TYPE_UNLISTEN);
            unListenMsg.put("source", BridgeMsg.SOURCE_NATIVE);
            unListenMsg.put("target", target);
            // No pending call is created for an unlisten, and callback_id is fixed at 0.
            unListenMsg.put("callback_id", 0);
            unListenMsg.put("param", null);
            unListenMsg.put("code", 0);
            unListenMsg.put("failMsg", null);
            unListenMsg.put("data", null);
        } catch (Exception e) {
            LogUtil.e("packUnListenMsg",e);
        }
        EngineCaller.postToEngine(engineName, unListenMsg);

        // Once removed, later TYPE_EVENT messages for this target find no callback and are
        // ignored.
        if(callListeners.containsKey(target)){
            callListeners.remove(target);
        }
    }

    @Override
    public void handleMsgFromEngine(String msg) {
        LogUtil.d("handleMsgFromEngine:"+msg);
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            LogUtil.e("handleMsgFromEngine",e);
            return;
        }
        // SOURCE_NATIVE marks a reply to a call made from this side, and SOURCE_ENGINE marks a
        // request or event that the engine started; any other source is ignored.
        final BridgeMsg bMsg = MsgPacker.unpackMsg(json);
        if (bMsg.getSource() == BridgeMsg.SOURCE_NATIVE){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleEngineCallback(bMsg);
                }
            });

        }else if(bMsg.getSource() == BridgeMsg.SOURCE_ENGINE){
            LogUtil.d("handleEngineCall");
            // Captures this thread's Looper on the first engine call, so later posts to the engine
            // are delivered on this thread.
            EngineCaller.initEngineHandler();
            GBridgeContext gbcxt = new GBridgeContext(engineName,bMsg);
            switch(bMsg.getType()){
                case BridgeMsg.TYPE_CALL:
                {
                    // Each rejection below reports a BridgeError code through gbcxt.callBackFailed
                    // and returns without invoking anything.
                    if(!methodInfos.containsKey(bMsg.getTarget())){
                        //错误信息
                        gbcxt.callBackFailed(BridgeError.ERROR_UNSUPPORT,"method:["+bMsg.getTarget()+"] not support.");
                        return;
                    }
                    if(gbcxt.getBridgeMsg()==null){
                        return;
                    }
                    MethodInfo methodInfo = methodInfos.get(gbcxt.getBridgeMsg().getTarget());
                    // Methods flagged sync are refused on this asynchronous path.
                    if(methodInfo.isSync()){
                        gbcxt.callBackFailed(BridgeError.ERROR_NOT_SUPPORT_ASYN,"method:["+gbcxt.getBridgeMsg().getTarget()+"] not support asynchronous call.");
                        return;
                    }
                    final String error = checkRequiredParams(gbcxt,methodInfo);
                    if(!TextUtils.isEmpty(error)){
                        gbcxt.callBackFailed(BridgeError.ERROR_LACK_PARAM,error);
                        return;
                    }
                    // Threading methods are submitted to TaskExecutor.executor as a
                    // MethodInvokeTask; all others are invoked on the current thread, and their
                    // return value is discarded.
                    if(methodInfo.isThreading()){
                        MethodInvokeTask task = new MethodInvokeTask(this,methodInfo,gbcxt);
                        TaskExecutor.executor.submit(task);
                    }else {
                        MsgPacker.invokeMethod(methodInfo.getMethod(), methodInfo.getObj(), buildArgs(gbcxt, methodInfo));
                    }
                }
                break;
                // The listen enables the target for sendEvent and is answered with a callback
                // message that has no data.
                case BridgeMsg.TYPE_LISTEN:
                {
                    //开启事件
                    enabledEvents.add(bMsg.getTarget());
                    //监听回调
                    EngineCaller.postToEngine(engineName, MsgPacker.packCallbackMsg(bMsg,null));
                }
                break;
                case BridgeMsg.TYPE_UNLISTEN:
                {
                    //关闭事件
                    enabledEvents.remove(bMsg.getTarget());
                }
                break;
                // The callback is the one stored by listen; a nonzero code goes to onFailed, and
                // code 0 goes to onSuccess with the data.
                case BridgeMsg.TYPE_EVENT:
                {
                    GBridgeCallback callback = callListeners.get(bMsg.getTarget());
                    if(callback!=null){
                        if (bMsg.getCode() != 0) {
                            callback.onFailed(bMsg.getCode(),bMsg.getFailMsg());
                        } else {
                            callback.onSuccess(bMsg.getData());
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the reply as a JSON string instead of posting it, and returns null for unparseable
     * input. The source field is not checked. Error codes are 100 for an unknown name, 101 for
     * a method that is not sync and 102 for missing parameters.
     */
    @Override
    public String handleMsgFromEngineSync(String msg) {
        LogUtil.d("handleMsgFromEngineSync:"+msg);
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            LogUtil.e("handleMsgFromEngineSync",e);
            return null;
        }
        final BridgeMsg bMsg = MsgPacker.unpackMsg(json);
        GBridgeContext gbcxt = new GBridgeContext(engineName,bMsg);
        JSONObject result = new JSONObject();
        // Every reply keeps the shape native_sdk_ver, type, value, code and failMsg; put with null
        // drops value from error replies.
        if(!methodInfos.containsKey(bMsg.getTarget())){
            //错误信息
            try {
                result.put("native_sdk_ver", 3);
                result.put("type",bMsg.getType());
                result.put("value",null);
                result.put("code",BridgeError.ERROR_UNSUPPORT);
                result.put("failMsg","method:["+bMsg.getTarget()+"] not support.");
            } catch (JSONException e) {
                LogUtil.e("handleMsgFromEngineSync",e);
            }
            return result.toString();
        }

        MethodInfo methodInfo = methodInfos.get(gbcxt.getBridgeMsg().getTarget());
        // Only methods flagged sync may be called here; the others get code 101.
        if(methodInfo!=null && !methodInfo.isSync()){
            try {
                result.put("native_sdk_ver", 3);
                result.put("type",bMsg.getType());
                result.put("value",null);
                result.put("code",BridgeError.ERROR_NOT_SUPPORT_SYNC);
                result.put("failMsg","method:["+gbcxt.getBridgeMsg().getTarget()+"] not support sync call.");
            } catch (JSONException e) {
                LogUtil.e("handleMsgFromEngineSync",e);
            }
            return result.toString();
        }

        Object r = null;
        String error = null;
        //调用Native Method
        if(gbcxt.getBridgeMsg()!=null){
            methodInfo = methodInfos.get(gbcxt.getBridgeMsg().getTarget());
            error = checkRequiredParams(gbcxt,methodInfo);
            if(TextUtils.isEmpty(error)){
                // The method runs on the calling thread, and its return value becomes value in the
                // reply.
                r = MsgPacker.invokeMethod(methodInfo.getMethod(), methodInfo.getObj(), buildArgs(gbcxt, methodInfo));
            }
        }

        try {
            result.put("native_sdk_ver", 3);
            result.put("type",bMsg.getType());
            // A null result or a null error removes that key, so a successful reply carries no
            // failMsg and a null result carries no value.
            result.put("value",r);
            // Missing parameters leave r null and reply 102 with the error as failMsg.
            result.put("code",TextUtils.isEmpty(error) ? 0 : BridgeError.ERROR_LACK_PARAM);
            result.put("failMsg",error);
        } catch (JSONException e) {
            LogUtil.e("handleMsgFromEngineSync",e);
        }
        return result.toString();
    }

    /**
     * Checks the same call-name map that each dispatch path checks before invoking.
     */
    @Override
    public boolean hasNativeAPI(String name) {
        if(methodInfos!=null){
            return methodInfos.containsKey(name);
        }
        return false;
    }

    @Override
    public String handleEngineMixCall(String msg) {
        LogUtil.d("handleEngineMixCall:"+msg);
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            LogUtil.e("handleEngineMixCall",e);
            return null;
        }
        final BridgeMsg bMsg = MsgPacker.unpackMsg(json);
        // Only engine-sourced messages are handled; any other source returns null.
        if (bMsg.getSource() == BridgeMsg.SOURCE_ENGINE){
            GBridgeContext gbcxt = new GBridgeContext(engineName,bMsg);
            if(!methodInfos.containsKey(bMsg.getTarget())){
                //错误信息
                gbcxt.callBackFailed(BridgeError.ERROR_UNSUPPORT,"method:["+bMsg.getTarget()+"] not support.");
                return null;
            }
            if(gbcxt.getBridgeMsg()==null){
                return null;
            }
            MethodInfo methodInfo = methodInfos.get(gbcxt.getBridgeMsg().getTarget());
            // Here only the mixCall flag decides; the sync flag is not checked.
            if(!methodInfo.isMixCall()){
                //调用的方法不支持混合模式
                gbcxt.callBackFailed(BridgeError.ERROR_NOT_MIX_CALL_API,"method:["+gbcxt.getBridgeMsg().getTarget()+"] not a mix call.");
                return null;
            }
            final String error = checkRequiredParams(gbcxt,methodInfo);
            if(!TextUtils.isEmpty(error)){
                gbcxt.callBackFailed(BridgeError.ERROR_LACK_PARAM,error);
                return null;
            }
            Object r = MsgPacker.invokeMethod(methodInfo.getMethod(), methodInfo.getObj(), buildArgs(gbcxt, methodInfo));
            // The result goes back as its toString; null and Void results return null, as do the
            // error cases above, which report through callBackFailed instead.
            if(r != null && !(r instanceof Void)){
                return r.toString();
            }else{
                return null;
            }
        }
        return null;
    }

    @Override
    public void sendLocalEvent(String event, Map<String, Object> data) {
        if (TextUtils.isEmpty(event)) {
            LogUtil.w("event can't be null or empty.");
            return;
        }
        // Unlike sendEvent, this needs only registration, not an enable from the engine.
        if(registeredEvents.contains(event)){
            EngineCaller.postToEngine(engineName, MsgPacker.packEventMsg(event, data != null ? new JSONObject(data) : null));
        }
    }

    /**
     * Runs on the main thread through mainHandler. A reply is matched to its pending call by
     * callback_id, which equals the id chosen in call. A reply with an unknown, fire-and-forget or
     * already timed-out id is dropped.
     */
    public final void handleEngineCallback(BridgeMsg bMsg){
        LogUtil.d("handleEngineCallback");
        switch(bMsg.getType()){
            case BridgeMsg.TYPE_CALL:
            {
                long callbackId = bMsg.getCallbackId();
                CallEntity callEntity = pendingCalls.get(callbackId);
                if(callEntity == null){
                    LogUtil.d("CallEntity empty.");
                    return;
                }
                GBridgeCallback callback = callEntity.getCallback();
                if(callback == null){
                    LogUtil.d("Callback empty.");
                    return;
                }
                if (bMsg.getCode() != 0) {
                    //fail.
                    callback.onFailed(bMsg.getCode(),bMsg.getFailMsg());
                } else {
                    //success
                    callback.onSuccess(bMsg.getData());
                }
                // The entry leaves pendingCalls only after the callback has been invoked.
                pendingCalls.remove(callbackId);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Builds one argument per ParamInfo, in declaration order, and GBridgeContext parameters
     * receive gbcxt. When the message has no param object, every parameter counts as missing.
     * checkRequiredParams rejects that case first unless checkParamNull is false.
     */
    public final List<Object> buildArgs(GBridgeContext gbcxt,MethodInfo methodInfo){

        List<Object> args = new ArrayList<>();
        for(ParamInfo paramInfo:methodInfo.getParams()){
            // Context parameters are matched by simple name and take nothing from the message.
            if(paramInfo.getSimpleType().equals(GBridgeContext.class.getSimpleName())){
                args.add(gbcxt);
                continue;
            }
            // opt returns null for an absent key, so a missing name and a missing param object
            // look the same here.
            Object p = gbcxt.getBridgeMsg().getParam()!=null ? gbcxt.getBridgeMsg().getParam().opt(paramInfo.getName()) : null;
            // A missing optional parameter defaults to 0 of its own type for numeric types, false
            // for boolean, "" for String, and null otherwise. A missing required parameter
            // stays null.
            if(p==null && paramInfo.isOptional()){
                //auto fix;
                String typeName = paramInfo.getSimpleType();
                // typeName is, for example, "int" or "Integer", and equalsIgnoreCase lets "long"
                // and "Long" share one branch.
                if(numericTypeNames.contains(typeName)){
                    //类型为数字, boxed as the declared type so that invoke accepts it
                    p = "long".equalsIgnoreCase(typeName) ? (Object) 0L
                            : "float".equalsIgnoreCase(typeName) ? (Object) 0f
                            : "double".equalsIgnoreCase(typeName) ? (Object) 0d
                            : "short".equalsIgnoreCase(typeName) ? (Object) (short) 0 : (Object) 0;
                }else if(booleanTypeNames.contains(typeName)){
                    //类型为布尔
                    p = false;
                }else if(stringTypeNames.contains(typeName)){
                    //类型为字符串
                    p = "";
                }else{
                    p=null;
                }
            }
            String paramMainType = paramInfo.getSimpleType();
            // A value that prints as "null", such as JSONObject.NULL or the string "null", becomes
            // null here. This runs after the optional defaults, so an explicit JSON null reaches
            // the method as null even for an optional parameter.
            if(p!=null && !"null".equalsIgnoreCase(p.toString())){
                // Only the exact simple names List and Map are converted; a parameter declared as
                // ArrayList or HashMap receives the raw JSONArray or JSONObject.
                if("List".equals(paramMainType)){
                    if (p instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) p;
                        List list = new ArrayList();
                        for (int i=0;i<jsonArray.length();i++){
                            try {
                                // Elements are added as get returns them, so nested arrays and
                                // objects stay JSONArray and JSONObject.
                                list.add(jsonArray.get(i));
                            } catch (JSONException e) {
                                LogUtil.e("convertToList",e);
                            }
                        }
                        p = list;
                    }
                }else if ("Map".equals(paramMainType)) {
                    // 如果 p 为 JSONObject  转换成Map
                    if (p instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) p;
                        Map map = new HashMap();
                        Iterator iterator = jsonObject.keys();
                        while(iterator.hasNext()){
                            String key = (String)iterator.next();
                            try {
                                map.put(key,jsonObject.get(key));
                            } catch (JSONException e) {
                                LogUtil.e("convertToMap",e);
                            }
                        }
                        p = map;
                    }
                }
            }else{
                p=null;
            }
            args.add(p);
        }

        return args;
    }

    /**
     * Returns null when every required name is present as a key, or an error text otherwise; only
     * key presence is tested, so a key holding JSON null passes. With no param object at all, the
     * result is "lack all params." even when every parameter is optional.
     */
    public final String checkRequiredParams(GBridgeContext gbcxt,MethodInfo methodInfo){
        if(!checkParamNull){
            //不检查参数是否为空
            return null;
        }

        StringBuilder error = null;

        JSONObject param = gbcxt.getBridgeMsg().getParam();
        for(ParamInfo paramInfo:methodInfo.getParams()){
            if(paramInfo.getSimpleType().equals(GBridgeContext.class.getSimpleName())){
                continue;
            }
            if(param == null){
                if(error == null){
                    error = new StringBuilder("lack all params.");
                }
                continue;
            }
            // For example, missing required parameters url:String and id:int give "lack
            // params:[String:url][int:id]".
            if(!param.has(paramInfo.getName()) && !paramInfo.isOptional()){
                if(error == null){
                    error = new StringBuilder("lack params:");
                }
                error.append("[").append(paramInfo.getSimpleType()).append(":").append(paramInfo.getName()).append("]");
            }
        }
        return error != null ? error.toString() : null;
    }

}
