// Stand-in for the doubango SIP/media engine (org.doubango.ngn.utils.NgnConfigurationEntry): no network or media.
package org.doubango.ngn.utils;

import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;

/**
 * Keys of the engine's configuration (INgnConfigurationService), with the defaults callers pass.
 */
public class NgnConfigurationEntry {

    // General
    public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART";
    public static final String GENERAL_FULL_SCREEN_VIDEO = "GENERAL_FULL_SCREEN_VIDEO";
    public static final String GENERAL_INTERCEPT_OUTGOING_CALLS = "GENERAL_INTERCEPT_OUTGOING_CALLS";
    public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC";
    public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL";
    public static final String GENERAL_AEC = "GENERAL_AEC";
    public static final String GENERAL_VAD = "GENERAL_VAD";
    public static final String GENERAL_NR = "GENERAL_NR";
    public static final String GENERAL_ECHO_TAIL = "GENERAL_ECHO_TAIL";

    public static final boolean DEFAULT_GENERAL_AUTOSTART = false;

    // Identity
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
    /** Token the dispatch server gives at login. */
    public static final String IDENTITY_TOKEN = "IDENTITY_TOKEN";

    public static final String DEFAULT_IDENTITY_TOKEN = "";

    // Network: the server host typed at login serves both SIP and the dispatch server
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String DISPATCH_HTTP_PORT = "DISPATCH_HTTP_PORT";
    public static final String DISPATCH_WS_PORT = "DISPATCH_WS_PORT";

    public static final String DEFAULT_NETWORK_PCSCF_HOST = "";
    public static final String DEFAULT_NETWORK_REALM = "";
    public static final int DEFAULT_DISPATCH_HTTP_PORT = 18080;
    public static final int DEFAULT_DISPATCH_WS_PORT = 18081;

    // QoS
    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";
    public static final String QOS_PRECOND_STRENGTH = "QOS_PRECOND_STRENGTH";
    public static final String QOS_PRECOND_TYPE = "QOS_PRECOND_TYPE";
    public static final String QOS_SIP_CALLS_TIMEOUT = "QOS_SIP_CALLS_TIMEOUT";
    public static final String QOS_USE_SESSION_TIMERS = "QOS_USE_SESSION_TIMERS";
    public static final String QOS_USE_ZERO_VIDEO_ARTIFACTS = "QOS_USE_ZERO_VIDEO_ARTIFACTS";

    /** Stored as the enum constant's name, read back with valueOf. */
    public static final String DEFAULT_QOS_PREF_VIDEO_SIZE = tmedia_pref_video_size_t.tmedia_pref_video_size_cif.toString();
    public static final String DEFAULT_QOS_PRECOND_STRENGTH = tmedia_qos_strength_t.tmedia_qos_strength_none.toString();
    public static final String DEFAULT_QOS_PRECOND_TYPE = tmedia_qos_stype_t.tmedia_qos_stype_none.toString();

    // Media
    /** Enabled codecs as one bit mask (SipStack.setCodecs_2). */
    public static final String MEDIA_CODECS = "MEDIA_CODECS";

    /**
     * The engine's codec bits: audio in the low 16 bits (gsm 1<<4, pcma 1<<5, pcmu 1<<6, ilbc 1<<7,
     * speex-nb 1<<8, opus 1<<13, g729 1<<14, g722 1<<15), video above (h263 0x10000<<1,
     * h264-bp 0x10000<<4, vp8 0x10000<<9). By default all of these are on.
     */
    public static final int DEFAULT_MEDIA_CODECS = (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8)
            | (1 << 13) | (1 << 14) | (1 << 15)
            | (0x10000 << 1) | (0x10000 << 4) | (0x10000 << 9);

    // The app's own entries
    public static final String PRIVACY_VALUE = "PRIVACY_VALUE";
    /** Phone number last signed in with AppGallery Connect. */
    public static final String AUTH_PHONE_NUMBER = "AUTH_PHONE_NUMBER";
    public static final String NOTIFICATION_POWER_VALUE = "NOTIFICATION_POWER_VALUE";
    public static final String BATTERY_POWER_VALUE = "BATTERY_POWER_VALUE";
    public static final String FLOATWINDOW_POWER_VALUE = "FLOATWINDOW_POWER_VALUE";
    public static final String PERSON_NAME_VALUE = "PERSON_NAME_VALUE";
    public static final String PERSON_LAST_NAME_VALUE = "PERSON_LAST_NAME_VALUE";
    public static final String PERSON_PHONENUM_VALUE = "PERSON_PHONENUM_VALUE";
    public static final String PERSON_MAIL_VALUE = "PERSON_MAIL_VALUE";

    public static final String DEFAULT_AUTH_PHONE_NUMBER = "";
}
