/*
 * Keeps one shared instance that turns a requested mode into an advertised BLE service UUID backed
 * by a GATT server holding a matching primary service. init() must succeed first: it caches the
 * Bluetooth manager, adapter, advertise settings and advertiser, and leaves the object
 * uninitialized when Bluetooth is missing, off or lacks multiple-advertisement support.
 * startAdvertising() tears down the previous advertisement when the mode changes, opens the GATT
 * server on first use, swaps in the new mode's service and starts advertising its UUID.
 * stopAdvertising() halts advertising, cancels LE connections and closes the server, and every
 * call shares mMode, gattServer and the cached Bluetooth objects.
 */
package com.alrorio.author.authorid.logic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import permission.CrashReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages Bluetooth services.
 * Needed to broadcast our UUID in various modes.
 */
public class BeaconLogic {

    private static final String TAG = BeaconLogic.class.getSimpleName();
    private static final boolean DEBUG_DEVICE_NAME = false;
    // For logging Bluetooth states
    private static final Map<Integer, String> btAdapterStates = new HashMap<Integer, String>();

    static {
        // Only these four adapter states have names; any other state looked up when the GATT
        // server fails to open appears as null in the report message.
        btAdapterStates.put(BluetoothAdapter.STATE_OFF, "off");
        btAdapterStates.put(BluetoothAdapter.STATE_ON, "on");
        btAdapterStates.put(BluetoothAdapter.STATE_TURNING_ON, "turning on");
        btAdapterStates.put(BluetoothAdapter.STATE_TURNING_OFF, "turning off");
    }

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares the same mode, server and Bluetooth objects.
     */
    @SuppressLint("StaticFieldLeak")
    private static BeaconLogic instance = new BeaconLogic();

    private BeaconLogic() {
        Log.d(TAG, "BeaconLogic()");
    }

    public static BeaconLogic getInstance() {
        return instance;
    }

    /**
     * NORMAL, PAIRING, CONFIG_DISCONNECT and FULL_DISCONNECT each select one of the four service
     * UUIDs below in startAdvertising; OFF advertises nothing.
     */
    public enum MODE {
        NORMAL,
        PAIRING,
        CONFIG_DISCONNECT,
        FULL_DISCONNECT,
        OFF;
    }

    // Normal: 85750003-3AFA-4A22-B272-66E9AA1D5326
    private static final String ServiceUUIDString = "85750003-3AFA-4A22-B272-66E9AA1D5326";
    // Pairing: 85750004-3AFA-4A22-B272-66E9AA1D5326
    private static final String ServiceAddUUIDString = "85750004-3AFA-4A22-B272-66E9AA1D5326";
    // Config Disconnect: 85750005-3AFA-4A22-B272-66E9AA1D5326
    private static final String ServiceConfigDisconnectUUIDString = "85750005-3AFA-4A22-B272-66E9AA1D5326";
    // Full Disconnect: 85750007-3AFA-4A22-B272-66E9AA1D5326
    private static final String ServiceFullDisconnectUUIDString = "85750007-3AFA-4A22-B272-66E9AA1D5326";

    private Boolean initialized = false;
    // Currently advertised mode
    private MODE mMode = BeaconLogic.MODE.OFF;
    private UUID serviceUUID = UUID.fromString(ServiceUUIDString);
    private UUID serviceAddUUID = UUID.fromString(ServiceAddUUIDString);
    private UUID serviceConfigDisconnectUUID = UUID.fromString(ServiceConfigDisconnectUUIDString);
    private UUID serviceFullDisconnectUUID = UUID.fromString(ServiceFullDisconnectUUIDString);
    private BluetoothAdapter btAdapter;
    private BluetoothManager btManager;
    private AdvertiseSettings settings;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattServer gattServer;

    /**
     * Initialize the Beacon object; must be called before startAdvertising()
     *
     * @param ctx Context
     * @returns bool value indicating whether init() succeeded or not
     */
    public boolean init(Context ctx) {
        // Set first and reset to false on each failure path, so it stays true only when init()
        // returns true.
        initialized = true;
        btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        try {
            // A null manager from getSystemService surfaces here as a NullPointerException and
            // counts as a failed init.
            btAdapter = btManager.getAdapter();
        } catch (NullPointerException ignored) {
            initialized = false;
            return false;
        }

        // Each of these failures leaves initialized false, which makes later startAdvertising and
        // stopAdvertising calls return early.
        if (btAdapter == null || !btAdapter.isEnabled() ||
                !btAdapter.isMultipleAdvertisementSupported()) {
            initialized = false;
            return false;
        }

        // Connectable advertising lets centrals reach the GATT server; a timeout of 0 keeps
        // advertising running until stopAdvertising is called.
        settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .setTimeout(0)
                .build();

        advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MODE mode() {
        return mMode;
    }

    /**
     * Start advertising the service UUID of the given mode via Bluetooth
     *
     * @param ctx  Context
     * @param mode the requested mode of the advertisement
     */
    @SuppressLint("MissingPermission")
    public void startAdvertising(Context ctx, MODE mode) {
        Log.i(TAG, "startAdvertising");

        if (!initialized) {
            Log.i(TAG, "startAdvertising: not initialised");
            return;
        }

        if (!btAdapter.isEnabled()) {
            Log.i(TAG, "startAdvertising: adapter disabled");
            return;
        }

        Log.i(TAG, String.format("startAdvertising: Old mode = %s; New mode = %s", mMode.toString(), mode.toString()));

        UUID uuid;
        // Example: advertising NORMAL and asked for PAIRING, the old advertisement and server are
        // torn down first; asked for NORMAL again, nothing is stopped, the open server is reused
        // and only its service is replaced.
        if (mMode != mode || mode == MODE.OFF) {
            stopAdvertising();
        }
        // Assigned after the stop because stopAdvertising resets mMode to OFF.
        mMode = mode;
        if (mMode == MODE.NORMAL) {
            uuid = serviceUUID;
        } else if (mode == MODE.PAIRING) {
            uuid = serviceAddUUID;
        } else if (mode == MODE.CONFIG_DISCONNECT) {
            uuid = serviceConfigDisconnectUUID;
        } else if (mode == MODE.FULL_DISCONNECT) {
            uuid = serviceFullDisconnectUUID;
        } else {
            // With OFF the stop above has already run, so the mode stays OFF and no server is
            // opened.
            return; // OFF: nothing to advertise
        }

        ParcelUuid pUuid = new ParcelUuid(uuid);
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(pUuid).build();
        serviceUUID = UUID.fromString(ServiceUUIDString);

        // The server is opened lazily and kept open across same-mode calls until stopAdvertising
        // closes it and nulls this field.
        if (gattServer == null) {
            gattServer = btManager.openGattServer(ctx, gattServerCallback);
            // On failure the report carries the adapter state, its discovery flag and the phone
            // model; mMode already holds the requested mode although nothing is advertised.
            if (gattServer == null) {
                int state = btAdapter.getState();
                String stateName = btAdapterStates.get(state);
                String msg = "Gatt server init failed, Bluetooth Adapter state is " + stateName
                        + ", it is discovering: " + btAdapter.isDiscovering() +
                        ". Phone info " + Build.MANUFACTURER + " " + Build.MODEL;
                CrashReporter.reportException(new IllegalStateException(msg));
                return;
            }
        }
        // Clearing first means the server exposes only the current mode's service, never one left
        // from an earlier call.
        gattServer.clearServices();
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattServer.addService(service);
        // The same callback object is passed to stopAdvertising, which uses it to identify this
        // advertisement.
        advertiser.startAdvertising(settings, data, advertisingCallback);
    }

    /**
     * Stop broadcasting
     */
    @SuppressLint("MissingPermission")
    public void stopAdvertising() {
        Log.i(TAG, "stopAdvertising");
        // Reset before the early returns, so any call leaves the mode OFF even when Bluetooth is
        // uninitialized or disabled.
        mMode = BeaconLogic.MODE.OFF;
        if (!initialized) {
            return;
        }
        if (!btAdapter.isEnabled()) {
            return;
        }

        // An IllegalStateException from the advertiser is ignored so that the GATT teardown below
        // still runs.
        try {
            advertiser.stopAdvertising(advertisingCallback);
        } catch (IllegalStateException ignored) {
        }

        // Connections are cancelled while the server is still open, since cancelConnection is
        // called on the server itself.
        if (gattServer != null) {
            disconnectFromDevices();
        }

        if (gattServer != null) {
            try {
                gattServer.clearServices();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            gattServer.close();
            gattServer = null;
        }
    }


    @SuppressLint("MissingPermission")
    private void disconnectFromDevices() {
        // Devices whose type is LE have their connection cancelled; devices of any other type in
        // this list stay connected.
        List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : connectedDevices) {
            int deviceType = device.getType();
            // We should kill LE connections
            if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                gattServer.cancelConnection(device);
                Log.d(TAG, "Disconnecting: " + device.getAddress());
            }
        }
    }

    // Service callbacks

    private AdvertiseCallback advertisingCallback = new AdvertiseCallback() {
        // Both callbacks only log; a start failure does not change mMode or trigger a retry.
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i("BLE", "Advertising started! ");
            super.onStartSuccess(settingsInEffect);
        }

        public void onStartFailure(int errorCode) {
            Log.i("BLE", "Advertising onStartFailure: " + errorCode);
            super.onStartFailure(errorCode);
        }
    };

    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        // newState is mapped to a name just for the log line, with unknown values shown as "n/a";
        // connection state is not tracked anywhere.
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            String stateStr = "n/a";
            if (newState == BluetoothProfile.STATE_CONNECTED) stateStr = "STATE_CONNECTED";
            else if (newState == BluetoothProfile.STATE_CONNECTING) stateStr = "STATE_CONNECTING";
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) stateStr = "STATE_DISCONNECTED";
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) stateStr = "STATE_DISCONNECTING";

            Log.d(TAG, String.format("onConnectionStateChange: state = %s; status = %d",
                    stateStr, status));
            super.onConnectionStateChange(device, status, newState);
        }
    };
}
