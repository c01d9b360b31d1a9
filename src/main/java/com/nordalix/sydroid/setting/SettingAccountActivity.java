/*
 * Account settings menu: a ListView of four labels backed by SettingItemAdapter, where each row
 * position opens password management, encode/decode, options or about. A separate row opens
 * AccountManageActivity. Every screen is started from the application context with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when the starting context is not an Activity.
 */
package com.nordalix.sydroid.setting;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivitySettingAccountBinding;

import java.util.ArrayList;
import java.util.List;

public class SettingAccountActivity extends BaseActivity<ActivitySettingAccountBinding> implements AdapterView.OnItemClickListener {
    /**
     * Labels only; unlike the profile menu, rows carry no icon.
     */
    private List<String> itemModels;
    private SettingItemAdapter itemAdapter;
    @Override
    public void init() {

        itemModels = new ArrayList<>();

        // Insertion order fixes the positions handled in onItemClick, so adding or reordering
        // labels here means changing the switch to match.
        itemModels.add(getString(R.string.pwd_manage));
        itemModels.add(getString(R.string.encode_decode));
        itemModels.add(getString(R.string.option));
        itemModels.add(getString(R.string.About));

        itemAdapter = new SettingItemAdapter(itemModels);

        dataBinding.lvSetting.setAdapter(itemAdapter);
        dataBinding.lvSetting.setOnItemClickListener(this);

        // The account row sits outside the list, so it has its own listener instead of a position
        // in the switch.
        dataBinding.settingAccountManagerRl.setOnClickListener(v->{
            Intent intent = new Intent(SYDroid.getAppContext(), AccountManageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SYDroid.getAppContext().startActivity(intent);
        });

    }

    @Override
    public int getLayout() {
        return R.layout.activity_setting_account;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside 0 to 3 falls through the switch and starts nothing.
        switch (position){
            case 0:
                Intent pwdManageIntent = new Intent(SYDroid.getAppContext(), PwdManageActivity.class);
                pwdManageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(pwdManageIntent);
                break;
            case 1:
                Intent encodeDecodeIntent = new Intent(SYDroid.getAppContext(), EncodeDecodeActivity.class);
                encodeDecodeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(encodeDecodeIntent);
                break;
            case 2:
                Intent optionIntent = new Intent(SYDroid.getAppContext(), OptionActivity.class);
                optionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(optionIntent);
                break;
            case 3:
                Intent aboutIntent = new Intent(SYDroid.getAppContext(), AboutActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(aboutIntent);
                break;
        }
    }
}
