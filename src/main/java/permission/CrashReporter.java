/*
 * Starts the App Center SDK with its Crashes module for an application, and passes caught
 * throwables to it to be tracked as handled errors.
 */
package permission;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

public class CrashReporter {
    public static void start(Application app) {
        AppCenter.start(app, "null", Crashes.class);
    }

    public static void reportException(Throwable throwable) {
        Crashes.trackError(throwable);
    }
}
