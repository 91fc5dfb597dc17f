/*
 * Maps each PermissionType to the Android runtime permissions it needs on the running SDK level,
 * checks whether they are granted, requests them from an Activity, and records in
 * PermissionPreferences which permissions the user has already been asked for.
 * shouldRequestPermission reads that record, so a caller can choose between showing the system
 * dialog and doing something else. onPermissionsResult must receive the request result for the
 * record to be updated. A type that needs no permission on the running SDK level counts as
 * granted.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helper class to showing and request permissions
 */
public class PermissionHelper {
    private final PermissionPreferences preferences;

    private final int bluetoothRequestCode = 123;
    private final int notificationRequestCode = 234;

    public PermissionHelper(Context context) {
        preferences = new PermissionPreferences(context);
    }

    private String[] permissionsFor(PermissionType permissionType) {
        String[] result = new String[0];

        // Below S, BLUETOOTH falls through into the NOTIFICATIONS case. That check also fails,
        // because TIRAMISU comes later than S, so both types give the empty array on older
        // releases.
        switch (permissionType) {
            case BLUETOOTH:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT};
                }

            case NOTIFICATIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{android.Manifest.permission.POST_NOTIFICATIONS};
                }
                break;
        }
        return result;
    }

    /**
     * requestCode and grantResults are ignored: every permission in the result is marked as asked,
     * whether it was granted or denied.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permission : permissions) {
            preferences.setAlreadyAskedForPermission(permission);
        }
    }

    public boolean hasAllPermissions(Context context) {
        for (PermissionType permissionType : PermissionType.values()) {
            if (!hasPermission(permissionType, context)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasPermission(PermissionType permissionType, Context context) {
        String[] permissions = permissionsFor(permissionType);

        if (permissions.length == 0) {
            return true;
        }

        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            // The check comes before the && on purpose, so checkSelfPermission runs for every
            // permission even after one is denied.
            allPermissionsGranted = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) && allPermissionsGranted;
        }

        return allPermissionsGranted;
    }

    public void requestPermission(PermissionType permissionType, Activity mainActivity) {
        switch (permissionType) {
            case BLUETOOTH:
                // Each type has its own request code, which Android passes back with the result so
                // the caller can tell the two requests apart.
                ActivityCompat.requestPermissions(mainActivity, permissionsFor(permissionType), bluetoothRequestCode);
                break;
            case NOTIFICATIONS:
                ActivityCompat.requestPermissions(mainActivity, permissionsFor(permissionType), notificationRequestCode);
                break;
        }
    }

    public boolean shouldRequestPermission(PermissionType permissionType, Context context) {

        switch (permissionType) {
            case BLUETOOTH:
                if (hasPermission(permissionType, context)) {
                    return false;
                } else {
                    // Only BLUETOOTH_ADVERTISE is used as the key for whether the user was asked,
                    // even though the request covers BLUETOOTH_CONNECT as well.
                    return preferences.isFirstTimeAsking(android.Manifest.permission.BLUETOOTH_ADVERTISE);
                }
            case NOTIFICATIONS:
                if (hasPermission(permissionType, context)) {
                    return false;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return preferences.isFirstTimeAsking(android.Manifest.permission.POST_NOTIFICATIONS);
                }
                return false;
            default:
                return false;
        }
    }
}
