/*
 * Records which runtime permissions have already been requested, in a private SharedPreferences
 * file keyed by permission name. A missing key reads as true in isFirstTimeAsking, and
 * setAlreadyAskedForPermission stores false through an editor that is created, committed and
 * cleared within each call.
 */
package com.alrorio.author.authorid.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class for dealing with shared preferences mostly permission related.
 */

public class PermissionsPreferencesHelper {
    public static final String DEFAULT_PREFERENCES = "PermissionsPreferencesHelper_preferences";

    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public PermissionsPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setAlreadyAskedForPermission(String permission) {
        startEditing();
        // Storing false marks the permission as asked, and nothing in this class ever sets it back
        // to true.
        editor.putBoolean(permission, false);
        commitEditing();
    }

    public boolean isFirstTimeAsking(String permission) {
        return sharedPreferences.getBoolean(permission, true);
    }

    private void startEditing() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
    }

    private void commitEditing() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
