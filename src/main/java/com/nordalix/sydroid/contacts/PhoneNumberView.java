/*
 * Builds one removable phone-number row by inflating view_phone_number into itself. Each
 * constructor runs init, which clears the number field and fills the type spinner with three fixed
 * labels. It also wires the remove button to OnViewClickListener. The view keeps no references to
 * its fields, so other code must find them by id. A remove click passes the whole row to the
 * listener, so the parent can take it out of its layout.
 */
package com.nordalix.sydroid.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nordalix.sydroid.R;

public class PhoneNumberView extends LinearLayout {
    public interface OnViewClickListener {
        void onRemoveView(View v);
    }

    private OnViewClickListener listener;

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public PhoneNumberView(Context context) {
        super(context);
        init(context);
    }

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_phone_number, this);
        ImageButton ibtn_remove = view.findViewById(R.id.ibtn_phone_number_remove);
        EditText et_phone_number = view.findViewById(R.id.et_phone_number);
        Spinner sp_phone_type = view.findViewById(R.id.sp_phone_type);

        et_phone_number.setText("");
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"工作", "生活", "其他"});
        sp_phone_type.setAdapter(arr_adapter);

        // 删除对应的view
        ibtn_remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a remove click is ignored.
                if (listener == null) return;
                listener.onRemoveView(PhoneNumberView.this);
            }
        });
    }
}
