// Stand-in for the Huawei AppGallery Connect sign-in service (com.huawei.agconnect.auth): in-memory users, no network.
package com.huawei.agconnect.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The sign-in service, kept in memory for the life of the process. requestVerifyCode() "sends" a
 * random 6-digit code by writing it to the log (tag AGConnectAuth-SMS) and keeping it; createUser()
 * and signIn() accept it once. Every result is delivered on the main thread.
 */
public class AGConnectAuth {
    private static final String TAG = AGConnectAuth.class.getCanonicalName();
    /** Log tag of the "SMS" carrying the verification code. */
    private static final String SMS_TAG = "AGConnectAuth-SMS";

    private static AGConnectAuth sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandom = new SecureRandom();
    /** Users by "countryCode-phone". */
    private final Map<String, AGConnectUser> mPhoneUsers = new HashMap<>();
    /** Last code sent, by "countryCode-phone". */
    private final Map<String, String> mVerifyCodes = new HashMap<>();
    private AGConnectUser mCurrentUser;

    private AGConnectAuth() {
    }

    public static synchronized AGConnectAuth getInstance() {
        if (sInstance == null) {
            sInstance = new AGConnectAuth();
        }
        return sInstance;
    }

    /**
     * Stands in for the SMS the user reads: the last code sent to phone (any country code), or null.
     */
    public static String lastCodeFor(String phone) {
        final AGConnectAuth auth = getInstance();
        synchronized (auth) {
            for (Map.Entry<String, String> entry : auth.mVerifyCodes.entrySet()) {
                if (entry.getKey().endsWith("-" + phone)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    public synchronized AGConnectUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        Log.d(TAG, "signOut(), user=" + (mCurrentUser == null ? null : mCurrentUser.getUid()));
        mCurrentUser = null;
    }

    public synchronized Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        final String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        mVerifyCodes.put(key(countryCode, phoneNumber), code);
        Log.i(SMS_TAG, "+" + countryCode + " " + phoneNumber + ": verification code " + code
                + " (action " + settings.mAction + ", locale " + settings.mLocale + ")");
        return succeed(new VerifyCodeResult(settings.mSendInterval));
    }

    /**
     * A new phone account, signed in at once. Fails with 203818130 when the number already has one,
     * and with 203818048 when the code is not the one sent.
     */
    public synchronized Task<SignInResult> createUser(PhoneUser phoneUser) {
        final String key = key(phoneUser.mCountryCode, phoneUser.mPhoneNumber);
        if (mPhoneUsers.containsKey(key)) {
            Log.d(TAG, "createUser(): " + key + " already registered");
            return fail(new AGCAuthException("account has been registered", AGCAuthException.ACCOUNT_HAVE_BEEN_REGISTERED));
        }
        if (!useVerifyCode(key, phoneUser.mVerifyCode)) {
            return fail(new AGCAuthException("verify code error", AGCAuthException.VERIFY_CODE_ERROR));
        }
        final AGConnectUser user = new AGConnectUser(UUID.randomUUID().toString(), phoneUser.mPhoneNumber);
        mPhoneUsers.put(key, user);
        mCurrentUser = user;
        Log.d(TAG, "createUser(): " + key + " -> " + user.getUid());
        return succeed(new SignInResult(user));
    }

    /**
     * Signs in with the code sent to the number. A number with no account yet gets one, as the
     * register-or-login code allows. Fails with 203818048 when the code is not the one sent.
     */
    public synchronized Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        final String key = key(credential.mCountryCode, credential.mPhoneNumber);
        if (!useVerifyCode(key, credential.mVerifyCode)) {
            return fail(new AGCAuthException("verify code error", AGCAuthException.VERIFY_CODE_ERROR));
        }
        AGConnectUser user = mPhoneUsers.get(key);
        if (user == null) {
            user = new AGConnectUser(UUID.randomUUID().toString(), credential.mPhoneNumber);
            mPhoneUsers.put(key, user);
        }
        mCurrentUser = user;
        Log.d(TAG, "signIn(): " + key + " -> " + user.getUid());
        return succeed(new SignInResult(user));
    }

    public synchronized Task<SignInResult> signInAnonymously() {
        final AGConnectUser user = new AGConnectUser(UUID.randomUUID().toString(), null);
        mCurrentUser = user;
        Log.d(TAG, "signInAnonymously() -> " + user.getUid());
        return succeed(new SignInResult(user));
    }

    /**
     * True, and the code is used up, when code is the last one sent to key.
     */
    private boolean useVerifyCode(String key, String code) {
        final String sent = mVerifyCodes.get(key);
        if (sent == null || !sent.equals(code)) {
            Log.d(TAG, "verify code for " + key + " does not match");
            return false;
        }
        mVerifyCodes.remove(key);
        return true;
    }

    private static String key(String countryCode, String phoneNumber) {
        return countryCode + "-" + phoneNumber;
    }

    private <T> Task<T> succeed(T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mMainHandler.post(() -> source.setResult(result));
        return source.getTask();
    }

    private <T> Task<T> fail(Exception e) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mMainHandler.post(() -> source.setException(e));
        return source.getTask();
    }
}
