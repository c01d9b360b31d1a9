// Stand-in for Huawei's HMF task API (com.huawei.hmf.tasks.TaskExecutors), for the AGConnect sign-in stand-in.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Executor sUiThread = sMainHandler::post;

    private TaskExecutors() {
    }

    /**
     * Runs each command on the main thread (posted to the main looper).
     */
    public static Executor uiThread() {
        return sUiThread;
    }
}
