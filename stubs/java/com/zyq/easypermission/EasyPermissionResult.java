// Stand-in for the EasyPermission library (com.zyq.easypermission): a small replacement on Android's own permission APIs.
package com.zyq.easypermission;

import android.util.Log;

import java.util.List;

/**
 * Outcome callbacks of one EasyPermission request; override the ones you need.
 */
public abstract class EasyPermissionResult {
    private static final String TAG = EasyPermissionResult.class.getCanonicalName();

    /**
     * Every permission asked for is held.
     */
    public void onPermissionsAccess(int requestCode) {
        Log.d(TAG, "onPermissionsAccess(" + requestCode + ")");
    }

    /**
     * The user refused denyList this time; asking again is still possible.
     */
    public void onPermissionsDismiss(int requestCode, List<String> denyList) {
        Log.d(TAG, "onPermissionsDismiss(" + requestCode + ", " + denyList + ")");
    }

    /**
     * Some of denyList were refused for good ("don't ask again"). Return true when handled here;
     * false lets the request open the app's settings if setAutoOpenAppDetails(true) was given.
     */
    public boolean onDismissAsk(int requestCode, List<String> denyList) {
        Log.d(TAG, "onDismissAsk(" + requestCode + ", " + denyList + ")");
        return false;
    }

    /**
     * The app's settings screen was opened for the user to grant the permissions there.
     */
    public void openAppDetails() {
        Log.d(TAG, "openAppDetails()");
    }
}
