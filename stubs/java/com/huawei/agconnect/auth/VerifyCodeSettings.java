// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

import java.util.Locale;

/**
 * How a verification code is sent: what for, how often, in which language.
 */
public class VerifyCodeSettings {
    public static final int ACTION_REGISTER_LOGIN = 1001;

    final int mAction;
    final int mSendInterval;
    final Locale mLocale;

    private VerifyCodeSettings(Builder builder) {
        mAction = builder.mAction;
        mSendInterval = builder.mSendInterval;
        mLocale = builder.mLocale;
    }

    public static class Builder {
        private int mAction = ACTION_REGISTER_LOGIN;
        private int mSendInterval = 30;
        private Locale mLocale = Locale.getDefault();

        public Builder action(int action) {
            mAction = action;
            return this;
        }

        public Builder sendInterval(int seconds) {
            mSendInterval = seconds;
            return this;
        }

        public Builder locale(Locale locale) {
            mLocale = locale;
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(this);
        }
    }
}
