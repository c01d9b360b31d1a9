// Stand-in for the doubango SIP/media engine (org.doubango.ngn.NgnApplication): no network or media.
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Base application of the engine: keeps the application so engine code can reach a context.
 */
public class NgnApplication extends Application {
    private static final String TAG = NgnApplication.class.getCanonicalName();

    private static NgnApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        sInstance = this;
    }

    /**
     * The running application, or null before its onCreate().
     */
    public static Context getContext() {
        return sInstance;
    }
}
