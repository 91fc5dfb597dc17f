package com.alrorio.author.authorid.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.service.BeaconService;
import com.alrorio.author.authorid.service.Constants;

/**
 * Pairing screen: the tag advertises in PAIRING mode while it is shown. Leaving it with Back sends
 * the stop-with-disconnect action before the tag screen resumes, which restarts the normal tag if
 * it was on.
 */
public class AddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        serviceAction(Constants.ACTION.ACTION_START_SERVICE_BONDING);
    }

    @Override
    public void onBackPressed() {
        serviceAction(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        super.onBackPressed();
    }

    private void serviceAction(String action) {
        ContextCompat.startForegroundService(this, BeaconService.createIntent(this, action));
    }
}
