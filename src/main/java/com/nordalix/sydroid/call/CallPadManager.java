package com.nordalix.sydroid.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nordalix.sydroid.R;

/**
 * Owns the two popup windows of the dial pad: the round dial button over the tab bar and the pad
 * itself, opened from that button or, in DTMF mode, from a call screen.
 */
public class CallPadManager {
    private static final String TAG = CallPadManager.class.getCanonicalName();
    private static CallPadManager sInstance;

    private PopupWindow mCallButtonWindow;
    private PopupWindow mCallPadWindow;
    /**
     * Set while the dial button is wanted over the tab bar. A pad opened from the button gives way
     * to the button again when it is dismissed.
     */
    private View mButtonAnchor;
    private Context mButtonContext;
    private CallPadView.OnCallPadCall mButtonListener;
    private boolean mPadFromCall;

    private CallPadManager() {
    }

    public static synchronized CallPadManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallPadManager();
        }
        return sInstance;
    }

    /**
     * Shows the dial button above the anchor (the tab bar). It is posted on the anchor, so it shows
     * once the anchor's window is attached.
     */
    public void showCallButton(Context context, View anchor, CallPadView.OnCallPadCall onCallPadCall) {
        Log.d(TAG, "showCallButton()");
        dismissCallButton();
        mButtonContext = context;
        mButtonAnchor = anchor;
        mButtonListener = onCallPadCall;
        anchor.post(() -> {
            // Skipped when the button was dismissed again before the post ran.
            if (mButtonAnchor == anchor) {
                showButtonWindow();
            }
        });
    }

    private void showButtonWindow() {
        if (mCallButtonWindow != null && mCallButtonWindow.isShowing()) {
            return;
        }
        View button = LayoutInflater.from(mButtonContext).inflate(R.layout.view_call_pad_button, null);
        button.setOnClickListener(v -> {
            dismissWindow(mCallButtonWindow);
            showCallPadWindow(mButtonContext, mButtonAnchor, mButtonListener, false);
        });
        mCallButtonWindow = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = mButtonContext.getResources().getDimensionPixelOffset(R.dimen.call_pad_button_margin);
        mCallButtonWindow.showAtLocation(mButtonAnchor, Gravity.BOTTOM | Gravity.END, margin, mButtonAnchor.getHeight() + margin);
    }

    /**
     * The pad in DTMF mode over a call screen: each key press goes to onSendDTMF. It closes on its
     * dismiss button, the back key or a touch outside.
     */
    public void showCallPadWindowFromCall(Context context, View anchor, CallPadView.OnCallPadCall onCallPadCall) {
        Log.d(TAG, "showCallPadWindowFromCall()");
        showCallPadWindow(context, anchor, onCallPadCall, true);
    }

    private void showCallPadWindow(Context context, View anchor, CallPadView.OnCallPadCall onCallPadCall, boolean fromCall) {
        dismissWindow(mCallPadWindow);
        CallPadView callPadView = new CallPadView(context);
        callPadView.setOnCallPadCall(onCallPadCall);
        callPadView.setDtmfMode(fromCall);
        mPadFromCall = fromCall;
        mCallPadWindow = new PopupWindow(callPadView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (fromCall) {
            mCallPadWindow.setFocusable(true);
            mCallPadWindow.setOutsideTouchable(true);
            mCallPadWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mCallPadWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } else {
            // Sits on top of the tab bar, which stays usable to leave the tab.
            mCallPadWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
        }
    }

    /**
     * Closes the pad. A pad opened from the dial button gives the button back.
     */
    public void dismissCallPadWindow() {
        Log.d(TAG, "dismissCallPadWindow()");
        boolean showing = mCallPadWindow != null && mCallPadWindow.isShowing();
        dismissWindow(mCallPadWindow);
        mCallPadWindow = null;
        if (showing && !mPadFromCall && mButtonAnchor != null) {
            showButtonWindow();
        }
    }

    /**
     * Hides the dial button and the pad opened from it (leaving the Call tab).
     */
    public void dismissCallButton() {
        Log.d(TAG, "dismissCallButton()");
        clearButton();
        if (!mPadFromCall) {
            dismissWindow(mCallPadWindow);
            mCallPadWindow = null;
        }
    }

    public void dismissAllViews() {
        Log.d(TAG, "dismissAllViews()");
        clearButton();
        dismissWindow(mCallPadWindow);
        mCallPadWindow = null;
    }

    private void clearButton() {
        mButtonAnchor = null;
        mButtonContext = null;
        mButtonListener = null;
        dismissWindow(mCallButtonWindow);
        mCallButtonWindow = null;
    }

    private void dismissWindow(PopupWindow window) {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}
