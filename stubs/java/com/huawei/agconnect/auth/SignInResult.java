// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

public class SignInResult {
    private final AGConnectUser mUser;

    SignInResult(AGConnectUser user) {
        mUser = user;
    }

    public AGConnectUser getUser() {
        return mUser;
    }

    @Override
    public String toString() {
        return "SignInResult{uid=" + mUser.getUid() + ", anonymous=" + mUser.isAnonymous() + "}";
    }
}
