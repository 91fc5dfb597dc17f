/*
 * Hosts one content fragment and picks it by ordered checks: Bluetooth permissions on API 31 and
 * above, then Bluetooth enabled, then peripheral mode support, and otherwise TagFragment. The
 * checks run in onResume, on each Bluetooth state broadcast while the activity is resumed, and
 * after permission and enable-Bluetooth results. currentFragment remembers the shown fragment, so
 * a repeat check does not replace a fragment of the same type.
 */
package com.alrorio.author.authorid.view;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.BLEManager;

import ui.fragment.BluetoothDisabledFragment;
import ui.fragment.NotSupportedFragment;
import ui.fragment.PermissionsNeededFragment;
import ui.fragment.TagFragment;
import permission.PermissionHelper;

public class TagActivity extends AppCompatActivity {

    /**
     * Starts null in every new activity instance, so the first updateContentFragment after
     * creation always commits a replace.
     */
    private Fragment currentFragment;

    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever the container holds; the commit runs asynchronously on the main
        // thread.
        transaction.replace(R.id.container_tag, fragment);
        transaction.commit();
    }

    /**
     * The first failing check decides the screen. Example: on API 31 with permissions granted and
     * Bluetooth off, BluetoothDisabledFragment is shown even if peripheral mode is unsupported.
     */
    private void updateContentFragment() {
        // Bluetooth permissions granted (starting from API 31)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!new PermissionHelper(this).hasAllPermissions(this)) {
                if (!(currentFragment instanceof PermissionsNeededFragment)) {
                    showFragment(new PermissionsNeededFragment());
                } else {
                    ((PermissionsNeededFragment)currentFragment).updatePermissionViews();
                }
                return;
            }
        }

        // Bluetooth given and on
        if (!BLEManager.isBluetoothEnabled(this)) {
            if (!(currentFragment instanceof BluetoothDisabledFragment)) {
                showFragment(new BluetoothDisabledFragment());
            }
            return;
        }

        // Bluetooth on but not supported
        if (!BLEManager.isPeripheralModeSupported(this)) {
            if (!(currentFragment instanceof NotSupportedFragment)) {
                showFragment(new NotSupportedFragment());
            }
            return;
        }

        // Bluetooth on, show tag view
        if (!(currentFragment instanceof TagFragment)) {
            showFragment(new TagFragment());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for REQUEST_ENABLE_BT re-evaluates the screen whatever resultCode says. Other
        // codes go to super.
        if(requestCode == BLEManager.REQUEST_ENABLE_BT) {
            updateContentFragment();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate so the theme applies when the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Clears the title so the toolbar set below shows no app title.
        setTitle(null);
        setContentView(R.layout.activity_tag);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver exists only while the activity
        // is resumed.
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only API 31 and above pass the result to PermissionHelper, but the screen is
            // re-evaluated at every API level.
            new PermissionHelper(this).onPermissionsResult(requestCode, permissions, grantResults);
        }

        updateContentFragment();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registering before the update below means a Bluetooth change right after the check
            // still triggers another update.
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        updateContentFragment();

        super.onResume();
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not inspected; every broadcast re-runs the full check chain.
            updateContentFragment();
        }
    };
}
