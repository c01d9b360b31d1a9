// Stand-in for the EasyPermission library (com.zyq.easypermission): a small replacement on Android's own permission APIs.
package com.zyq.easypermission;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Tracks the current activity (after init) and routes the system's answers back to the pending
 * EasyPermission requests, by request code.
 */
public class EasyPermissionHelper {
    private static final String TAG = EasyPermissionHelper.class.getCanonicalName();

    private static EasyPermissionHelper sInstance;

    private final SparseArray<EasyPermission> mRequests = new SparseArray<>();
    private final SparseArray<EasyPermission> mWaitingForSettings = new SparseArray<>();
    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);

    public static synchronized EasyPermissionHelper getInstance() {
        if (sInstance == null) {
            sInstance = new EasyPermissionHelper();
        }
        return sInstance;
    }

    public void init(Application application) {
        Log.d(TAG, "init()");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.v(TAG, "onActivityPaused(), " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.v(TAG, "onActivityStopped(), " + activity.getLocalClassName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.v(TAG, "onActivitySaveInstanceState(), " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mTopActivity.get() == activity) {
                    mTopActivity = new WeakReference<>(null);
                }
            }
        });
    }

    Activity getTopActivity() {
        return mTopActivity.get();
    }

    void addRequest(EasyPermission request) {
        mRequests.put(request.getRequestCode(), request);
    }

    /**
     * Call from Activity.onRequestPermissionsResult: reports onPermissionsAccess when all asked
     * permissions are now held; otherwise onDismissAsk when some were refused for good (opening the
     * app's settings if it returns false and the request allows it), else onPermissionsDismiss.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        final EasyPermission request = mRequests.get(requestCode);
        if (request == null) {
            return;
        }
        mRequests.remove(requestCode);
        final EasyPermissionResult result = request.getResult();
        final List<String> denied = request.deniedOf(request.getPerms());
        Log.d(TAG, "onRequestPermissionsResult(" + requestCode + "), denied " + denied);
        if (denied.isEmpty()) {
            result.onPermissionsAccess(requestCode);
            return;
        }
        boolean refusedForGood = false;
        for (String perm : denied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                refusedForGood = true;
                break;
            }
        }
        if (!refusedForGood) {
            result.onPermissionsDismiss(requestCode, denied);
            return;
        }
        if (!result.onDismissAsk(requestCode, denied) && request.isAutoOpenAppDetails()) {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            mWaitingForSettings.put(requestCode, request);
            activity.startActivityForResult(intent, requestCode);
            result.openAppDetails();
        }
    }

    /**
     * Call from Activity.onActivityResult: on return from the app's settings, reports
     * onPermissionsAccess or onPermissionsDismiss for what is held now.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final EasyPermission request = mWaitingForSettings.get(requestCode);
        if (request == null) {
            return;
        }
        mWaitingForSettings.remove(requestCode);
        final List<String> denied = request.deniedOf(request.getPerms());
        Log.d(TAG, "onActivityResult(" + requestCode + "), back from settings, denied " + denied);
        if (denied.isEmpty()) {
            request.getResult().onPermissionsAccess(requestCode);
        } else {
            request.getResult().onPermissionsDismiss(requestCode, denied);
        }
    }
}
