// Stand-in for the doubango SIP/media engine (org.doubango.ngn.sip.NgnMsrpSession): no network or media.
package org.doubango.ngn.sip;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnPredicate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MSRP (chat / file transfer) sessions. The app opens none of its own (its chat goes through the
 * dispatch server), so this registry is only counted, never filled.
 */
public class NgnMsrpSession extends NgnInviteSession {
    private static final Map<Long, NgnMsrpSession> sSessions = new ConcurrentHashMap<>();

    private NgnMsrpSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        super(sipStack, mediaType);
    }

    public static int getSize(NgnPredicate<NgnMsrpSession> predicate) {
        int size = 0;
        for (NgnMsrpSession session : sSessions.values()) {
            if (predicate.apply(session)) {
                size++;
            }
        }
        return size;
    }

    public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
        for (NgnMsrpSession session : sSessions.values()) {
            if (session.isActive() && predicate.apply(session)) {
                return true;
            }
        }
        return false;
    }
}
