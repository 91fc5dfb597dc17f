/*
 * Link handler for BluetoothDisabledFragment's text: any tapped link, whatever its URL, gives
 * key-press haptic feedback and asks BLEManager to enable Bluetooth for the fragment's activity.
 */
package ui.fragment;

import android.view.HapticFeedbackConstants;
import android.widget.TextView;

import com.alrorio.author.authorid.logic.BLEManager;

class EnableBluetoothLinkHandler extends BluetoothDisabledFragment.LinkTouchListener {

    final BluetoothDisabledFragment fragment;

    EnableBluetoothLinkHandler(BluetoothDisabledFragment fragment) {
        // A qualified super call is required here, because LinkTouchListener is an inner class
        // that needs an enclosing fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onLinkClicked(String link, TextView view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        BLEManager.enableBluetooth(fragment.getActivity());
    }
}
