/*
 * Defines the one callback through which the bridge hands JSON text to the engine.
 */
package com.bytedance.gbridge;

/**
 * The engine's side of a tunnel, handed in by the engine through GBridge.setEngineCall. Each
 * message for the engine arrives as JSON text.
 */
public interface IEngineCall {
    void callEngine(String msg);
}
