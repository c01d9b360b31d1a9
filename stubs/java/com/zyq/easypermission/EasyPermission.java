// Stand-in for the EasyPermission library (com.zyq.easypermission): a small replacement on Android's own permission APIs.
package com.zyq.easypermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * One permission check or request, built fluently:
 * EasyPermission.build().mRequestCode(..).mPerms(..).mResult(..).requestPermission().
 * Without mContext the activity EasyPermissionHelper tracks is used.
 */
public class EasyPermission {
    private static final String TAG = EasyPermission.class.getCanonicalName();

    private Context mContext;
    private int mRequestCode;
    private String[] mPerms = new String[0];
    private boolean mAutoOpenAppDetails;
    private EasyPermissionResult mResult = new EasyPermissionResult() {
    };

    public static EasyPermission build() {
        return new EasyPermission();
    }

    public EasyPermission mContext(Context context) {
        mContext = context;
        return this;
    }

    public EasyPermission mRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public EasyPermission mPerms(String... perms) {
        mPerms = perms;
        return this;
    }

    public EasyPermission setAutoOpenAppDetails(boolean autoOpenAppDetails) {
        mAutoOpenAppDetails = autoOpenAppDetails;
        return this;
    }

    public EasyPermission mResult(EasyPermissionResult result) {
        mResult = result;
        return this;
    }

    /**
     * True when every one of perms is granted.
     */
    public boolean hasPermission(String... perms) {
        return deniedOf(perms).isEmpty();
    }

    /**
     * Reports onPermissionsAccess at once when all of mPerms are held, else asks for the missing
     * ones; the answer arrives through EasyPermissionHelper.onRequestPermissionsResult.
     */
    public void requestPermission() {
        final List<String> denied = deniedOf(mPerms);
        if (denied.isEmpty()) {
            Log.d(TAG, "requestPermission(" + mRequestCode + "): all granted");
            mResult.onPermissionsAccess(mRequestCode);
            return;
        }
        final Context context = getContext();
        if (!(context instanceof Activity)) {
            Log.e(TAG, "requestPermission(" + mRequestCode + "): no activity to ask from, denied " + denied);
            mResult.onPermissionsDismiss(mRequestCode, denied);
            return;
        }
        Log.d(TAG, "requestPermission(" + mRequestCode + "): asking for " + denied);
        EasyPermissionHelper.getInstance().addRequest(this);
        ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), mRequestCode);
    }

    Context getContext() {
        return mContext != null ? mContext : EasyPermissionHelper.getInstance().getTopActivity();
    }

    int getRequestCode() {
        return mRequestCode;
    }

    String[] getPerms() {
        return mPerms;
    }

    boolean isAutoOpenAppDetails() {
        return mAutoOpenAppDetails;
    }

    EasyPermissionResult getResult() {
        return mResult;
    }

    List<String> deniedOf(String... perms) {
        final List<String> denied = new ArrayList<>();
        final Context context = getContext();
        for (String perm : perms) {
            if (context == null || ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                denied.add(perm);
            }
        }
        return denied;
    }
}
