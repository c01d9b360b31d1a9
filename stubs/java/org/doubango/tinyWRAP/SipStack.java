// Stand-in for the doubango SIP engine's tinyWRAP binding (org.doubango.tinyWRAP.SipStack): no network.
package org.doubango.tinyWRAP;

import android.util.Log;

public class SipStack {
    private static final String TAG = SipStack.class.getCanonicalName();

    /** Codec bit mask new sessions would offer. */
    private static long sCodecs;

    public static boolean setCodecs_2(long codecs) {
        Log.d(TAG, "setCodecs_2(" + codecs + ")");
        sCodecs = codecs;
        return true;
    }
}
