// Stand-in for the doubango SIP/media engine (org.doubango.ngn.sip.NgnInviteSession): no network or media.
package org.doubango.ngn.sip;

import android.content.Intent;
import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnUriUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the call (AV) and MSRP sessions: id, state, media, remote party. Each state change is
 * broadcast as an NgnInviteEventArgs (action NgnInviteEventArgs.ACTION_INVITE_EVENT, extra
 * NgnEventArgs.EXTRA_EMBEDDED).
 */
public abstract class NgnInviteSession {
    private static final String TAG = NgnInviteSession.class.getCanonicalName();

    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    private static final AtomicLong sNextId = new AtomicLong(1);

    protected final long mId;
    protected final NgnSipStack mSipStack;
    protected final NgnMediaType mMediaType;
    protected InviteState mState = InviteState.NONE;
    protected String mRemotePartyUri;
    protected boolean mOutgoing;

    protected NgnInviteSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        mId = sNextId.getAndIncrement();
        mSipStack = sipStack;
        mMediaType = mediaType;
    }

    public long getId() {
        return mId;
    }

    public InviteState getState() {
        return mState;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    /**
     * The user part of the remote URI (the number).
     */
    public String getRemotePartyDisplayName() {
        return NgnUriUtils.getUserName(mRemotePartyUri);
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public boolean isConnected() {
        return mState == InviteState.INCALL;
    }

    /**
     * Set up, ringing or in a call: not yet ended.
     */
    public boolean isActive() {
        return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
    }

    protected void setState(InviteState state, NgnInviteEventTypes event, String phrase) {
        Log.d(TAG, "session " + mId + ": " + mState + " -> " + state + " (" + event + ", " + phrase + ")");
        mState = state;
        final Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(mId, event, mMediaType, phrase));
        NgnApplication.getContext().sendBroadcast(intent);
    }
}
