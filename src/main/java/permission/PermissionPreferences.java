/*
 * Stores, for each permission name, whether the app has already asked the user for it, in a
 * private SharedPreferences file. An absent key reads as true, meaning not asked yet.
 * setAlreadyAskedForPermission opens an editor, writes false, commits synchronously, then drops
 * the editor so the next write starts with a new one.
 */
package permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helping class to store Permissions state
 */
public class PermissionPreferences {
    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public PermissionPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("PermissionsPreferencesHelper_preferences", Context.MODE_PRIVATE);
    }

    private void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    private void ensureEditor() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
    }


    public boolean isFirstTimeAsking(String permission) {
        return sharedPreferences.getBoolean(permission, true);
    }

    public void setAlreadyAskedForPermission(String permission) {
        ensureEditor();
        editor.putBoolean(permission, false);
        commit();
    }
}
