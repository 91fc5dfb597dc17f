package com.alrorio.author.authorid.tools;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * A class responsible for managing the important Bluetooth and Notifications permissions.
 */
public class PermissionsManager {
    /**
     * Request codes for ActivityCompat.requestPermissions. handlePermissionsResult treats results
     * with either code the same way.
     */
    private final int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 123;
    private final int NOTIFICATIONS_PERMISSION_REQUEST_CODE = 234;
    private final PermissionsPreferencesHelper preferencesHelper;

    public PermissionsManager(Context context) {
        preferencesHelper = new PermissionsPreferencesHelper(context);
    }

    /**
     * Handles the result of the permissions dialog by remembering each permission as already asked for.
     *
     * @param permissions An array of permission names.
     */
    public void handlePermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        // Every permission shown in the dialog is marked as asked, whether it was granted or
        // denied. After that, shouldRequestPermission sends later attempts to the settings screen.
        for (String permission : permissions) {
            preferencesHelper.setAlreadyAskedForPermission(permission);
        }
    }

    /**
     * Checks whether all Bluetooth and Notifications permissions have been granted.
     */
    public boolean isAllPermissionsGranted(Context context) {
        boolean currentPermissionState = true;
        // There is no early exit, so every group is checked even after one has failed.
        for (AppPermissions permissions : AppPermissions.values()) {
            //We need to check if the current permission system is granted and return false if it isn't
            if (!isPermissionsGranted(permissions, context))
                currentPermissionState = false;
        }

        return currentPermissionState;
    }

    /**
     * Checks if should and will request a permission
     *
     * @param permissions is enum AppPermissions object for describe what permission needs to need.
     * @param context     is required to check for specific permissions in the permissions group.
     */
    public boolean shouldRequestPermission(AppPermissions permissions, Context context) {
        boolean shouldRequest = false;

        switch (permissions) {
            // Below S the group is empty and counts as granted, so this returns false. Only
            // BLUETOOTH_ADVERTISE is looked up because both Bluetooth permissions are requested,
            // and recorded, together.
            case BLUETOOTH:
                // We don't need to ask for permission if it was granted before,
                // otherwise it may only be requested if it was never asked for;
                // in that case the user needs to enable the permissions by himself
                if (isPermissionsGranted(permissions, context)) {
                    shouldRequest = false;
                } else {
                    //permission wasn't asked before, can request safely
                    shouldRequest = preferencesHelper.isFirstTimeAsking(Manifest.permission.BLUETOOTH_ADVERTISE);
                }

                break;

            // Below TIRAMISU the group is empty and counts as granted, so this returns false
            // there.
            case NOTIFICATIONS:
                // We don't need to ask for permission if it was granted before,
                // otherwise it may only be requested if it was never asked for;
                // in that case the user needs to enable the permissions by himself
                if (isPermissionsGranted(permissions, context)) {
                    shouldRequest = false;
                } else if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //permission wasn't asked before, can request safely
                    shouldRequest = preferencesHelper.isFirstTimeAsking(Manifest.permission.POST_NOTIFICATIONS);
                }
                break;

            default:
                break;

        }
        return shouldRequest;
    }

    /**
     * Requests permissions.
     *
     * @param permissions is enum AppPermissions object for describe what permission needs to need.
     * @param activity    is required to request permissions to current device with its version.
     */
    public void requestPermission(AppPermissions permissions, Activity activity) {
        switch (permissions) {
            case BLUETOOTH:
                ActivityCompat.requestPermissions(activity, permissionsInsideGroup(permissions), BLUETOOTH_PERMISSIONS_REQUEST_CODE);
                break;
            case NOTIFICATIONS:
                ActivityCompat.requestPermissions(activity, permissionsInsideGroup(permissions), NOTIFICATIONS_PERMISSION_REQUEST_CODE);
                break;

            default:
                break;
        }
    }

    /**
     * Checks if permissions for specific group were granted.
     *
     * @param permissions is enum AppPermissions object for describe what permission needs to need.
     * @param context     is required to check for specific permissions in the permissions group.
     */
    public boolean isPermissionsGranted(AppPermissions permissions, Context context) {
        String[] permissionsString = permissionsInsideGroup(permissions);

        boolean granted = true;

        // An empty group means the running API level has no runtime permission for it, so it
        // counts as granted.
        if (permissionsString.length == 0)
            return granted;

        for (String permission : permissionsString) {
            // One denied permission makes the whole group false, but the loop still checks the
            // rest.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        return granted;
    }

    /**
     * Returns a list of permissions depending on current version.
     *
     * @param permissions is enum AppPermissions object for describe what permission needs to need.
     */
    private String[] permissionsInsideGroup(AppPermissions permissions) {
        // This stays empty when no runtime permission applies: Bluetooth below S (31),
        // notifications below TIRAMISU (33).
        String[] permissionsString = new String[0];

        switch (permissions) {
            case BLUETOOTH:
                // Correct permissions for API >= S
                if (SDK_INT >= Build.VERSION_CODES.S) {
                    permissionsString = new String[]{
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT};
                    break;
                }

            // Below S the BLUETOOTH case has no break and falls into this one. TIRAMISU is later
            // than S, so this check also fails and the array stays empty.
            case NOTIFICATIONS:
                // Correct permissions for API >= TIRAMISU
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionsString = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                }

                break;

            default:
                break;
        }

        return permissionsString;
    }

}
