/*
 * Pins down the rules the core's Bluetooth handling keeps, using the BluetoothTest helpers to
 * connect a truck unit and push frames. A frame id of a base plus twice an axle's index selects
 * that axle, whatever bytes follow. GVW and NET appear only with a valid GVW. Trailer rows are
 * named by how many trailers there are. Polling cycles through present axles, alarms beep once per
 * warning, and a lost link sends Weights searching again. Every truck test starts from
 * connectedTruck, so steer already holds 2965.
 */
package com.lorsatra.loadmaxx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;

import static com.lorsatra.loadmaxx.BluetoothTest.unitSends;
import static com.lorsatra.loadmaxx.LoadMaxxCore.ALARM_LIMITS;
import static com.lorsatra.loadmaxx.LoadMaxxCore.CALIBRATION;
import static com.lorsatra.loadmaxx.LoadMaxxCore.READING;
import static com.lorsatra.loadmaxx.LoadMaxxCore.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the Bluetooth jobs rest on: frames into ScaleData, polling, alarms, the link's end. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void bluetoothOn() {
        // Runs before each test so the scan and connect paths find Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void framesReachTheirAxleWhateverTheirBytes() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        // Trailer F's alarm limits: an id and numbers with bytes from 0x80 up
        unitSends(host, gatt, frame(ALARM_LIMITS + 2 * 9, 65535, 0x8000, 200, 0xFFFFFF));
        // This is calibration for axle index 2, the drive. Its five values read back in order as
        // empty, heavy, emptyAD, heavyAD and serial.
        unitSends(host, gatt, frame(CALIBRATION + 2 * 2, 6060, 34060, 930, 3027, 4242));
        ScaleData data = host.core().scaleData;
        // Values with the top bit of a byte set, such as 0x8000 and 0xFFFFFF, come back unchanged,
        // so frame bytes are read as unsigned.
        assertEquals(Arrays.asList(65535, 0x8000, 200, 0xFFFFFF),
                Arrays.asList(data.trailer6.warning1, data.trailer6.over1weight, data.trailer6.warning2, data.trailer6.over2weight));
        assertEquals(Arrays.asList(6060, 34060, 930, 3027, 4242),
                Arrays.asList(data.drive.empty, data.drive.heavy, data.drive.emptyAD, data.drive.heavyAD, data.drive.serial));
        // A limits frame or a calibration frame on its own marks its axle present.
        assertTrue(data.trailer6.present && data.drive.present);
    }

    @Test
    public void gvwAndNetShowOnlyBesideASteerReadingAndNotAtFfFfFf() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        // Index 13 is GVW and 14 is NET. A GVW of 0xFFFFFF shows neither line, and a NET of 100
        // alone adds no row.
        unitSends(host, gatt, frame(READING + 2 * 13, 0xFFFFFF, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2 * 14, 100, 0, 0), 0, 0, 0, 0);
        assertEquals(Arrays.asList("Steer 11860"), host.rows(R.id.weightsListView));
        unitSends(host, gatt, frame(READING + 2 * 13, 19805, 0, 0), 0, 0, 0, 0);
        // Once GVW is valid both lines appear: 19805 gives 79220, and NET 100 gives 400.
        assertEquals(Arrays.asList("Steer 11860", "79220", "NET 400"), host.rows(R.id.weightsListView));
    }

    @Test
    public void trailersAreNamedAndScaledByHowManyThereAre() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2 * 4, 2100, 0, 0), 0, 0, 0, 0);
        // With one trailer, the index 4 reading shows as plain Trailer, with 2100 giving 8400.
        assertEquals("Trailer 8400", host.rows(R.id.weightsListView).get(1));
        unitSends(host, gatt, frame(READING + 2 * 5, 1000, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2 * 4, 2100, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2, 500, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2 * 3, 500, 0, 0), 0, 0, 0, 0);
        // A reading at index 5 renames the trailers Trailer A and Trailer B. The 500 readings at
        // indexes 1 and 3 give 2000 each, and the GVW and NET lines read 0.
        assertEquals(Arrays.asList("Steer 11860", "Pusher 2000", "Tag 2000", "Trailer A 8400", "Trailer B 4000", "0", "NET 0"),
                host.rows(R.id.weightsListView));
    }

    @Test
    public void pollingAsksOnlyForTheAxlesTheScaleHas() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING + 2 * 2, 8440, 0, 0), 0, 0, 0, 0);
        ScaleData data = host.core().scaleData;
        // steer, drive, and GVW and NET, which a steer axle brings
        int[] requests = new int[5];
        // The fifth call wraps back to drive, so the cycle is four requests long: drive, GVW, NET,
        // steer.
        for (int i = 0; i < requests.length; i++) {
            requests[i] = data.getNextDynamicRequest();
        }
        assertEquals(Arrays.toString(new int[] {READING + 2 * 2, READING + 2 * 13, READING + 2 * 14, READING, READING + 2 * 2}),
                Arrays.toString(requests));
    }

    @Test
    public void anAlarmBeepsUntilSilencedAndOnlyWithTheMasterSwitchOn() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 1, 0, 0);
        // Flags 0,1,0,0 on the first steer reading played one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // After silencing row 0, the same warning doesn't beep again.
        ScreensTest.axleMenu(host, 0, R.id.menuSilence);
        unitSends(host, gatt, frame(READING, 2965, 0, 0), 0, 1, 0, 0);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // A frame with all flags clear ends the warning, so the next set flag counts as a new
        // warning and beeps.
        unitSends(host, gatt, frame(READING, 2965, 0, 0), 0, 0, 0, 0);
        unitSends(host, gatt, frame(READING, 2965, 0, 0), 1, 0, 0, 0);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // With the master switch turned off through the core command, a set flag plays no tone.
        host.core().command("alarmSwitchChangedByUserTo", "false", null);
        unitSends(host, gatt, frame(READING, 2965, 0, 0), 1, 0, 0, 0);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void aLostLinkIsReportedAndWeightsSearchesAgain() {
        AppHost host = AppHost.start();
        BluetoothGatt gatt = BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        // Only the shadow's disconnection notice is sent.
        shadowOf(gatt).notifyDisconnection(BluetoothTest.ADDRESS);
        host.settle();
        assertEquals("Scale disconnected.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.core().isConnected);
        // Weights shows its searching view again.
        assertEquals(View.VISIBLE, host.screen().findViewById(R.id.searching).getVisibility());
    }

    @Test
    public void noSearchInDemoModeNorOnTheWayBackToTrailer() {
        AppHost host = CoreCommandsTest.demoWeights();
        host.wait(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // In demo mode, protocol one starts no scan.
        host.core().command("changeActiveCommunicationProtocol", "one", null);
        assertTrue(scanner.getActiveScans().isEmpty());
        host.core().command("demoMode", "false", null);
        host.core().command("changeActiveCommunicationProtocol", "twoBackArrow", null);
        // The back-arrow variant sets protocol 2 without scanning; only "two" starts a scan, and
        // exactly one.
        assertEquals(2, host.core().activeCommunicationProtocol);
        assertTrue(scanner.getActiveScans().isEmpty());
        host.core().command("changeActiveCommunicationProtocol", "two", null);
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void theGvwAndNetLinesTellOfAnAxleThatLacksCalibration() {
        ScaleData data = new ScaleData();
        data.setToDemoValues();
        // With demo values, every calibration string from index 0 to 4 is empty.
        assertEquals(Arrays.asList("", "", "", "", ""), Arrays.asList(data.getCalibErrString(0),
                data.getCalibErrString(1), data.getCalibErrString(2), data.getCalibErrString(3), data.getCalibErrString(4)));
        data.drive.heavy = 0;
        // Clearing the drive's heavy point gives the calibration message at index 1 and a two-part
        // notice at indexes 3 and 4.
        assertEquals(Arrays.asList("Needs Heavy\nCalibration", "Not available without", "complete Calibration"),
                Arrays.asList(data.getCalibErrString(1), data.getCalibErrString(3), data.getCalibErrString(4)));
    }
}
