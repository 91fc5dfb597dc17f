/*
 * Shows the compat system splash screen, starts CrashReporter for the application, then opens
 * TagActivity at once and finishes itself.
 */
package com.alrorio.author.authorid.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.alrorio.author.authorid.R;

import permission.CrashReporter;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    private void launchTagActivity() {
        // Open the tag screen
        final Intent intent = new Intent(this, TagActivity.class);
        startActivity(intent);

        // Close splash activity
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen must run before super.onCreate to take effect.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        CrashReporter.start(getApplication());

        launchTagActivity();
    }
}
