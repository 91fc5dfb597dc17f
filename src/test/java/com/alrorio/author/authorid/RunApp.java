/*
 * Builds the launch intent the way a launcher would, runs SplashActivity to completion, then feeds
 * the activity intent it started into a new TagActivity and prints the fragment shown in the tag
 * container followed by every visible text under it.
 */
package com.alrorio.author.authorid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrorio.author.authorid.view.SplashActivity;
import com.alrorio.author.authorid.view.TagActivity;
import com.microsoft.appcenter.AppCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches SplashActivity as the launcher would, follows
 * the TagActivity that it starts and prints the screen that TagActivity shows with its texts.
 * Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        // Set before SplashActivity starts crash reporting, so the run makes no network requests.
        AppCenter.setNetworkRequestsAllowed(false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Pops the intent SplashActivity started; reusing it keeps whatever extras it carries.
        Intent next = shadowOf(splash).getNextStartedActivity();
        TagActivity tag = Robolectric.buildActivity(TagActivity.class, next).setup().get();
        View screen = tag.findViewById(R.id.container_tag);
        System.out.println("Screen: " + tag.getSupportFragmentManager()
                .findFragmentById(R.id.container_tag).getClass().getSimpleName());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and toggle buttons are TextViews too, so their labels print here.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
