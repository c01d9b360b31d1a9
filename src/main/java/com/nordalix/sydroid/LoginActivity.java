/*
 * Fills a login form from the engine's stored configuration, saves what the user enters, and asks
 * the SIP service to register. The outcome arrives later as a registration broadcast, handled by
 * the receiver that init registers and onDestroy unregisters. onResume first sends the user to the
 * AppGallery Connect sign-in, then may call login without a tap. A successful registration opens
 * MainActivity and closes this screen; a failed one only shows a toast, leaving the form for
 * another try.
 */
package com.nordalix.sydroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.nordalix.sydroid.databinding.ActivityLoginBinding;
import com.nordalix.sydroid.setting.ForgotPwdActivity;
import com.nordalix.sydroid.util.App2ServerUtils;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

/**
 * Launcher. Sends the user through the AppGallery Connect sign-in first, then logs the account in
 * to the SIP and dispatch servers and opens MainActivity once registered. After one successful
 * login, later starts log in by themselves until the user logs out.
 */
public class LoginActivity extends BaseActivity<ActivityLoginBinding> {
    private static final String TAG = LoginActivity.class.getCanonicalName();

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Automatic login is tried once per screen, so a failed one leaves the form to the user.
     */
    private boolean mAutoLoginTried = false;

    @Override
    public void init() {
        // After a successful login the stored account and password come back into the form; the
        // server field falls back to the default P-CSCF host when none is stored.
        INgnConfigurationService config = getEngine().getConfigurationService();
        dataBinding.etLoginAccount.setText(config.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnStringUtils.emptyValue()));
        dataBinding.etLoginPassword.setText(config.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnStringUtils.emptyValue()));
        dataBinding.etLoginServer.setText(config.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_HOST));

        dataBinding.btnLogin.setOnClickListener(v -> {
            hideSoftInput();
            login();
        });
        dataBinding.tvLoginForgotPwd.setOnClickListener(v -> startActivity(new Intent(this, ForgotPwdActivity.class)));

        // The receiver is kept in a field so onDestroy can unregister it; the filter below limits
        // it to registration events.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without embedded registration args is ignored.
                NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    return;
                }
                Log.d(TAG, "onReceive()," + args.getEventType());
                switch (args.getEventType()) {
                    case REGISTRATION_OK:
                        // The committed GENERAL_AUTOSTART flag is what onResume checks on the next
                        // start to log in without a tap.
                        getEngine().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
                        getEngine().getConfigurationService().commit();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // finish removes the login screen from the back stack, so leaving
                        // MainActivity does not return here.
                        finish();
                        break;
                    case REGISTRATION_NOK:
                        Toast.makeText(LoginActivity.this, "登录失败，请检查账号、密码和服务器地址！", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing goes further until someone is signed in; the sign-in screen only closes then.
        if (AGConnectAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(this, HWAGConnectAuthActivity.class));
            return;
        }
        // Automatic login needs three things: no attempt yet in this instance, autostart stored as
        // true, and a non-blank account prefilled by init. The flag is set before login runs, so a
        // later resume cannot register a second time.
        if (!mAutoLoginTried
                && getEngine().getConfigurationService().getBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, NgnConfigurationEntry.DEFAULT_GENERAL_AUTOSTART)
                && !TextUtils.isEmpty(dataBinding.etLoginAccount.getText().toString().trim())) {
            mAutoLoginTried = true;
            Log.d(TAG, "onResume(),自动登录");
            login();
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registerReceiver call in init, and the null check covers the case
        // where init never ran.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Stores the identity and server, then registers; the answer comes back as a registration
     * broadcast.
     */
    private void login() {
        String account = dataBinding.etLoginAccount.getText().toString().trim();
        String password = dataBinding.etLoginPassword.getText().toString().trim();
        String server = dataBinding.etLoginServer.getText().toString().trim();
        // Any field that is blank after trimming stops the method before the configuration is
        // touched.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(server)) {
            Toast.makeText(this, "请输入账号、密码和服务器地址！", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "login(),account=" + account + ",server=" + server);
        INgnConfigurationService config = getEngine().getConfigurationService();
        config.putString(NgnConfigurationEntry.IDENTITY_IMPI, account);
        // The public identity joins account and server: account 1001 and server pbx give
        // sip:1001@pbx. The same server string is also stored as the P-CSCF host and the realm.
        config.putString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:" + account + "@" + server);
        config.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, password);
        config.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, server);
        config.putString(NgnConfigurationEntry.NETWORK_REALM, server);
        // All values are committed before the engine starts and registers.
        config.commit();

        // The engine is started only when it is not already running, so a repeated login reuses
        // it.
        if (!getEngine().isStarted()) {
            getEngine().start();
        }
        getEngine().getSipService().register(this);
        // The dispatch-server login is sent straight away, alongside the SIP register rather than
        // after its result.
        App2ServerUtils.sendLoginMsg2Server();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_login;
    }
}
