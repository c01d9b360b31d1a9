/*
 * Builds the "new meeting" screen: a four-column grid of invitees, a name and password form, and a
 * start button that sends a conference-create request over the bound WebSocketService. The member
 * list is shared with NewMeetingAdapter, which draws it and calls back into onAddNews when its
 * trailing add cell is tapped. onAddNews offers a multi-choice dialog of contacts not yet in the
 * list. Starting a meeting first runs a runtime-permission request through EasyPermission, and
 * only a granted result sends the message, and only if the service is still bound.
 */
package com.nordalix.sydroid.meeting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.databinding.ActivityNewMeetingBinding;
import com.nordalix.sydroid.websocket.App2ServerDao;
import com.nordalix.sydroid.websocket.WebSocketService;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMeetingActivity extends BaseActivity<ActivityNewMeetingBinding> implements NewMeetingAdapter.MeetingListener {

    /**
     * The class name also serves as this screen's key in SYDroid.WEB_SOCKET_MAP, so every instance
     * of this activity shares one entry there.
     */
    private static String TAG = NewMeetingActivity.class.getName();
    /**
     * Same list object the adapter renders: index 0 is the signed-in account, the last entry is
     * kept as an empty member that the grid draws as the add button, and chosen invitees sit
     * between them.
     */
    private List<ConferenceMember> meetingModels = new ArrayList<>();
    private NewMeetingAdapter meetingAdapter;

    /**
     * 参会号码选取框
     */
    private AlertDialog alertDialog = null;

    /**
     * Read once, when the activity object is constructed.
     */
    private String host = MainActivity.getAccount();

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why the
     * start button and the permission callback both test it.
     */
    public WebSocketService mWebSocketService;

    @Override
    public void init() {
        dataBinding.btnNewMeetingStartConference.setOnClickListener(v -> {
            // Empty or null field text becomes "" so that toString is not called on a null value.
            String name = TextUtils.isEmpty(dataBinding.tvNewMeetingSubMeetingName.getText()) ? "" : dataBinding.tvNewMeetingSubMeetingName.getText().toString().trim();
            String pwd = TextUtils.isEmpty(dataBinding.tvNewMeetingSubMeetingPassword.getText()) ? "" : dataBinding.tvNewMeetingSubMeetingPassword.getText().toString().trim();
            List<String> nickList = new ArrayList<>();
            for (ConferenceMember meetingModel : meetingModels) {
                // Skips the add placeholder (empty phone) and the host, so [me, 1001, placeholder]
                // yields nickList ["1001"].
                if (!TextUtils.isEmpty(meetingModel.getPhone()) && !meetingModel.getPhone().equals(host)) {
                    nickList.add(meetingModel.getPhone());
                }
            }
            // An unbound service shows the same "enter a meeting name" toast as a blank name.
            if (mWebSocketService == null || TextUtils.isEmpty(name)) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "请输入会议名称！", Toast.LENGTH_SHORT).show());
                return;
            }
            // Sending is deferred to the permission callback rather than done here.
            checkPerms(name, pwd, nickList);
        });

        // Binding completes asynchronously, so a tap before onServiceConnected hits the
        // null-service branch above.
        bindService(new Intent(this, WebSocketService.class), serviceConnection, BIND_AUTO_CREATE);
        meetingAdapter = new NewMeetingAdapter(NewMeetingActivity.this, this.meetingModels);
        meetingAdapter.setOnListener(this);
        ConferenceMember me = new ConferenceMember();
        me.setPhone(host);
        me.setName(getString(R.string.me));
        // Host goes first and the empty placeholder last; the adapter relies on that last position
        // to show the add button.
        meetingModels.add(me);
        meetingModels.add(new ConferenceMember());
        dataBinding.gvNewMeetingSubUser.setAdapter(meetingAdapter);
        dataBinding.gvNewMeetingSubUser.setNumColumns(4);
        meetingAdapter.notifyDataSetChanged();
        hideSoftInput();
    }

    /**
     * Maps each denied permission to a label followed by a separator and ignores permissions
     * outside the five listed cases; an empty or fully unknown list gives "".
     */
    private String getPermissionText(List<String> denyList) {
        StringBuilder sb = new StringBuilder();
        for (String deny : denyList) {
            switch (deny) {
                case Manifest.permission.CALL_PHONE:
                    sb.append("打电话权限");
                    sb.append("、");
                    break;
                case Manifest.permission.CAMERA:
                    sb.append("相机权限");
                    sb.append("、");
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    sb.append("麦克风权限");
                    sb.append("、");
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    sb.append("读取电话状态权限");
                    sb.append("、");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    sb.append("读取存储权限");
                    sb.append("、");
                    break;
                default:
                    break;
            }
        }

        String text = sb.toString();
        if (text.length() == 0) {
            return "";
        }
        // Drops the one-character trailing separator, e.g. CAMERA then RECORD_AUDIO builds
        // "相机权限、麦克风权限、" and returns "相机权限、麦克风权限".
        return text.substring(0, text.length() - 1);
    }

    /**
     * Requests audio, call and phone-state permissions under request code 153; the result object
     * decides whether the create message is sent or a denial toast is shown.
     */
    public void checkPerms(String subMeetingName, String subMeetingPassword, List<String> nickList) {
        final String[] perms = {android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE};
        EasyPermission.build().mRequestCode(153).mPerms(perms).setAutoOpenAppDetails(true).mResult(new EasyPermissionResult() {
            @Override
            public void onPermissionsAccess(int requestCode) {
                super.onPermissionsAccess(requestCode);
                Log.i(TAG, "权限通过！");
                // The service may have disconnected while the permission prompt was up; in that
                // case nothing is sent and no message is shown.
                if(mWebSocketService != null)
                    mWebSocketService.sendMsg(App2ServerDao.
                            sendConferenceCreate(subMeetingName, subMeetingPassword, nickList));

            }

            @Override
            public void onPermissionsDismiss(int requestCode, List<String> denyList) {
                super.onPermissionsDismiss(requestCode, denyList);
                // Posted to the main looper with the application context, so it shows regardless
                // of which thread the callback runs on.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SYDroid.getContext(), "权限被拒绝，请启用以下权限:" + getPermissionText(denyList), Toast.LENGTH_SHORT).show());
                Log.i(TAG, "权限被拒绝！");
            }

            @Override
            public boolean onDismissAsk(int requestCode, List<String> denyList) {
                Log.i(TAG, "权限被禁止！");
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SYDroid.getContext(), "权限被禁止，请启用以下权限:" + getPermissionText(denyList), Toast.LENGTH_SHORT).show());
                return true;
            }

            @Override
            public void openAppDetails() {
                super.openAppDetails();
            }
        }).requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermission see the answer to the request made in checkPerms.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also forwarded, since setAutoOpenAppDetails(true) can send the user to the app settings
        // screen and back.
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder is the service's JWebSocketClientBinder; any other binder type
            // would throw ClassCastException here.
            mWebSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
            // Registers this connection globally while bound; onServiceDisconnected and onDestroy
            // remove it.
            SYDroid.WEB_SOCKET_MAP.put(TAG, serviceConnection);
            Log.e(TAG, "WebSocket服务与NewMeetingActivity成功绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWebSocketService = null;
            SYDroid.WEB_SOCKET_MAP.remove(TAG);
            Log.e(TAG, "WebSocket服务与NewMeetingActivity成功断开");
        }
    };

    @Override
    public void onAddNews() {
        // Works on a copy so that removing existing members does not alter the global contacts
        // map.
        HashMap<String, ContactsModel> tmp = new HashMap<>(SYDroid.CONTACTS_MODEL_MAP);
        for (ConferenceMember meetingModel : meetingModels) {
            // Drops numbers already in the grid, including the host; the placeholder's empty phone
            // matches no contact.
            tmp.remove(meetingModel.getPhone());
        }
        List<String> phones = new ArrayList<>();
        for (Map.Entry<String, ContactsModel> entry : tmp.entrySet()) {
            phones.add(entry.getKey());
        }
        // Sorts numerically ascending, so "99" comes before "100"; every contact key must parse as
        // a long or NumberFormatException is thrown.
        Collections.sort(phones, (o1, o2) -> {
            if (Long.parseLong(o1) > Long.parseLong(o2)) {
                return 1;
            } else if (o1.equals(o2)) {
                return 0;
            }
            return -1;
        });
        String[] items = new String[phones.size()];
        int index = 0;
        for (String phone : phones) {
            items[index++] = phone;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(NewMeetingActivity.this);
        builder.setTitle(getString(R.string.choose_number));
        HashMap<String, String> choosedItems = new HashMap<>();
        builder.setMultiChoiceItems(items, null, (dialog, which, isChecked) -> {
            if (isChecked) {
                // Stores the contact's name, falling back to the number itself when the copy holds
                // no model for it.
                choosedItems.put(items[which], tmp.get(items[which]) == null ? items[which] : tmp.get(items[which]).getName());
            } else {
                choosedItems.remove(items[which]);
            }
        });
        builder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
            // 先移除末尾的添加按钮占位项，加入新成员后再补回
            meetingModels.remove(meetingModels.size() - 1);
            // Picks are appended in HashMap iteration order, not dialog order; [me, placeholder]
            // with two picks becomes [me, A, B] before the placeholder is re-added.
            for (Map.Entry<String, String> entry : choosedItems.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    ConferenceMember conferenceMember = new ConferenceMember();
                    conferenceMember.setPhone(entry.getKey());
                    conferenceMember.setName(entry.getValue());
                    this.meetingModels.add(conferenceMember);
                }
            }
            alertDialog.dismiss();
            meetingModels.add(new ConferenceMember());
            meetingAdapter.notifyDataSetChanged();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            alertDialog.dismiss();
        });
        // Kept in a field so both button handlers can dismiss the dialog that is showing.
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        // The two-argument remove deletes the entry only while it still maps to this connection.
        SYDroid.WEB_SOCKET_MAP.remove(TAG, serviceConnection);
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_new_meeting;
    }
}
