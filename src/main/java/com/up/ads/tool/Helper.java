/*
 * Hands tasks to one of several runners: fixed pools of 2, 3 and 4 threads, a single-thread
 * executor that runs tasks one at a time in submission order, a lazily started background looper
 * that supports delays and removal, and the main looper. The choice of method picks the runner,
 * and each runner keeps its own queue.
 */
package com.up.ads.tool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程：工作、加载、网络线程池，可延时的工作线程，主线程，单线程
 */
public class Helper {

    private static final ExecutorService workPool = Executors.newFixedThreadPool(2);
    private static final ExecutorService loadPool = Executors.newFixedThreadPool(3);
    private static final ExecutorService httpPool = Executors.newFixedThreadPool(4);
    private static final ExecutorService singleThread = Executors.newSingleThreadExecutor();
    private static Handler workHandler;
    private static Handler mainHandler;

    /**
     * Synchronized so that concurrent first calls start only one HandlerThread. All work-thread
     * tasks then run one after another on that thread.
     */
    private static synchronized Handler workHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("up_ads_work");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void runInWorkThreadPool(Runnable task) {
        workPool.execute(task);
    }

    public static void runInLoadThreadPool(Runnable task) {
        loadPool.execute(task);
    }

    public static void runInHttpThreadPool(Runnable task) {
        httpPool.execute(task);
    }

    public static void addToSingleThread(Runnable task) {
        singleThread.execute(task);
    }

    public static void runOnWorkThread(Runnable task) {
        workHandler().post(task);
    }

    public static void runOnWorkThread(Runnable task, long delayMillis) {
        workHandler().postDelayed(task, delayMillis);
    }

    /**
     * Drops only pending posts of the same Runnable instance; a task that is already running is
     * not stopped.
     */
    public static void removeOnWorkThread(Runnable task) {
        workHandler().removeCallbacks(task);
    }

    public static void runOnMainThread(Runnable task) {
        // The task runs after the current main-thread work finishes, even when this is called from
        // the main thread.
        mainHandler().post(task);
    }

    public static void runOnMainThread(Runnable task, long delayMillis) {
        mainHandler().postDelayed(task, delayMillis);
    }
}
