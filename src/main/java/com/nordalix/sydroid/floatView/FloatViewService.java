package com.nordalix.sydroid.floatView;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.sip.NgnAVSession;

/**
 * Small window over other screens while a call runs in the background. A tap brings the call
 * screen back; the window goes away with the last call.
 */
public class FloatViewService extends Service {
    private static final String TAG = FloatViewService.class.getCanonicalName();

    public static boolean isStarted = false;

    private WindowManager mWindowManager;
    private View mFloatView;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        isStarted = true;
        if (!NgnAVSession.hasActiveSession()) {
            stopSelf();
            return;
        }
        showFloatView();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args != null && args.getEventType() == NgnInviteEventTypes.TERMINATED && !NgnAVSession.hasActiveSession()) {
                    Log.d(TAG, "onReceive(),通话结束");
                    stopSelf();
                }
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));
    }

    private void showFloatView() {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys and touches outside the window still reach the screen below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.y = 300;
        mFloatView = LayoutInflater.from(this).inflate(R.layout.float_view_call, null);
        mFloatView.setOnClickListener(v -> backToCall());
        mWindowManager.addView(mFloatView, layoutParams);
    }

    /**
     * The call screen is still the engine's main activity (MainActivity does not take that place
     * while a call runs); it is brought to the front with the extras it was opened with.
     */
    private void backToCall() {
        Activity callActivity = Engine.getInstance().getMainActivity();
        if ((callActivity instanceof VoiceCallActivity || callActivity instanceof VideoCallActivity)
                && !callActivity.isFinishing()) {
            Intent intent = new Intent(this, callActivity.getClass());
            intent.putExtra("id", callActivity.getIntent().getStringExtra("id"));
            intent.putExtra("direction", callActivity.getIntent().getStringExtra("direction"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mFloatView != null) {
            mWindowManager.removeView(mFloatView);
            mFloatView = null;
        }
        isStarted = false;
        super.onDestroy();
    }
}
