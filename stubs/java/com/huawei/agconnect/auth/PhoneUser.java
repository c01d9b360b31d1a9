// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

/**
 * A phone account to create, proven by the verification code sent to the number.
 */
public class PhoneUser {
    final String mCountryCode;
    final String mPhoneNumber;
    final String mVerifyCode;

    private PhoneUser(Builder builder) {
        mCountryCode = builder.mCountryCode;
        mPhoneNumber = builder.mPhoneNumber;
        mVerifyCode = builder.mVerifyCode;
    }

    public static class Builder {
        private String mCountryCode;
        private String mPhoneNumber;
        private String mVerifyCode;

        public Builder setCountryCode(String countryCode) {
            mCountryCode = countryCode;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            mVerifyCode = verifyCode;
            return this;
        }

        public PhoneUser build() {
            return new PhoneUser(this);
        }
    }
}
