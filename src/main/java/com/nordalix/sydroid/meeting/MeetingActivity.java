/*
 * Builds the member grid of one conference from SYDroid.CONFERENCE_INFO_MAP and sends the host's
 * member actions, adds, leaving and ending over the bound WebSocketService. init reads the session
 * id and conference uuid from the intent and finishes at once if neither resolves; otherwise it
 * builds the tiles, registers the broadcast receiver and binds the service, in that order. Every
 * rebuild goes through updateView, which refills the list shared with MeetingActivityAdapter and
 * recomputes isHost. Each outgoing message needs mWebSocketService, which is non-null only between
 * onServiceConnected and onServiceDisconnected. onDestroy unregisters the receiver and unbinds
 * only if init got that far.
 */
package com.nordalix.sydroid.meeting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityMeetingBinding;
import com.nordalix.sydroid.util.menuitem.DropMenu;
import com.nordalix.sydroid.util.menuitem.MenuItem;
import com.nordalix.sydroid.websocket.App2ServerDao;
import com.nordalix.sydroid.websocket.WebSocketService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.sip.NgnAVSession;

/**
 * In-conference screen for the session "id" in the conference "uuid". The host gets a menu on each
 * member tile whose actions go to the dispatch server; the server's broadcasts update the tiles.
 */
public class MeetingActivity extends BaseActivity<ActivityMeetingBinding> implements MeetingActivityAdapter.MeetingListener, DropMenu.OnMenuItemClickListener {

    private static final String TAG = MeetingActivity.class.getCanonicalName();

    /**
     * Shared by reference with meetingAdapter: updateView clears and refills this same instance,
     * and its last element is always the empty add tile.
     */
    private List<ConferenceMember> meetingMembers = new ArrayList<>();
    private MeetingActivityAdapter meetingAdapter;
    /**
     * Null when no id was passed or no session matched; hangUpCall also nulls it, so the call is
     * hung up at most once.
     */
    private NgnAVSession mAVSession;
    private String mUuid;
    /**
     * Recomputed on every updateView; it picks the leave or end action and whether the adapter
     * offers the host menu.
     */
    private boolean isHost;
    /**
     * Set once the conference has been found in the map.
     */
    private boolean isConferenceKnown;

    /**
     * 参会号码选取框
     */
    private AlertDialog alertDialog = null;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each sender checks it
     * and either shows the network toast or skips the send.
     */
    public WebSocketService mWebSocketService;

    /**
     * While connected, the connection is registered in SYDroid.WEB_SOCKET_MAP under TAG.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mWebSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
            SYDroid.WEB_SOCKET_MAP.put(TAG, serviceConnection);
            Log.e(TAG, "WebSocket服务与MeetingActivity成功绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWebSocketService = null;
            SYDroid.WEB_SOCKET_MAP.remove(TAG);
            Log.e(TAG, "WebSocket服务与MeetingActivity成功断开");
        }
    };

    @Override
    public void init() {
        Intent intent = getIntent();
        mUuid = intent.getStringExtra("uuid");
        String id = intent.getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            // Long.parseLong throws NumberFormatException for a non-numeric id; an empty id leaves
            // mAVSession null.
            mAVSession = NgnAVSession.getSession(Long.parseLong(id));
        }
        Log.d(TAG, "init()=" + id + "," + mUuid);
        // Neither a call nor a known conference: nothing to show.
        if (mAVSession == null && getConferenceInfo() == null) {
            showToast("会议不存在");
            finish();
            return;
        }

        // The adapter holds meetingMembers itself, so in-place changes from updateView show up
        // after notifyDataSetChanged.
        meetingAdapter = new MeetingActivityAdapter(this, meetingMembers);
        meetingAdapter.setOnListener(this);
        dataBinding.gvMeetingMember.setAdapter(meetingAdapter);
        dataBinding.gvMeetingMember.setNumColumns(4);
        dataBinding.btnMeetingLeave.setOnClickListener(v -> leaveConference());
        // Runs before the receiver exists and sets isConferenceKnown if the conference is already
        // in the map, so a later list broadcast without it ends the call.
        updateView();

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT.equals(action)) {
                    // Member broadcasts for other conferences, or with no uuid extra, fail
                    // TextUtils.equals and are ignored.
                    if (TextUtils.equals(mUuid, intent.getStringExtra("uuid"))) {
                        updateView();
                    }
                } else if (NativeService.UPDATE_CONFERENCE_LIST_EVENT.equals(action)) {
                    // The conference this screen showed was released on the server: the call is
                    // over too. One not listed yet may have just arrived.
                    if (isConferenceKnown && getConferenceInfo() == null) {
                        showToast("会议已结束");
                        hangUpCall();
                        finish();
                    } else {
                        updateView();
                    }
                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                    // Only the termination of this screen's own session closes it; invite events
                    // of other sessions and other event types fall through.
                    NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args != null && mAVSession != null && args.getSessionId() == mAVSession.getId()
                            && args.getEventType() == NgnInviteEventTypes.TERMINATED) {
                        finish();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
        filter.addAction(NativeService.UPDATE_CONFERENCE_LIST_EVENT);
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        registerReceiver(mBroadcastReceiver, filter);

        // BIND_AUTO_CREATE starts the service if needed; the binding is asynchronous, so actions
        // tapped before onServiceConnected find mWebSocketService null.
        bindService(new Intent(this, WebSocketService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    private ConferenceInfo getConferenceInfo() {
        // A null or empty uuid yields null without touching the map, which makes the conference
        // count as unknown.
        return TextUtils.isEmpty(mUuid) ? null : SYDroid.CONFERENCE_INFO_MAP.get(mUuid);
    }

    /**
     * Rebuilds the tiles from the conference map. The host is the conference's host number; without
     * one, the account's own member entry says.
     */
    private void updateView() {
        // Example: hostseatname "8001" and account "8001" makes this device host even if its
        // member entry has no host flag; with an empty hostseatname, a member whose phone is the
        // account and whose host flag is set decides.
        String account = MainActivity.getAccount();
        ConferenceInfo conferenceInfo = getConferenceInfo();
        meetingMembers.clear();
        isHost = false;
        if (conferenceInfo != null) {
            isConferenceKnown = true;
            dataBinding.tvMeetingName.setText(conferenceInfo.getGroupname());
            // values() of the ConcurrentHashMap is weakly consistent, so iterating while the
            // WebSocket thread changes members throws no ConcurrentModificationException.
            for (ConferenceMember member : conferenceInfo.getList_CGMember().values()) {
                meetingMembers.add(member);
                if (account.equals(member.getPhone()) && member.getHost()) {
                    isHost = true;
                }
            }
            if (!TextUtils.isEmpty(conferenceInfo.getHostseatname())) {
                isHost = account.equals(conferenceInfo.getHostseatname());
            }
        }
        // Phones compare as strings, so "1002" sorts before "201"; String.valueOf turns a null
        // phone into "null" instead of throwing.
        Collections.sort(meetingMembers, (o1, o2) -> String.valueOf(o1.getPhone()).compareTo(String.valueOf(o2.getPhone())));
        // 末尾为添加成员按钮
        meetingMembers.add(new ConferenceMember());
        // Set before notifyDataSetChanged so redrawn tiles use the new role.
        meetingAdapter.setHost(isHost);
        dataBinding.btnMeetingLeave.setText(getString(isHost ? R.string.end_conference : R.string.leave_conference));
        meetingAdapter.notifyDataSetChanged();
    }

    /**
     * The host ends the conference for everyone, anyone else leaves it; either way the call is hung
     * up and the screen closes.
     */
    private void leaveConference() {
        // Without a bound service or uuid no message goes out, yet the call is still hung up and
        // the screen closes.
        if (mWebSocketService != null && !TextUtils.isEmpty(mUuid)) {
            if (isHost) {
                mWebSocketService.sendMsg(App2ServerDao.sendConferenceRelease(mUuid));
            } else {
                // A non-host only removes its own account from the conference; the conference
                // itself stays.
                mWebSocketService.sendMsg(App2ServerDao.sendConferenceDelMember(mUuid, MainActivity.getAccount()));
            }
        }
        hangUpCall();
        finish();
    }

    private void hangUpCall() {
        if (mAVSession != null) {
            mAVSession.hangUpCall();
            mAVSession = null;
        }
    }

    /**
     * Host menu on a member tile. The key is "action,phone". Floor type 0 is the speak right and
     * type 1 the listen right; flag 1 grants it and flag 0 takes it away.
     */
    @Override
    public void onMenuItemClick(MenuItem item, View itemView) {
        // The action key comes from the tag of the clicked view. Example: "mute,1002" splits into
        // ["mute", "1002"] and sends sendConferenceFloor(mUuid, "1002", 0, 0); a key without a
        // comma, such as "say", gives one part and only the toast.
        String key = ((MenuItem) itemView.getTag()).getItemKey();
        Log.i(TAG, "onMenuItemClick()=" + key);
        String[] keys = key.split(",");
        if (mWebSocketService == null || keys.length < 2) {
            showToast("网络异常，请稍后再试");
            return;
        }
        String phone = keys[1];
        String msg = null;
        // An unknown action leaves msg null, so nothing is sent.
        switch (keys[0]) {
            case "say":
                msg = App2ServerDao.sendConferenceFloor(mUuid, phone, 0, 1);
                break;
            case "mute":
                msg = App2ServerDao.sendConferenceFloor(mUuid, phone, 0, 0);
                break;
            case "listen":
                msg = App2ServerDao.sendConferenceFloor(mUuid, phone, 1, 1);
                break;
            case "nolisten":
                msg = App2ServerDao.sendConferenceFloor(mUuid, phone, 1, 0);
                break;
            case "change":
                msg = App2ServerDao.sendConferenceHostChange(mUuid, phone);
                break;
            case "exit":
                msg = App2ServerDao.sendConferenceDelMember(mUuid, phone);
                break;
        }
        if (msg != null) {
            mWebSocketService.sendMsg(msg);
        }
    }

    /**
     * Add tile: picks contacts not yet in the conference. The server adds them and its broadcast
     * brings the new tiles.
     */
    @Override
    public void onAddNews() {
        if (mWebSocketService == null || TextUtils.isEmpty(mUuid)) {
            showToast("网络异常，请稍后再试");
            return;
        }
        // A copy of the contact numbers, minus every phone already in the grid; the add tile's
        // null phone removes nothing here.
        List<String> phones = new ArrayList<>(SYDroid.CONTACTS_MODEL_MAP.keySet());
        for (ConferenceMember member : meetingMembers) {
            phones.remove(member.getPhone());
        }
        if (phones.isEmpty()) {
            showToast("没有可添加的联系人");
            return;
        }
        Collections.sort(phones);
        // items is fixed for the dialog's life; choosedItems keeps phones in the order they were
        // checked and unchecking removes that phone by value.
        String[] items = phones.toArray(new String[0]);
        List<String> choosedItems = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_number));
        // A null checked array starts every row unchecked.
        builder.setMultiChoiceItems(items, null, (dialog, which, isChecked) -> {
            if (isChecked) {
                choosedItems.add(items[which]);
            } else {
                choosedItems.remove(items[which]);
            }
        });
        builder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
            // The service can disconnect while the dialog is open, so it is checked again here.
            for (String phone : choosedItems) {
                if (mWebSocketService != null)
                    mWebSocketService.sendMsg(App2ServerDao.sendConferenceAddMember(mUuid, phone));
            }
            // alertDialog is the dialog created just below, which exists by the time a button can
            // be pressed.
            alertDialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> alertDialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // mBroadcastReceiver is non-null only when init passed its early finish, and unbindService
        // on a connection never bound throws IllegalArgumentException.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
            // Bound in init() together with the receiver's registration.
            unbindService(serviceConnection);
            // The two-argument remove drops the entry only while TAG still maps to this instance's
            // connection.
            SYDroid.WEB_SOCKET_MAP.remove(TAG, serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_meeting;
    }
}
