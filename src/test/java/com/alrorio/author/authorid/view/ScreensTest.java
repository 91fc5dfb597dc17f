package com.alrorio.author.authorid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.microsoft.appcenter.AppCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.fragment.PermissionsNeededFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Fragment screen(TagActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_tag);
    }

    private static Button cardButton(TagActivity activity, int card) {
        return activity.findViewById(card).findViewById(R.id.activation_button);
    }

    @Test
    public void launchStartsCrashReportingAndTagActivityShowingPermissions() {
        AppCenter.setNetworkRequestsAllowed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        assertTrue(splash.isFinishing());
        assertTrue(AppCenter.isConfigured());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        TagActivity tag = Robolectric.buildActivity(TagActivity.class, next).setup().get();
        assertTrue(screen(tag) instanceof PermissionsNeededFragment);
        String notGranted = app.getString(R.string.fragment_permissions_not_granted_action_button_title);
        assertEquals(notGranted, cardButton(tag, R.id.bluetooth_permission_view).getText().toString());
        assertEquals(notGranted, cardButton(tag, R.id.notification_permission_view).getText().toString());
    }
}
