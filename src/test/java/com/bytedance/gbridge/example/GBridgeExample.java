/*
 * Walks through the bridge on the Unity tunnel, printing every message the fake engine receives.
 * The fake engine answers native calls itself, so step 4 completes without anything outside this
 * code. Steps 1 to 3 feed engine messages in through handleMsgFromEngine and
 * handleMsgFromEngineSync, and idling the main Looper after the async steps lets their replies
 * reach the engine.
 */
package com.bytedance.gbridge.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.gbridge.GBridge;
import com.bytedance.gbridge.GBridgeCallback;
import com.bytedance.gbridge.GBridgeContext;
import com.bytedance.gbridge.IBridgeModule;
import com.bytedance.gbridge.IEngineCall;
import com.bytedance.gbridge.annotation.GBridgeMethod;
import com.bytedance.gbridge.annotation.GBridgeParam;
import com.bytedance.gbridge.constants.GBridgeTunnel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: it stands in for the app and for the engine, a host that is not rebuilt here, on
 * the main Looper under Robolectric. Run it with: mvn -q test -Dtest=GBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class GBridgeExample {

    /**
     * getUser answers through its context, while add is sync and answers with its return value.
     */
    public static class UserModule implements IBridgeModule {
        @GBridgeMethod(callName = "getUser")
        public void getUser(@GBridgeParam("id") int id, @GBridgeParam GBridgeContext context) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", id);
            user.put("name", "player" + id);
            context.callBackResult(user);
        }

        @GBridgeMethod(sync = true)
        public int add(@GBridgeParam("a") int a, @GBridgeParam("b") int b) {
            return a + b;
        }
    }

    @Test
    public void run() {
        // getInstance keyed by a tunnel constant returns one bridge per tunnel, as GBridgeTest
        // job1 checks.
        final GBridge bridge = GBridge.getInstance(GBridgeTunnel.TUNNEL_UNITY);
        // The engine: prints what it receives and answers a native call with the same callback_id.
        bridge.setEngineCall(new IEngineCall() {
            @Override
            public void callEngine(String msg) {
                System.out.println("engine received: " + msg);
                try {
                    JSONObject json = new JSONObject(msg);
                    // Only source 2 type 0, a call started on the native side, gets an answer;
                    // every other message is only printed.
                    if (json.optInt("source") == 2 && json.optInt("type") == 0) {
                        JSONObject param = json.optJSONObject("param");
                        // Copying target and callback_id lets the bridge match the reply to the
                        // waiting callback; level is the length of param.name, so player7 gives 7.
                        JSONObject reply = new JSONObject().put("source", 2).put("type", 0)
                                .put("target", json.getString("target"))
                                .put("callback_id", json.getLong("callback_id"))
                                .put("data", new JSONObject().put("level", param.getString("name").length()));
                        // Answered from inside callEngine, so the reply re-enters the bridge
                        // before call returns.
                        bridge.handleMsgFromEngine(reply.toString());
                    }
                } catch (JSONException e) {
                    System.out.println("engine could not read it: " + e);
                }
            }
        });
        bridge.registerModule(new UserModule());

        System.out.println("1. engine calls getUser (async)");
        // The reply, data with id 7 and name player7, is posted to the main Looper, so idle() is
        // what lets the engine print it.
        bridge.handleMsgFromEngine("{\"source\":1,\"type\":0,\"target\":\"getUser\",\"callback_id\":1,\"param\":{\"id\":7}}");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("2. engine calls add (sync)");
        // The reply text comes back directly, with value 5 per GBridgeTest, so nothing needs
        // idling.
        System.out.println("reply: " + bridge.handleMsgFromEngineSync(
                "{\"source\":1,\"type\":0,\"target\":\"add\",\"callback_id\":2,\"param\":{\"a\":2,\"b\":3}}"));

        System.out.println("3. engine calls an unknown method");
        // Per GBridgeTest the engine receives an error reply with code 100 once the Looper is
        // idled.
        bridge.handleMsgFromEngine("{\"source\":1,\"type\":0,\"target\":\"fly\",\"callback_id\":3,\"param\":{}}");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("4. app calls the engine's getLevel");
        Map<String, Object> data = new HashMap<>();
        data.put("name", "player7");
        // The fake engine answers at once with level 7, the length of player7, so onSuccess should
        // print it.
        bridge.call("getLevel", data, new GBridgeCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                System.out.println("callback onSuccess: " + data);
            }

            @Override
            public void onFailed(int code, String failMsg) {
                System.out.println("callback onFailed: " + code + " " + failMsg);
            }

            @Override
            public void onTimeout() {
                System.out.println("callback onTimeout");
            }
        });
        // Runs anything the bridge posted for step 4 before run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
