/*
 * Delivers JSON messages to the engine-call interface registered under an engine name, turning
 * each into a string first. postToEngine runs delivery on the caller's thread until
 * initEngineHandler has captured a Looper. After that it queues delivery on the thread whose
 * Looper was captured. The first thread that calls initEngineHandler while it has a Looper fixes
 * that thread.
 */
package com.bytedance.gbridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.gbridge.utils.LogUtil;

import org.json.JSONObject;

public class EngineCaller {
    /**
     * Static, so every bridge instance shares it; it stays null until initEngineHandler runs on a
     * thread with a Looper.
     */
    public static Handler engineHandler;

    public static void postToEngine(final String engineName, final JSONObject msg) {

        if (engineHandler == null) {
            callEngineDirect(engineName, msg);
            return;
        }
        try {
            engineHandler.post(new Runnable() {
                @Override
                public void run() {
                    callEngineDirect(engineName, msg);
                }
            });
        } catch (Exception e) {
            LogUtil.e("callEngineBridge",e);
        }
    }

    public static void callEngineDirect(String engineName, JSONObject msg) {
        // With no engine call registered for the name, the message is logged and dropped.
        if (GBridge.getCurrentEngineCall(engineName) == null) {
            LogUtil.d("callEngineBridge, must set engine call");
            return;
        }
        GBridge.getCurrentEngineCall(engineName).callEngine(msg.toString());
    }

    public static void initEngineHandler() {
        if (engineHandler == null) {
            synchronized (EngineCaller.class) {
                if (engineHandler == null) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        engineHandler = new Handler(looper);
                        Log.d("GBridge", "construct sEngineMainHandler, threadId:"
                                + Thread.currentThread().getId() + ", threadName:"
                                + Thread.currentThread().getName());
                    } else {
                        // A thread without a Looper leaves the handler null, so later calls can
                        // still set it.
                        return;
                    }
                }
            }
        }

    }

}
