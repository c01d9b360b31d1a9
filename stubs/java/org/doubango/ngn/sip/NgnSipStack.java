// Stand-in for the doubango SIP/media engine (org.doubango.ngn.sip.NgnSipStack): no network or media.
package org.doubango.ngn.sip;

import android.util.Log;

/**
 * The SIP stack of one registration: valid from start() (on register) until stop() (on
 * unregister). Sessions can only be made on a valid stack.
 */
public class NgnSipStack {
    private static final String TAG = NgnSipStack.class.getCanonicalName();

    private final String mImpu;
    private final String mRealm;
    private boolean mValid;

    public NgnSipStack(String impu, String realm) {
        mImpu = impu;
        mRealm = realm;
    }

    public boolean start() {
        Log.d(TAG, "start(), impu=" + mImpu + ", realm=" + mRealm);
        mValid = true;
        return true;
    }

    public boolean stop() {
        Log.d(TAG, "stop(), impu=" + mImpu);
        mValid = false;
        return true;
    }

    public boolean isValid() {
        return mValid;
    }

    String getImpu() {
        return mImpu;
    }
}
