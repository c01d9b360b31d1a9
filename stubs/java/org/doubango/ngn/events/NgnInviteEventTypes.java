// Stand-in for the doubango SIP/media engine (org.doubango.ngn.events.NgnInviteEventTypes): no network or media.
package org.doubango.ngn.events;

public enum NgnInviteEventTypes {
    INCOMING,
    INPROGRESS,
    RINGING,
    CONNECTED,
    TERMINATED
}
