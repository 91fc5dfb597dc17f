/*
 * Shows one row for each permission group and lets the user grant each one from its row. A tap
 * asks PermissionHelper whether the system dialog should be shown; if so, it requests the
 * permission, otherwise it opens the app's page in system settings. The notification row is shown
 * and wired only on TIRAMISU and later. updatePermissionViews disables a wired row's action once
 * its permissions are granted. permissionHelper is created in onCreate, before any view callback
 * uses it.
 */
package ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.view.PermissionView;

import permission.PermissionHelper;
import permission.PermissionType;

public class PermissionsNeededFragment extends Fragment {

    protected PermissionView bluetoothPermissionView;
    protected PermissionView notificationPermissionView;

    private PermissionHelper permissionHelper;

    private void requestBluetoothPermission() {
        if (permissionHelper.shouldRequestPermission(PermissionType.BLUETOOTH, requireContext())) {
            permissionHelper.requestPermission(PermissionType.BLUETOOTH, requireActivity());
        } else {
            // shouldRequestPermission returns false when the permission is already granted or the
            // user was asked before; in that case the settings page opens instead of the dialog.
            openAppSettings();
        }
    }

    private void requestNotificationPermission() {
        if (permissionHelper.shouldRequestPermission(PermissionType.NOTIFICATIONS, requireContext())) {
            permissionHelper.requestPermission(PermissionType.NOTIFICATIONS, requireActivity());
        } else {
            openAppSettings();
        }
    }

    private void onBluetoothClick(View view) {
        requestBluetoothPermission();
    }

    private void onNotificationClick(View view) {
        requestNotificationPermission();
    }

    private void openAppSettings() {
        // The package: URI picks this app's own details page; NEW_TASK starts settings in a
        // separate task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setupBluetoothView(View view) {
        PermissionView bluetoothPermissionView = view.findViewById(R.id.bluetooth_permission_view);
        bluetoothPermissionView.setVisibility(View.VISIBLE);
        bluetoothPermissionView.setActionClickListener(this::onBluetoothClick);
        // The field is assigned only once the row is wired, and updatePermissionViews skips any
        // row whose field is still null.
        this.bluetoothPermissionView = bluetoothPermissionView;
    }

    private void setupNotificationView(View view) {
        PermissionView notificationPermissionView = view.findViewById(R.id.notification_permission_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionView.setVisibility(View.VISIBLE);
            notificationPermissionView.setActionClickListener(this::onNotificationClick);
            // Below TIRAMISU this field stays null, so the hidden row is never updated.
            this.notificationPermissionView = notificationPermissionView;
        } else {
            notificationPermissionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // requireContext works here because a fragment is already attached by the time onCreate
        // runs.
        permissionHelper = new PermissionHelper(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_needed, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBluetoothView(view);
        setupNotificationView(view);
        // The setup calls must come first, because updatePermissionViews touches only the rows
        // whose fields they assigned.
        updatePermissionViews();
    }

    /**
     * A row's action stays enabled while its permissions are missing and is disabled once they are
     * granted. On a device below S, BLUETOOTH needs no permissions, so its action is disabled.
     */
    public void updatePermissionViews() {
        if (bluetoothPermissionView != null) {
            boolean bluetoothPermissionGranted = permissionHelper.hasPermission(PermissionType.BLUETOOTH, requireContext());
            bluetoothPermissionView.setActionEnabled(!bluetoothPermissionGranted);
        }
        if (notificationPermissionView != null) {
            boolean notificationPermissionGranted = permissionHelper.hasPermission(PermissionType.NOTIFICATIONS, requireContext());
            notificationPermissionView.setActionEnabled(!notificationPermissionGranted);
        }
    }
}
