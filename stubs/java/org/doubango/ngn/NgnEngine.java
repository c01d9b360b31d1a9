// Stand-in for the doubango SIP/media engine (org.doubango.ngn.NgnEngine): no network or media.
package org.doubango.ngn;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnSipService;

/**
 * The engine: owns the configuration and SIP services and runs the native service while started.
 * A subclass (the app's Engine) puts itself in sInstance before anyone calls getInstance().
 */
public class NgnEngine {
    private static final String TAG = NgnEngine.class.getCanonicalName();

    protected static NgnEngine sInstance;

    protected boolean mStarted;
    protected NotificationManager mNotifManager;
    protected Activity mMainActivity;

    private INgnConfigurationService mConfigurationService;
    private INgnSipService mSipService;

    protected NgnEngine() {
        final Context context = NgnApplication.getContext();
        mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates a plain engine only if no engine (or subclass) exists yet.
     */
    public static NgnEngine getInstance() {
        if (sInstance == null) {
            sInstance = new NgnEngine();
        }
        return sInstance;
    }

    /**
     * Creates the services and starts the native service class.
     */
    public synchronized boolean start() {
        if (mStarted) {
            Log.d(TAG, "start(): already started");
            return true;
        }
        Log.d(TAG, "start()");
        getConfigurationService();
        getSipService();
        final Context context = NgnApplication.getContext();
        context.startService(new Intent(context, getNativeServiceClass()));
        mStarted = true;
        return true;
    }

    /**
     * Unregisters if needed and stops the native service.
     */
    public synchronized boolean stop() {
        if (!mStarted) {
            Log.d(TAG, "stop(): not started");
            return true;
        }
        Log.d(TAG, "stop()");
        if (mSipService != null && mSipService.isRegistered()) {
            mSipService.unRegister();
        }
        final Context context = NgnApplication.getContext();
        context.stopService(new Intent(context, getNativeServiceClass()));
        mStarted = false;
        return true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public synchronized INgnConfigurationService getConfigurationService() {
        if (mConfigurationService == null) {
            mConfigurationService = new NgnConfigurationService();
        }
        return mConfigurationService;
    }

    public synchronized INgnSipService getSipService() {
        if (mSipService == null) {
            mSipService = new NgnSipService();
        }
        return mSipService;
    }

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    /**
     * The service start() runs; subclasses name their own.
     */
    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return NgnNativeService.class;
    }
}
