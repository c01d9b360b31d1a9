/*
 * Builds the About screen. It sets the title and version text and fills a list with one string
 * entry through a SettingItemAdapter. Taps on that list come back to onItemClick, which shows a
 * short toast chosen by the tapped row's position.
 */
package com.nordalix.sydroid.setting;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityAboutBinding;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity<ActivityAboutBinding> implements AdapterView.OnItemClickListener {
    private SettingItemAdapter itemAdapter;
    private List<String> itemModels;

    @Override
    public void init() {
        dataBinding.title.setTitle(getString(R.string.About));

        // The list is built fresh on each init and handed to the adapter, so positions in
        // onItemClick follow the order of the add calls here; position 0 is the upgrade row.
        itemModels = new ArrayList<>();
        itemModels.add(getString(R.string.upgrade));

        itemAdapter = new SettingItemAdapter(itemModels);
        dataBinding.lvAboutMore.setAdapter(itemAdapter);
        dataBinding.lvAboutMore.setOnItemClickListener(this);

        dataBinding.tvAboutAppVersion.setText(getString(R.string.about_app_version));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position){
            case 0:
                // Posting to a handler on the main looper queues the toast on the UI thread
                // instead of showing it inline.
                new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(this, "已经是最新版本！", Toast.LENGTH_SHORT).show());
                break;
            case 1:
                new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(this, "关于！", Toast.LENGTH_SHORT).show());
                break;
            case 2:
                new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(this, "说明！", Toast.LENGTH_SHORT).show());
                break;
            default:
                new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(this, "注册失败，请查看网络是否正常1！", Toast.LENGTH_SHORT).show());
                break;
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_about;
    }
}
