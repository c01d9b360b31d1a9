// Stand-in for the doubango media engine's tinyWRAP binding (org.doubango.tinyWRAP.MediaSessionMgr): no media.
package org.doubango.tinyWRAP;

import android.util.Log;

/**
 * Defaults new media sessions would start with; kept, as there is no media here.
 */
public class MediaSessionMgr {
    private static final String TAG = MediaSessionMgr.class.getCanonicalName();

    private static boolean sEchoSuppEnabled;
    private static long sEchoTail;
    private static boolean sVadEnabled;
    private static boolean sNoiseSuppEnabled;
    private static boolean sVideoZeroArtifactsEnabled;

    /**
     * Like each setter here, it only logs, stores and returns true; the doubango binding passes
     * the value to native code, returning its result.
     */
    public static boolean defaultsSetEchoSuppEnabled(boolean enabled) {
        Log.d(TAG, "defaultsSetEchoSuppEnabled(" + enabled + ")");
        sEchoSuppEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetEchoTail(long echoTail) {
        Log.d(TAG, "defaultsSetEchoTail(" + echoTail + ")");
        sEchoTail = echoTail;
        return true;
    }

    public static boolean defaultsSetVadEnabled(boolean enabled) {
        Log.d(TAG, "defaultsSetVadEnabled(" + enabled + ")");
        sVadEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetNoiseSuppEnabled(boolean enabled) {
        Log.d(TAG, "defaultsSetNoiseSuppEnabled(" + enabled + ")");
        sNoiseSuppEnabled = enabled;
        return true;
    }

    public static boolean defaultsSetVideoZeroArtifactsEnabled(boolean enabled) {
        Log.d(TAG, "defaultsSetVideoZeroArtifactsEnabled(" + enabled + ")");
        sVideoZeroArtifactsEnabled = enabled;
        return true;
    }
}
