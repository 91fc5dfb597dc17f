package permission;

/**
 * Permission types that present on the app
 */

public enum PermissionType {
    /**
     * A value with no case in permissionsFor counts as always granted.
     */
    BLUETOOTH,
    NOTIFICATIONS
}
