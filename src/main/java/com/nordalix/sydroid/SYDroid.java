package com.nordalix.sydroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;

import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.meeting.ConferenceInfo;
import com.zyq.easypermission.EasyPermissionHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.doubango.ngn.NgnApplication;

/**
 * The application. It holds the app-wide maps and creates the Engine, so that every later
 * NgnEngine.getInstance() returns that Engine.
 */
public class SYDroid extends NgnApplication {
    private static final String TAG = SYDroid.class.getCanonicalName();

    /**
     * Avatar shown for everyone who has no picture of their own.
     */
    public static final String DEFAULT_IMG = "android.resource://com.nordalix.sydroid/" + R.drawable.default_contact_avatar;
    /**
     * Own contacts of the current account, by number.
     */
    public static final ConcurrentHashMap<String, ContactsModel> CONTACTS_MODEL_MAP = new ConcurrentHashMap<>();
    /**
     * Conferences the dispatch server listed, by uuid.
     */
    public static final ConcurrentHashMap<String, ConferenceInfo> CONFERENCE_INFO_MAP = new ConcurrentHashMap<>();
    /**
     * Screens bound to the WebSocketService, by the screen's TAG.
     */
    public static final ConcurrentHashMap<String, ServiceConnection> WEB_SOCKET_MAP = new ConcurrentHashMap<>();

    private static SYDroid sInstance;

    public static SYDroid getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        sInstance = this;
        createNotificationChannels();
        EasyPermissionHelper.getInstance().init(this);
        // Engine reads the application context when it is first loaded, so it is created only now.
        Engine.getInstance();
    }

    /**
     * Engine posts on "sydroid_app" (state while registered) and "sydroid_call" (calls and
     * conferences, full screen on API 29+).
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("sydroid_app", "运行状态", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("sydroid_call", "来电通知", NotificationManager.IMPORTANCE_HIGH));
    }
}
