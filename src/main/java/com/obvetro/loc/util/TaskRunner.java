/*
 * Gives the process one main-looper Handler, created on first use, so that any thread can queue a
 * Runnable to run there. prepare and init only force that creation early. runOnMainThread, post
 * and execute all forward to runOnUiThread, so the five entry points behave the same.
 */
package com.obvetro.loc.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work from any thread to the main thread, through one Handler on the main looper.
 */
public final class TaskRunner {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static TaskRunner instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    /**
     * synchronized so that two threads racing on first use still get one instance and one Handler.
     */
    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    public static void prepare() {
        getInstance();
    }

    public static void init() {
        getInstance();
    }

    /** Queues the task on the main thread; it runs after the caller's current work. */
    public static void runOnUiThread(Runnable task) {
        getInstance().handler.post(task);
    }

    public static void runOnMainThread(Runnable task) {
        runOnUiThread(task);
    }

    public static void post(Runnable task) {
        runOnUiThread(task);
    }

    public static void execute(Runnable task) {
        runOnUiThread(task);
    }
}
