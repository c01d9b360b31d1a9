// Stand-in for Huawei's HMF task API (com.huawei.hmf.tasks.OnFailureListener), for the AGConnect sign-in stand-in.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
