// Stand-in for the doubango SIP/media engine (org.doubango.ngn.NgnNativeService): no network or media.
package org.doubango.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Base of the service the engine starts (NgnEngine.getNativeServiceClass()). A started service,
 * not a bound one.
 */
public class NgnNativeService extends Service {
    private static final String TAG = NgnNativeService.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started with startService only: there is nothing to bind to.
        Log.d(TAG, "onBind(): not bindable");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
