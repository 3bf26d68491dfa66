/*
 * Runnable that, when run, builds the argument array through the bridge's buildArgs from the
 * context and method info, then invokes the stored method on its target via
 * MsgPacker.invokeMethod.
 */
package com.bytedance.gbridge;

import com.bytedance.gbridge.model.MethodInfo;

public class MethodInvokeTask implements Runnable {

    public final MethodInfo methodInfo;
    public final GBridgeContext context;
    public final GBridgeImpl bridge;

    public MethodInvokeTask(GBridgeImpl bridge, MethodInfo methodInfo, GBridgeContext context) {
        this.bridge = bridge;
        this.methodInfo = methodInfo;
        this.context = context;
    }

    @Override
    public void run() {
        MsgPacker.invokeMethod(methodInfo.getMethod(), methodInfo.getObj(),
                bridge.buildArgs(context, methodInfo));
    }
}
