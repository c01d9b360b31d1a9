/*
 * Changes the account password. The complete button checks the three fields against the password
 * stored in the configuration service, sends an update request through App2ServerUtils and
 * remembers the new password in a field. One second later CheckPwdHandler compares the stored
 * password with that field. A match logs out, turns off autostart, unregisters from SIP and opens
 * LoginActivity; otherwise a failure toast is shown.
 */
package com.nordalix.sydroid.setting;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivitySettingPasswordBinding;
import com.nordalix.sydroid.util.App2ServerUtils;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class PwdManageActivity extends BaseActivity<ActivitySettingPasswordBinding>{
    private static String TAG = PwdManageActivity.class.getCanonicalName();
    private CheckPwdHandler handler = new CheckPwdHandler();
    /**
     * Password from the latest request sent; it stays null until the first one, and the delayed
     * check compares against it.
     */
    private String newPwd = null;
    private static final int MSG_CHECK_PWD = 1;
    @Override
    public void init() {
        dataBinding.title.setTitle(getString(R.string.resetPasswd));

        dataBinding.btnComplete.setOnClickListener(v -> {
            Log.d(TAG,"点击修改密码");
            String oldPwd = dataBinding.settingCurrentPasswordEt.getText().toString();
            String newPwd = dataBinding.settingNewPasswordEt.getText().toString();
            String checkPwd = dataBinding.settingConfirmPasswordEt.getText().toString();
            // The IMPI identity names the account in the update request; "normal" is used if none
            // is configured.
            String impi = Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal");
            String storedPwd = Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnStringUtils.emptyValue());
            // Checks run in order and the first failure picks the toast: old must match stored,
            // new must differ from stored, and new must be non-empty and equal the confirmation.
            // Example: stored "abc", old "abc", new "abc" fails at the second check. An empty
            // stored password rejects every attempt.
            if (!TextUtils.isEmpty(storedPwd) && storedPwd.equals(oldPwd)) {
                if(!storedPwd.equals(newPwd)) {
                    if(!TextUtils.isEmpty(newPwd) && newPwd.equals(checkPwd)) {
                        App2ServerUtils.sendUpdatePwdMsg2Server(impi, oldPwd, newPwd);
                        // Set only after the request is sent, so the delayed check compares
                        // against the password just requested.
                        this.newPwd = newPwd;
                        // check after a second whether the server accepted the new password
                        handler.sendEmptyMessageDelayed(MSG_CHECK_PWD, 1000L);
                    }else{
                        Toast.makeText(this, "输入新密码跟确认密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, "输入新密码跟旧密码一致，请重新输入！", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "输入旧密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_setting_password;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that runs the field
     * initializer, so the delayed message is handled on that thread.
     */
    private class CheckPwdHandler extends Handler{
        public CheckPwdHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_CHECK_PWD){
                if(Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnStringUtils.emptyValue()).equals(newPwd)){
                    App2ServerUtils.sendLogoutMsg2Server();
                    Engine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, false);
                    Engine.getInstance().getConfigurationService().commit();
                    Engine.getInstance().getSipService().unRegister();
                    Intent intent = new Intent(PwdManageActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(PwdManageActivity.this, "修改密码失败，请重新操作！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
