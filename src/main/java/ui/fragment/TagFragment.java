/*
 * Turns a BeaconService on and off through a toggle, and starts pairing a new device from the add
 * action. Toggling sends a start or stop action to the service as a foreground-service intent. The
 * toggle's state comes from whether the service is running and BeaconLogic is in NORMAL mode.
 * Before opening the add screen, startAddDevice records whether the tag was on, and onResume turns
 * it back on when the user returns. A reload button is shown only when AuthorConfigClient reports
 * isInstalled, and it calls launchAuthorConfig.
 */
package ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.AuthorConfigClient;
import com.alrorio.author.authorid.logic.BeaconLogic;
import com.alrorio.author.authorid.service.BeaconService;
import com.alrorio.author.authorid.service.Constants;
import com.alrorio.author.authorid.view.AddActivity;

public class TagFragment extends Fragment {
    private static final String TAG = "i";

    /**
     * Set only by startAddDevice, and cleared by onResume once the service has been restarted.
     */
    private boolean pairingInProgress = false;
    private AuthorConfigClient configManager;
    private ToggleButton tagToggle;

    private void setTagEnabled(boolean enable) {
        Log.i(TAG, "  enableTag: " + enable);
        if (enable) {
            sendServiceAction(Constants.ACTION.ACTION_START_SERVICE_NORMAL);
        } else {
            // Turning off sends the stop-with-disconnect action; turning on sends the normal start
            // action.
            sendServiceAction(Constants.ACTION.ACTION_STOP_SERVICE_WITH_DISCONNECT);
        }
    }

    private boolean isTagEnabled() {
        // A running service isn't enough: any BeaconLogic mode other than NORMAL counts as off.
        return BeaconService.isServiceRunning()  && (BeaconLogic.getInstance().mode() == BeaconLogic.MODE.NORMAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag, container, false);

        configManager = new AuthorConfigClient(getActivity());

        LinearLayout reloadConfigButton = view.findViewById(R.id.reloadConfig);
        reloadConfigButton.setVisibility(configManager.isInstalled() ? View.VISIBLE : View.GONE);
        reloadConfigButton.setOnClickListener(this::onReloadClick);

        tagToggle = view.findViewById(R.id.button);
        // This first state checks only isServiceRunning. onResume, which runs after onCreateView,
        // replaces it with the full isTagEnabled check.
        tagToggle.setChecked(BeaconService.isServiceRunning());
        tagToggle.setOnCheckedChangeListener(this::onTagToggled);

        return view;
    }

    private void onReloadClick(View view) {
        configManager.launchAuthorConfig();
    }

    private void onTagToggled(CompoundButton buttonView, boolean isChecked) {
        setTagEnabled(isChecked);
    }

    private void startAddDevice() {
        // Records whether the tag was on before pairing, so that onResume can restart it afterwards.
        pairingInProgress = isTagEnabled();
        Log.i(TAG, "onAddService: TagHasBeenEnabledBeforeAddingNewDevice: " + pairingInProgress);
        Intent addIntent = new Intent(getActivity(), AddActivity.class);
        // The restart after pairing happens in onResume, which runs when this fragment comes back
        // to the foreground, not in a result callback.
        startActivityForResult(addIntent, 1);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add);
        // Unlike the other fragments, this one shows the add action.
        item.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            startAddDevice();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is detached while the toggle is synced, so syncing sends no service action.
        tagToggle.setOnCheckedChangeListener(null);
        if (pairingInProgress) {
            Log.i(TAG, "onResume: restarting service after pairing");
            pairingInProgress = false;
            // The toggle and the service are both set here, because setChecked sends nothing while
            // the listener is detached.
            tagToggle.setChecked(true);
            setTagEnabled(true);
        } else {
            tagToggle.setChecked(isTagEnabled());
            Log.i(TAG, "onResume: checked = " + isTagEnabled());
        }
        tagToggle.setOnCheckedChangeListener(this::onTagToggled);
    }

    private void sendServiceAction(final String serviceAction) {
        // ContextCompat uses startForegroundService where the platform has it and falls back to
        // startService on older releases.
        ContextCompat.startForegroundService(getActivity(), BeaconService.createIntent(getActivity(), serviceAction));
    }
}
