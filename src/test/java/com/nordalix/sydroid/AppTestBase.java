package com.nordalix.sydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.nordalix.sydroid.call.CallPadManager;
import com.nordalix.sydroid.floatView.FloatViewService;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.websocket.WebSocketService;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/**
 * Runs the app as Android would under Robolectric: a fresh engine, sign-in service and database per test, the
 * dispatch server stand-in on loopback, and the services the app starts or binds actually created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static DispatchServer server;
    protected static int httpPort;
    protected static int wsPort;

    protected SYDroid app;
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void resetApp() throws Exception {
        // A server per test: a client of the last test still closing can reach no state of this one.
        // A free port can be taken by a client's outgoing connection before the server binds it: then take others.
        for (int attempt = 1; ; attempt++) {
            httpPort = freePort();
            wsPort = freePort();
            try {
                server = DispatchServer.start(httpPort, wsPort, "stubs/server/accounts.txt");
                break;
            } catch (IOException e) {
                if (attempt == 3) {
                    throw e;
                }
            }
        }
        app = SYDroid.getInstance();
        // Singletons outlive one test in this JVM: start each test from a new process's state.
        setStatic(NgnEngine.class, "sInstance", null);
        setStatic(AGConnectAuth.class, "sInstance", null);
        setStatic(GreenDaoManager.class, "sInstance", null);
        setStatic(CallPadManager.class, "sInstance", null);
        ((Map<?, ?>) getStatic(NgnAVSession.class, "sSessions")).clear();
        SYDroid.CONTACTS_MODEL_MAP.clear();
        SYDroid.CONFERENCE_INFO_MAP.clear();
        SYDroid.WEB_SOCKET_MAP.clear();
        FloatViewService.isStarted = false;
        setStatic(MainActivity.class, "mAccount", null);
        Engine.getInstance();
        config().putInt(NgnConfigurationEntry.DISPATCH_HTTP_PORT, httpPort);
        config().putInt(NgnConfigurationEntry.DISPATCH_WS_PORT, wsPort);
        config().commit();
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        idle();
        server.stop();
    }

    protected static org.doubango.ngn.services.INgnConfigurationService config() {
        return Engine.getInstance().getConfigurationService();
    }

    /** Runs the main looper, and creates and starts each service the app asked for, as Android would. */
    protected void idle() {
        boolean idled = false;
        for (int i = 0; i < 40; i++) {
            // Services start before queued work runs, as they would before a real server's answer arrives.
            Intent intent = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (intent == null && stopped == null) {
                if (idled) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idle();
                idled = true;
                continue;
            }
            idled = false;
            if (intent != null) {
                startService(intent);
            }
            if (stopped != null) {
                ServiceController<? extends Service> controller = services.remove(classOf(stopped));
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
            if (cls == WebSocketService.class) {
                Service service = controller.get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                        service.onBind(intent));
            }
        }
        controller.startCommand(0, 1);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (up to 10 s) for work done on other threads (HTTP, WebSocket) to reach the main thread. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the app started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T followStartedActivity(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Passes the phone sign-in gate the way a user does: code requested, read from the "SMS", typed. */
    protected void signIn(String phone) {
        HWAGConnectAuthActivity gate = Robolectric.buildActivity(HWAGConnectAuthActivity.class).setup().get();
        ((EditText) gate.findViewById(R.id.hw_phone)).setText(phone);
        gate.findViewById(R.id.hw_cert).performClick();
        idle();
        ((EditText) gate.findViewById(R.id.hw_sign)).setText(AGConnectAuth.lastCodeFor(phone));
        gate.findViewById(R.id.hw_login).performClick();
        idle();
        if (!gate.isFinishing()) {
            throw new AssertionError("sign-in gate did not close");
        }
    }

    /** Logs in from the launcher with the dispatch server on loopback and returns the main screen. */
    protected MainActivity login(String account, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        ((EditText) login.findViewById(R.id.et_login_server)).setText("127.0.0.1");
        shadowOf(app).clearNextStartedActivities();
        ((Button) login.findViewById(R.id.btn_login)).performClick();
        idleUntil("login finished", login::isFinishing);
        idleUntil("dispatch token", () -> !config().getString(NgnConfigurationEntry.IDENTITY_TOKEN, "").isEmpty());
        return followStartedActivity(MainActivity.class);
    }

    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
