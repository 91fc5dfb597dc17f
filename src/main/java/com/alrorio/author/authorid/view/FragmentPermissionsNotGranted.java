/*
 * Lists the permissions the app still needs as PermissionView rows: Bluetooth always, and
 * notifications only on Android 13 and later. Each row's action is enabled only while its
 * permission group is not fully granted. Tapping an action asks PermissionsManager whether a
 * system prompt may still be shown. If so it requests the group; otherwise it opens this app's
 * system settings page so the user can grant it by hand. updateSelfState is public, so callers can
 * refresh the rows after a grant result.
 */
package com.alrorio.author.authorid.view;

import static android.os.Build.VERSION.SDK_INT;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.tools.AppPermissions;
import com.alrorio.author.authorid.tools.PermissionsManager;

public class FragmentPermissionsNotGranted extends Fragment {
    /**
     * Both view fields stay null until onViewCreated. notificationPermissionView stays null below
     * Android 13, and updateSelfState checks for that.
     */
    protected PermissionView bluetoothPermissionView;
    protected PermissionView notificationPermissionView;
    private PermissionsManager permissionsManager;

    public FragmentPermissionsNotGranted() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // requireContext works here because onCreate runs after the fragment is attached.
        permissionsManager = new PermissionsManager(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_needed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupBluetoothPermissionView(view);
        setupNotificationPermissionView(view);
        // This must run after both setup calls, because it reads the fields they assign.
        updateSelfState();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_add).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks both Bluetooth and notification permissions to manipulate with the state of the current user interface items.
     */
    public void updateSelfState() {
        if (bluetoothPermissionView != null) {
            boolean permissionsGranted = permissionsManager.isPermissionsGranted(AppPermissions.BLUETOOTH, requireContext());
            //set action enabled and if permissions were granted set the action as disabled.
            bluetoothPermissionView.setActionEnabled(!permissionsGranted);
        }

        if (notificationPermissionView != null) {
            boolean permissionsGranted = permissionsManager.isPermissionsGranted(AppPermissions.NOTIFICATIONS, requireContext());
            //set action enabled and if permissions were granted set the action as disabled.
            notificationPermissionView.setActionEnabled(!permissionsGranted);
        }
    }

    private void setupBluetoothPermissionView(View view) {
        PermissionView bluetoothPermissionView = view.findViewById(R.id.bluetooth_permission_view);

        bluetoothPermissionView.setVisibility(View.VISIBLE);
        bluetoothPermissionView.setActionClickListener(permissionsView -> handleBluetoothEnabling());

        this.bluetoothPermissionView = bluetoothPermissionView;
    }

    private void setupNotificationPermissionView(View view) {
        PermissionView notificationPermissionView = view.findViewById(R.id.notification_permission_view);

        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU. Below that, the row is
        // hidden and the field is left null so updateSelfState skips it.
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionView.setVisibility(View.VISIBLE);
            notificationPermissionView.setActionClickListener(permissionsView -> handleNotificationsEnabling());
            this.notificationPermissionView = notificationPermissionView;
        } else {
            notificationPermissionView.setVisibility(View.GONE);
        }
    }

    private void handleBluetoothEnabling() {
        // shouldRequestPermission is false once this permission was recorded as asked for. In that
        // case the settings page is opened instead of the system dialog.
        if (permissionsManager.shouldRequestPermission(AppPermissions.BLUETOOTH, requireContext())) {
            permissionsManager.requestPermission(AppPermissions.BLUETOOTH, requireActivity());
        } else {
            openAppPermissionsSettings();
        }
    }

    private void handleNotificationsEnabling() {
        if (permissionsManager.shouldRequestPermission(AppPermissions.NOTIFICATIONS, requireContext())) {
            permissionsManager.requestPermission(AppPermissions.NOTIFICATIONS, requireActivity());
        } else {
            openAppPermissionsSettings();
        }
    }

    private void openAppPermissionsSettings() {
        // The package URI points the app details screen at this app. FLAG_ACTIVITY_NEW_TASK starts
        // that screen in a new task.
        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
