// Stand-in for Huawei's HMF task API (com.huawei.hmf.tasks.TaskCompletionSource), for the AGConnect sign-in stand-in.
package com.huawei.hmf.tasks;

/**
 * The producer side of a Task: completes it once with a result or an exception.
 */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception exception) {
        mTask.complete(null, exception);
    }
}
