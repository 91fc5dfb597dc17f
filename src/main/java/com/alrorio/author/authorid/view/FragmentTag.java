/*
 * Shows a toggle that starts or stops BeaconService as a foreground service, plus a menu entry for
 * adding devices. Checking the toggle sends the NORMAL start action and unchecking it sends the
 * stop-with-disconnect action, both through BeaconService.createIntent. Before AddActivity opens,
 * the fragment records whether the tag was active in normal mode. On return, onResume either
 * restarts the tag or syncs the toggle to the service state, with the listener detached meanwhile.
 * A row for launching the config app is shown only when AuthorConfigClient reports it as
 * installed.
 */
package com.alrorio.author.authorid.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.AuthorConfigClient;
import com.alrorio.author.authorid.logic.BeaconLogic;
import com.alrorio.author.authorid.service.BeaconService;
import com.alrorio.author.authorid.service.Constants;

public class FragmentTag extends Fragment {
    private static final String TAG = FragmentTag.class.getSimpleName();
    private ToggleButton tagButton;
    /**
     * Set in onAddDevices and cleared in onResume. It is not saved in a Bundle, so it lasts only
     * as long as this fragment instance.
     */
    private boolean TagHasBeenEnabledBeforeAddingNewDevice = false;
    private AuthorConfigClient mAuthorConfig;

    public FragmentTag() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tag, container, false);
        mAuthorConfig = new AuthorConfigClient(this.getActivity());

        LinearLayout authorConfig = rootView.findViewById(R.id.reloadConfig);
        authorConfig.setVisibility(mAuthorConfig.isInstalled() ? View.VISIBLE : View.GONE);
        authorConfig.setOnClickListener(view -> mAuthorConfig.launchAuthorConfig());

        tagButton = rootView.findViewById(R.id.button);
        // This is set before any listener is attached, so the initial state sends no service
        // action. Here a service running in any mode shows as on; onResume narrows this with
        // isActive.
        tagButton.setChecked(BeaconService.isServiceRunning());
        // The listener also fires when code calls setChecked and the state changes, and that
        // starts or stops the service.
        tagButton.setOnCheckedChangeListener((buttonView, isChecked) -> enableTag(isChecked));

        return rootView;
    }

    private void enableTag(boolean onOff) {
        Log.i(TAG, "  enableTag: " + onOff);
        if (onOff) {
            this.serviceAction(Constants.ACTION.ACTION_START_SERVICE_NORMAL);
        } else {
            this.serviceAction(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is detached while the button is synced, so syncing sends no service action.
        tagButton.setOnCheckedChangeListener(null);
        if (TagHasBeenEnabledBeforeAddingNewDevice) {
            Log.i(TAG, "onResume: restarting service after pairing");
            TagHasBeenEnabledBeforeAddingNewDevice=false;

            // The listener is detached at this point, so setChecked alone would send nothing. The
            // NORMAL start action is therefore sent directly.
            tagButton.setChecked(true);
            this.enableTag(true);
        }
        else {
            // When the service runs in a mode other than NORMAL, isActive is false and the button
            // shows off.
            tagButton.setChecked(this.isActive());
            Log.i(TAG, "onResume: checked = " + this.isActive());
        }
        // Reattached only after syncing, so that only user taps on the toggle start or stop the
        // service.
        tagButton.setOnCheckedChangeListener((buttonView, isChecked) -> enableTag(isChecked));
    }

    private boolean isActive() {
        // Both conditions must hold: a running service in any other mode counts as inactive.
        if(BeaconService.isServiceRunning() && BeaconLogic.getInstance().mode()==BeaconLogic.MODE.NORMAL) {
            return true;        //used for the normal mode
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_add).setVisible(true);        //this is the add button
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            this.onAddDevices();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void serviceAction(String action) {
        Intent intent = BeaconService.createIntent(getActivity(), action);

        // The stop action also goes through startForegroundService. ContextCompat falls back to
        // startService below Android O.
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    private void onAddDevices() {
        // Captured before AddActivity opens, so that onResume can restart the tag in NORMAL mode
        // when the user comes back.
        TagHasBeenEnabledBeforeAddingNewDevice = this.isActive();
        Log.i(TAG, "onAddService: TagHasBeenEnabledBeforeAddingNewDevice: "+TagHasBeenEnabledBeforeAddingNewDevice);

        Intent intent = new Intent(this.getActivity(), AddActivity.class);
        // Coming back from AddActivity runs onResume, which reads the flag captured above.
        startActivityForResult(intent, 1);
    }

}
