// Stand-in only (no doubango counterpart): plays the SIP server / remote party for the doubango stand-in.
package org.doubango.ngn.sip;

import android.util.Log;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnUriUtils;

/**
 * The other end of a call, as a SIP server would deliver it: tests and the start example call
 * these on the main thread. Invite events follow as broadcasts, like the real stack's.
 */
public class NgnFarEnd {
    private static final String TAG = NgnFarEnd.class.getCanonicalName();

    /**
     * fromNumber calls this client, which must be registered. Returns the new session's id
     * (INCOMING event sent), or -1 when not registered.
     */
    public static long incomingCall(String fromNumber, NgnMediaType type, boolean intercom) {
        final NgnSipStack sipStack = NgnEngine.getInstance().getSipService().getSipStack();
        if (!NgnEngine.getInstance().getSipService().isRegistered() || !sipStack.isValid()) {
            Log.e(TAG, "incomingCall(): not registered, call from " + fromNumber + " not delivered");
            return -1;
        }
        Log.i(TAG, "incomingCall() from " + fromNumber + ", " + type + ", intercom=" + intercom);
        return NgnAVSession.createIncomingSession(sipStack, type, NgnUriUtils.makeValidSipUri(fromNumber), intercom).getId();
    }

    /**
     * The called party answers an outgoing call (CONNECTED event).
     */
    public static void answer(long sessionId) {
        final NgnAVSession session = NgnAVSession.getSession(sessionId);
        Log.i(TAG, "answer(" + sessionId + ")");
        if (session == null || !session.remoteAnswer()) {
            Log.e(TAG, "answer(): no outgoing call waiting with id " + sessionId);
        }
    }

    /**
     * The far end hangs up, declines or cancels (TERMINATED event; the session is released).
     */
    public static void hangUp(long sessionId) {
        final NgnAVSession session = NgnAVSession.getSession(sessionId);
        Log.i(TAG, "hangUp(" + sessionId + ")");
        if (session == null || !session.remoteHangUp()) {
            Log.e(TAG, "hangUp(): no call with id " + sessionId);
        }
    }
}
