/*
 * Phone-number sign-in screen backed by the AGConnect auth service. init wires three buttons:
 * anonymous sign-in, requesting a verification code, and logging in with phone plus code. Log-in
 * calls signIn directly when the phone equals the number stored under AUTH_PHONE_NUMBER, and
 * otherwise calls createUser, which falls back to signIn on one specific error code. Successful
 * paths store the phone in the engine's configuration service and finish the activity. Failures
 * show a toast and leave the screen open, and the back key is swallowed, so the screen cannot be
 * dismissed with it.
 */
package com.nordalix.sydroid;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.TaskExecutors;
import com.nordalix.sydroid.databinding.ActivityHwBinding;
import com.nordalix.sydroid.util.ShowText;

import java.util.Locale;

import org.doubango.ngn.utils.NgnConfigurationEntry;

public class HWAGConnectAuthActivity extends BaseActivity<ActivityHwBinding> {
    private static String TAG = HWAGConnectAuthActivity.class.getName();
    @Override
    public void init() {

        // The privacy text is shown while PRIVACY_VALUE is false or unset, since false is the
        // default read here.
        if (!Engine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.PRIVACY_VALUE,false)) {
            new ShowText().showPrivacy("privacy.txt","温馨提醒",this);
        }
        /** 匿名登录 */
        dataBinding.hwAnonymously.setOnClickListener(onClick -> {
            AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
            // If a current user already exists, anonymous or not, the screen closes without
            // signing in again.
            if (user==null) {
                signInAnonymously();
            }else{
                Log.d(TAG,"init(),user="+user.isAnonymous()+","+user.getUid());
                finish();
            }
        });
        /** 登录 */
        dataBinding.hwLogin.setOnClickListener(v -> {
            String phone = dataBinding.hwPhone.getText().toString().trim();
            String cert = dataBinding.hwSign.getText().toString().trim();
            Log.d(TAG, "init(),phone=" + phone + ",cert=" + cert);
            // Both fields are trimmed first, so input made only of spaces counts as empty.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(cert) ){
                Toast.makeText(HWAGConnectAuthActivity.this, "请输入手机号码和验证码！",Toast.LENGTH_SHORT).show();
            }else{
                // A phone matching the stored number goes straight to signIn. Any other number
                // goes through createUser, which registers it first.
                if (phone.equals(Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, NgnConfigurationEntry.DEFAULT_AUTH_PHONE_NUMBER))) {
                    signIn(phone,cert);
                }else{
                    createUser(phone, cert);
                }
            }
        });

        /** 获取验证码 */
        dataBinding.hwCert.setOnClickListener(v -> {
            String phone = dataBinding.hwPhone.getText().toString().trim();
            if (TextUtils.isEmpty(phone) ){
                Toast.makeText(HWAGConnectAuthActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
            }else{
                getCert(phone);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.e(TAG,"onResume()");
        super.onResume();
    }

    /**
     * Registers a phone user with country code 86 and the typed verification code. On success, the
     * phone is stored and committed before the screen finishes.
     */
    private void createUser(String phone, String cert) {
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setCountryCode("86")
                .setPhoneNumber(phone)
                .setVerifyCode(cert)
                .build();

        AGConnectAuth.getInstance().createUser(phoneUser)
                .addOnSuccessListener(signInResult -> {
                    Log.e(TAG, "signInResult=" + signInResult);
                    // The phone returned by the service is stored here rather than the typed
                    // string, so the stored value takes whatever form the service returns.
                    Engine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, signInResult.getUser().getPhone());
                    Engine.getInstance().getConfigurationService().commit();
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "OnFailure=" + e.getMessage());
                    if (e instanceof AGCAuthException) {
                        switch (((AGCAuthException) e).getCode()) {
                            // Error codes are matched by number. 203818130 reroutes to signIn with
                            // the same phone and code, and any other AGCAuthException code or
                            // non-auth failure shows a toast.
                            case 203818040:
                                Toast.makeText(HWAGConnectAuthActivity.this, "获取提供者用户失败，请重新输入！",Toast.LENGTH_SHORT).show();
                                break;
                            case 203818130:
                                Log.e(TAG, "号码已经注册，直接签入");
                                signIn(phone, cert);
                                break;
                            default:
                                Toast.makeText(HWAGConnectAuthActivity.this, "认证失败，请重新输入！",Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        Toast.makeText(HWAGConnectAuthActivity.this, "认证失败，请重新输入！",Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Anonymous sign-in finishes the screen on success without storing any phone number.
     */
    private void signInAnonymously() {
        AGConnectAuth.getInstance().signInAnonymously()
                .addOnSuccessListener(authResult -> {
                    authResult.getUser();
                    Log.d(TAG, "init(),onSuccess");
                    finish();
                }).addOnFailureListener(e -> {
                    Log.d(TAG, "init(),onFail");
                    Toast.makeText(HWAGConnectAuthActivity.this, "认证失败，请重新输入！",Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Requests a register-or-login code with send interval 30 and the Chinese locale. Both
     * callbacks run on the UI thread via TaskExecutors.uiThread.
     */
    private void getCert(String phone) {
        final VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
        .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)
        .sendInterval(30)
        .locale(Locale.CHINA)
        .build();
        AGConnectAuth.getInstance().requestVerifyCode("86", phone, settings)
                .addOnSuccessListener(TaskExecutors.uiThread(), verifyCodeResult -> {
                            Log.e(TAG, "verifyCodeResult=" + verifyCodeResult);
                            Toast.makeText(HWAGConnectAuthActivity.this, "验证码请求发送成功！",Toast.LENGTH_SHORT).show();
                        })
                .addOnFailureListener(TaskExecutors.uiThread(), e -> {
                    Log.e(TAG, "OnFailure1");
                    if (e instanceof AGCAuthException) {
                        // Three known codes get their own toast, and any other code or exception
                        // gets the generic failure toast.
                        switch (((AGCAuthException) e).getCode()) {
                            case 203817744:
                                Toast.makeText(HWAGConnectAuthActivity.this, "产品没有开通认证服务！",Toast.LENGTH_SHORT).show();
                                break;
                            case 203818036:
                                Toast.makeText(HWAGConnectAuthActivity.this, "用户被CP停用！",Toast.LENGTH_SHORT).show();
                                break;
                            case 203818053:
                                Toast.makeText(HWAGConnectAuthActivity.this, "验证码发送次数超过限制！",Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(HWAGConnectAuthActivity.this, "验证码请求发送失败！",Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        Toast.makeText(HWAGConnectAuthActivity.this, "验证码请求发送失败！",Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private void signIn(String phone, String cert) {
            // null is passed where PhoneAuthProvider takes a password, so only the verification
            // code authenticates.
            AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithVerifyCode("86", phone, null, cert);
            AGConnectAuth.getInstance().signIn(credential)
                    .addOnSuccessListener(signInResult -> {
                        Log.e(TAG, "signInResult=" + signInResult.getUser().getUid() + ",isAnonymous=" + signInResult.getUser().isAnonymous());
                        // The stored number is rewritten only when it differs, which avoids an
                        // extra commit. For example, a new number reached through createUser's
                        // fallback is stored here.
                        if(!phone.equals(Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, NgnConfigurationEntry.DEFAULT_AUTH_PHONE_NUMBER))) {
                            Engine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, phone);
                            Engine.getInstance().getConfigurationService().commit();
                        }
                        finish();
                    }).addOnFailureListener(e -> {

                        Log.e(TAG, "OnFailure=");
                        if (e instanceof AGCAuthException) {
                            // Same code-to-toast mapping as getCert, except the default toast asks
                            // for the input again.
                            switch (((AGCAuthException) e).getCode()) {
                                case 203817744:
                                    Toast.makeText(HWAGConnectAuthActivity.this, "产品没有开通认证服务！",Toast.LENGTH_SHORT).show();
                                    break;
                                case 203818036:
                                    Toast.makeText(HWAGConnectAuthActivity.this, "用户被CP停用！",Toast.LENGTH_SHORT).show();
                                    break;
                                case 203818053:
                                    Toast.makeText(HWAGConnectAuthActivity.this, "验证码发送次数超过限制！",Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(HWAGConnectAuthActivity.this, "认证失败，请重新输入！",Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            Toast.makeText(HWAGConnectAuthActivity.this, "认证失败，请重新输入！",Toast.LENGTH_SHORT).show();
                        }
                    });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen cannot be closed with it. Other keys follow the normal
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 屏蔽返回键
                    return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_hw;
    }
}
