/*
 * Shows the signed-in account as a one-row list and handles logout. The row's info icon opens
 * PersonalInfoActivity. The logout control tells the server, turns off autostart in the
 * configuration service, unregisters from SIP, broadcasts the stop event for NativeService's
 * websocket, and opens the login screen on a cleared task.
 */
package com.nordalix.sydroid.setting;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityAccountManageBinding;
import com.nordalix.sydroid.util.App2ServerUtils;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.utils.NgnConfigurationEntry;

public class AccountManageActivity extends BaseActivity<ActivityAccountManageBinding> implements AdapterView.OnItemClickListener{

    private AccountItemAdapter adapter;
    private List<AccountItemModel> itemModelList;
    private static String TAG = AccountManageActivity.class.getCanonicalName();

    @Override
    public void init() {
        dataBinding.title.setTitle("账号管理");
        itemModelList = new ArrayList<>();

        // When IDENTITY_IMPU has no stored value, the given SIP URI is used instead; the name
        // comes from MainActivity.getAccount().
        itemModelList.add(new AccountItemModel(R.drawable.default_contact_avatar, MainActivity.getAccount(), Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:normal@sip.example")));

        adapter = new AccountItemAdapter(itemModelList, new IAccountDetailListen() {
            @Override
            public void setOnDetailClick(int position) {
                // The position is ignored because the list built here holds only this one account;
                // starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(SYDroid.getAppContext(), PersonalInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(intent);
            }
        });
        dataBinding.lvAccount.setAdapter(adapter);
        dataBinding.lvAccount.setOnItemClickListener(this);

        dataBinding.accountLogout.tvName.setOnClickListener(v->{
            Log.d(TAG, "退出操作");
            App2ServerUtils.sendLogoutMsg2Server();
            // The false value is written and committed before the unregister, so the stored
            // setting is saved even if a later step throws.
            Engine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, false);
            Engine.getInstance().getConfigurationService().commit();
            Engine.getInstance().getSipService().unRegister();
            sendBroadcast(new Intent(NativeService.STOP_WEBSCOKET_EVENT));

            //登录界面
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the current task, so Back from the
            // login screen cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_account_manage;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
