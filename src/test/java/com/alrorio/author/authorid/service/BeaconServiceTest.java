/*
 * Drives BeaconService through start commands and broadcasts under Robolectric, checking the mode
 * BeaconLogic ends in, the service UUID it advertises, the foreground notification and when the
 * service stops itself. Each test runs with the adapter on and all permissions granted, sends
 * actions through command, delivers broadcasts through broadcast and moves the main looper clock
 * with waitSeconds to reach delayed stops. The service controller is created by the first command
 * of a test and reused for every later one.
 */
package com.alrorio.author.authorid.service;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.BeaconLogic;
import com.alrorio.author.authorid.view.TagActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    /**
     * One advertised service UUID per mode; ParcelUuid compares the parsed value, so the uppercase
     * text still equals what is advertised.
     */
    private static final ParcelUuid NORMAL = ParcelUuid.fromString("85750003-3AFA-4A22-B272-66E9AA1D5326");
    private static final ParcelUuid PAIRING = ParcelUuid.fromString("85750004-3AFA-4A22-B272-66E9AA1D5326");
    private static final ParcelUuid CONFIG_DISCONNECT = ParcelUuid.fromString("85750005-3AFA-4A22-B272-66E9AA1D5326");
    private static final ParcelUuid FULL_DISCONNECT = ParcelUuid.fromString("85750007-3AFA-4A22-B272-66E9AA1D5326");
    /**
     * Broadcast action for requests from the config app, and the permission a sender must hold to
     * be heard.
     */
    private static final String CONFIG = "com.alrorio.author.authorid.config";
    private static final String CONFIG_PERMISSION = "com.alrorio.author.authorid.permission.CONFIG";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<BeaconService> service;
    /**
     * Raised before each command, so every start gets a new, growing id as it would from the
     * system.
     */
    private int startId;

    @Before
    public void setUp() {
        // BeaconLogic is a process-wide singleton: drop the adapter and mode an earlier test left
        BeaconLogic.getInstance().stopAdvertising();
        BeaconLogic.getInstance().init(app);
        // Granted in every test, so the service holds the advertise, connect and notification
        // permissions for each command.
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, POST_NOTIFICATIONS);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Only a service still reported running is destroyed, which unregisters its receivers
        // before the next test, as the last test checks.
        if (BeaconService.isServiceRunning()) {
            service.destroy();
        }
    }

    private void command(String action) {
        Intent intent = BeaconService.createIntent(app, action);
        // The first action both creates the service and is delivered, so onCreate runs exactly
        // once per test.
        if (service == null) {
            service = Robolectric.buildService(BeaconService.class, intent).create();
        }
        // Each delivery goes through onStartCommand with flags 0 and the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void broadcast(Intent intent) {
        // Delivery is queued on the main looper; idling runs the receivers before the caller
        // asserts.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitSeconds(int seconds) {
        // Advances the paused main looper clock, running every delayed task due within that span,
        // such as the service's delayed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static BeaconLogic.MODE mode() {
        return BeaconLogic.getInstance().mode();
    }

    private ParcelUuid advertised() {
        // First service UUID of the last advertisement; it throws if nothing was advertised.
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0);
    }

    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under the foreground id, which reflects later updates such as
        // the Bluetooth-off text.
        return shadowOf(manager).getNotification(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }

    private void assertNotification(Notification notification, int text, int icon) {
        assertEquals(app.getString(text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void startNormalRunsInForegroundAndAdvertisesNormal() {
        command(Constants.ACTION.ACTION_START_SERVICE_NORMAL);

        assertEquals(222, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        String appName = app.getString(R.string.app_name);
        assertEquals(appName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotification(notification, R.string.beacon_service_notify_tag_activated, R.mipmap.ic_notification_on);
        // Ongoing means the user cannot swipe the notification away while the tag runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens TagActivity.
        assertEquals(TagActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(appName, manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(BeaconLogic.MODE.NORMAL, mode());
        assertEquals(NORMAL, advertised());
    }

    @Test
    public void startPairingStopsEarlierAdvertisingAndAdvertisesPairing() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A connected LE device on the GATT profile gives the mode switch below a connection to
        // cancel.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        command(Constants.ACTION.ACTION_START_SERVICE_NORMAL);
        // The server opened for NORMAL, read before the pairing command replaces it.
        BluetoothGattServer normalServer = ReflectionHelpers.getField(BeaconLogic.getInstance(), "gattServer");

        command(Constants.ACTION.ACTION_START_SERVICE_BONDING);
        // Switching mode cancels the connection and closes the old server before pairing is
        // advertised.
        assertTrue(shadowOf(normalServer).isConnectionCancelled(device));
        assertTrue(shadowOf(normalServer).isClosed());
        assertEquals(BeaconLogic.MODE.PAIRING, mode());
        assertEquals(PAIRING, advertised());
    }

    /**
     * Traces the 10-second delayed stop: a NORMAL start at 5 s cancels it, so at 15 s the service
     * still runs in NORMAL; with Bluetooth off no stop comes within 10 s; with it back on, nothing
     * happens at 9 s and the stop lands at exactly 10 s, ending in OFF.
     */
    @Test
    public void stopDisconnectAdvertisesThenStopsAfterTenSecondsWithBluetoothOn() {
        command(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        assertEquals(BeaconLogic.MODE.FULL_DISCONNECT, mode());
        assertEquals(FULL_DISCONNECT, advertised());
        waitSeconds(5);
        command(Constants.ACTION.ACTION_START_SERVICE_NORMAL);
        waitSeconds(10);
        assertFalse(stopped());
        assertEquals(BeaconLogic.MODE.NORMAL, mode());

        command(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        shadowOf(adapter).setEnabled(false);
        waitSeconds(10);
        assertFalse(stopped());

        shadowOf(adapter).setEnabled(true);
        command(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        waitSeconds(9);
        assertFalse(stopped());
        waitSeconds(1);
        assertTrue(stopped());
        assertEquals(BeaconLogic.MODE.OFF, mode());
    }

    @Test
    public void stopImmediatelyStopsAtOnceAndUnknownActionOnlyCancelsDelayedStop() {
        command(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        // An action the service does not know cancels the pending stop yet leaves the
        // FULL_DISCONNECT advertising in place.
        command("com.alrorio.author.authorid.service.action.unknown");
        waitSeconds(10);
        assertFalse(stopped());
        assertEquals(BeaconLogic.MODE.FULL_DISCONNECT, mode());

        command(Constants.ACTION.ACTION_STOP_SERVICE_IMMEDIATELY);
        // No waiting is needed: the immediate stop ends the service and its foreground state
        // within the same command.
        assertTrue(stopped());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(BeaconLogic.MODE.OFF, mode());
    }

    @Test
    public void bluetoothStateChangesPauseAndResumeNormalTag() {
        // Starts in PAIRING to show that Bluetooth coming back resumes NORMAL, not the mode that
        // was running.
        command(Constants.ACTION.ACTION_START_SERVICE_BONDING);

        // Both the shadow adapter and the broadcast extra carry the new state, so the test holds
        // whichever one the service reads.
        shadowOf(adapter).setEnabled(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(BeaconLogic.MODE.OFF, mode());
        assertNotification(notification(), R.string.beacon_service_notify_bluetooth_disabled, R.mipmap.ic_notification_off);

        shadowOf(adapter).setEnabled(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(BeaconLogic.MODE.NORMAL, mode());
        assertEquals(NORMAL, advertised());
        assertNotification(notification(), R.string.beacon_service_notify_tag_activated, R.mipmap.ic_notification_on);
    }

    @Test
    public void configAppRequestsAreAnsweredUntilTheServiceIsDestroyed() {
        command(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        // A sender without the config app's permission is not heard
        broadcast(new Intent(CONFIG).putExtra("request", "stop_advertising"));
        assertEquals(BeaconLogic.MODE.FULL_DISCONNECT, mode());
        assertFalse(stopped());

        shadowOf(app).grantPermissions(CONFIG_PERMISSION);
        // Granting the config permission to the app lets its own broadcasts through.
        broadcast(new Intent(CONFIG).putExtra("request", "is_running"));
        // getBroadcastIntents also holds the requests sent above, so the reply is picked out by
        // its action.
        Intent reply = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.alrorio.author.authorid.id".equals(intent.getAction())).findFirst().get();
        assertEquals("IAmWorking", reply.getStringExtra("authorid"));

        broadcast(new Intent(CONFIG).putExtra("request", "start_config_disconnect_advertising"));
        assertEquals(BeaconLogic.MODE.CONFIG_DISCONNECT, mode());
        assertEquals(CONFIG_DISCONNECT, advertised());
        // Ten seconds on, the service still runs, so the stop pending from the first action no
        // longer fires after this request.
        waitSeconds(10);
        assertFalse(stopped());

        // A request with no extra and an unknown request are both ignored: mode and running state
        // stay unchanged.
        broadcast(new Intent(CONFIG));
        broadcast(new Intent(CONFIG).putExtra("request", "unknown"));
        assertEquals(BeaconLogic.MODE.CONFIG_DISCONNECT, mode());
        assertFalse(stopped());

        broadcast(new Intent(CONFIG).putExtra("request", "stop_advertising"));
        assertEquals(BeaconLogic.MODE.OFF, mode());
        // stop_advertising ends advertising and stops the service at once.
        assertTrue(stopped());

        service.destroy();
        // Destroying the service unregisters both its config receiver and its Bluetooth state
        // receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(CONFIG)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }
}
