package com.pritatix.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

/**
 * Runtime permissions by request code: the code is the index into PERMISSIONS and comes back as
 * the request code of onRequestPermissionsResult.
 */
public class PermissionUtil {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
    };

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    public interface PermissionDenied {
        boolean onPermissionDenied(int requestCode);
    }

    /**
     * Already granted: grant is told at once. Denied before: message explains why before the
     * system asks again, and backing out of it tells denied. Otherwise the system asks.
     */
    public static void requestPermission(final Activity activity, final int requestCode, String message, int theme,
                                         PermissionGrant grant, final PermissionDenied denied) {
        if (activity == null || requestCode < 0 || requestCode >= PERMISSIONS.length) {
            return;
        }
        final String permission = PERMISSIONS[requestCode];
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
            return;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(activity, theme)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            denied.onPermissionDenied(requestCode);
                        }
                    })
                    .show();
            return;
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
    }
}
