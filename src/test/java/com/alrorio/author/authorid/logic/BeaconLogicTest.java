/*
 * Checks the BeaconLogic singleton against Robolectric's shadow adapter: init fails and a start is
 * ignored while the adapter is off or lacks multiple advertisement, a repeated start in the same
 * mode keeps that mode, and stopping returns to OFF.
 */
package com.alrorio.author.authorid.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconLogicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BeaconLogic logic = BeaconLogic.getInstance();

    @Before
    public void resetTag() {
        // BeaconLogic is a process-wide singleton: drop the mode an earlier test left
        logic.stopAdvertising();
    }

    /**
     * Last data handed to the shadow advertiser, or null if nothing was ever advertised.
     */
    private AdvertiseData advertised() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    @Test
    public void initFailsWithBluetoothOffOrWithoutMultipleAdvertisementAndNothingIsAdvertised() {
        // The shadow adapter starts disabled, so init fails before anything is enabled.
        assertFalse(logic.init(app));
        assertFalse(logic.isInitialized());
        logic.startAdvertising(app, BeaconLogic.MODE.NORMAL);
        assertEquals(BeaconLogic.MODE.OFF, logic.mode());

        shadowOf(adapter).setEnabled(true);
        // An adapter that is enabled but lacks multiple advertisement support still fails init.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        assertFalse(logic.init(app));
        logic.startAdvertising(app, BeaconLogic.MODE.NORMAL);
        assertEquals(BeaconLogic.MODE.OFF, logic.mode());
        assertNull(advertised());
    }

    @Test
    public void sameModeAgainKeepsItAndStopLeavesOff() {
        shadowOf(adapter).setEnabled(true);
        assertTrue(logic.init(app));
        logic.startAdvertising(app, BeaconLogic.MODE.PAIRING);
        // A second start in the same mode must leave PAIRING in place rather than stopping it.
        logic.startAdvertising(app, BeaconLogic.MODE.PAIRING);
        assertEquals(BeaconLogic.MODE.PAIRING, logic.mode());
        // UUID text is lowercase, so the expected string is written in lowercase.
        assertEquals("85750004-3afa-4a22-b272-66e9aa1d5326", advertised().getServiceUuids().get(0).toString());

        logic.stopAdvertising();
        assertEquals(BeaconLogic.MODE.OFF, logic.mode());
    }
}
