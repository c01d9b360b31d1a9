/*
 * Runs the screen for an audio call on top of CallActivity, from which it inherits the session,
 * call direction, view state and receiver fields it uses. init fills in the name, round portrait
 * and direction text, hides the in-call controls, wires every button to onClick and registers a
 * receiver. callConnect later swaps the ringing layout for those controls and restarts the timer
 * from a given base. onClick routes taps to mute, speaker, hold, the two transfer dialogs, keypad,
 * answer and hangup. The receiver hands the current session over to MeetingActivity and closes
 * this screen.
 */
package com.nordalix.sydroid.call;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityVoiceCallBinding;
import com.nordalix.sydroid.meeting.MeetingActivity;
import com.nordalix.sydroid.util.App2ServerUtils;
import com.nordalix.sydroid.util.ImageUtil;
import com.nordalix.sydroid.util.StatusBarManager;

public class VoiceCallActivity extends CallActivity<ActivityVoiceCallBinding> implements View.OnClickListener, CallPadView.OnCallPadCall {
    private static final String TAG = VoiceCallActivity.class.getCanonicalName();
    /**
     * Flipped on every speaker tap in step with toggleSpeakerphone; the icon itself is chosen from
     * the session's speaker state, not from this flag.
     */
    private boolean isSpeaker = false;
    private boolean isMicOn = true;
    private boolean isRecorder = false;
    /**
     * Local record of whether hold was last requested; it decides whether the pause button sends
     * hold or resume and which icon and label it shows, and starting false makes the first tap
     * send hold.
     */
    private boolean isHold = false;

    /**
     * Swaps the ringing layout for the in-call controls and restarts the chronometer from base,
     * which is a SystemClock.elapsedRealtime timestamp, so the displayed duration counts from that
     * moment rather than from when init started the timer.
     */
    public void callConnect(long base) {
        Log.d(TAG, "callConnect()");
        // Repeated connect notices return here, so the timer is not reset in the middle of a call;
        // mCurrentView only becomes ViewInCall at the end of this method.
        if (mCurrentView == ViewType.ViewInCall){
            return;
        }
        dataBinding.tvVoiceCallState.setVisibility(View.GONE);
        dataBinding.ivVoiceLinear.setVisibility(View.GONE);
        dataBinding.linearCenter.setVisibility(View.VISIBLE);
        dataBinding.linearLeft.setVisibility(View.VISIBLE);
        dataBinding.linearRight.setVisibility(View.VISIBLE);
        dataBinding.ivVoiceCancel.setVisibility(View.VISIBLE);
        dataBinding.ivVoiceMicOn.setVisibility(View.VISIBLE);
        dataBinding.ivVoiceSpeakOff.setVisibility(View.VISIBLE);

        // Stopping before changing the base and starting again makes the chronometer tick from the
        // new base at once.
        dataBinding.chmVoiceTimer.stop();
        dataBinding.chmVoiceTimer.setBase(base);
        dataBinding.chmVoiceTimer.start();
        mCurrentView = ViewType.ViewInCall;
    }

    /**
     * Sets up the screen before the call connects, with image loaded as a round portrait and the
     * default avatar shown if loading fails.
     */
    @Override
    public void init(String name, String number, String image) {
        dataBinding.tvVoiceName.setText(name);
        Glide.with(this).asBitmap().load(image).error(R.drawable.default_contact_avatar).centerCrop()
                .into(new BitmapImageViewTarget(dataBinding.ivVoiceCallPortrait) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Overriding setResource wraps the decoded bitmap in a circular drawable
                        // instead of letting the target set it square.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(VoiceCallActivity.this.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        dataBinding.ivVoiceCallPortrait.setImageDrawable(circularBitmapDrawable);
                    }
                });
        // Only the exact value "out" counts as outgoing; any other direction gets the incoming
        // text, and mDirection must already be set, since calling equals on null throws.
        dataBinding.tvVoiceCallState.setText(mDirection.equals("out") ? R.string.string_call_outgoing : R.string.string_call_incoming);
        dataBinding.ivVoiceMicOn.setOnClickListener(this);
        dataBinding.ivVoiceCancel.setOnClickListener(this);
        dataBinding.ivVoiceSpeakOff.setOnClickListener(this);
        dataBinding.ibPause.setOnClickListener(this);
        dataBinding.ibPad.setOnClickListener(this);
        dataBinding.ibBlindSwitch.setOnClickListener(this);
        dataBinding.ibSwitch.setOnClickListener(this);
        dataBinding.ivVoiceAnswer.setOnClickListener(this);
        dataBinding.ivVoiceHangup.setOnClickListener(this);

        // The in-call controls stay hidden until callConnect shows them again.
        dataBinding.linearCenter.setVisibility(View.GONE);
        dataBinding.linearLeft.setVisibility(View.GONE);
        dataBinding.linearRight.setVisibility(View.GONE);
        dataBinding.ivVoiceCancel.setVisibility(View.GONE);
        dataBinding.ivVoiceMicOn.setVisibility(View.GONE);
        dataBinding.ivVoiceSpeakOff.setVisibility(View.GONE);

        // The timer starts from its current base here; callConnect resets the base once the call
        // connects.
        dataBinding.chmVoiceTimer.start();

        // Outgoing calls drop the answer button, leaving hangup as the only action while ringing.
        if (mDirection.equals("out")) {
            dataBinding.ivVoiceAnswer.setVisibility(View.GONE);
        }
        ImageUtil.blur(this, dataBinding.ivVoiceBg);
        StatusBarManager.setColor(this, getResources().getColor(R.color.background_vioce_bg));

        // Unregisters any receiver left by an earlier init so that calling init twice does not
        // leave two receivers that would both open the meeting screen.
        if (mBroadcastReceiver != null){
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive()");
                String action = intent.getAction();
                // Only this action is handled; isFinishCall is cleared before finish(), and the
                // session id goes along as a decimal string under "id" with the broadcast's uuid.
                if (NativeService.ADD_MEMBER_INTO_CONFERENCE.equals(action)){
                    isFinishCall = false;
                    String uuid = intent.getStringExtra("uuid");
                    Intent nativeIntent = new Intent(VoiceCallActivity.this, MeetingActivity.class);
                    nativeIntent.putExtra("id", Long.toString(mAVSession.getId()));
                    nativeIntent.putExtra("uuid", uuid);
                    // NEW_TASK is set on the intent used to start MeetingActivity.
                    nativeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(nativeIntent);
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NativeService.ADD_MEMBER_INTO_CONFERENCE);
        registerReceiver(mBroadcastReceiver, intentFilter);

    }

    @Override
    public int getLayout() {
        return R.layout.activity_voice_call;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The icon is picked from the mute state before it is toggled: when currently muted it
            // shows the mic-on icon and then unmutes, and when not muted it shows mic-off and then
            // mutes.
            case R.id.iv_voice_mic_on:
                if (mAVSession.isOnMute()) {
                    dataBinding.ivVoiceMicOn.setBackgroundResource(R.drawable.ic_voice_on_white);
                } else {
                    dataBinding.ivVoiceMicOn.setBackgroundResource(R.drawable.ic_voice_off_white);
                }
                mAVSession.setOnMute(!mAVSession.isOnMute());
                break;
            case R.id.iv_voice_cancel:
            case R.id.iv_voice_hangup:
                hangUpCall();
                break;
            case R.id.iv_voice_speak_off:
                // As with mute, the icon reflects the state the speaker is about to enter: speaker
                // on now means the earpiece icon is shown and the speaker is switched off.
                if (mAVSession.isSpeakerOn()) {
                    dataBinding.ivVoiceSpeakOff.setBackgroundResource(R.drawable.ic_baseline_hearing_24);
                } else {
                    dataBinding.ivVoiceSpeakOff.setBackgroundResource(R.drawable.ic_speaker_on_white);
                }
                isSpeaker = !isSpeaker;
                mAVSession.toggleSpeakerphone();
                break;
            case R.id.ib_recorder:
                isRecorder = !isRecorder;
                break;
            // Each tap alternates: hold sends the hold message and shows the resume icon, and the
            // next tap sends resume and restores the pause icon and its label.
            case R.id.ib_pause:
                if (isHold) {
                    isHold = false;
                    App2ServerUtils.sendHoldResumeCallMsg2Server();
                    dataBinding.ibPause.setBackgroundResource(R.drawable.ic_pause);
                    dataBinding.tvPause.setText(R.string.keep);
                } else {
                    isHold = true;
                    App2ServerUtils.sendHoldCallMsg2Server();
                    dataBinding.ibPause.setBackgroundResource(R.drawable.ic_resume);
                    dataBinding.tvPause.setText(R.string.resume);
                }
                break;
            // Blind transfer: the typed text is sent as-is on confirm, including an empty string;
            // the negative button only dismisses the dialog.
            case R.id.ib_blind_switch:
                final EditText editText = new EditText(this);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("输入盲转号码").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setNegativeButton("取消", null);
                builder1.setPositiveButton("确定", (dialog, which) -> {
                    String phone = editText.getText().toString();
                    Log.d(TAG, "phone=" + phone);
                    App2ServerUtils.sendTransferCallMsg2Server(phone);
                });
                builder1.show();
                break;
            case R.id.ib_pad:
                showCallPadView();
                break;
            // Same dialog flow as the blind transfer, but the number goes to the inquiry-transfer
            // message instead.
            case R.id.ib_switch:
                final EditText editText2 = new EditText(this);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("输入咨询转号码").setIcon(android.R.drawable.ic_dialog_info).setView(editText2).setNegativeButton("取消", null);
                builder2.setPositiveButton("确定", (dialog, which) -> {
                    String phone = editText2.getText().toString();
                    Log.d(TAG, "phone=" + phone);
                    App2ServerUtils.sendInquiryTransferMsg2Server(phone);
                });
                builder2.show();
                break;
            case R.id.iv_voice_answer:
                acceptCall();
                break;
        }
    }

    /**
     * Opens the dial pad anchored to the speaker button, with the application context from SYDroid
     * and this activity as the OnCallPadCall listener.
     */
    protected void showCallPadView() {
        Log.d(TAG, "showCallPadView()");
        CallPadManager.getInstance().showCallPadWindowFromCall(SYDroid.getContext(), dataBinding.ivVoiceSpeakOff, this);
    }

}
