/*
 * Push-to-talk intercom screen built on CallActivity, where the mic stays muted with the
 * speakerphone on unless the user long-presses the button. init sets a dark status bar, wires the
 * talk and exit buttons, starts the timer and answers incoming calls. callConnect runs on
 * connection: the first time it restarts the timer from the given base, and on any later call it
 * only reapplies mute and speaker.
 */
package com.nordalix.sydroid.call;

import android.util.Log;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityIntercomBinding;
import com.nordalix.sydroid.util.StatusBarManager;

public class InterComActivity extends CallActivity<ActivityIntercomBinding> {

    private static final String TAG = InterComActivity.class.getName();

    @Override
    public void init(String name, String number, String image) {
        StatusBarManager.setColor(this, getResources().getColor(R.color.conference_call_bottom_color));
        StatusBarManager.setTextDark(this, false);

        // A tap returns to the muted state; a long press unmutes and shows the talking icon and
        // status text.
        dataBinding.ivIntercomButton.setOnClickListener(v -> {
            Log.i(TAG, "onClick()");
            dataBinding.ivIntercomButton.setBackgroundResource(R.drawable.ic_baseline_intercom_off);
            mAVSession.setOnMute(true);
            dataBinding.tvIntercomStatus.setText("闭麦中");
        });
        dataBinding.ivIntercomButton.setOnLongClickListener(v -> {
            Log.i(TAG, "onLongClick()");
            dataBinding.ivIntercomButton.setBackgroundResource(R.drawable.ic_baseline_intercom_on);
            mAVSession.setOnMute(false);
            dataBinding.tvIntercomStatus.setText("对讲中");
            return false;
        });
        dataBinding.ivIntercomExitImg.setOnClickListener(v -> hangUpCall());
        dataBinding.chmIntercomTimer.start();
        // An incoming intercom is answered as its screen opens; callConnect then mutes it.
        if (mDirection.equals("in")) {
            acceptCall();
        }
    }

    /**
     * time becomes a Chronometer base, so it must be on the elapsedRealtime clock.
     */
    public void callConnect(long time) {
        Log.d(TAG, "callConnect()");
        if (mCurrentView == ViewType.ViewInCall) {
            // already in a call view
            mAVSession.setOnMute(true);
            mAVSession.setSpeakerphoneOn(true);
            return;
        }
        // Stopping before setBase makes the display restart from the connection time rather than
        // the moment init started the timer.
        dataBinding.chmIntercomTimer.stop();
        dataBinding.chmIntercomTimer.setBase(time);
        dataBinding.chmIntercomTimer.start();
        mCurrentView = ViewType.ViewInCall;
        mAVSession.setOnMute(true);
        mAVSession.setSpeakerphoneOn(true);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_intercom;
    }
}
