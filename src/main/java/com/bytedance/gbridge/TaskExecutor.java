/*
 * Holds one process-wide cached thread pool that creates threads on demand and reuses idle ones.
 */
package com.bytedance.gbridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static ExecutorService executor = Executors.newCachedThreadPool();
}
