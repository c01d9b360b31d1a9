/*
 * Shows and edits call media settings kept in the engine's configuration service. init fills three
 * label-to-constant maps and uses them both ways: a picked label is looked up to get the constant
 * whose text is saved, and a saved constant is turned back into its label by the getLabel
 * overloads to fill each row on open. init also loads the switches, the slider and the timeout
 * field, and only then attaches the change listeners. onPause writes those values back and, after
 * a good commit, pushes the audio and zero-artifact choices into the MediaSessionMgr defaults.
 */
package com.nordalix.sydroid.setting;

import android.util.Log;
import android.widget.SeekBar;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityOptionsBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;

/**
 * Settings screen for call media options. The three picker choices are saved as soon as they are
 * picked. Switches, volume and timeout are written only in onPause, and only while
 * mComputeConfiguration is set: a change of a switch or the timeout, or the end of a volume-slider
 * drag, sets it.
 */
public class OptionActivity extends BaseActivity<ActivityOptionsBinding> {
    private static String TAG = OptionActivity.class.getCanonicalName();
    /**
     * Twelve entries, two more than the picker offers, so a stored SQCIF or QCIF still finds a
     * label when the screen opens. Being static, the maps belong to the class rather than to one
     * activity instance.
     */
    public static HashMap<String, tmedia_pref_video_size_t> videoSizeHashMap = new HashMap<>();

    /**
     * Keys are strings read from resources in init, so labels follow the device language; the same
     * none string is also a key in typeHashMap, mapped there to a different constant type.
     */
    public static HashMap<String, tmedia_qos_strength_t> strengthHashMap = new HashMap<>();
    /**
     * Keyed by the same three resource strings the type picker lists, so every offered label has
     * an entry.
     */
    public static HashMap<String, tmedia_qos_stype_t> typeHashMap = new HashMap<>();
    private INgnConfigurationService mConfigurationService;

    @Override
    public void init() {
        mConfigurationService = getEngine().getConfigurationService();
        // put replaces the value of a key already present, so running init again with the same
        // labels adds no entries.
        videoSizeHashMap.put("SQCIF (128 x 98)", tmedia_pref_video_size_t.tmedia_pref_video_size_sqcif);
        videoSizeHashMap.put("QCIF (176 x 144)", tmedia_pref_video_size_t.tmedia_pref_video_size_qcif);
        videoSizeHashMap.put("QVGA (320 x 240)", tmedia_pref_video_size_t.tmedia_pref_video_size_qvga);
        videoSizeHashMap.put("CIF (352 x 288)", tmedia_pref_video_size_t.tmedia_pref_video_size_cif);
        videoSizeHashMap.put("HVGA (480 x 320)", tmedia_pref_video_size_t.tmedia_pref_video_size_hvga);
        videoSizeHashMap.put("VGA (640 x 480)", tmedia_pref_video_size_t.tmedia_pref_video_size_vga);
        videoSizeHashMap.put("4CIF (704 x 576)", tmedia_pref_video_size_t.tmedia_pref_video_size_4cif);
        videoSizeHashMap.put("SVGA (800 x 600)", tmedia_pref_video_size_t.tmedia_pref_video_size_svga);
        videoSizeHashMap.put("480P (852 x 480)", tmedia_pref_video_size_t.tmedia_pref_video_size_480p);
        videoSizeHashMap.put("720P (1280 x 720)", tmedia_pref_video_size_t.tmedia_pref_video_size_720p);
        videoSizeHashMap.put("16CIF (1408 x 1152)", tmedia_pref_video_size_t.tmedia_pref_video_size_16cif);
        videoSizeHashMap.put("1080P (1920 x 1080)", tmedia_pref_video_size_t.tmedia_pref_video_size_1080p);

        strengthHashMap.put(getString(R.string.string_qos_none), tmedia_qos_strength_t.tmedia_qos_strength_none);
        strengthHashMap.put(getString(R.string.string_qos_optional), tmedia_qos_strength_t.tmedia_qos_strength_optional);
        strengthHashMap.put(getString(R.string.string_qos_mandatory), tmedia_qos_strength_t.tmedia_qos_strength_mandatory);

        typeHashMap.put(getString(R.string.string_qos_none), tmedia_qos_stype_t.tmedia_qos_stype_none);
        typeHashMap.put(getString(R.string.string_qos_segmented), tmedia_qos_stype_t.tmedia_qos_stype_segmented);
        typeHashMap.put(getString(R.string.string_qos_e2e), tmedia_qos_stype_t.tmedia_qos_stype_e2e);

        dataBinding.title.setTitle("选项");
        // Opens the resolution picker. The chosen label is shown and its constant's text is saved
        // with a commit of its own; onPause never writes this key.
        dataBinding.rlRes.setOnClickListener(v -> {
            // Every label offered must be a key in videoSizeHashMap. Otherwise get returns null and
            // toString throws when the choice is saved.
            new CommonDialogFragment("分辨率", new ArrayList<String>() {{
                add("QVGA (320 x 240)");
                add("CIF (352 x 288)");
                add("HVGA (480 x 320)");
                add("VGA (640 x 480)");
                add("4CIF (704 x 576)");
                add("SVGA (800 x 600)");
                add("480P (852 x 480)");
                add("720P (1280 x 720)");
                add("16CIF (1408 x 1152)");
                add("1080P (1920 x 1080)");
            }}, name -> {
                dataBinding.tvRes.setText(name);
                // The saved text is the constant's toString, and init reads it back with valueOf,
                // so the two must produce the same name for the round trip to work.
                mConfigurationService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, videoSizeHashMap.get(name).toString());
                mConfigurationService.commit();
            }).show(getSupportFragmentManager(), "res");
        });


        // valueOf throws if the stored text is not a constant name. getLabel returns null if
        // no label maps to the value, and videoSizeName.equals would then throw.
        String videoSizeName = getLabel(tmedia_pref_video_size_t.valueOf(mConfigurationService.getString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, NgnConfigurationEntry.DEFAULT_QOS_PREF_VIDEO_SIZE)), videoSizeHashMap);
        // Scans for the key equal to the looked-up label and shows it; anyMatch stops at the first
        // hit, and with no hit the row keeps its layout text. For example, a stored vga constant
        // gives "VGA (640 x 480)", which is then found and displayed.
        videoSizeHashMap.entrySet().stream().anyMatch(entry -> {
            if (videoSizeName.equals(entry.getKey())) {
                dataBinding.tvRes.setText(entry.getKey());
                return true;
            } else return false;
        });


        // Strength picker, same save-on-pick pattern: the label goes through strengthHashMap and
        // the constant's text is committed at once.
        dataBinding.rlMass.setOnClickListener(v -> {
            new CommonDialogFragment("强度", new ArrayList<String>() {{
                add(getString(R.string.string_qos_none));
                add(getString(R.string.string_qos_optional));
                add(getString(R.string.string_qos_mandatory));
            }}, name -> {
                dataBinding.tvMass.setText(name);
                mConfigurationService.putString(NgnConfigurationEntry.QOS_PRECOND_STRENGTH, strengthHashMap.get(name).toString());
                mConfigurationService.commit();
            }).show(getSupportFragmentManager(), "mass");
        });

        // Saved strength back to its label, using the library default when the key is unset; the
        // valueOf and null rules noted for video size hold here too.
        String strengthName = getLabel(tmedia_qos_strength_t.valueOf(mConfigurationService.getString(NgnConfigurationEntry.QOS_PRECOND_STRENGTH, NgnConfigurationEntry.DEFAULT_QOS_PRECOND_STRENGTH)), strengthHashMap);
        strengthHashMap.entrySet().stream().anyMatch(entry -> {
            if (strengthName.equals(entry.getKey())) {
                dataBinding.tvMass.setText(entry.getKey());
                return true;
            } else return false;
        });
        dataBinding.rlType.setOnClickListener(v -> {
            new CommonDialogFragment("类型", new ArrayList<String>() {{
                add(getString(R.string.string_qos_none));
                add(getString(R.string.string_qos_segmented));
                add(getString(R.string.string_qos_e2e));
            }}, name -> {
                dataBinding.tvType.setText(name);
                mConfigurationService.putString(NgnConfigurationEntry.QOS_PRECOND_TYPE, typeHashMap.get(name).toString());
                mConfigurationService.commit();
            }).show(getSupportFragmentManager(), "type");
        });

        // Same reverse lookup for the type; a stored e2e constant shows the string_qos_e2e text.
        String typeName = getLabel(tmedia_qos_stype_t.valueOf(mConfigurationService.getString(NgnConfigurationEntry.QOS_PRECOND_TYPE, NgnConfigurationEntry.DEFAULT_QOS_PRECOND_TYPE)), typeHashMap);
        typeHashMap.entrySet().stream().anyMatch(entry -> {
            if (typeName.equals(entry.getKey())) {
                dataBinding.tvType.setText(entry.getKey());
                return true;
            } else return false;
        });
        // The level is stored as a float and the cast truncates it, e.g. 62.9 becomes progress 62;
        // 50 is used when nothing is stored.
        dataBinding.sbVolume.setProgress((int) mConfigurationService.getFloat(NgnConfigurationEntry.GENERAL_AUDIO_PLAY_LEVEL, 50));

        // Only onStopTrackingTouch sets the flag and onProgressChanged just logs, so the volume
        // saved is whatever progress the bar holds when onPause runs.
        dataBinding.sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e(TAG, "onProgressChanged()=" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e(TAG, "onStartTrackingTouch()=" + seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e(TAG, "onStopTrackingTouch()=" + seekBar.getProgress());
                mComputeConfiguration = true;
            }
        });

        // Defaults when a key is unset: on for full screen, outgoing-call interception, front
        // camera, echo cancellation and noise removal; off for silence detection, session timers
        // and zero delay.
        dataBinding.swFullScreen.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_FULL_SCREEN_VIDEO, true));
        dataBinding.swStopCallOut.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_INTERCEPT_OUTGOING_CALLS, true));
        dataBinding.swFrontCamera.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_USE_FFC, true));
        dataBinding.swEcho.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_AEC, true));
        dataBinding.swDetectSlience.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_VAD, false));
        dataBinding.swRemoveNoise.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_NR, true));
        dataBinding.swSessionTimer.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.QOS_USE_SESSION_TIMERS, false));
        dataBinding.swZeroDelay.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.QOS_USE_ZERO_VIDEO_ARTIFACTS, false));
        // Shown as text, 300 when unset; onPause parses it back.
        dataBinding.etTimeout.setText(Integer.toString(mConfigurationService.getInt(NgnConfigurationEntry.QOS_SIP_CALLS_TIMEOUT, 300)));
        // Registered after the stored values are shown, so only the user's changes set the flag.
        addConfigurationListener(dataBinding.swFullScreen);
        addConfigurationListener(dataBinding.swStopCallOut);
        addConfigurationListener(dataBinding.swFrontCamera);
        addConfigurationListener(dataBinding.swEcho);
        addConfigurationListener(dataBinding.swDetectSlience);
        addConfigurationListener(dataBinding.swRemoveNoise);
        addConfigurationListener(dataBinding.swSessionTimer);
        addConfigurationListener(dataBinding.swZeroDelay);
        addConfigurationListener(dataBinding.etTimeout);
    }

    /**
     * Saves before calling super.onPause. With the flag clear nothing is written, and the picker
     * values committed earlier stay as they are.
     */
    @Override
    protected void onPause() {
        // Resetting the flag at the end keeps a later pause from rewriting values unless something
        // is changed again.
        if (mComputeConfiguration) {
            Log.e(TAG, "commit() configuration");
            // All ten keys are written together, not only the one changed, so a single switch
            // change rewrites every switch, the volume and the timeout.
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_FULL_SCREEN_VIDEO, dataBinding.swFullScreen.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_INTERCEPT_OUTGOING_CALLS, dataBinding.swStopCallOut.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_USE_FFC, dataBinding.swFrontCamera.isChecked());
            // The int progress is stored as a float, matching the getFloat read in init.
            mConfigurationService.putFloat(NgnConfigurationEntry.GENERAL_AUDIO_PLAY_LEVEL, dataBinding.sbVolume.getProgress());
            // echo
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, dataBinding.swEcho.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_VAD, dataBinding.swDetectSlience.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_NR, dataBinding.swRemoveNoise.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.QOS_USE_SESSION_TIMERS, dataBinding.swSessionTimer.isChecked());
            mConfigurationService.putBoolean(NgnConfigurationEntry.QOS_USE_ZERO_VIDEO_ARTIFACTS, dataBinding.swZeroDelay.isChecked());
            // trim removes surrounding spaces first, so " 45 " is parsed as "45"; 300 is passed as
            // the fallback value for the parse.
            mConfigurationService.putInt(NgnConfigurationEntry.QOS_SIP_CALLS_TIMEOUT, NgnStringUtils.parseInt(dataBinding.etTimeout.getText().toString().trim(), 300));
            // On a failed commit only a log is written: the media manager defaults stay unchanged,
            // and the flag is still cleared below.
            if (!mConfigurationService.commit()) {
                Log.e(TAG, "Failed to commit() configuration");
            } else {
                // configure audio/video session manager
                final boolean bAECEnabled = dataBinding.swEcho.isChecked();
                final boolean bVADEnabled = dataBinding.swDetectSlience.isChecked();
                final boolean bNoiseSuppEnabled = dataBinding.swRemoveNoise.isChecked();
                // The echo tail is not edited on this screen; it comes from the store, with 100
                // used when unset.
                final int aecEchoTail = mConfigurationService.getInt(NgnConfigurationEntry.GENERAL_ECHO_TAIL, 100);
                Log.d(TAG, "Configure AEC[" + bAECEnabled + "/" + aecEchoTail + "] NoiseSuppression[" + bNoiseSuppEnabled + "], Voice activity detection[" + bVADEnabled + "]");
                // With echo cancellation off, the tail is forced to 0 whatever is stored, e.g. a
                // stored 100 still gives 0.
                if (bAECEnabled) {
                    MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
                    MediaSessionMgr.defaultsSetEchoTail(aecEchoTail);
                } else {
                    MediaSessionMgr.defaultsSetEchoSuppEnabled(false);
                    MediaSessionMgr.defaultsSetEchoTail(0);
                }
                // Only echo, silence detection, noise removal and zero artifacts reach
                // MediaSessionMgr here; full screen, front camera, interception, session timers,
                // volume and timeout are only stored.
                MediaSessionMgr.defaultsSetVadEnabled(bVADEnabled);
                MediaSessionMgr.defaultsSetNoiseSuppEnabled(bNoiseSuppEnabled);

                MediaSessionMgr.defaultsSetVideoZeroArtifactsEnabled(dataBinding.swZeroDelay.isChecked());

            }
            mComputeConfiguration = false;
        }
        super.onPause();
    }

    /**
     * Walks the map and returns the first key whose constant is the same instance as value, or
     * null when none matches. With one label per constant, as init builds it, the result is
     * unique; e.g. the qvga constant yields "QVGA (320 x 240)".
     */
    protected String getLabel(tmedia_pref_video_size_t value, HashMap<String, tmedia_pref_video_size_t> hashMap) {
        for (Map.Entry<String, tmedia_pref_video_size_t> entry : hashMap.entrySet()) {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        return null;
    }

    /**
     * Same scan for strength constants; the labels come from resources, so the result depends on
     * the language in effect when init ran.
     */
    protected String getLabel(tmedia_qos_strength_t value, HashMap<String, tmedia_qos_strength_t> hashMap) {
        for (Map.Entry<String, tmedia_qos_strength_t> entry : hashMap.entrySet()) {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        return null;
    }

    /**
     * Same scan for type constants; a null value matches no entry and yields null.
     */
    protected String getLabel(tmedia_qos_stype_t value, HashMap<String, tmedia_qos_stype_t> hashMap) {
        for (Map.Entry<String, tmedia_qos_stype_t> entry : hashMap.entrySet()) {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_options;
    }
}
