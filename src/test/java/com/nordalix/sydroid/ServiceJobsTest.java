/*
 * Robolectric tests for the app's background services. They cover the NativeService foreground and
 * call notifications, the WebSocketService session with the dispatch server (authentication,
 * lists, keepalive, reconnect and stop), the FloatViewService overlay during a call, and the
 * settings prompts that are asked only once. SIP events come from NgnFarEnd, and a second account
 * comes from DispatchTestClient. The server's private online and lastSeen maps are read by
 * reflection while holding the server's lock. Services run as controllers in the AppTestBase
 * services map, and destroySelfStopped destroys any service that stopped itself.
 */
package com.nordalix.sydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nordalix.sydroid.call.InterComActivity;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.floatView.FloatViewService;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.websocket.WebSocketService;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnFarEnd;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServiceJobsTest extends AppTestBase {
    /**
     * Id under which the call notification is posted; CallJobsTest uses the same value.
     */
    private static final int NOTIF_AVCALL_ID = 19833892;

    @Test
    public void nativeServiceShowsRegistrationStartsWebSocketAndNotifiesIncomingCalls() {
        signIn("13800000001");
        login("1001", "1001");
        assertEquals(30, app.getApplicationInfo().targetSdkVersion);
        NativeService nativeService = (NativeService) services.get(NativeService.class).get();
        // Destroys and removes the WebSocketService that login started, so the next registration
        // must start it again.
        services.remove(WebSocketService.class).destroy();
        Engine.getInstance().getSipService().register(app);
        idle();
        assertTrue(services.containsKey(WebSocketService.class));
        // While registered, the foreground notification shows icon_small and opens MainActivity.
        // After unregistering, it shows ic_status_unreach and opens LoginActivity.
        assertAppNotification(nativeService, R.drawable.icon_small, MainActivity.class);
        Engine.getInstance().getSipService().unRegister();
        idle();
        assertAppNotification(nativeService, R.drawable.ic_status_unreach, LoginActivity.class);
        Engine.getInstance().getSipService().register(app);
        idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each row holds the media type, the intercom flag and the expected screen. Audio goes to
        // the voice screen, audio-video to the video screen, and audio with intercom to
        // InterComActivity.
        Object[][] calls = {{NgnMediaType.Audio, false, VoiceCallActivity.class},
                {NgnMediaType.AudioVideo, false, VideoCallActivity.class}, {NgnMediaType.Audio, true, InterComActivity.class}};
        for (Object[] call : calls) {
            shadowOf(app).clearNextStartedActivities();
            long id = NgnFarEnd.incomingCall("1002", (NgnMediaType) call[0], (Boolean) call[1]);
            idle();
            String screen = ((Class<?>) call[2]).getName();
            assertEquals(screen, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // The ringing notification's full-screen intent must open the same screen, with the
            // session id as a decimal string and direction "in".
            Notification ringing = shadowOf(notifications).getNotification(NOTIF_AVCALL_ID);
            Intent open = shadowOf(ringing.fullScreenIntent).getSavedIntent();
            assertEquals(screen, open.getComponent().getClassName());
            assertEquals(Long.toString(id), open.getStringExtra("id"));
            assertEquals("in", open.getStringExtra("direction"));
            // A far-end hang-up must remove the call notification before the next row runs.
            NgnFarEnd.hangUp(id);
            idle();
            assertNull(shadowOf(notifications).getNotification(NOTIF_AVCALL_ID));
        }
    }

    @Test
    public void webSocketServiceAuthenticatesGetsListsAnswersKeepaliveReconnectsAndStops() throws Exception {
        // 1002 logs in and creates a conference, and a contact 1002 is stored under local account
        // 1001. The lists 1001 receives after authentication therefore contain known entries.
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        String uuid = UUID.randomUUID().toString();
        other.request("conference_create", new JSONObject().put("uuid", uuid).put("name", "例会"));
        other.await("response", "conference_create");
        ContactsModel contact = new ContactsModel();
        contact.setName("1002");
        contact.setNumber("1002");
        contact.setLocal("1001");
        GreenDaoManager.getInstance().addOrReplaceContact(contact);

        signIn("13800000001");
        login("1001", "1001");
        // Authentication is confirmed on the server side, once 1001 appears in its online map.
        idleUntil("authenticated", () -> socketOf("1001") != null);
        idleUntil("conference list", () -> SYDroid.CONFERENCE_INFO_MAP.containsKey(uuid));

        WebSocket socket = socketOf("1001");
        // A real pause plus draining the looper lets traffic from login settle before lastSeen is
        // read.
        Thread.sleep(300);
        idle();
        long seen = lastSeen(socket);
        // The 5 ms gap makes a later reply record a lastSeen that is strictly larger.
        Thread.sleep(5);
        // Calls the server's private keepalive method directly. The app's answer must raise
        // lastSeen for this socket.
        Method keepalive = server.getClass().getDeclaredMethod("keepalive");
        keepalive.setAccessible(true);
        keepalive.invoke(server);
        idleUntil("keepalive answered", () -> lastSeen(socket) > seen);

        // Closes the server end of the connection. Each check advances the main looper by 1 s so
        // reconnect timers can fire, and the new socket must be a different object.
        socket.close();
        idleUntil("reconnected", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            WebSocket now = socketOf("1001");
            return now != null && now != socket;
        });
        // After reconnecting, the app receives phone states again and sets contact 1002 to state
        // 1.
        idleUntil("phone states", () -> SYDroid.CONTACTS_MODEL_MAP.get("1002").getState() == 1);

        Service service = services.get(WebSocketService.class).get();
        // The stop broadcast makes the service stop itself and close its socket. Ten seconds of
        // looper time plus a real pause must not bring 1001 back online.
        app.sendBroadcast(new Intent(NativeService.STOP_WEBSCOKET_EVENT));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        idleUntil("closed", () -> socketOf("1001") == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertNull(socketOf("1001"));
        other.close();
    }

    @Test
    public void floatingWindowDuringACallReturnsToItAndGoesWithIt() throws Exception {
        signIn("13800000001");
        MainActivity main = login("1001", "1001");
        GridView tabs = main.findViewById(R.id.gv_tab);
        // Tab 1 is the calls list, whose row count is checked at the end.
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        // Overlay permission is denied at first, so the permission request path runs.
        ShadowSettings.setCanDrawOverlays(false);
        long id = NgnFarEnd.incomingCall("1002", NgnMediaType.Audio, false);
        idle();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        call.findViewById(R.id.iv_voice_answer).performClick();
        // Back during an answered call keeps the call screen alive and brings MainActivity
        // forward, and the session stays connected.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            call.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        idle();
        assertFalse(call.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NgnAVSession.getSession(id).isConnected());
        // The call screens must have a task affinity other than MainActivity's.
        for (Class<?> screen : new Class<?>[] {VoiceCallActivity.class, VideoCallActivity.class}) {
            assertNotEquals(affinity(MainActivity.class), affinity(screen));
        }
        shadowOf(app).clearNextStartedActivities();

        // Resuming the main screen during a call without overlay permission opens the overlay
        // settings once. A second resume asks again for nothing and starts no FloatViewService.
        resume(main);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        resume(main);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(services.containsKey(FloatViewService.class));

        // With permission granted, a resume shows exactly one application overlay. Clicking it
        // starts the voice call screen with the session id.
        ShadowSettings.setCanDrawOverlays(true);
        resume(main);
        List<View> views = floatViews();
        assertEquals(1, views.size());
        views.get(0).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Long.toString(id), back.getStringExtra("id"));
        // The click made the service stop itself, and destroying it must remove the overlay.
        destroySelfStopped();
        assertTrue(floatViews().isEmpty());

        // The overlay comes back on the next resume and goes away after the far end hangs up. The
        // ended call leaves one row in the calls list.
        resume(main);
        assertEquals(1, floatViews().size());
        NgnFarEnd.hangUp(id);
        idle();
        destroySelfStopped();
        assertTrue(floatViews().isEmpty());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_calls_list)).getAdapter().getItemCount());
    }

    private String affinity(Class<?> screen) throws Exception {
        // Reads the taskAffinity that the manifest gives the activity.
        return app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).taskAffinity;
    }

    @Test
    public void notificationAndBatteryPromptsAreAskedOnlyOnce() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        signIn("13800000001");
        login("1001", "1001");
        List<String> asked = startedActions();
        assertTrue(asked.contains(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        assertTrue(asked.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        asked = startedActions();
        assertFalse(asked.contains(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        assertFalse(asked.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    private static void assertAppNotification(NativeService service, int icon, Class<?> opens) {
        // Checks the last startForeground notification: its small icon resource and the class its
        // content intent opens.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertEquals(opens.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void resume(MainActivity main) {
        // Runs onPause and then onResume through instrumentation, which is where the main screen
        // reacts to a running call, then drains the looper.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
    }

    private List<View> floatViews() {
        // Collects the views in Robolectric's window manager whose layout type is
        // TYPE_APPLICATION_OVERLAY.
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** Android destroys a service that stopped itself. */
    private void destroySelfStopped() {
        // removeIf drops each destroyed controller from the map in the same pass, so it cannot be
        // destroyed twice.
        services.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Takes every queued started intent in start order and leaves the queue empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @SuppressWarnings("unchecked")
    private Map<WebSocket, Object> serverMap(String name) {
        try {
            // Reads a private field of the server by name. A missing field fails the test as an
            // AssertionError.
            Field field = server.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (Map<WebSocket, Object>) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private long lastSeen(WebSocket socket) {
        // Holds the server's monitor while reading. If the socket has no entry, unboxing null
        // throws NullPointerException.
        synchronized (server) {
            return (Long) serverMap("lastSeen").get(socket);
        }
    }

    private WebSocket socketOf(String account) {
        synchronized (server) {
            // Searches online for the entry whose value equals the account, and returns null when
            // that account has no connection.
            for (Map.Entry<WebSocket, Object> entry : serverMap("online").entrySet()) {
                if (account.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }
}
