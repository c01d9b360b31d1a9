/*
 * Shows the user's profile screen from values passed in the launching intent: a portrait URL
 * loaded by Glide and cropped into a circle, plus two number strings. A two-row ProfileItemAdapter
 * list opens the personal-info and account-settings screens by position. Tapping the status row
 * opens StatusDialogFragment, whose ISetStatus callback writes the chosen icon and label straight
 * into this screen's views. The status is held only in those views, and init resets it to online
 * each time it runs.
 */
package com.nordalix.sydroid.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.HelpFeedBackActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityProfileBinding;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity<ActivityProfileBinding> implements AdapterView.OnItemClickListener {



    /**
     * Backing list for the adapter; its order fixes which screen each row position opens in
     * onItemClick.
     */
    private List<ProfileItemModel> profileItemModels;
    private ProfileItemAdapter profileItemAdapter;

    @Override
    public void init() {

        // getStringExtra returns null for any of the three keys the sender did not put.
        Intent intent = getIntent();
        String imgUrl = intent.getStringExtra("key_img");
        String shortNum = intent.getStringExtra("key_phone");
        String extNum = intent.getStringExtra("key_impu");

        profileItemModels = new ArrayList<>();
        ProfileItemModel profileItemModel;

        profileItemModel = new ProfileItemModel(R.drawable.ic_person, getString(R.string.PersonInfo));
        profileItemModels.add(profileItemModel);
        profileItemModel = new ProfileItemModel(R.drawable.ic_setting, getString(R.string.settings));
        profileItemModels.add(profileItemModel);

        profileItemAdapter = new ProfileItemAdapter(profileItemModels);
        dataBinding.ivProfilePortrait.setOnClickListener(v->{
            Toast.makeText(this, "update photo", Toast.LENGTH_SHORT).show();
        });

        dataBinding.lvProfileItem.setAdapter(profileItemAdapter);
        dataBinding.lvProfileItem.setOnItemClickListener(this);
        dataBinding.tvShortNum.setText(shortNum);
        dataBinding.tvExtensionNum.setText(extNum);
        // asBitmap makes Glide hand a Bitmap to the target, and overriding setResource wraps it in
        // a circular RoundedBitmapDrawable instead of setting the square bitmap directly.
        Glide.with(this).asBitmap().load(imgUrl).centerCrop().into(new BitmapImageViewTarget(dataBinding.ivProfilePortrait) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                dataBinding.ivProfilePortrait.setImageDrawable(circularBitmapDrawable);
            }
        });

        // Default status shown until the user picks another one in the dialog.
        dataBinding.ivStatus.setImageResource(R.drawable.ic_status_available);
        dataBinding.tvStatus.setText(getString(R.string.Online));

        dataBinding.rlStatus.setOnClickListener(v->{
            // The anonymous callback captures this activity's binding, so the dialog updates these
            // views when a status is tapped.
            StatusDialogFragment statusDialogFragment = new StatusDialogFragment(new ISetStatus() {
                @Override
                public void setStatus(int iconId, String name) {
                    dataBinding.ivStatus.setImageResource(iconId);
                    dataBinding.tvStatus.setText(name);
                }
            });
            statusDialogFragment.show(getSupportFragmentManager(), "status");
        });

    }

    @Override
    public int getLayout() {
        return R.layout.activity_profile;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 match the order in which rows were added in init.
        switch (position){
            case 0:
                // The application context is not an Activity, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                Intent personInfoIntent = new Intent(SYDroid.getAppContext(), PersonalInfoActivity.class);
                personInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(personInfoIntent);
                break;
            case 1:
                Intent settingIntent = new Intent(SYDroid.getAppContext(), SettingAccountActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(settingIntent);
                break;
            case 2:
                Intent feedBackIntent = new Intent(SYDroid.getAppContext(), HelpFeedBackActivity.class);
                feedBackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SYDroid.getAppContext().startActivity(feedBackIntent);
                break;
        }
    }
}
