/*
 * Plays a BLE scale unit with Robolectric's Bluetooth shadows and checks the path from scan to
 * Weights. A unit is put in the scan results, and the app lists it or is handed it. The shadow
 * GATT then reports the connection, and frames arrive as characteristic notifications that the
 * core turns into rows. The static helpers are shared with RulesTest and ScreensTest and are meant
 * to be called in order: adapter enabled, scan or handover, connected, then unitSends. Each step
 * is followed by host.settle before anything is asserted.
 */
package com.lorsatra.loadmaxx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

import unnamed.DiscoveredDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * One address serves the scan result, the remote device lookup and both connection notices, so
     * every call names the same unit.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    @Before
    public void bluetoothOn() {
        // Runs before each test so the adapter reports Bluetooth enabled when the app scans or
        // connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A unit in range of the phone's scan, as Robolectric's Bluetooth shadows let one be. */
    static BluetoothDevice unitInRange(String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // The scan record is null and the timestamp zero; the tests read only the device's name
        // and its rssi.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return device;
    }

    /** The unit answers the connection; its services stay unknown (blank UUIDs), so the core is told as RigaBlueWrapper tells it. */
    static BluetoothGatt connected(AppHost host, BluetoothDevice device) {
        // The app opened one GATT to this device, so the first in the shadow's list is the one to
        // drive.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        host.settle();
        host.core().successfulConnection(ADDRESS);
        host.settle();
        return gatt;
    }

    /** One frame from the unit, as a notification of its characteristic. */
    static void unitSends(AppHost host, BluetoothGatt gatt, char[] frame, int... flags) {
        // Each frame char is narrowed to its low byte, and the flag bytes follow it. For example,
        // a 3-char frame with flags 1,0,0,0 gives 7 bytes ending 1,0,0,0.
        byte[] bytes = new byte[frame.length + flags.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i < frame.length ? frame[i] : flags[i - frame.length]);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(bytes);
        // The callback the app registered is called directly, standing in for a notification from
        // the stack.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        host.settle();
    }

    /** A truck scale connected from the start, with a steer reading in. */
    static BluetoothGatt connectedTruck(AppHost host, int... steerFlags) {
        host.tap("Truck");
        // Waiting out the search timeout ends the scan before the device is handed over.
        host.wait(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);
        // The blank name prefixes keep a truck unit out of the scan's list: it is handed over as the scan would.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        host.core().rigaBlueWrapper.connect(new DiscoveredDevice(device, -60));
        BluetoothGatt gatt = connected(host, device);
        // The steer reading of 2965 shows on Weights as Steer 11860. The steerFlags ride on this
        // first frame, so a caller can light the bell or sound an alarm from the start.
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.READING, 2965, 3158, 65535), steerFlags);
        return gatt;
    }

    @Test
    public void aTrailerUnitInRangeIsListedAndATapConnectsIt() {
        AppHost host = AppHost.start();
        // The unit needs a name to be listed; aSearchThatFindsNothingSaysSo shows the nameless
        // case.
        BluetoothDevice device = unitInRange("KV2 trailer", -60);
        host.tap("Trailer");
        host.wait(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);

        assertEquals(Connect.class, host.screen().getClass());
        assertEquals(Arrays.asList("KV2 trailer"), host.rows(R.id.connectionList));
        ListView list = host.screen().findViewById(R.id.connectionList);
        ImageView bars = list.getAdapter().getView(0, null, list).findViewById(R.id.barsIcon);
        // An rssi of -60 selects the signal02 bars icon.
        assertEquals(R.drawable.signal02, shadowOf(bars.getDrawable()).getCreatedFromResId());

        host.tapRow(R.id.connectionList, 0);
        assertEquals(Weights.class, host.screen().getClass());
        // The tap opens Weights at once and toasts while the connection is still pending.
        assertEquals("Connecting to the scale…", ShadowToast.getTextOfLatestToast());
        BluetoothGatt gatt = connected(host, device);
        // On a trailer scale, READING + 2 carries the trailer weight, and 8400 is shown as sent.
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.READING + 2, 8400));
        assertEquals(Arrays.asList("Trailer 8400"), host.rows(R.id.weightsListView));
    }

    @Test
    public void aTruckScalesFramesFillWeightsAndAWarningLightsTheBell() {
        AppHost host = AppHost.start();
        // Flags 1,0,0,0 on the steer reading light the bell on row 0. The later frames carry zero
        // flags, so row 1 stays dark.
        BluetoothGatt gatt = connectedTruck(host, 1, 0, 0, 0);
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.READING + 4, 8440, 3000, 65535), 0, 0, 0, 0);
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.READING + 26, 19805, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.READING + 28, 8100, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, LoadMaxxCore.frame(LoadMaxxCore.SYSTEM_INFO, 2, 123456, 7));

        assertEquals(Weights.class, host.screen().getClass());
        assertEquals(Arrays.asList("Steer 11860", "Drive 33760", "79220", "NET 32400"), host.rows(R.id.weightsListView));
        ListView list = host.screen().findViewById(R.id.weightsListView);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.bellIconWhite).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.bellIconWhite).getVisibility());

        host.menu(R.id.menuSettings);
        host.tap("System Info");
        // The three numbers of the SYSTEM_INFO frame appear as text on System Info.
        assertTrue(host.texts().containsAll(Arrays.asList("2", "123456", "7")));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        AppHost host = AppHost.start();
        // A unit with a null name is left out of the list, so the search ends with nothing found.
        unitInRange(null, -60);
        host.tap("Truck");
        host.wait(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);
        assertEquals("No scale found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUnitThatNeverAnswersIsReported() {
        AppHost host = AppHost.start();
        unitInRange("KV2 trailer", -60);
        host.tap("Trailer");
        host.wait(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);
        host.tapRow(R.id.connectionList, 0);
        // No connection notice is ever sent, so the connect timeout runs out and gives the same
        // toast as an empty search.
        host.wait(RigaBlueWrapper.BTLE_CONNECT_TIMEOUT_MS);
        assertEquals("No scale found.", ShadowToast.getTextOfLatestToast());
    }
}
