// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

/**
 * A refusal of the sign-in service, with the service's error code.
 */
public class AGCAuthException extends Exception {
    /** The phone number already has an account. */
    public static final int ACCOUNT_HAVE_BEEN_REGISTERED = 203818130;
    /** The verification code is wrong, used or was never requested. */
    public static final int VERIFY_CODE_ERROR = 203818048;

    private final int mCode;

    public AGCAuthException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
