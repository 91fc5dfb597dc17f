package com.alrorio.author.authorid.tools;

/**
 * Provides a representation of various application's permissions in one place.
 */

public enum AppPermissions {
    /**
     * isAllPermissionsGranted checks every constant here. A constant with no case in
     * PermissionsManager counts as granted.
     */
    BLUETOOTH,
    NOTIFICATIONS
}
