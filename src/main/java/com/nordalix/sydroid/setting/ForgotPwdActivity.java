/*
 * Shows the forgot-password layout; init only sets the title bar text and binds no other views.
 */
package com.nordalix.sydroid.setting;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityForgotPasswordBinding;

public class ForgotPwdActivity extends BaseActivity<ActivityForgotPasswordBinding> {

    @Override
    public void init() {
        dataBinding.title.setTitle("");

    }

    @Override
    public int getLayout() {
        return R.layout.activity_forgot_password;
    }

}
