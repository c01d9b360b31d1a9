// Stand-in for the EasyPermission library (com.zyq.easypermission): a small replacement on Android's own permission APIs.
package com.zyq.easypermission.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class EasyFloatWindowTool {
    private static final String TAG = EasyFloatWindowTool.class.getCanonicalName();

    /**
     * True when the app may draw over other apps.
     */
    public static boolean isFloatWindowEnabled(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the app's "draw over other apps" settings.
     */
    public static void gotoAppSettings(Context context) {
        Log.d(TAG, "gotoAppSettings()");
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
