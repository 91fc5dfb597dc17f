/*
 * Runs the app's screens under Robolectric and checks which fragment TagActivity shows as
 * permissions, adapter state and advertising support change, how the permission cards and the
 * Bluetooth-off link react, how the toggle and menu map to service actions, and when the config
 * reload row appears. Helpers idle the main looper before reading fragments or the menu, since
 * transactions and menu updates run as posted work. Tests that need a running service build one
 * themselves and keep it in service, which the after method destroys.
 */
package com.alrorio.author.authorid.view;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.BLEManager;
import com.alrorio.author.authorid.logic.BeaconLogic;
import com.alrorio.author.authorid.service.BeaconService;
import com.alrorio.author.authorid.service.Constants;
import com.microsoft.appcenter.AppCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import ui.fragment.BluetoothDisabledFragment;
import ui.fragment.NotSupportedFragment;
import ui.fragment.PermissionsNeededFragment;
import ui.fragment.TagFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set only by tests that run BeaconService; null otherwise.
     */
    private ServiceController<BeaconService> service;

    @Before
    public void resetTag() {
        // BeaconLogic is a process-wide singleton: drop the adapter and mode an earlier test left
        BeaconLogic.getInstance().stopAdvertising();
        // Each test starts with the singleton in OFF and re-initialized against this test's
        // application.
        BeaconLogic.getInstance().init(app);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, POST_NOTIFICATIONS);
    }

    /**
     * setup drives create, start, resume and makes the window visible, so the menu and the first
     * fragment are built.
     */
    private static ActivityController<TagActivity> launch() {
        return Robolectric.buildActivity(TagActivity.class).setup();
    }

    private static Fragment screen(TagActivity activity) {
        // Fragment transactions are committed as posted work, so idling first returns the fragment
        // now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_tag);
    }

    private static boolean addActionVisible(TagActivity activity) {
        // Idling lets a posted menu update run before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_add).isVisible();
    }

    private static Button cardButton(TagActivity activity, int card) {
        // Each permission card reuses the same button id, so the lookup is scoped to the card.
        return activity.findViewById(card).findViewById(R.id.activation_button);
    }

    private void bluetoothStateChanged() {
        // No state extra is set; tests change the shadow adapter first and the screen follows it,
        // as the asserts show, once screen idles the looper.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private String nextServiceAction() {
        // Pops the next service start; fails when none was started.
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void launchStartsCrashReportingAndTagActivityShowingPermissions() {
        // Keeps the AppCenter start in SplashActivity from making network requests.
        AppCenter.setNetworkRequestsAllowed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // SplashActivity finishes itself after configuring crash reporting and starting
        // TagActivity.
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

    /**
     * The priority is: missing permissions win even with Bluetooth on, then Bluetooth off, then no
     * multiple advertisement, and only then the tag screen; the add action shows only with the tag
     * screen.
     */
    @Test
    public void screenFollowsPermissionsThenBluetoothThenSupportOnResumeAndBroadcast() {
        shadowOf(adapter).setEnabled(true);
        ActivityController<TagActivity> controller = launch();
        TagActivity tag = controller.get();
        assertTrue(screen(tag) instanceof PermissionsNeededFragment);
        assertFalse(addActionVisible(tag));

        grantAll();
        shadowOf(adapter).setEnabled(false);
        // The pause and resume pair re-checks permissions and adapter state here.
        controller.pause().resume();
        assertTrue(screen(tag) instanceof BluetoothDisabledFragment);
        assertFalse(addActionVisible(tag));

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        // The state broadcast alone re-checks, with no resume.
        bluetoothStateChanged();
        assertTrue(screen(tag) instanceof NotSupportedFragment);

        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        bluetoothStateChanged();
        assertTrue(screen(tag) instanceof TagFragment);
        assertTrue(addActionVisible(tag));
        // Each switch replaces the earlier fragment, so only one is left in the manager.
        assertEquals(1, tag.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void permissionCardsAskOnceThenOpenSettingsAndMoveOnWhenAllGranted() {
        shadowOf(adapter).setEnabled(true);
        TagActivity tag = launch().get();
        Button bluetooth = cardButton(tag, R.id.bluetooth_permission_view);
        Button notifications = cardButton(tag, R.id.notification_permission_view);
        assertTrue(bluetooth.isEnabled());
        assertTrue(notifications.isEnabled());

        bluetooth.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(tag).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT}, request.requestedPermissions);
        notifications.performClick();
        request = shadowOf(tag).getLastRequestedPermission();
        assertEquals(234, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        // Cleared so the next started activity read below is the settings screen only.
        shadowOf(app).clearNextStartedActivities();

        // The shadow grant is set along with the result, so the screen sees the same state
        // whichever it checks.
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT);
        tag.onRequestPermissionsResult(123, new String[]{BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT},
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        tag.onRequestPermissionsResult(234, new String[]{POST_NOTIFICATIONS}, new int[]{PERMISSION_DENIED});
        assertTrue(screen(tag) instanceof PermissionsNeededFragment);
        assertEquals(app.getString(R.string.fragment_permissions_granted_action_button_title), bluetooth.getText().toString());
        assertFalse(bluetooth.isEnabled());
        assertEquals(app.getString(R.string.fragment_permissions_not_granted_action_button_title), notifications.getText().toString());
        assertTrue(notifications.isEnabled());

        // After one request, a tap on a card whose permission is still missing asks nothing new
        // and opens the app's system settings page in a new task.
        notifications.performClick();
        assertSame(request, shadowOf(tag).getLastRequestedPermission());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        tag.onRequestPermissionsResult(234, new String[]{POST_NOTIFICATIONS}, new int[]{PERMISSION_GRANTED});
        // The screen moves on only once every permission is granted.
        assertTrue(screen(tag) instanceof TagFragment);
    }

    /** Releases a touch where the text's own layout puts an offset inside, or outside, the link. */
    private static void touchUp(TextView text, int linkStart, boolean onLink) {
        Layout layout = text.getLayout();
        // For a touch on the link take the line holding its first character; for one outside, the
        // first line, whose offset 0 precedes a link that starts later.
        int line = layout.getLineForOffset(onLink ? linkStart : 0);
        int x = 0;
        // Scans x from 0 until the offset under it falls on the wanted side of linkStart; with a
        // link starting at offset 20, off the link the loop ends at once with x 0 (offset 0 < 20),
        // on it x grows until the offset under x reaches 20.
        while ((layout.getOffsetForHorizontal(line, x) >= linkStart) != onLink) {
            x++;
        }
        // Layout positions exclude padding, so the total padding turns them into view coordinates;
        // one pixel below the line top lands inside the line.
        float touchX = x + text.getTotalPaddingLeft();
        float touchY = layout.getLineTop(line) + text.getTotalPaddingTop() + 1;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchX, touchY, 0));
        // Released ten milliseconds after the down, on the same spot, so the pair reads as a tap.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, touchX, touchY, 0));
    }

    @Test
    public void bluetoothOffLinkAsksToEnableAndResultShowsTag() {
        grantAll();
        TagActivity tag = launch().get();
        assertTrue(screen(tag) instanceof BluetoothDisabledFragment);
        TextView text = tag.findViewById(R.id.text_bluetooth_disabled);
        Spanned spanned = (Spanned) text.getText();
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        assertEquals(spanned.length(), spanned.getSpanEnd(link));
        assertEquals(app.getString(R.string.fragment_bluetooth_disabled_button_enable),
                spanned.subSequence(spanned.getSpanStart(link), spanned.length()).toString());

        touchUp(text, spanned.getSpanStart(link), false);
        assertNull(shadowOf(tag).getNextStartedActivityForResult());
        touchUp(text, spanned.getSpanStart(link), true);
        ShadowActivity.IntentForResult enable = shadowOf(tag).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Started for result with BLEManager's request code so the activity gets the answer back.
        assertEquals(BLEManager.REQUEST_ENABLE_BT, enable.requestCode);

        // Enabled before RESULT_OK is delivered, so the handler finds Bluetooth on and shows the
        // tag.
        shadowOf(adapter).setEnabled(true);
        shadowOf(tag).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(screen(tag) instanceof TagFragment);
    }

    @Test
    public void notSupportedScreenShowsNoticeAndHidesAddAction() {
        grantAll();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        TagActivity tag = launch().get();
        assertTrue(screen(tag) instanceof NotSupportedFragment);
        // The not-supported fragment's root view is the notice TextView itself.
        TextView notice = (TextView) screen(tag).getView();
        assertEquals(app.getString(R.string.fragment_not_supported_text), notice.getText().toString());
        assertFalse(addActionVisible(tag));
    }

    @Test
    public void toggleStartsAndStopsServiceAndResumeShowsNormalMode() {
        grantAll();
        shadowOf(adapter).setEnabled(true);
        ActivityController<TagActivity> controller = launch();
        ToggleButton toggle = controller.get().findViewById(R.id.button);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The first click on an unchecked toggle starts BeaconService with the NORMAL action; the
        // second sends stop-with-disconnect.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.ACTION_START_SERVICE_NORMAL, start.getAction());
        assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
        toggle.performClick();
        assertEquals(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT, nextServiceAction());

        // The service is run from the captured start intent, so its mode is NORMAL when the screen
        // resumes.
        service = Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        controller.pause().resume();
        // On resume the toggle is checked from the running mode; after a pairing start it is
        // unchecked, so only NORMAL counts as on.
        assertTrue(toggle.isChecked());
        service.withIntent(BeaconService.createIntent(app, Constants.ACTION.ACTION_START_SERVICE_BONDING))
                .startCommand(0, 2);
        controller.pause().resume();
        assertFalse(toggle.isChecked());
        // Syncing the toggle on resume sends no action, so the pairing run goes on
        assertNull(shadowOf(app).getNextStartedService());

        // FragmentTag's button starts checked while pairing runs; its resume unchecks it silently
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_tag, new FragmentTag()).commitNow();
        assertFalse(((ToggleButton) controller.get().findViewById(R.id.button)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reloadRowShowsOnlyWithConfigAppAndLaunchesIt() {
        grantAll();
        shadowOf(adapter).setEnabled(true);
        // Without a launcher activity for the config app the reload row is gone.
        assertEquals(View.GONE, launch().get().findViewById(R.id.reloadConfig).getVisibility());

        ComponentName config = new ComponentName("com.alrorio.author.authorconfig", "com.alrorio.author.authorconfig.Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Registers the config app's main activity with a MAIN/LAUNCHER filter, after which a
        // fresh screen shows the row.
        packageManager.addActivityIfNotPresent(config);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(config, launcher);
        View row = launch().get().findViewById(R.id.reloadConfig);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals(config, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void addDevicePairsAndRestartsTagThatWasOn() {
        grantAll();
        shadowOf(adapter).setEnabled(true);
        // The service is already in NORMAL before the screen launches, so the toggle starts
        // checked.
        service = Robolectric.buildService(BeaconService.class,
                BeaconService.createIntent(app, Constants.ACTION.ACTION_START_SERVICE_NORMAL)).create().startCommand(0, 1);
        ActivityController<TagActivity> controller = launch();
        TagActivity tag = controller.get();
        ToggleButton toggle = tag.findViewById(R.id.button);
        assertTrue(toggle.isChecked());

        Toolbar toolbar = tag.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        ShadowActivity.IntentForResult add = shadowOf(tag).getNextStartedActivityForResult();
        assertEquals(AddActivity.class.getName(), add.intent.getComponent().getClassName());
        // Paused as when AddActivity covers it, and earlier service starts are cleared so the
        // checks below see only the pairing flow's actions.
        controller.pause();
        shadowOf(app).clearStartedServices();

        ActivityController<AddActivity> pairing = Robolectric.buildActivity(AddActivity.class, add.intent).setup();
        Intent startPairing = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.ACTION_START_SERVICE_BONDING, startPairing.getAction());
        // Each captured action is delivered to the running service, so its mode follows the
        // pairing flow: PAIRING, then FULL_DISCONNECT after Back.
        service.withIntent(startPairing).startCommand(0, 2);
        pairing.get().onBackPressed();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertTrue(pairing.get().isFinishing());

        // Back returns RESULT_CANCELED; on resume the tag, on before pairing, is restarted with
        // exactly one NORMAL action and the toggle stays checked.
        shadowOf(tag).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertTrue(toggle.isChecked());
        assertEquals(Constants.ACTION.ACTION_START_SERVICE_NORMAL, nextServiceAction());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
