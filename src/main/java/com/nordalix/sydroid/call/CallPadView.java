/*
 * Builds the dial pad from the view_call_pad layout and routes its button presses to a single
 * OnCallPadCall listener. Each key appends its tag text to the shown number, and in DTMF mode the
 * same text also goes straight to onSendDTMF. The voice and video buttons hand on the whole typed
 * text. The caller sets the listener and the mode after construction; until a listener is set,
 * presses only edit the text.
 */
package com.nordalix.sydroid.call;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordalix.sydroid.R;

/**
 * Dial pad: twelve keys, the number typed so far, delete, voice call, video call and dismiss.
 * In DTMF mode (from a call) every key press is handed on at once and the call buttons are hidden.
 */
public class CallPadView extends LinearLayout {
    private static final String TAG = CallPadView.class.getCanonicalName();

    private TextView tvNumber;
    private ImageButton ibVoice;
    private ImageButton ibVideo;
    private OnCallPadCall onCallPadCall;
    private boolean dtmfMode;

    public interface OnCallPadCall {
        void onNumber(String number);

        void onSendDTMF(String digits);

        void onVideoCall(String number);

        void onDismissButton();
    }

    public CallPadView(Context context) {
        this(context, null);
    }

    public CallPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.call_pad_background);
        LayoutInflater.from(context).inflate(R.layout.view_call_pad, this, true);
        tvNumber = findViewById(R.id.tv_call_pad_number);
        ibVoice = findViewById(R.id.ib_call_pad_voice);
        ibVideo = findViewById(R.id.ib_call_pad_video);

        ViewGroup keys = findViewById(R.id.gl_call_pad_keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            // A key's digit is its view tag cast to String, so every child of the key grid needs a
            // String tag, or the click throws ClassCastException.
            keys.getChildAt(i).setOnClickListener(v -> onKey((String) v.getTag()));
        }
        ImageButton ibDelete = findViewById(R.id.ib_call_pad_delete);
        ibDelete.setOnClickListener(v -> {
            String number = getNumber();
            // The length check keeps substring from failing on an empty number; "12" becomes "1".
            if (number.length() > 0) {
                tvNumber.setText(number.substring(0, number.length() - 1));
            }
        });
        // Long press on delete clears the whole number.
        ibDelete.setOnLongClickListener(v -> {
            tvNumber.setText("");
            return true;
        });
        ibVoice.setOnClickListener(v -> {
            // With no listener set, the press does nothing.
            if (onCallPadCall != null) {
                onCallPadCall.onNumber(getNumber());
            }
        });
        ibVideo.setOnClickListener(v -> {
            if (onCallPadCall != null) {
                onCallPadCall.onVideoCall(getNumber());
            }
        });
        findViewById(R.id.ib_call_pad_dismiss).setOnClickListener(v -> {
            if (onCallPadCall != null) {
                onCallPadCall.onDismissButton();
            }
        });
    }

    private void onKey(String digit) {
        Log.d(TAG, "onKey()=" + digit);
        tvNumber.append(digit);
        // The digit is appended in both modes, so in DTMF mode pressing 5 then 9 sends "5" and
        // then "9" while the field reads "59".
        if (dtmfMode && onCallPadCall != null) {
            onCallPadCall.onSendDTMF(digit);
        }
    }

    /**
     * Returns the text as shown, possibly empty; the call buttons pass it on unchecked.
     */
    public String getNumber() {
        return tvNumber.getText().toString();
    }

    public void setOnCallPadCall(OnCallPadCall onCallPadCall) {
        this.onCallPadCall = onCallPadCall;
    }

    /**
     * In DTMF mode the call buttons are hidden: the pad only sends digits into the running call.
     */
    public void setDtmfMode(boolean dtmfMode) {
        this.dtmfMode = dtmfMode;
        ibVoice.setVisibility(dtmfMode ? View.GONE : View.VISIBLE);
        ibVideo.setVisibility(dtmfMode ? View.GONE : View.VISIBLE);
    }
}
