// Stand-in for the doubango SIP/media engine (org.doubango.ngn.services.INgnConfigurationService): no network or media.
package org.doubango.ngn.services;

/**
 * Engine settings by key (keys in NgnConfigurationEntry). A put is visible to the next get at
 * once; commit() makes the pending puts durable.
 */
public interface INgnConfigurationService {
    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    float getFloat(String entry, float defaultValue);

    boolean getBoolean(String entry, boolean defaultValue);

    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putFloat(String entry, float value);

    boolean putBoolean(String entry, boolean value);

    boolean commit();
}
