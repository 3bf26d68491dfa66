package com.bytedance.gbridge;

/**
 * Marks an app's module for registerModule, which scans its @GBridgeMethod methods.
 */
public interface IBridgeModule {
}
