// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

public class PhoneAuthProvider {
    /**
     * A credential for the number; password may be null, the code alone proves the number.
     */
    public static AGConnectAuthCredential credentialWithVerifyCode(String countryCode, String phoneNumber, String password, String verifyCode) {
        return new AGConnectAuthCredential(countryCode, phoneNumber, password, verifyCode);
    }
}
