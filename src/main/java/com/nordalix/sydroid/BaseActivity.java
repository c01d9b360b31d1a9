/*
 * Base activity for data-bound screens: onCreate binds the subclass layout, styles the status bar
 * and then calls the subclass init hook, and onDestroy unbinds. Helpers show toasts, hide the
 * keyboard and make the status bar transparent. The configuration listeners share one dirty flag,
 * mComputeConfiguration. Any edit, toggle or check sets it to true, and this class never clears
 * it.
 */
package com.nordalix.sydroid;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.nordalix.sydroid.util.StatusBarManager;

public abstract class BaseActivity<B extends ViewDataBinding>
        extends AppCompatActivity
{
    private static final String TAG = BaseActivity.class.getName();

    protected B dataBinding;
    protected boolean mComputeConfiguration;
    protected BaseActivity mContext;

    protected Engine getEngine()
    {
        // The cast holds when the shared instance was first made by Engine.getInstance, which
        // creates an Engine.
        return (Engine) Engine.getInstance();
    }

    public abstract int getLayout();

    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext =this;
        Log.d(TAG, "onCreate()");
        // The content view and binding are set before init, so dataBinding is non-null inside the
        // subclass hook.
        dataBinding = DataBindingUtil.setContentView(this, getLayout());
        StatusBarManager.setColor(this, getResources().getColor(R.color.background_1));
        StatusBarManager.setTextDark(this, true);
        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (dataBinding != null)
        {
            dataBinding.unbind();
        }
    }

    protected void showToast(String toast)
    {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    public void hideSoftInput() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = getCurrentFocus();
        if (view == null) {
            // With nothing focused, a new View not attached to any window is used, so the call
            // still receives a View's window token.
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setTranslucentStatus() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // On API 21 and up, content is laid out behind the status bar and the bar is drawn
        // transparent. API 19-20 fall back to the translucent flag, and older releases are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int option;
            option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // The translucent flag is cleared first because it would override the transparent bar
            // colour set below.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void addConfigurationListener(EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change marks the configuration dirty, even one that restores the old text.
                mComputeConfiguration = true;
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void addConfigurationListener(SwitchCompat switcher){
        // setOnCheckedChangeListener keeps a single listener, so this replaces any earlier one.
        // Both checking and unchecking set the flag.
        switcher.setOnCheckedChangeListener((b,isChecked)-> mComputeConfiguration = true);
    }

    protected void addConfigurationListener(RadioButton button){
        button.setOnCheckedChangeListener((b,isChecked)-> mComputeConfiguration = true);
    }
}
