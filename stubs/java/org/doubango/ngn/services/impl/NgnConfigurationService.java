// Stand-in for the doubango SIP/media engine (org.doubango.ngn.services.impl.NgnConfigurationService): no network or media.
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnConfigurationService;

/**
 * Settings kept in the SharedPreferences file "ngn_config". Each put is applied to the
 * preferences in memory at once; commit() writes them to disk and waits for the write.
 */
public class NgnConfigurationService implements INgnConfigurationService {
    private static final String TAG = NgnConfigurationService.class.getCanonicalName();
    private static final String PREFERENCES_NAME = "ngn_config";

    /**
     * The preferences of the running application (the context caches the instance).
     */
    private SharedPreferences preferences() {
        return NgnApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String entry, String defaultValue) {
        return preferences().getString(entry, defaultValue);
    }

    @Override
    public int getInt(String entry, int defaultValue) {
        return preferences().getInt(entry, defaultValue);
    }

    @Override
    public float getFloat(String entry, float defaultValue) {
        return preferences().getFloat(entry, defaultValue);
    }

    @Override
    public boolean getBoolean(String entry, boolean defaultValue) {
        return preferences().getBoolean(entry, defaultValue);
    }

    @Override
    public boolean putString(String entry, String value) {
        preferences().edit().putString(entry, value).apply();
        return true;
    }

    @Override
    public boolean putInt(String entry, int value) {
        preferences().edit().putInt(entry, value).apply();
        return true;
    }

    @Override
    public boolean putFloat(String entry, float value) {
        preferences().edit().putFloat(entry, value).apply();
        return true;
    }

    @Override
    public boolean putBoolean(String entry, boolean value) {
        preferences().edit().putBoolean(entry, value).apply();
        return true;
    }

    /**
     * Flushes what the puts applied: an (otherwise empty) synchronous commit writes the current
     * in-memory state to disk.
     */
    @Override
    public boolean commit() {
        final boolean ok = preferences().edit().commit();
        Log.d(TAG, "commit()=" + ok);
        return ok;
    }
}
