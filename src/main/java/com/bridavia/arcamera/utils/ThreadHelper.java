/*
 * The app's one shared background executor: a cached thread pool, so short jobs such as file
 * writes and server calls run off the UI thread without each screen keeping its own threads.
 */
package com.bridavia.arcamera.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
    private static final ThreadHelper sInstance = new ThreadHelper();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadHelper getInstance() {
        return sInstance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
