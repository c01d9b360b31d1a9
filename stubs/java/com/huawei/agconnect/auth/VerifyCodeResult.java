// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

/**
 * A code was sent; another may be requested after the interval (seconds).
 */
public class VerifyCodeResult {
    private final int mShortestInterval;

    VerifyCodeResult(int shortestInterval) {
        mShortestInterval = shortestInterval;
    }

    @Override
    public String toString() {
        return "VerifyCodeResult{shortestInterval=" + mShortestInterval + "}";
    }
}
