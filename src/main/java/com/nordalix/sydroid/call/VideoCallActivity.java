/*
 * Video call screen built on CallActivity. It opens on a blurred trying view with a circular
 * caller portrait and answer and hang-up buttons, then switches to the in-call view when
 * callConnect runs. The in-call view layers a remote video container, a local preview container
 * and a two-page ViewPager of actions, whose clicks arrive in the Listen callbacks. mCurrentView
 * from the base class enforces the order trying, then in call, so repeated callTrying or
 * callConnect calls do not redo the switch. Mute, speaker and camera actions go to mAVSession;
 * hold and transfer go to App2ServerUtils.
 */
package com.nordalix.sydroid.call;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityVideoCallBinding;
import com.nordalix.sydroid.util.App2ServerUtils;
import com.nordalix.sydroid.util.ImageUtil;
import com.nordalix.sydroid.util.StatusBarManager;

import java.util.ArrayList;
import java.util.List;

public class VideoCallActivity extends CallActivity<ActivityVideoCallBinding> implements View.OnClickListener, CallPadView.OnCallPadCall {

    private static final String TAG = VideoCallActivity.class.getName();

    /**
     * Pages for the action ViewPager; each itemModel pairs label strings with icons at the same
     * index.
     */
    private List<itemModel> list = new ArrayList<>();
    private AdapterViewpager adapterViewpager;
    /**
     * isShow tracks whether the overlay controls are visible; camEnable only picks the camera
     * button's icon and label.
     */
    private boolean speaker = true, ear = false, camEnable = false, recordEnable = false, isShow = true;
    /**
     * Hold state, flipped by the first action on the first page; it decides which server message
     * the next press sends.
     */
    private boolean isHold = false;

    @Override
    public void init(String name, String number, String image) {
        dataBinding.callTryingName.setText(name);
        // A custom target wraps the loaded bitmap in a circular drawable; a failed load shows the
        // default avatar instead.
        Glide.with(this)
                .asBitmap()
                .load(image)
                .error(R.drawable.default_contact_avatar)
                .centerCrop()
                .into(new BitmapImageViewTarget(dataBinding.callTryingPortrait) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable roundedBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        roundedBitmapDrawable.setCircular(true);
                        dataBinding.callTryingPortrait.setImageDrawable(roundedBitmapDrawable);
                    }
                });
        dataBinding.tvVideoUserName.setText(name);
        // First page: hold, call pad, camera on or off and camera switch, in the order the
        // onClick1 to onClick4 callbacks take them.
        list.add(new itemModel(new String[]{
                getString(R.string.stop_talk),
                getString(R.string.call_pad),
                getString(R.string.close_camera),
                getString(R.string.switch_camera)},
                new int[]{
                        R.drawable.ic_pause_white_circle,
                        R.drawable.ic_call_pad_9_dot_circle,
                        R.drawable.ic_camera_white_circle,
                        R.drawable.ic_camera_switch_white_circle
                }));
        // Second page: blind and consult transfer, handled by the default branches of onClick1 and
        // onClick2.
        list.add(new itemModel(new String[]{
                getString(R.string.blind_turn),
                getString(R.string.consult)},
                new int[]{
                        R.drawable.ic_trending_circle,
                        R.drawable.ic_baseline_swap_calls_circle
                }));
        adapterViewpager = new AdapterViewpager(this, list);
        dataBinding.vp2Function.setAdapter(adapterViewpager);
        dataBinding.indicator.setViewPager(dataBinding.vp2Function);
        adapterViewpager.setListen(new AdapterViewpager.Listen() {
            @Override
            public void onClick1(int itemPos, ImageView imageView, TextView textView) {
                // itemPos 0 is taken as the first page; every other value falls to the default
                // branch, which is the second page.
                switch (itemPos) {
                    case 0:
                        // Each press flips isHold and swaps the label, so the label names the next
                        // action: stop before a hold, resume after one.
                        if (isHold) {
                            isHold = false;
                            textView.setText(getString(R.string.stop_talk));
                            App2ServerUtils.sendHoldResumeCallMsg2Server();
                        } else {
                            isHold = true;
                            textView.setText(getString(R.string.resume_talk));
                            App2ServerUtils.sendHoldCallMsg2Server();
                        }
                        break;
                    default:
                        // The typed number is sent as entered, empty text included; the cancel
                        // button only closes the dialog.
                        final EditText iptNumberView = new EditText(VideoCallActivity.this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this);
                        builder.setTitle("输入盲转号码")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(iptNumberView)
                                .setNegativeButton("取消", null);
                        builder.setPositiveButton("确定", (dialogInterface, i) -> {
                            String num = iptNumberView.getText().toString();
                            Log.d(TAG, "phone=" + num);
                            App2ServerUtils.sendTransferCallMsg2Server(num);
                        });
                        builder.show();
                        break;
                }
            }

            @Override
            public void onClick2(int itemPos, ImageView imageView, TextView textView) {
                switch (itemPos) {
                    case 0:
                        // The hang-up button and this activity, as the OnCallPadCall receiver, are
                        // handed to the call pad window.
                        CallPadManager.getInstance().showCallPadWindowFromCall(SYDroid.getContext(), dataBinding.ivHangup,VideoCallActivity.this);
                        break;
                    default:
                        final EditText iptNumberView = new EditText(VideoCallActivity.this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this);
                        builder.setTitle("输入咨询转号码")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(iptNumberView)
                                .setNegativeButton("取消", null);
                        builder.setPositiveButton("确定", (dialogInterface, i) -> {
                            String num = iptNumberView.getText().toString();
                            Log.d(TAG, "phone=" + num);
                            App2ServerUtils.sendInquiryTransferMsg2Server(num);
                        });
                        builder.show();
                        break;
                }
            }

            @Override
            public void onClick3(int itemPos, ImageView imageView, TextView textView) {
                switch (itemPos) {
                    case 0:
                        // The button changes first, then sending is set to the opposite of what
                        // mAVSession currently reports.
                        if (camEnable) {
                            camEnable = false;
                            imageView.setBackgroundResource(R.drawable.ic_camera_white_circle);
                            textView.setText(R.string.close_camera);
                        } else {
                            camEnable = true;
                            imageView.setBackgroundResource(R.drawable.ic_camera_on_white_circle);
                            textView.setText(R.string.turn_on_camera);
                        }
                        startStopVideo(!mAVSession.isSendingVideo());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClick4(int itemPos, ImageView imageView, TextView textView) {
                switch (itemPos) {
                    case 0:
                        // Camera switching is left entirely to mAVSession; no icon or label
                        // changes.
                        mAVSession.toggleCamera();
                        break;
                    default:
                        break;
                }
            }
        });
        StatusBarManager.setColor(this, getResources().getColor(R.color.black));
        StatusBarManager.setTextDark(this, false);

        // Mic, speaker, answer and both hang-up buttons share the onClick method below.
        dataBinding.ivMicOn.setOnClickListener(this);
        dataBinding.ivEarOn.setOnClickListener(this);
        dataBinding.callTryingAnswer.setOnClickListener(this);
        dataBinding.callTryingHangup.setOnClickListener(this);
        dataBinding.ivHangup.setOnClickListener(this);

        // Tapping anywhere on the root hides or shows the bottom bar, pager, indicator, timer and
        // name together.
        dataBinding.getRoot().setOnClickListener(v -> {
            if (isShow) {
                isShow = false;
                dataBinding.rlBottom.setVisibility(View.GONE);
                dataBinding.vp2Function.setVisibility(View.GONE);
                dataBinding.indicator.setVisibility(View.GONE);
                dataBinding.chmVideoTimer.setVisibility(View.GONE);
                dataBinding.tvVideoUserName.setVisibility(View.GONE);
            } else {
                isShow = true;
                dataBinding.rlBottom.setVisibility(View.VISIBLE);
                dataBinding.vp2Function.setVisibility(View.VISIBLE);
                dataBinding.indicator.setVisibility(View.VISIBLE);
                dataBinding.chmVideoTimer.setVisibility(View.VISIBLE);
                dataBinding.tvVideoUserName.setVisibility(View.VISIBLE);
            }
        });
        // The in-call container stays hidden until callConnect; callTrying gets the current
        // elapsedRealtime, so the trying timer counts up from zero.
        dataBinding.sfvRelative.setVisibility(View.GONE);
        callTrying(SystemClock.elapsedRealtime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_trying_answer:
                acceptCall();
                break;
            case R.id.iv_hangup:
            case R.id.call_trying_hangup:
                hangUpCall();
                break;
            case R.id.iv_mic_on:
                // The icon is chosen from the state before toggling: muted now means the mic is
                // about to turn on, so the voice-on icon is shown.
                if (mAVSession.isOnMute()) {
                    dataBinding.ivMicOn.setBackgroundResource(R.drawable.ic_voice_on_white);
                } else {
                    dataBinding.ivMicOn.setBackgroundResource(R.drawable.ic_voice_off_white);
                }
                speaker = !speaker;
                mAVSession.setOnMute(!mAVSession.isOnMute());
                break;
            case R.id.iv_ear_on:
                // Same pattern for the speakerphone: the icon shows the state that holds after
                // toggleSpeakerphone runs.
                if (mAVSession.isSpeakerOn()) {
                    dataBinding.ivEarOn.setBackgroundResource(R.drawable.ic_baseline_hearing_24);
                } else {
                    dataBinding.ivEarOn.setBackgroundResource(R.drawable.ic_speaker_on_white);
                }
                ear = !ear;
                mAVSession.toggleSpeakerphone();
                break;
        }
    }

    /**
     * Reloads the remote view, then reapplies the current local sending state so the local preview
     * matches it.
     */
    private void loadInCallVideoView() {
        loadVideoPreview();
        startStopVideo(mAVSession.isSendingVideo());
    }

    private void loadVideoPreview() {
        // The view from mAVSession may still sit in a container from an earlier load, and addView
        // throws if a view already has a parent, so it is detached first.
        dataBinding.sfvVideoCall.removeAllViews();
        View view = mAVSession.startVideoConsumerPreview();
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(view);

            dataBinding.sfvVideoCall.addView(view);
        } else {
            Log.d(TAG, "startVideoConsumerPreview(),null");
        }
    }

    /**
     * Does nothing on a voice-only session. Otherwise it records the sending state, clears the
     * local container and, when start is true, attaches the producer preview; the container is
     * visible only while sending.
     */
    private void startStopVideo(boolean start) {
        if (!mIsVideoCall) {
            return;
        }
        mAVSession.setSendingVideo(start);
        // load video view
        dataBinding.sfvUserCall.removeAllViews();
        if (start) {
            cancelBlankPacket();
            View view = mAVSession.startVideoProducerPreview();
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup)
                    ((ViewGroup) parent).removeView(view);
                // A SurfaceView normally draws beneath its window, so Z-order on top keeps the
                // local preview visible above the remote video.
                if (view instanceof SurfaceView) {
                    ((SurfaceView) view).setZOrderOnTop(true);
                }
                dataBinding.sfvUserCall.addView(view);
                dataBinding.sfvUserCall.bringChildToFront(view);
            } else {
                Log.d(TAG, "startVideoProducerPreview(),null");
            }
        }
        dataBinding.sfvUserCall.setVisibility(start ? View.VISIBLE : View.GONE);
        dataBinding.sfvUserCall.bringToFront();
    }

    /**
     * Runs only from a state that is neither trying nor in call, so a second call, or one arriving
     * after connect, is ignored. Direction "out" shows the outgoing label and hides the answer
     * button; any other value is treated as incoming.
     */
    public void callTrying(long time) {
        if (mCurrentView == ViewType.ViewTrying || mCurrentView == ViewType.ViewInCall)
            return;
        dataBinding.callTryingState.setText(mDirection.equals("out") ? R.string.string_call_outgoing : R.string.string_call_incoming);
        if (mDirection.equals("out")) {
            dataBinding.callTryingAnswer.setVisibility(View.GONE);
        }
        dataBinding.callTryingTimer.stop();
        dataBinding.callTryingTimer.setBase(time);
        dataBinding.callTryingTimer.start();
        ImageUtil.blur(this, dataBinding.callTryingBg);
        mCurrentView = ViewType.ViewTrying;
    }

    /**
     * Public hook that reloads both previews without changing the view state.
     */
    public void updateVideo() {
        loadInCallVideoView();
    }

    /**
     * The video views reload on every call, but the switch from the trying view to the in-call
     * view, with its timer restarted at time, happens only once.
     */
    public void callConnect(long time) {
        loadInCallVideoView();
        if (mCurrentView == ViewType.ViewInCall)
            return;
        dataBinding.callTryingTimer.stop();
        dataBinding.sfvRelative.setVisibility(View.VISIBLE);
        dataBinding.callTryingRelative.setVisibility(View.GONE);
        dataBinding.chmVideoTimer.stop();
        dataBinding.chmVideoTimer.setBase(time);
        dataBinding.chmVideoTimer.start();
        mCurrentView = ViewType.ViewInCall;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_video_call;
    }
}
