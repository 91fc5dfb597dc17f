package com.alrorio.author.authorid.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Helper class that implements communication with author config app.
 * Responsible for launching config app and replying on its requests.
 */
public final class AuthorConfigClient {

    private static final String TAG = AuthorConfigClient.class.getSimpleName();
    private static final String PACKAGE_AUTHOR_CONFIG = "com.alrorio.author.authorconfig";
    private static final String VALUE_IS_RUNNING = "is_running";
    private static final String VALUE_START_CONFIG_DISCONNECT = "start_config_disconnect_advertising";
    private static final String VALUE_STOP_ADVERTISING = "stop_advertising";

    private static final String BROADCAST_ACTION = "com.alrorio.author.authorid.config";
    private static final String BROADCAST_EXTRA = "request";
    /** Signature permission that a sender of requests must hold. */
    private static final String BROADCAST_PERMISSION = "com.alrorio.author.authorid.permission.CONFIG";

    private Context mContext;
    private AuthorConfigClient.Listener mListener;

    /**
     * The following requests can come in via broadcast.
     */
    public interface Listener {
        /**
         * Called on an "Are you running?" request.
         */
        void onAreYouRunningRequest();

        /**
         * Called on a request to stop advertising.
         */
        void onStopAdvertising();

        /**
         * Called on a request to switch to the config-disconnect advertising.
         */
        void onStartConfigDisconnectAdvertising();
    }

    public AuthorConfigClient(Context context) {
        mContext = context;
    }

    public AuthorConfigClient(Context context, AuthorConfigClient.Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Call this function after receiving a "Are you running?" broadcast.
     */
    public void replyOnAreYouRunningResponse() {
        Intent intent = new Intent();
        intent.setAction("com.alrorio.author.authorid.id");
        intent.putExtra("authorid", "IAmWorking");
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns true if AuthorConfig app is installed, false otherwise.
     */
    public boolean isInstalled() {
        Intent launchIntent = authorConfigStartIntent();
        return launchIntent != null;
    }

    /**
     * Launches Author Config app
     */
    public void launchAuthorConfig() {
        Intent launchIntent = authorConfigStartIntent();

        if (launchIntent != null) {
            mContext.startActivity(launchIntent);
        }
    }

    /**
     * Returns intent to launch the AuthorConfig app
     */
    private Intent authorConfigStartIntent() {
        return mContext.getPackageManager().
                getLaunchIntentForPackage(PACKAGE_AUTHOR_CONFIG);
    }

    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, BROADCAST_PERMISSION, null);
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener == null) {
                return;
            }

            String request = intent.getStringExtra(BROADCAST_EXTRA);

            if (request == null) {
                return;
            }

            if (request.equals(VALUE_IS_RUNNING)) {
                mListener.onAreYouRunningRequest();
            } else if (request.equals(VALUE_START_CONFIG_DISCONNECT)) {
                mListener.onStartConfigDisconnectAdvertising();
            } else if (request.equals(VALUE_STOP_ADVERTISING)) {
                mListener.onStopAdvertising();
            }
        }
    };

}
