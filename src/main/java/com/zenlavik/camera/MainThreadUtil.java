/*
 * Hands work to the main thread, where listener callbacks run.
 */
package com.zenlavik.camera;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtil {

    /**
     * Runs runnable on the main looper.
     */
    public static void post(Runnable runnable) {
        // A new Handler on every call; runnables still run on the main looper in the order they
        // were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
