// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

/**
 * Proof of a phone number for signIn(): the number and the code sent to it.
 */
public class AGConnectAuthCredential {
    final String mCountryCode;
    final String mPhoneNumber;
    final String mPassword;
    final String mVerifyCode;

    AGConnectAuthCredential(String countryCode, String phoneNumber, String password, String verifyCode) {
        mCountryCode = countryCode;
        mPhoneNumber = phoneNumber;
        mPassword = password;
        mVerifyCode = verifyCode;
    }
}
