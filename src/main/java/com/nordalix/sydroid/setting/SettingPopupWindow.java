/*
 * Full-width popup with a label and a text field that takes focus and asks for the soft keyboard
 * as soon as it is built; the cancel control dismisses it. The constructor only prepares the
 * window, so the caller must show it.
 */
package com.nordalix.sydroid.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.PopUpWindowBinding;

public class SettingPopupWindow extends PopupWindow {
   private PopUpWindowBinding dataBinding;

    public SettingPopupWindow(Context context, String name) {
      // No parent exists yet, so the layout is inflated without a root and set as the popup's
      // content.
      dataBinding =  DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.pop_up_window, null, false);

      setContentView(dataBinding.getRoot());

      // Focusable so the text field inside the popup can receive keyboard input.
      setFocusable(true);
      setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
      setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      setOutsideTouchable(false);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        //这是才是popupwindow挤上去的关键
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dataBinding.tvName.setText(name);
        dataBinding.etValue.setFocusable(true);
        dataBinding.etValue.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(dataBinding.etValue, InputMethodManager.SHOW_FORCED);

        dataBinding.popCancel.setOnClickListener(v->{
            dismiss();
        });
    }
}
