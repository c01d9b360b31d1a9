/*
 * Reads a UTF-8 text file from the activity's assets line by line and shows it as the message of a
 * non-cancelable two-button AlertDialog built on that activity.
 */
package com.nordalix.sydroid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.nordalix.sydroid.Engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.doubango.ngn.utils.NgnConfigurationEntry;

/**
 * Shows a text file from assets in a dialog.
 */
public class ShowText {
    private static final String TAG = ShowText.class.getCanonicalName();

    /**
     * The notice can only be closed by a choice. Agreeing stores PRIVACY_VALUE so it is not shown
     * again; declining closes every screen of the app.
     */
    public void showPrivacy(String fileName, String title, Activity activity) {
        // The asset is read synchronously on the caller's thread before the dialog is built.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(readAsset(activity, fileName))
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    Engine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PRIVACY_VALUE, true);
                    // The commit is what persists the putBoolean; without it the agreement would
                    // not be written to configuration.
                    Engine.getInstance().getConfigurationService().commit();
                })
                .setNegativeButton("不同意", (dialog, which) -> activity.finishAffinity())
                .show();
    }

    private String readAsset(Activity activity, String fileName) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(activity.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line breaks, so each line gets '\n' back and the text ends
                // with one trailing newline.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing or unreadable asset is only logged; the dialog then shows whatever was
            // read, possibly nothing.
            Log.e(TAG, "readAsset()," + fileName + "," + e);
        }
        return text.toString();
    }
}
