package com.nordalix.sydroid.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.databinding.ViewDataBinding;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnUriUtils;

/**
 * Base of the voice, video and intercom screens. It finds the session named by the "id" extra,
 * follows its invite events (connected -> callConnect, terminated -> call history row and finish)
 * and answers the call pad's callbacks with DTMF while in a call.
 */
public abstract class CallActivity<B extends ViewDataBinding> extends BaseActivity<B> implements CallPadView.OnCallPadCall {
    private static final String TAG = CallActivity.class.getCanonicalName();
    private static final int BLANK_PACKET_COUNT = 3;
    private static final long BLANK_PACKET_INTERVAL = 250;

    protected enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall
    }

    protected NgnAVSession mAVSession;
    /**
     * "out" for a call placed here, "in" for one received.
     */
    protected String mDirection;
    protected boolean mIsVideoCall;
    protected ViewType mCurrentView = ViewType.ViewNone;
    /**
     * While true, closing this screen ends the call. Cleared when the session is handed on to
     * another screen.
     */
    protected boolean isFinishCall = true;
    /**
     * The subclass's own receiver; unregistered here on destroy.
     */
    protected BroadcastReceiver mBroadcastReceiver;

    private BroadcastReceiver mInviteReceiver;
    private String mName;
    private String mNumber;
    private long mStartTime;
    private boolean mConnected;
    private boolean mCallEnded;
    private int mCountBlankPacket;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * While the local camera is off on a video call, a few blank packets keep the far end's video
     * stream open.
     */
    private final Runnable mBlankPacketTask = new Runnable() {
        @Override
        public void run() {
            if (mAVSession != null && mCountBlankPacket < BLANK_PACKET_COUNT) {
                Log.d(TAG, "pushBlankPacket()=" + mCountBlankPacket);
                mAVSession.pushBlankPacket();
                mCountBlankPacket++;
                mHandler.postDelayed(this, BLANK_PACKET_INTERVAL);
            }
        }
    };

    public abstract void init(String name, String number, String image);

    public abstract void callConnect(long time);

    public static boolean makeCall(String number, NgnMediaType mediaType) {
        return makeCall(number, mediaType, false);
    }

    /**
     * Creates the outgoing session, dials it and opens the screen that fits: intercom, video or
     * voice.
     */
    public static boolean makeCall(String number, NgnMediaType mediaType, boolean intercom) {
        Log.d(TAG, "makeCall()=" + number + "," + mediaType + ",intercom=" + intercom);
        String validUri = NgnUriUtils.makeValidSipUri(number);
        if (TextUtils.isEmpty(validUri)) {
            Log.e(TAG, "invalid number: " + number);
            return false;
        }
        Engine engine = (Engine) Engine.getInstance();
        NgnAVSession avSession = NgnAVSession.createOutgoingSession(engine.getSipService().getSipStack(), mediaType);
        avSession.setIntercom(intercom);
        if (!avSession.makeCall(validUri)) {
            Log.e(TAG, "makeCall() failed: " + validUri);
            NgnAVSession.releaseSession(avSession);
            return false;
        }
        Class<?> screen = intercom ? InterComActivity.class
                : (isVideo(mediaType) ? VideoCallActivity.class : VoiceCallActivity.class);
        Intent intent = new Intent(SYDroid.getAppContext(), screen);
        intent.putExtra("id", Long.toString(avSession.getId()));
        intent.putExtra("direction", "out");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SYDroid.getAppContext().startActivity(intent);
        return true;
    }

    private static boolean isVideo(NgnMediaType mediaType) {
        return mediaType == NgnMediaType.AudioVideo || mediaType == NgnMediaType.Video;
    }

    @Override
    public void init() {
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        mDirection = intent.getStringExtra("direction");
        Log.d(TAG, "init() id=" + id + ",direction=" + mDirection);
        if (TextUtils.isEmpty(id) || mDirection == null) {
            finish();
            return;
        }
        mAVSession = NgnAVSession.getSession(Long.parseLong(id));
        if (mAVSession == null) {
            Log.e(TAG, "no session " + id);
            finish();
            return;
        }
        mStartTime = System.currentTimeMillis();
        mIsVideoCall = !mAVSession.isIntercom() && isVideo(mAVSession.getMediaType());
        mNumber = NgnUriUtils.getUserName(mAVSession.getRemotePartyUri());
        ContactsModel contactsModel = SYDroid.CONTACTS_MODEL_MAP.get(mNumber);
        mName = (contactsModel != null && !TextUtils.isEmpty(contactsModel.getName())) ? contactsModel.getName() : mNumber;
        init(mName, mNumber, SYDroid.DEFAULT_IMG);

        mInviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null || mAVSession == null || args.getSessionId() != mAVSession.getId()) {
                    return;
                }
                Log.i(TAG, "onReceive()=" + args.getEventType());
                switch (args.getEventType()) {
                    case CONNECTED:
                        onConnected();
                        break;
                    case TERMINATED:
                        endCall();
                        break;
                    default:
                        break;
                }
            }
        };
        registerReceiver(mInviteReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));

        // The session may have moved on before this screen was created.
        NgnInviteSession.InviteState state = mAVSession.getState();
        if (state == NgnInviteSession.InviteState.INCALL) {
            onConnected();
        } else if (state == NgnInviteSession.InviteState.TERMINATING || state == NgnInviteSession.InviteState.TERMINATED) {
            endCall();
        }
    }

    private void onConnected() {
        mConnected = true;
        if (mIsVideoCall && !mAVSession.isSendingVideo()) {
            startBlankPacket();
        }
        callConnect(connectBase());
    }

    /**
     * The connect moment in the SystemClock.elapsedRealtime timebase, for the screens' timers.
     */
    private long connectBase() {
        long startTime = mAVSession.getStartTime();
        if (startTime <= 0) {
            return SystemClock.elapsedRealtime();
        }
        return SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startTime);
    }

    private void startBlankPacket() {
        cancelBlankPacket();
        mHandler.post(mBlankPacketTask);
    }

    protected void cancelBlankPacket() {
        mHandler.removeCallbacks(mBlankPacketTask);
        mCountBlankPacket = 0;
    }

    protected void acceptCall() {
        Log.d(TAG, "acceptCall()");
        if (mAVSession != null) {
            mAVSession.acceptCall();
        }
    }

    /**
     * The screen closes on the session's terminated event, or at once when there is nothing left
     * to hang up.
     */
    protected void hangUpCall() {
        Log.d(TAG, "hangUpCall()");
        if (mAVSession == null || !mAVSession.hangUpCall()) {
            endCall();
        }
    }

    /**
     * Writes the call history row once and closes the screen.
     */
    private void endCall() {
        if (mCallEnded) {
            return;
        }
        mCallEnded = true;
        cancelBlankPacket();
        addCallHistory();
        finish();
    }

    private void addCallHistory() {
        if (mAVSession == null) {
            return;
        }
        boolean out = "out".equals(mDirection);
        CallsModel callsModel = new CallsModel();
        callsModel.setNumber(mNumber);
        callsModel.setName(mName);
        callsModel.setType(mIsVideoCall ? (out ? 3 : 2) : (out ? 1 : 0));
        callsModel.setConnected(mConnected ? 1 : 0);
        callsModel.setStartTime(mStartTime);
        long startTime = mAVSession.getStartTime();
        callsModel.setDuration(mConnected && startTime > 0 ? System.currentTimeMillis() - startTime : 0);
        callsModel.setLocal(MainActivity.getAccount());
        Log.d(TAG, "addCallHistory()=" + mNumber + ",type=" + callsModel.getType() + ",connected=" + mConnected);
        GreenDaoManager.getInstance().addCall(callsModel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getEngine().setMainActivity(this);
        // Coming back to the screen in a video call, the preview views are loaded again.
        if (mIsVideoCall && mCurrentView == ViewType.ViewInCall && this instanceof VideoCallActivity) {
            ((VideoCallActivity) this).updateVideo();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mInviteReceiver != null) {
            unregisterReceiver(mInviteReceiver);
            mInviteReceiver = null;
        }
        cancelBlankPacket();
        CallPadManager.getInstance().dismissCallPadWindow();
        // Leaving the screen ends the call, unless the session was handed on.
        if (isFinishCall && !mCallEnded && mAVSession != null) {
            mCallEnded = true;
            mAVSession.hangUpCall();
            addCallHistory();
        }
        super.onDestroy();
    }

    /**
     * Back on a voice or video call brings the main screen forward with the call still running,
     * as MainActivity's own Back starts Home. The intercom screen closes as before.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !(this instanceof InterComActivity)) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNumber(String number) {
        showToast("通话中，请先挂断");
    }

    /**
     * Digits are sent as DTMF codes: 0-9, '*' as 10 and '#' as 11.
     */
    @Override
    public void onSendDTMF(String digits) {
        if (mAVSession == null || !mAVSession.isConnected()) {
            Log.w(TAG, "onSendDTMF() not in call");
            return;
        }
        for (char c : digits.toCharArray()) {
            int code = c == '*' ? 10 : (c == '#' ? 11 : Character.digit(c, 10));
            if (code >= 0) {
                mAVSession.sendDTMF(code);
            }
        }
    }

    @Override
    public void onVideoCall(String number) {
        showToast("通话中，请先挂断");
    }

    @Override
    public void onDismissButton() {
        CallPadManager.getInstance().dismissCallPadWindow();
    }
}
