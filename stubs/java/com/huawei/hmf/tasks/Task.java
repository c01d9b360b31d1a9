// Stand-in for Huawei's HMF task API (com.huawei.hmf.tasks.Task), for the AGConnect sign-in stand-in.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The pending result of an asynchronous call, completed once through its TaskCompletionSource.
 * Listeners run on their executor (the main thread by default), also when added after completion.
 */
public class Task<TResult> {
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return addOnSuccessListener(TaskExecutors.uiThread(), listener);
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<TResult> listener) {
        whenComplete(() -> {
            if (mException == null) {
                executor.execute(() -> listener.onSuccess(mResult));
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(TaskExecutors.uiThread(), listener);
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        whenComplete(() -> {
            if (mException != null) {
                executor.execute(() -> listener.onFailure(mException));
            }
        });
        return this;
    }

    private void whenComplete(Runnable action) {
        synchronized (this) {
            if (!mComplete) {
                mPending.add(action);
                return;
            }
        }
        action.run();
    }

    void complete(TResult result, Exception exception) {
        final List<Runnable> actions;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            actions = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }
}
