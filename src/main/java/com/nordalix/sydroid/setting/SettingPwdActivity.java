/*
 * Shows the password layout with a fixed title and logs on start; unlike PwdManageActivity, it
 * attaches no listener to the form's button.
 */
package com.nordalix.sydroid.setting;

import android.util.Log;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivitySettingPasswordBinding;

public class SettingPwdActivity extends BaseActivity<ActivitySettingPasswordBinding> {
   private static String TAG = SettingPwdActivity.class.getCanonicalName();
    @Override
    public void init() {


        Log.d(TAG,"修改密码");
        dataBinding.title.setTitle("修改密码");
    }

    @Override
    public int getLayout() {
        return R.layout.activity_setting_password;
    }

}
