/*
 * Robolectric tests that drive one GBridge per test through its public entry points and check the
 * JSON it hands to a recording engine. setUp uses a fresh tunnel name so getInstance returns a new
 * bridge, wires an IEngineCall that parses each outgoing message into the engine list, and
 * registers a Module. Replies posted to the main Looper only arrive once sent() idles it, so each
 * check first drains the Looper, then reads and clears what the engine got. Incoming engine
 * messages are built by msg, always with callback_id 42.
 */
package com.bytedance.gbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.gbridge.annotation.GBridgeMethod;
import com.bytedance.gbridge.annotation.GBridgeParam;
import com.bytedance.gbridge.exception.MethodExistException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android main Looper that sent() idles and the tests step through.
 */
@RunWith(RobolectricTestRunner.class)
public class GBridgeTest {

    /**
     * One method per dispatch mode: plain async (greet), threaded async (slow), sync (add) and
     * mixCall (mix); greet is registered under its callName, not its Java name hello.
     */
    public static class Module implements IBridgeModule {
        /**
         * Volatile because slow writes it on another thread and the test thread reads it
         * afterwards.
         */
        public volatile Thread slowThread;

        @GBridgeMethod(callName = "greet")
        public void hello(@GBridgeParam("name") String name, @GBridgeParam(value = "times", optional = true) int times,
                          @GBridgeParam("tags") List<Object> tags, @GBridgeParam("info") Map<String, Object> info,
                          @GBridgeParam GBridgeContext context) {
            // Worked example: name Ann, times absent so 0, tags [1,2] so size 2, info k=v gives
            // Ann02v.
            context.callBackResult(Collections.<String, Object>singletonMap("text", name + times + tags.size() + info.get("k")));
        }

        @GBridgeMethod(threading = true)
        public void slow(@GBridgeParam("n") int n, @GBridgeParam GBridgeContext context) {
            slowThread = Thread.currentThread();
            context.callBackResult(Collections.<String, Object>singletonMap("twice", n * 2));
        }

        /**
         * Answers with its return value; job4 expects it under the reply's value field, and job3
         * expects code 103 when it is called through the async path.
         */
        @GBridgeMethod(sync = true)
        public int add(@GBridgeParam("a") int a, @GBridgeParam("b") int b) {
            return a + b;
        }

        @GBridgeMethod(mixCall = true)
        public String mix(@GBridgeParam("s") String s, @GBridgeParam(value = "n", optional = true) Long n) {
            return s + n + "!";
        }
    }

    /**
     * Turns each callback into a string in got, so a test can compare the exact sequence of
     * outcomes.
     */
    public static class Recorder implements GBridgeCallback {
        public final List<String> got = new ArrayList<>();

        public void onSuccess(JSONObject data) {
            got.add("success:" + data);
        }

        public void onFailed(int code, String failMsg) {
            got.add("failed:" + code);
        }

        public void onTimeout() {
            got.add("timeout");
        }
    }

    /**
     * Synchronized because messages may be added from a thread other than the test's, such as the
     * one running slow.
     */
    private final List<JSONObject> engine = Collections.synchronizedList(new ArrayList<JSONObject>());
    private GBridge bridge;
    private Module module;

    @Before
    public void setUp() throws Exception {
        // Resets the static engineHandler so nothing from an earlier test's bridge carries over.
        EngineCaller.engineHandler = null;
        // Unique name per test, since getInstance returns the same bridge for the same tunnel
        // name, as job1 checks.
        bridge = GBridge.getInstance("test_" + System.nanoTime());
        bridge.setEngineCall(new IEngineCall() {
            public void callEngine(String msg) {
                try {
                    engine.add(new JSONObject(msg));
                } catch (Exception e) {
                    // Fails the test if the bridge ever sends text that is not a JSON object.
                    throw new AssertionError(msg, e);
                }
            }
        });
        module = new Module();
        bridge.registerModule(module);
    }

    /** Runs what was posted to the main thread and returns the engine's messages since last time. */
    private List<JSONObject> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing so the returned list stays fixed while later messages arrive.
        List<JSONObject> copy = new ArrayList<>(engine);
        engine.clear();
        return copy;
    }

    /**
     * param is inserted as raw JSON and left out entirely when null. Example: msg(1, 0, "add",
     * "{\"a\":1}") gives {"source":1,"type":0,"target":"add","callback_id":42,"param":{"a":1}}.
     */
    private static String msg(int source, int type, String target, String param) {
        return "{\"source\":" + source + ",\"type\":" + type + ",\"target\":\"" + target + "\",\"callback_id\":42"
                + (param != null ? ",\"param\":" + param : "") + "}";
    }

    @Test
    public void job1_oneBridgePerTunnelSendsToItsEngine() throws Exception {
        String tunnel = "job1_" + System.nanoTime();
        GBridge first = GBridge.getInstance(tunnel);
        assertSame(first, GBridge.getInstance(tunnel));
        assertNotSame(first, GBridge.getInstance(tunnel + "_other"));

        // Sent before any IEngineCall is set, so it reaches no one and texts later holds only
        // ping.
        first.call("dropped");
        final List<String> texts = new ArrayList<>();
        first.setEngineCall(new IEngineCall() {
            public void callEngine(String msg) {
                texts.add(msg);
            }
        });
        // call with just a name goes out at once on this thread, with the name as target.
        first.call("ping");
        assertEquals(1, texts.size());
        assertEquals("ping", new JSONObject(texts.get(0)).getString("target"));

        // An unknown target produces an error reply, but texts only grows after the main Looper is
        // idled.
        first.handleMsgFromEngine(msg(1, 0, "unknown", null));
        assertEquals("posted to the engine's Looper once it called in", 1, texts.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, texts.size());
    }

    @Test
    public void job2_registerModule() {
        // slow has no callName and keeps its Java name; hello is not a call name because greet
        // replaces it.
        assertTrue(bridge.hasNativeAPI("greet"));
        assertTrue(bridge.hasNativeAPI("slow"));
        assertFalse(bridge.hasNativeAPI("hello"));
        // Registering the same instance again is accepted; a second Module instance with the same
        // call names throws.
        bridge.registerModule(module);
        try {
            bridge.registerModule(new Module());
            fail("call names are registered twice");
        } catch (MethodExistException expected) {
        }
    }

    @Test
    public void job3_engineCallsAsyncMethod() throws Exception {
        String full = "{\"name\":\"Ann\",\"tags\":[1,2],\"info\":{\"k\":\"v\"}}";
        bridge.handleMsgFromEngine(msg(1, 0, "greet", full));
        JSONObject reply = sent().get(0);
        assertEquals("greet", reply.getString("target"));
        assertEquals(42, reply.getLong("callback_id"));
        assertEquals(0, reply.getInt("code"));
        assertEquals("Ann02v", reply.getJSONObject("data").getString("text"));

        // Three failures in order: unknown target gives 100, a sync method on the async path 103,
        // and greet without its required name 102; each still echoes callback_id.
        bridge.handleMsgFromEngine(msg(1, 0, "nope", full));
        bridge.handleMsgFromEngine(msg(1, 0, "add", "{\"a\":1,\"b\":2}"));
        bridge.handleMsgFromEngine(msg(1, 0, "greet", "{\"tags\":[],\"info\":{}}"));
        List<JSONObject> errors = sent();
        assertEquals(100, errors.get(0).getInt("code"));
        assertEquals(103, errors.get(1).getInt("code"));
        assertEquals(102, errors.get(2).getInt("code"));
        assertEquals(42, errors.get(2).getLong("callback_id"));

        // With null checks off, missing required values arrive as defaults: name null, so greet
        // replies null + 0 + 0 + null, that is null00null.
        bridge.setCheckParamNull(false);
        bridge.handleMsgFromEngine(msg(1, 0, "greet", "{\"tags\":[],\"info\":{}}"));
        assertEquals("null00null", sent().get(0).getJSONObject("data").getString("text"));
    }

    @Test
    public void job3_threadedMethodRunsOnTaskExecutor() throws Exception {
        // slow is threading, so its reply appears only after another thread runs it; the loop
        // polls up to 500 times 10 ms, idling the main Looper on each pass through sent().
        bridge.handleMsgFromEngine(msg(1, 0, "slow", "{\"n\":21}"));
        List<JSONObject> replies = new ArrayList<>();
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            replies = sent();
        }
        assertEquals(1, replies.size());
        assertEquals(42, replies.get(0).getJSONObject("data").getInt("twice"));
        assertEquals("slow", replies.get(0).getString("target"));
        assertEquals(42, replies.get(0).getLong("callback_id"));
        // Proves the method body ran on a thread other than the test's.
        assertNotEquals(Thread.currentThread(), module.slowThread);
    }

    @Test
    public void job4_engineCallsSyncMethod() throws Exception {
        // Sync replies come back as returned text: value 5 for 2+3; errors carry a code, 100
        // unknown, 101 an async method called sync, 102 b missing; unparsable input returns null.
        assertEquals(5, new JSONObject(bridge.handleMsgFromEngineSync(msg(1, 0, "add", "{\"a\":2,\"b\":3}"))).getInt("value"));
        assertEquals(100, new JSONObject(bridge.handleMsgFromEngineSync(msg(1, 0, "nope", "{}"))).getInt("code"));
        assertEquals(101, new JSONObject(bridge.handleMsgFromEngineSync(msg(1, 0, "greet", "{}"))).getInt("code"));
        assertEquals(102, new JSONObject(bridge.handleMsgFromEngineSync(msg(1, 0, "add", "{\"a\":2}"))).getInt("code"));
        assertNull(bridge.handleMsgFromEngineSync("not json"));
    }

    @Test
    public void job5_engineMakesMixCall() throws Exception {
        // On success the String return comes back directly and nothing is sent to the engine; n
        // absent gives hi0!.
        assertEquals("hi0!", bridge.handleEngineMixCall(msg(1, 0, "mix", "{\"s\":\"hi\"}")));
        assertTrue(sent().isEmpty());
        // Failures return null and send an error reply instead: 100 unknown, 104 for add, which is
        // not mixCall, 102 for missing s.
        assertNull(bridge.handleEngineMixCall(msg(1, 0, "nope", "{}")));
        assertNull(bridge.handleEngineMixCall(msg(1, 0, "add", "{\"a\":1,\"b\":2}")));
        assertNull(bridge.handleEngineMixCall(msg(1, 0, "mix", "{}")));
        List<JSONObject> errors = sent();
        assertEquals(100, errors.get(0).getInt("code"));
        assertEquals(104, errors.get(1).getInt("code"));
        assertEquals(102, errors.get(2).getInt("code"));

        bridge.setCheckParamNull(false);
        // No param at all with checks off: s null and n 0 give null0!.
        assertEquals("null0!", bridge.handleEngineMixCall(msg(1, 0, "mix", null)));
    }

    @Test
    public void job6_nativeEventsReachEngineWhileEnabled() throws Exception {
        Map<String, Object> data = Collections.<String, Object>singletonMap("hp", 9);
        // Registering alone does not deliver the event; the engine must enable it with a type 1
        // message first.
        bridge.registerEvent("tick");
        bridge.sendEvent("tick", data);
        assertTrue("not enabled yet", sent().isEmpty());

        // type 1 from the engine enables an event, and the first reply echoes tick with type 1.
        bridge.handleMsgFromEngine(msg(1, 1, "tick", null));
        bridge.handleMsgFromEngine(msg(1, 1, "other", null));
        List<JSONObject> acks = sent();
        assertEquals("tick", acks.get(0).getString("target"));
        assertEquals(1, acks.get(0).getInt("type"));

        // tick now goes out as type 3 with its map under data; other, never registered, is dropped
        // although the engine asked to enable it.
        bridge.sendEvent("tick", data);
        bridge.sendEvent("other", new JSONObject(data));
        List<JSONObject> events = sent();
        assertEquals(1, events.size());
        assertEquals(3, events.get(0).getInt("type"));
        assertEquals(9, events.get(0).getJSONObject("data").getInt("hp"));

        // type 2 disables tick again, so the next sendEvent sends nothing.
        bridge.handleMsgFromEngine(msg(1, 2, "tick", null));
        bridge.sendEvent("tick", data);
        assertTrue("disabled", sent().isEmpty());
        // sendLocalEvent still delivers tick while it is disabled, and drops unregistered other,
        // giving exactly one message.
        bridge.sendLocalEvent("tick", data);
        bridge.sendLocalEvent("other", data);
        assertEquals(1, sent().size());
    }

    @Test
    public void job7_callsKeepTheirOwnCallbacks() throws Exception {
        // Three calls in flight at once; the fake engine answers each with its own callback_id, so
        // each Recorder must get only its own outcome.
        Recorder open = new Recorder(), close = new Recorder(), save = new Recorder();
        bridge.call("open", Collections.<String, Object>singletonMap("what", "open"), open);
        bridge.call("close", Collections.<String, Object>singletonMap("what", "close"), close);
        bridge.call("save", Collections.<String, Object>singletonMap("what", "save"), save);
        for (JSONObject call : sent()) {
            // source 2 marks a reply to a native call; a code field makes it a failure passed to
            // onFailed, otherwise data goes to onSuccess.
            JSONObject reply = new JSONObject().put("source", 2).put("type", 0)
                    .put("callback_id", call.getLong("callback_id")).put("target", call.getString("target"));
            if (call.getString("target").equals("close")) {
                reply.put("code", 5).put("failMsg", "closed");
            } else {
                reply.put("data", call.getJSONObject("param"));
            }
            bridge.handleMsgFromEngine(reply.toString());
        }
        // Idles the main Looper so anything the replies posted runs before the checks.
        sent();
        assertEquals(Collections.singletonList("success:{\"what\":\"open\"}"), open.got);
        assertEquals(Collections.singletonList("failed:5"), close.got);
        assertEquals(Collections.singletonList("success:{\"what\":\"save\"}"), save.got);

        Recorder own = new Recorder(), bridgeWide = new Recorder();
        // A per-call timeout of 50 ms (own) and the bridge-wide one set here (bridgeWide) must
        // each fire once with no reply; the real sleep plus a one second idleFor lets both elapse.
        bridge.setCallbackTimeout(50);
        bridge.call("late", (Map<String, Object>) null, own, 50);
        bridge.call("later", (Map<String, Object>) null, bridgeWide);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("timeout"), own.got);
        assertEquals(Collections.singletonList("timeout"), bridgeWide.got);
    }

    @Test
    public void job8_listenToEngine() throws Exception {
        Recorder score = new Recorder();
        // listen sends the engine a type 1 message for score, and unListen a type 2.
        bridge.listen("score", score);
        assertEquals(1, sent().get(0).getInt("type"));

        // Engine events (source 1, type 3) reach the listener: data goes to onSuccess, a code to
        // onFailed; after unListen, v 2 is not delivered.
        bridge.handleMsgFromEngine("{\"source\":1,\"type\":3,\"target\":\"score\",\"data\":{\"v\":1}}");
        bridge.handleMsgFromEngine("{\"source\":1,\"type\":3,\"target\":\"score\",\"code\":7}");
        bridge.unListen("score");
        assertEquals(2, sent().get(0).getInt("type"));
        bridge.handleMsgFromEngine("{\"source\":1,\"type\":3,\"target\":\"score\",\"data\":{\"v\":2}}");
        assertEquals(java.util.Arrays.asList("success:{\"v\":1}", "failed:7"), score.got);
    }
}
