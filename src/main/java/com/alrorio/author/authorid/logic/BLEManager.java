package com.alrorio.author.authorid.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public final class BLEManager {

    public static final int REQUEST_ENABLE_BT = 0x225;

    /**
     * Check if Bluetooth is enabled in device settings
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        try {
            return manager.getAdapter().isEnabled();
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Request enabling Bluetooth: via the "enable Bluetooth" intent on API 31+,
     * directly through the adapter otherwise
     */
    @SuppressLint("MissingPermission")
    public static void enableBluetooth(Activity activity) {
        // BLUETOOTH_CONNECT runtime permission is required to enable bluetooth on API 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            try {
                manager.getAdapter().enable();
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Returns whether the device is capable of working in
     * peripheral mode, i.e. supports multiple advertisements
     * and has a non-null BluetoothLeAdvertiser
     */
    public static boolean isPeripheralModeSupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean result = false;
        try {
            BluetoothAdapter adapter = manager.getAdapter();
            /* We want to ensure that the phone supports Multiple Advertisements.
             * If it doesn't, the AdvertiseCallback.onStartFailure() is called
             * with error code ADVERTISE_FAILED_FEATURE_UNSUPPORTED.
             */
            result = adapter.isMultipleAdvertisementSupported() &&
                    adapter.getBluetoothLeAdvertiser() != null;
        } catch (NullPointerException ignored) {
            /* getBluetoothLeAdvertiser() can throw NullPointerException if bluetooth is turned off
             * and we call this method before BT has a chance to properly shutdown with
             * ACTION_STATE_CHANGED broadcast action
             */
        }
        return result;
    }
}
