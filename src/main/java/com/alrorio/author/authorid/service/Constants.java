package com.alrorio.author.authorid.service;

public class Constants {
    /**
     * Action strings that the tag screens hand to BeaconService.createIntent to start or stop the
     * service, and that its onStartCommand matches.
     */
    public interface ACTION {
        String ACTION_START_SERVICE_NORMAL = "com.alrorio.author.authorid.service.action.start_normal";
        String ACTION_STOP_SERVICE_IMMEDIATELY = "com.alrorio.author.authorid.service.action.stop_immediately";
        String ACTION_START_SERVICE_BONDING = "com.alrorio.author.authorid.service.action.start_pairing";
        String ACTION_STOP_SERVICE_WITH_DISCONNECT = "com.alrorio.author.authorid.service.action.stop_disconnect";
    }

    public interface NOTIFICATION_ID {
        /**
         * Keep this non-zero, because startForeground does not accept an id of 0.
         */
        int FOREGROUND_SERVICE = 222;
    }

    public interface Flavor {
        String AUTHORID = "authorid";
        String AUTOWATCH = "autowatch";
    }
}
