package com.nordalix.sydroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Screen header: back button on the left, title in the middle, an optional button on the right.
 * The title comes from android:text and the right icon from android:src; the right button stays
 * hidden until setRightButtonIcon or setRightButtonVisual shows it.
 */
public class TitleView extends RelativeLayout {
    private static final String TAG = TitleView.class.getCanonicalName();

    private TextView tvTitle;
    private ImageButton ibRight;
    private ClickListener clickListener;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        tvTitle = findViewById(R.id.tv_title_view_text);
        ibRight = findViewById(R.id.ib_title_view_right);
        ImageButton ibBack = findViewById(R.id.ib_title_view_back);

        // obtainStyledAttributes needs the ids in ascending order: src comes before text.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        int icon = array.getResourceId(0, 0);
        CharSequence title = array.getText(1);
        array.recycle();
        if (icon != 0) {
            ibRight.setImageResource(icon);
        }
        tvTitle.setText(title);

        // The listener hears the back click first; the hosting screen is closed either way.
        ibBack.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onLeftClick();
            }
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
        ibRight.setOnClickListener(v -> {
            Log.d(TAG, "onRightClick()");
            if (clickListener != null) {
                clickListener.onRightClick();
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setRightButtonIcon(int icon) {
        ibRight.setImageResource(icon);
        ibRight.setVisibility(View.VISIBLE);
    }

    public void setRightButtonVisual() {
        ibRight.setVisibility(View.VISIBLE);
    }

    public void setTitleClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
