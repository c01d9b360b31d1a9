package com.nordalix.sydroid;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordalix.sydroid.call.InterComActivity;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.contacts.PhoneContactsService;
import com.nordalix.sydroid.websocket.WebSocketService;

import org.doubango.ngn.NgnNativeService;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;

/**
 * Runs while the engine is started. It follows the stack's registration and call events: the
 * status notification, the dispatch connection once registered, the call screen for incoming
 * calls. It also mirrors the phone's address book when contacts may be read.
 */
public class NativeService extends NgnNativeService {
    private static final String TAG = NativeService.class.getCanonicalName();

    public static final String UPDATE_SMS_DATA_EVENT = "com.nordalix.sydroid.UPDATE_SMS_DATA_EVENT";
    public static final String UPDATE_CONFERENCE_LIST_EVENT = "com.nordalix.sydroid.UPDATE_CONFERENCE_LIST_EVENT";
    public static final String UPDATE_CONFERENCE_MEMBER_STATUS_EVENT = "com.nordalix.sydroid.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT";
    public static final String ADD_MEMBER_INTO_CONFERENCE = "com.nordalix.sydroid.ADD_MEMBER_INTO_CONFERENCE";
    public static final String STOP_WEBSCOKET_EVENT = "com.nordalix.sydroid.STOP_WEBSCOKET_EVENT";

    // The session of the last call notification, which a conference notification replaces.
    private long mAVSessionId;
    private BroadcastReceiver mBroadcastReceiver;
    private PhoneContactsService mPhoneContactsService;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                    NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args != null) {
                        onRegistrationEvent(args);
                    }
                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                    NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args != null) {
                        onInviteEvent(args);
                    }
                } else if (ADD_MEMBER_INTO_CONFERENCE.equals(action)) {
                    // This account's call was moved into the conference: a tap opens MeetingActivity.
                    if (NgnAVSession.getSession(mAVSessionId) != null) {
                        getEngine().showConferenceNotif(R.drawable.ic_tab_conference_selected, getString(R.string.conference),
                                mAVSessionId, intent.getStringExtra("uuid"), NativeService.this);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(ADD_MEMBER_INTO_CONFERENCE);
        registerReceiver(mBroadcastReceiver, intentFilter);
        startPhoneContacts();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mPhoneContactsService != null) {
            mPhoneContactsService.stop();
            mPhoneContactsService = null;
        }
        super.onDestroy();
    }

    private Engine getEngine() {
        return (Engine) Engine.getInstance();
    }

    /**
     * icon_small marks the registered state; Engine opens MainActivity for it and LoginActivity
     * for any other icon.
     */
    private void onRegistrationEvent(NgnRegistrationEventArgs args) {
        Log.d(TAG, "onRegistrationEvent()," + args.getEventType());
        switch (args.getEventType()) {
            case REGISTRATION_OK:
                getEngine().showAppNotif(R.drawable.icon_small, "已登录", this);
                startService(new Intent(this, WebSocketService.class));
                // Loads the address book mirror for the account now logged in. Contacts
                // permission is usually granted by now when it was not at service start.
                startPhoneContacts();
                break;
            case REGISTRATION_INPROGRESS:
                getEngine().showAppNotif(R.drawable.ic_status_unreach, "登录中...", this);
                break;
            case REGISTRATION_NOK:
                getEngine().showAppNotif(R.drawable.ic_status_unreach, "登录失败", this);
                break;
            case UNREGISTRATION_INPROGRESS:
                getEngine().showAppNotif(R.drawable.ic_status_unreach, "注销中...", this);
                break;
            case UNREGISTRATION_OK:
            case UNREGISTRATION_NOK:
                getEngine().showAppNotif(R.drawable.ic_status_unreach, "未登录", this);
                break;
        }
    }

    private void onInviteEvent(NgnInviteEventArgs args) {
        Log.d(TAG, "onInviteEvent()," + args.getSessionId() + "," + args.getEventType());
        boolean video = args.getMediaType() == NgnMediaType.AudioVideo || args.getMediaType() == NgnMediaType.Video;
        switch (args.getEventType()) {
            case INCOMING:
                NgnAVSession session = NgnAVSession.getSession(args.getSessionId());
                if (session == null) {
                    return;
                }
                // The same screen choice and extras as the call notification below.
                Intent intent = new Intent(this, session.isIntercom() ? InterComActivity.class
                        : (video ? VideoCallActivity.class : VoiceCallActivity.class));
                intent.putExtra("id", Long.toString(session.getId()));
                intent.putExtra("direction", "in");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getEngine().showAVCallNotif(R.drawable.ic_call_in, getString(R.string.string_call_incoming), session.getId(), video, this);
                mAVSessionId = session.getId();
                break;
            case INPROGRESS:
                // makeCall has opened the screen of the outgoing call already.
                getEngine().showAVCallNotif(R.drawable.ic_call_out, getString(R.string.string_call_outgoing), args.getSessionId(), video, this);
                mAVSessionId = args.getSessionId();
                break;
            case TERMINATED:
                getEngine().cancelAVCallNotif();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the address book mirror once, when READ_CONTACTS is held, and loads it on each call:
     * each registration loads it for the account now logged in. A load queries the provider and
     * the database, so it runs off the main thread.
     */
    private void startPhoneContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mPhoneContactsService == null) {
            mPhoneContactsService = new PhoneContactsService();
            mPhoneContactsService.start();
        }
        PhoneContactsService phoneContactsService = mPhoneContactsService;
        new Thread(phoneContactsService::load).start();
    }
}
