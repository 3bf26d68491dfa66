/*
 * Plain mutable holder for one registered bridge method; every field is public and also has a
 * getter and setter, so both routes read and write the same value.
 */
package com.bytedance.gbridge.model;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A registered @GBridgeMethod: its call name, flags, the method and the module it is invoked on.
 */
public class MethodInfo {
    public String callName;
    public boolean sync;
    /**
     * GBridgeTest shows what the flags select: a sync method answers handleMsgFromEngineSync with
     * its return value, a mixCall one answers handleEngineMixCall, and a threading one runs off
     * the calling thread.
     */
    public boolean mixCall;
    public boolean threading;
    public Method method;
    /**
     * The module instance the method is invoked on, since the Method alone carries no receiver.
     */
    public Object obj;
    public List<ParamInfo> params;

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isMixCall() {
        return mixCall;
    }

    public void setMixCall(boolean mixCall) {
        this.mixCall = mixCall;
    }

    public boolean isThreading() {
        return threading;
    }

    public void setThreading(boolean threading) {
        this.threading = threading;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public List<ParamInfo> getParams() {
        return params;
    }

    public void setParams(List<ParamInfo> params) {
        this.params = params;
    }
}
