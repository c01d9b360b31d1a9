/*
 * Hosts the main screen, where a four-cell tab grid switches between message, call, contacts and
 * meeting fragments. Each fragment is created the first time its tab is picked, and the tab being
 * left is hidden in the same transaction. The mData list is both the selection state and the data
 * MenuAdapter draws, so onItemClick changes it and then notifies the adapter. Picking the call tab
 * posts a message to MainHandler to show the floating call pad, whose CallPadView callbacks come
 * back here to place audio or video calls. onResume starts the engine if needed, records this
 * activity as the engine's main activity and restores the call pad.
 */
package com.nordalix.sydroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.call.CallFragment;
import com.nordalix.sydroid.call.CallPadManager;
import com.nordalix.sydroid.call.CallPadView;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.contacts.ContactsFragment;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.contacts.EditContactsActivity;
import com.nordalix.sydroid.databinding.ActivityMainBinding;
import com.nordalix.sydroid.floatView.FloatViewService;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.meeting.MeetingFragment;
import com.nordalix.sydroid.meeting.NewMeetingActivity;
import com.nordalix.sydroid.message.MessageFragment;
import com.nordalix.sydroid.setting.ProfileActivity;
import com.nordalix.sydroid.util.App2ServerUtils;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.util.EasyFloatWindowTool;
import com.zyq.easypermission.util.EasyNotificationTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class MainActivity extends BaseActivity<ActivityMainBinding>
        implements CallPadView.OnCallPadCall, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Message codes that MainHandler turns into showCallPad and closeCallPad calls.
     */
    private static final int MSG_SHOW_CALL_PAD = 1;
    private static final int MSG_CLOSE_CALL_PAD = 2;
    /**
     * Tab entries in display order, filled in initViews. An index here matches the same index in
     * fragments and the position cases in onItemClick, switchTabBar and
     * MenuAdapter.releaseIconColor (0 chat, 1 call, 2 contact, 3 conference).
     */
    private List<TabMenuModel> mData = new ArrayList<>();
    private FragmentManager fragmentManager;
    /**
     * Sized to mData in initViews. Only index 0 is created at startup; the other slots stay null
     * until their tab is first selected, which is how onItemClick decides between add and show.
     */
    private BaseFragment[] fragments;
    private MenuAdapter menuAdapter;
    /**
     * Static cache of the configured IMPI, shared by getAccount and initViews.
     */
    private static String mAccount;
    /**
     * Show and close requests for the call pad go through the message queue, so they run after the
     * current click handling returns rather than inside it.
     */
    private MainHandler handler = new MainHandler(this);
    /**
     * Stays true until the end of the first onResume, so the login message is only resent on later
     * resumes.
     */
    private Boolean isFirst = true;
    private int mPos = 0;

    private Engine mEngine = (Engine) Engine.getInstance();

    private static final int requestPerCode = 1;

    /**
     * Holds the activity through a weak reference, so messages still in the queue do not keep the
     * activity reachable.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> mainActivityWeakReference;

        public MainHandler(MainActivity mainActivity) {
            mainActivityWeakReference = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_CALL_PAD:
                    mainActivityWeakReference.get().showCallPad();
                    break;
                case MSG_CLOSE_CALL_PAD:
                    mainActivityWeakReference.get().closeCallPad();
                    break;
            }
        }
    }

    /**
     * Reads the IMPI once with the default "normal" and keeps it in the static field. initViews
     * overwrites the field with a fresh read each time the activity initializes.
     */
    public static String getAccount() {
        if (mAccount == null) {
            mAccount = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal");
        }
        return mAccount;
    }

    @Override
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPower();
        }
        initViews();
        CallPadManager.getInstance().dismissAllViews();
        SYDroid.CONTACTS_MODEL_MAP.clear();
        List<ContactsModel> list = GreenDaoManager.getInstance().getContactsByLocal(MainActivity.getAccount());
        for (ContactsModel c : list) {
            SYDroid.CONTACTS_MODEL_MAP.put(c.getNumber(), c);
        }
    }

    /**
     * Checks the notification and float-window settings first and returns false if either is off.
     * Only then does it ask whether all five runtime permissions are granted.
     */
    private boolean getRequestPower() {
        if (!EasyNotificationTool.isNotificationEnabled(SYDroid.getContext()) || !EasyFloatWindowTool.isFloatWindowEnabled(SYDroid.getContext())) {
            return false;
        } else {
            return EasyPermission.build().mContext(this).hasPermission(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Each settings screen is opened at most once. The persisted flag is set and committed before
     * navigating, so later launches skip the prompt even if the user left the setting off. For
     * example, with notifications disabled and the flag still false, the first launch opens app
     * settings and every later launch skips it.
     */
    private void requestPower() {
        boolean isNotification = EasyNotificationTool.isNotificationEnabled(mContext);
        boolean isNotificationPowerValue = mEngine.getConfigurationService().getBoolean(NgnConfigurationEntry.NOTIFICATION_POWER_VALUE, false);
        if (!isNotification && !isNotificationPowerValue) {
            mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.NOTIFICATION_POWER_VALUE, true);
            mEngine.getConfigurationService().commit();
            EasyNotificationTool.gotoAppSettings(mContext);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean isBatteryPowerValue = mEngine.getConfigurationService().getBoolean(NgnConfigurationEntry.BATTERY_POWER_VALUE, false);
        if (!isIgnoringBatteryOptimizations() && !isBatteryPowerValue) {
            mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.BATTERY_POWER_VALUE, true);
            mEngine.getConfigurationService().commit();
            requestIgnoreBatteryOptimizations();
        }

    }

    /**
     * A missing PowerManager counts as not ignoring optimizations, so the request can still be
     * made.
     */
    private boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager != null ? powerManager.isIgnoringBatteryOptimizations(getPackageName()) : false;
    }

    /**
     * Any exception from starting the system dialog, such as no activity handling the action, is
     * printed and otherwise ignored.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to EasyPermissionHelper so its pending permission request receives
        // the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to EasyPermissionHelper, which handles the returns from settings
        // screens opened for permissions.
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        dataBinding.btnMainAddMeet.setOnClickListener(this);
        dataBinding.btnMainAdd.setOnClickListener(this);
        dataBinding.ivMainUserPortrait.setOnClickListener(this);
        dataBinding.btnMainFind.setOnClickListener(this);

        // The tab order added here fixes the meaning of every position index. The column count
        // equals the tab count, so all tabs sit in a single row.
        fragmentManager = getSupportFragmentManager();
        mData.add(new TabMenuModel(R.drawable.ic_tab_chat_unselected, getString(R.string.chat)));
        mData.add(new TabMenuModel(R.drawable.ic_tab_call_unselected, getString(R.string.call)));
        mData.add(new TabMenuModel(R.drawable.ic_tab_contact_unselected, getString(R.string.contact)));
        mData.add(new TabMenuModel(R.drawable.ic_tab_conference_unselected, getString(R.string.conference)));
        mData.get(0).setChecked();
        dataBinding.tvMainTitle.setText(mData.get(0).getMenuName());
        fragments = new BaseFragment[mData.size()];
        fragments[0] = new MessageFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fl_main, fragments[0]).commit();
        menuAdapter = new MenuAdapter(mData);
        dataBinding.gvTab.setAdapter(menuAdapter);
        dataBinding.gvTab.setNumColumns(mData.size());
        dataBinding.gvTab.setOnItemClickListener(this);

        // Loads the default avatar as a bitmap and overrides setResource to wrap it in a circular
        // drawable before showing it in the portrait view.
        Glide.with(this).asBitmap()
                .load(R.drawable.default_contact_avatar)
                .centerCrop()
                .into(new BitmapImageViewTarget(dataBinding.ivMainUserPortrait) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        dataBinding.ivMainUserPortrait.setImageDrawable(circularBitmapDrawable);
                    }
                });
        dataBinding.btnMainFind.setVisibility(View.GONE);
        mAccount = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal");
    }

    /**
     * Any exception from CallPadManager is printed and swallowed, so a failed pad display does not
     * stop the caller.
     */
    private void showCallPad() {
        try {
            CallPadManager.getInstance().showCallButton(SYDroid.getContext(), dataBinding.gvTab, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void closeCallPad() {
        try {
            CallPadManager.getInstance().dismissCallButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the service is already running or the SDK is below M. On M and above,
     * without overlay permission it opens the settings screen once, guarded by a persisted flag;
     * with the permission it starts FloatViewService.
     */
    public void startFloatingImageDisplayService() {
        if (FloatViewService.isStarted) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyFloatWindowTool.isFloatWindowEnabled(mContext)) {
                boolean isFloatWindowPowerValue = mEngine.getConfigurationService().getBoolean(NgnConfigurationEntry.FLOATWINDOW_POWER_VALUE, false);
                if (!isFloatWindowPowerValue) {
                    mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.FLOATWINDOW_POWER_VALUE, true);
                    mEngine.getConfigurationService().commit();
                    EasyFloatWindowTool.gotoAppSettings(mContext);
                }
            } else {
                startService(new Intent(SYDroid.getContext(), FloatViewService.class));

            }
        }
    }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {                   //SDK在23以下，不用管.
            return true;
        } else {                                                //SDK在23以上，检查'在其他应用上层绘制'权限.
            return Settings.canDrawOverlays(context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mEngine.isStarted()) {
            Log.d(TAG, "Starts the engine from Main1");
            mEngine.start();

        } else if (NgnAVSession.hasActiveSession() && (mEngine.getMainActivity() instanceof VoiceCallActivity || mEngine.getMainActivity() instanceof VideoCallActivity)) {
            Log.d(TAG, "CallActivity is showing");
            startFloatingImageDisplayService();
            return;
        } else if (mEngine.getMainActivity() instanceof VoiceCallActivity || mEngine.getMainActivity() instanceof VideoCallActivity) {
            Log.d(TAG, "back to MainActivity");
        } else if (!isFirst) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "isValid()=" + Engine.getInstance().getSipService().getSipStack().isValid() + ",isRegistered=" + Engine.getInstance().getSipService().isRegistered());
                App2ServerUtils.sendLoginMsg2Server();
            }
        }
        mEngine.setMainActivity(this);
        if (mData.get(1).isChecked() && fragments[1] != null) {
            showCallPad();
        }
        isFirst = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called directly rather than through the handler, so the pad is removed while the
        // activity is being destroyed and not afterwards.
        closeCallPad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the tab that is already checked does nothing, which also avoids adding the same
        // fragment twice.
        if (mData.get(position).isChecked()) {
            return;
        }
        mPos = position;
        dataBinding.tvMainTitle.setText(mData.get(position).getMenuName());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The walk goes from the last index down and handles only the new tab and the previously
        // checked one. For example, moving from tab 0 to tab 2: i=3 is skipped, i=2 is checked and
        // a new ContactsFragment is added, i=1 is skipped, and i=0 is unchecked and hidden. A
        // fragment that is just added is visible without a show call.
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (i == position) {//更改文字状态
                mData.get(position).setChecked();
                switchTabBar(position);
                if (fragments[position] == null) {
                    switch (position) {
                        case 0:
                            fragments[position] = new MessageFragment();
                            break;
                        case 1:
                            fragments[position] = new CallFragment();
                            break;
                        case 2:
                            fragments[position] = new ContactsFragment();
                            break;
                        case 3:
                            fragments[position] = new MeetingFragment();
                            break;
                    }
                    transaction.add(R.id.fl_main, fragments[position]);
                } else {
                    transaction.show(fragments[position]);
                }
            } else {
                if (mData.get(i).isChecked() && fragments[i] != null) {//隐藏上一个Fragment
                    mData.get(i).cleanChecked();
                    transaction.hide(fragments[i]);
                }
            }
        }
        // The adapter shares mData, so it only needs a refresh to redraw the icons for the new
        // checked state.
        menuAdapter.notifyDataSetChanged();
        transaction.commit();
    }

    /**
     * 切换 TabBar
     *
     * @param position
     */
    private void switchTabBar(int position) {
        // Only tab 1 posts a show message; every other tab posts a close message. The add button
        // is shown on tabs 1 and 2, the new-meeting button only on tab 3, and the search button
        // stays hidden on every tab.
        switch (position) {
            case 0:
                Message msg0 = Message.obtain();
                msg0.what = MSG_CLOSE_CALL_PAD;
                handler.sendMessage(msg0);
                dataBinding.btnMainAdd.setVisibility(View.GONE);
                dataBinding.btnMainAddMeet.setVisibility(View.GONE);
                break;
            case 1:
                Message msg1 = Message.obtain();
                msg1.what = MSG_SHOW_CALL_PAD;
                handler.sendMessage(msg1);
                dataBinding.btnMainAdd.setVisibility(View.VISIBLE);
                dataBinding.btnMainAddMeet.setVisibility(View.GONE);
                break;
            case 2:
                Message msg2 = Message.obtain();
                msg2.what = MSG_CLOSE_CALL_PAD;
                handler.sendMessage(msg2);
                dataBinding.btnMainAdd.setVisibility(View.VISIBLE);
                dataBinding.btnMainAddMeet.setVisibility(View.GONE);
                break;
            case 3:
                Message msg3 = Message.obtain();
                msg3.what = MSG_CLOSE_CALL_PAD;
                handler.sendMessage(msg3);
                dataBinding.btnMainAdd.setVisibility(View.GONE);
                dataBinding.btnMainAddMeet.setVisibility(View.VISIBLE);
                break;
        }
        dataBinding.btnMainFind.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_main_add_meet:
                startActivity(new Intent(this, NewMeetingActivity.class));
                break;
            case R.id.btn_main_add:
                startActivity(new Intent(this, EditContactsActivity.class));
                break;
            case R.id.btn_main_find:
                startActivity(new Intent(this, ActivitySearch.class));
                break;
            case R.id.iv_main_user_portrait:
                // Opens the profile with the account, the default image and the IMPU. The IMPU
                // falls back to a default when none is configured.
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_phone", MainActivity.getAccount());
                intent.putExtra("key_img", SYDroid.DEFAULT_IMG);
                String impu = mEngine.getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:normal@realm.example");
                intent.putExtra("key_impu", impu);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNumber(String number) {
        // Dials only when SIP is registered and the number is not empty; otherwise it shows a
        // short network-error toast.
        if (Engine.getInstance().getSipService().isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
            VoiceCallActivity.makeCall(number, NgnMediaType.Audio);
        } else {
            Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendDTMF(String digits) {
    }

    @Override
    public void onVideoCall(String number) {
        // Same check as onNumber, but it places an audio-and-video call through VideoCallActivity.
        if (Engine.getInstance().getSipService().isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
            VideoCallActivity.makeCall(number, NgnMediaType.AudioVideo);
        } else {
            Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDismissButton() {
        // Asks CallPadManager to close the call-pad window.
        CallPadManager.getInstance().dismissCallPadWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing, so this activity and its fragments stay
        // alive. Returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent();
            home.setAction(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_main;
    }

}
