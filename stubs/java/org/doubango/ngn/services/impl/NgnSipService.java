// Stand-in for the doubango SIP/media engine (org.doubango.ngn.services.impl.NgnSipService): no network or media.
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

/**
 * Registration without a network: register() accepts any identity that has an IMPI. It sends
 * REGISTRATION_INPROGRESS at once and REGISTRATION_OK from the main looper, the way a server's
 * 200 OK would arrive later.
 */
public class NgnSipService implements INgnSipService {
    private static final String TAG = NgnSipService.class.getCanonicalName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NgnSipStack mSipStack = new NgnSipStack(null, null);
    private boolean mRegistered;
    private Runnable mPendingRegistration;

    @Override
    public boolean register(Context context) {
        final INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
        final String impi = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnStringUtils.emptyValue());
        Log.d(TAG, "register(), impi=" + impi);
        if (NgnStringUtils.isNullOrEmpty(impi)) {
            Log.e(TAG, "register(): no IMPI configured");
            sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 403, "No identity");
            return false;
        }
        String realm = config.getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
        if (NgnStringUtils.isNullOrEmpty(realm)) {
            realm = config.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_HOST);
        }
        String impu = config.getString(NgnConfigurationEntry.IDENTITY_IMPU, NgnStringUtils.emptyValue());
        if (NgnStringUtils.isNullOrEmpty(impu)) {
            impu = "sip:" + impi + "@" + realm;
        }
        if (mPendingRegistration != null) {
            mHandler.removeCallbacks(mPendingRegistration);
        }
        mSipStack.stop();
        mSipStack = new NgnSipStack(impu, realm);
        mSipStack.start();
        mRegistered = false;
        sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 100, "Trying");
        mPendingRegistration = () -> {
            mPendingRegistration = null;
            mRegistered = true;
            Log.d(TAG, "registered as " + mSipStack.isValid());
            sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200, "OK");
        };
        mHandler.post(mPendingRegistration);
        return true;
    }

    @Override
    public boolean unRegister() {
        Log.d(TAG, "unRegister(), registered=" + mRegistered);
        if (mPendingRegistration != null) {
            mHandler.removeCallbacks(mPendingRegistration);
            mPendingRegistration = null;
        }
        mRegistered = false;
        mSipStack.stop();
        // The stub broadcasts UNREGISTRATION_OK straight away and always returns true, whereas a
        // real SIP de-registration is only confirmed once the registrar answers.
        sendRegistrationEvent(NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 200, "OK");
        return true;
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public NgnSipStack getSipStack() {
        return mSipStack;
    }

    private void sendRegistrationEvent(NgnRegistrationEventTypes type, short sipCode, String phrase) {
        Log.d(TAG, "sendRegistrationEvent(), " + type + " " + sipCode + " " + phrase);
        final Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type, sipCode, phrase));
        NgnApplication.getContext().sendBroadcast(intent);
    }
}
