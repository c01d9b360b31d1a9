// Stand-in for the doubango SIP/media engine (org.doubango.ngn.sip.NgnAVSession): no network or media.
package org.doubango.ngn.sip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnUriUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A voice or video call. Sessions live in a static map by id from creation until they end.
 * Outgoing: makeCall() gives INPROGRESS, then RINGING from the main looper; the far end answers
 * or hangs up through NgnFarEnd. Incoming: created by NgnFarEnd.incomingCall(), accepted with
 * acceptCall(). hangUpCall() on either side ends and releases the session. No audio or video is
 * carried: mute, speaker, hold, video and camera are flags, DTMF digits are recorded.
 */
public class NgnAVSession extends NgnInviteSession {
    private static final String TAG = NgnAVSession.class.getCanonicalName();

    private static final Map<Long, NgnAVSession> sSessions = new ConcurrentHashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder mSentDtmf = new StringBuilder();
    private long mStartTime;
    private boolean mOnMute;
    private boolean mSpeakerOn;
    private boolean mLocalHeld;
    private boolean mSendingVideo;
    private boolean mFrontCamera = true;
    private boolean mIntercom;
    private View mConsumerView;
    private View mProducerView;
    private int mBlankPackets;

    private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        super(sipStack, mediaType);
        mSpeakerOn = hasVideo();
        mSendingVideo = hasVideo();
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        final NgnAVSession session = new NgnAVSession(sipStack, mediaType);
        session.mOutgoing = true;
        sSessions.put(session.getId(), session);
        Log.d(TAG, "createOutgoingSession(), id=" + session.getId() + ", " + mediaType);
        return session;
    }

    /**
     * A call arriving from remoteUri (NgnFarEnd plays the caller): state INCOMING, INCOMING event.
     */
    static NgnAVSession createIncomingSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri, boolean intercom) {
        final NgnAVSession session = new NgnAVSession(sipStack, mediaType);
        session.mRemotePartyUri = remoteUri;
        session.mIntercom = intercom;
        sSessions.put(session.getId(), session);
        Log.d(TAG, "createIncomingSession(), id=" + session.getId() + ", from " + remoteUri + ", " + mediaType);
        session.setState(InviteState.INCOMING, NgnInviteEventTypes.INCOMING, "Incoming call");
        return session;
    }

    public static NgnAVSession getSession(long id) {
        return sSessions.get(id);
    }

    public static int getSize() {
        return sSessions.size();
    }

    public static boolean hasActiveSession() {
        for (NgnAVSession session : sSessions.values()) {
            if (session.isActive()) {
                return true;
            }
        }
        return false;
    }

    public static void releaseSession(NgnAVSession session) {
        if (session != null) {
            Log.d(TAG, "releaseSession(), id=" + session.getId());
            sSessions.remove(session.getId());
        }
    }

    /**
     * Calls remoteUri (a number or SIP URI) on a valid (registered) stack.
     */
    public boolean makeCall(String remoteUri) {
        if (mState != InviteState.NONE || !mSipStack.isValid()) {
            Log.e(TAG, "makeCall(): state=" + mState + ", stack valid=" + mSipStack.isValid());
            return false;
        }
        mRemotePartyUri = NgnUriUtils.makeValidSipUri(remoteUri);
        setState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS, "Call in progress");
        mHandler.post(() -> {
            if (mState == InviteState.INPROGRESS) {
                setState(InviteState.REMOTE_RINGING, NgnInviteEventTypes.RINGING, "Ringing");
            }
        });
        return true;
    }

    /**
     * Answers an incoming call.
     */
    public boolean acceptCall() {
        if (mOutgoing || mState != InviteState.INCOMING) {
            Log.e(TAG, "acceptCall(): state=" + mState + ", outgoing=" + mOutgoing);
            return false;
        }
        connect("Call accepted");
        return true;
    }

    public boolean hangUpCall() {
        if (mState == InviteState.TERMINATING || mState == InviteState.TERMINATED) {
            return false;
        }
        terminate("Call terminated");
        return true;
    }

    /**
     * The far end took an outgoing call.
     */
    boolean remoteAnswer() {
        if (!mOutgoing || (mState != InviteState.INPROGRESS && mState != InviteState.REMOTE_RINGING)) {
            Log.e(TAG, "remoteAnswer(): state=" + mState + ", outgoing=" + mOutgoing);
            return false;
        }
        connect("Call answered");
        return true;
    }

    /**
     * The far end hung up (or declined, or cancelled before it was answered).
     */
    boolean remoteHangUp() {
        if (mState == InviteState.TERMINATING || mState == InviteState.TERMINATED) {
            return false;
        }
        terminate("Call terminated by remote party");
        return true;
    }

    private void connect(String phrase) {
        mStartTime = System.currentTimeMillis();
        setState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, phrase);
    }

    private void terminate(String phrase) {
        releaseSession(this);
        setState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, phrase);
    }

    private boolean hasVideo() {
        return mMediaType == NgnMediaType.AudioVideo || mMediaType == NgnMediaType.Video;
    }

    /**
     * Wall-clock time (System.currentTimeMillis()) the call connected, 0 if it never did.
     */
    public long getStartTime() {
        return mStartTime;
    }

    public boolean setOnMute(boolean onMute) {
        Log.d(TAG, "setOnMute(" + onMute + "), id=" + mId);
        mOnMute = onMute;
        return true;
    }

    public boolean isOnMute() {
        return mOnMute;
    }

    public void setSpeakerphoneOn(boolean speakerOn) {
        Log.d(TAG, "setSpeakerphoneOn(" + speakerOn + "), id=" + mId);
        mSpeakerOn = speakerOn;
    }

    public void toggleSpeakerphone() {
        setSpeakerphoneOn(!mSpeakerOn);
    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public boolean holdCall() {
        if (!isConnected() || mLocalHeld) {
            return false;
        }
        Log.d(TAG, "holdCall(), id=" + mId);
        mLocalHeld = true;
        return true;
    }

    public boolean resumeCall() {
        if (!isConnected() || !mLocalHeld) {
            return false;
        }
        Log.d(TAG, "resumeCall(), id=" + mId);
        mLocalHeld = false;
        return true;
    }

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    /**
     * Sends one DTMF digit in a connected call: 0-9 for the digits, 10 for '*', 11 for '#'.
     */
    public boolean sendDTMF(int digit) {
        final char c;
        if (digit >= 0 && digit <= 9) {
            c = (char) ('0' + digit);
        } else if (digit == 10) {
            c = '*';
        } else if (digit == 11) {
            c = '#';
        } else {
            Log.e(TAG, "sendDTMF(): bad digit " + digit);
            return false;
        }
        if (!isConnected()) {
            Log.e(TAG, "sendDTMF(): not in a call, state=" + mState);
            return false;
        }
        Log.d(TAG, "sendDTMF(" + c + "), id=" + mId);
        mSentDtmf.append(c);
        return true;
    }

    /**
     * The DTMF digits sent in this call, in order.
     */
    public String getSentDtmf() {
        return mSentDtmf.toString();
    }

    public void setSendingVideo(boolean sendingVideo) {
        Log.d(TAG, "setSendingVideo(" + sendingVideo + "), id=" + mId);
        mSendingVideo = sendingVideo && hasVideo();
    }

    public boolean isSendingVideo() {
        return mSendingVideo;
    }

    public void toggleCamera() {
        mFrontCamera = !mFrontCamera;
        Log.d(TAG, "toggleCamera(), front=" + mFrontCamera + ", id=" + mId);
    }

    public void setIntercom(boolean intercom) {
        mIntercom = intercom;
    }

    public boolean isIntercom() {
        return mIntercom;
    }

    /**
     * Sends one blank video frame in a connected video call, so the far end keeps a picture while
     * no camera video is sent. Only counted here.
     */
    public boolean pushBlankPacket() {
        if (!hasVideo() || !isConnected()) {
            return false;
        }
        mBlankPackets++;
        Log.d(TAG, "pushBlankPacket(), id=" + mId + ", count=" + mBlankPackets);
        return true;
    }

    /**
     * The surface the remote video would be drawn on: for a connected video call, else null. It
     * stays blank, as no media is carried.
     */
    public View startVideoConsumerPreview() {
        if (!hasVideo() || !isConnected()) {
            return null;
        }
        if (mConsumerView == null) {
            mConsumerView = new SurfaceView(NgnApplication.getContext());
        }
        return mConsumerView;
    }

    /**
     * The surface the local camera would be shown on: while sending video, else null.
     */
    public View startVideoProducerPreview() {
        if (!mSendingVideo) {
            return null;
        }
        if (mProducerView == null) {
            mProducerView = new SurfaceView(NgnApplication.getContext());
        }
        return mProducerView;
    }
}
