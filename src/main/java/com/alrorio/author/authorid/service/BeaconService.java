/*
 * Runs as an Android foreground service that drives the BeaconLogic singleton's advertising and
 * keeps one ongoing notification that shows whether Bluetooth is on. onCreate initializes
 * BeaconLogic, registers a Bluetooth state receiver and an AuthorConfigClient, and onDestroy
 * releases both. onStartCommand picks normal, pairing, delayed-stop or immediate-stop behaviour
 * from the intent action. For a delayed stop, stopWithDisconnect advertises in FULL_DISCONNECT
 * mode and posts stopRunnable on the handler, and any later start command or config disconnect
 * cancels it. The static serviceRunning flag is true from onCreate until onDestroy.
 */
package com.alrorio.author.authorid.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.AuthorConfigClient;
import com.alrorio.author.authorid.logic.BLEManager;
import com.alrorio.author.authorid.logic.BeaconLogic;
import com.alrorio.author.authorid.view.TagActivity;

public class BeaconService extends Service {

    private static final String logTag = BeaconService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy; as a static it only reflects this process, and a
     * fresh process starts it at false.
     */
    private static Boolean serviceRunning = false;

    /**
     * Assigned only in onCreate, so onDestroy and the config listener rely on onCreate having run
     * first.
     */
    private AuthorConfigClient configClient;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * stopRunnable runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Posted by stopWithDisconnect with a 10000 ms delay. Every start command and every config
     * disconnect removes it first, and onDestroy removes it.
     */
    final Runnable stopRunnable = this::stopIfDisconnected;

    /**
     * Builds an explicit intent whose action onStartCommand matches against the Constants.ACTION
     * values; an unmatched action only cancels a pending delayed stop.
     */
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction(action);
        return intent;
    }

    public static Boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Builds the single ongoing notification, always posted with id FOREGROUND_SERVICE.
     * isBluetoothOn picks the text and the icon.
     */
    private Notification buildNotification(boolean isBluetoothOn) {
        String notificationTitle = getString(R.string.app_name);
        String switchText = isBluetoothOn
                ? getString(R.string.beacon_service_notify_tag_activated)
                : getString(R.string.beacon_service_notify_bluetooth_disabled);
        int notificationIcon = isBluetoothOn
                ? R.mipmap.ic_notification_on
                : R.mipmap.ic_notification_off;

        Intent launchIntent = new Intent(this, TagActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent;
        // from API 31 (S) a mutability flag is mandatory, so FLAG_IMMUTABLE is added there.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        // Notification channels exist from API 26; the channel id and name are both the app_name
        // string, and re-creating a channel with an existing id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, channel.getId());
        } else {
            // Below API 26 the channel id is ignored, so an empty one is passed.
            builder = new NotificationCompat.Builder(this, "");
        }

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_large_notification))
                .setSmallIcon(notificationIcon)
                .setContentTitle(notificationTitle)
                .setContentText(switchText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Stops only while Bluetooth is enabled; if Bluetooth is off when the 10000 ms delay ends,
     * advertising is left as is and the service keeps running.
     */
    private void stopIfDisconnected() {
        if (BLEManager.isBluetoothEnabled(this)) {
            BeaconLogic.getInstance().stopAdvertising();
            // Passing true also removes the foreground notification.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service with intents.
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void onCreate()  {
        super.onCreate();

        serviceRunning = true;

        // Initializes only once here, while the STATE_ON branch of bluetoothStateReceiver calls
        // init again unconditionally.
        if (!BeaconLogic.getInstance().isInitialized()) {
            BeaconLogic.getInstance().init(this);
        }

        // On API 26 and above the notification is put in the foreground in onCreate, before any
        // start command arrives; below that, the start methods call startForeground later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, buildNotification(true));
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 registerReceiver takes an explicit export flag.
            registerReceiver(bluetoothStateReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothStateReceiver, filter);
        }

        // configClient is assigned before its receiver is registered, so the listener can
        // dereference it when callbacks arrive.
        configClient = new AuthorConfigClient(this, configListener);
        configClient.registerReceiver();
    }

    @Override
    public void onDestroy() {
        // Releases the config client and the receiver that onCreate set up, and a pending delayed
        // stop.
        serviceRunning = false;
        // Cancels the delayed stop first, so stopIfDisconnected cannot run against a destroyed
        // service.
        handler.removeCallbacks(stopRunnable);
        configClient.unregisterReceiver();
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Stop delayed stop request
        handler.removeCallbacks(stopRunnable);

        // Dispatches on the action. Example: a delayed-stop intent at 0 s starts FULL_DISCONNECT
        // advertising, and a normal-start intent at 4 s cancels that stop (line above), so the
        // service keeps running in NORMAL mode.
        if(Constants.ACTION.ACTION_START_SERVICE_NORMAL.equals(intent.getAction())) {
            Log.i(logTag,Constants.ACTION.ACTION_START_SERVICE_NORMAL);
            startNormal();
        } else if(Constants.ACTION.ACTION_START_SERVICE_BONDING.equals(intent.getAction())) {
            Log.i(logTag,Constants.ACTION.ACTION_START_SERVICE_BONDING);
            startPairing();
        } else if(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT.equals(intent.getAction())) {
            Log.i(logTag,Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
            stopWithDisconnect();
        } else if(Constants.ACTION.ACTION_STOP_SERVICE_IMMEDIATELY.equals(intent.getAction())) {
            Log.i(logTag,Constants.ACTION.ACTION_STOP_SERVICE_IMMEDIATELY);
            onStopAdvertising();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    private void startNormal() {
        Log.d(logTag, "onStartServiceCommand");
        // Advertising starts before the notification is updated, and the notification always shows
        // Bluetooth as on, whatever the adapter's actual state.
        BeaconLogic.getInstance().startAdvertising(this, BeaconLogic.MODE.NORMAL);
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, buildNotification(true));
    }
    private void startPairing() {
        Log.d(logTag, "onStartServiceCommandBonding");
        BeaconLogic.getInstance().startAdvertising(this, BeaconLogic.MODE.PAIRING);
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, buildNotification(true));
    }

    private void stopWithDisconnect() {
        Log.d(logTag, "onStopServiceCommand");
        // Stays in the foreground during the disconnect window, so the service keeps running while
        // FULL_DISCONNECT advertising goes out.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, buildNotification(true));
        BeaconLogic.getInstance().startAdvertising(this, BeaconLogic.MODE.FULL_DISCONNECT);
        // After 10000 ms (10 s), stopIfDisconnected ends the service unless a start command or
        // config disconnect cancels it first.
        handler.postDelayed(stopRunnable, 10000);
    }

    /**
     * Posting again under the same id replaces the foreground notification rather than adding a
     * second one.
     */
    private void updateNotification(boolean isBluetoothOn) {
        Notification notification = buildNotification(isBluetoothOn);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while the service
     * exists.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives ERROR, which matches no case, and the TURNING_ON and
                // TURNING_OFF states are ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Update state & update notification
                        Log.d(logTag, " BluetoothAdapter.STATE_ON");
                        // BeaconLogic is re-initialized each time the adapter turns on, and
                        // advertising resumes in NORMAL mode whatever mode was active before.
                        BeaconLogic.getInstance().init(BeaconService.this);
                        BeaconLogic.getInstance().startAdvertising(BeaconService.this, BeaconLogic.MODE.NORMAL);
                        updateNotification(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Update state & update notification
                        Log.d(logTag, " BluetoothAdapter.STATE_OFF");
                        // The service keeps running while Bluetooth is off; only advertising stops
                        // and the notification switches to its off text and icon.
                        BeaconLogic.getInstance().stopAdvertising();
                        updateNotification(false);
                        break;
                }
            }
        }
    };

    /**
     * onAreYouRunningRequest dereferences configClient, so it must not fire before the
     * AuthorConfigClient constructor in onCreate has returned.
     */
    private final AuthorConfigClient.Listener configListener = new AuthorConfigClient.Listener() {
        @Override
        public void onAreYouRunningRequest() {
            // Answers the client's liveness query through the same configClient.
            configClient.replyOnAreYouRunningResponse();
        }
        @Override
        public void onStartConfigDisconnectAdvertising() {
            BeaconService.this.onConfigDisconnect();
        }
        @Override
        public void onStopAdvertising() {
            BeaconService.this.onStopAdvertising();
        }
    };

    /**
     * Cancels any pending delayed stop so the service survives the CONFIG_DISCONNECT advertising;
     * it passes the application context where the other start calls pass the service.
     */
    public void onConfigDisconnect() {
        Log.d(logTag,"onStartConfigDisconnectAdvertising");
        handler.removeCallbacks(stopRunnable);
        BeaconLogic.getInstance().startAdvertising(getApplicationContext(), BeaconLogic.MODE.CONFIG_DISCONNECT);
    }

    /**
     * Stops at once with no delay; reached through ACTION_STOP_SERVICE_IMMEDIATELY and through the
     * config client's onStopAdvertising callback.
     */
    public void onStopAdvertising() {
        Log.e(logTag,"onStopAdvertising");
        BeaconLogic.getInstance().stopAdvertising();
        stopForeground(true);
        stopSelf();
    }
}
