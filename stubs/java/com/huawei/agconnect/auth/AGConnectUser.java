// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

/**
 * A signed-in user: anonymous, or known by phone number.
 */
public class AGConnectUser {
    private final String mUid;
    private final String mPhone;

    AGConnectUser(String uid, String phone) {
        mUid = uid;
        mPhone = phone;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isAnonymous() {
        return mPhone == null;
    }

    /**
     * The phone number without country code, or null for an anonymous user.
     */
    public String getPhone() {
        return mPhone;
    }
}
