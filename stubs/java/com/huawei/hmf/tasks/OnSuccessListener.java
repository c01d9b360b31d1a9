// Stand-in for Huawei's HMF task API (com.huawei.hmf.tasks.OnSuccessListener), for the AGConnect sign-in stand-in.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
