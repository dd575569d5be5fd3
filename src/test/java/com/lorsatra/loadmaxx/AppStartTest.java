/*
 * Drives the app from its start screen under Robolectric through AppHost, and checks four things.
 * Select Scale offers the three scale types. Screens open one another and the up arrow walks back
 * along the same path. Settings and Connect follow the chosen scale type and demo mode. The axle
 * list adapter on Weights shows exactly what the activity's conversion methods return.
 */
package com.lorsatra.loadmaxx;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartReachesSelectScaleWithItsThreeScaleTypes() {
        AppHost host = AppHost.start();
        assertEquals(SelectScale.class, host.screen().getClass());
        assertEquals("Select Scale", host.screen().getTitle());
        assertEquals(Arrays.asList("Truck", "Trailer", "Tractor Trailer"), host.texts());
    }

    @Test
    public void screensOpenEachOtherWithTheirArgumentAndTheUpArrowGoesBack() {
        AppHost host = AppHost.start();
        host.tap("Tractor Trailer");
        assertEquals(Weights.class, host.screen().getClass());
        // With no scale connected, Weights has no rows to tap, so the calibrate item is handed to
        // the axle menu handler directly.
        ScreensTest.axleMenuOfNoAxle(host, R.id.menuCalibrate);
        host.tap("Heavy Calibration");
        assertEquals("Heavy Calibration", CoreCommandsTest.text(host, R.id.doubleCheckTitle));
        host.menu(R.id.menuSettings);
        assertEquals(Settings.class, host.screen().getClass());
        // The up arrow returns to the double-check screen that Settings was opened from, not to
        // Weights, so it steps back one screen at a time.
        host.menu(android.R.id.home);
        assertEquals(Doublecheck.class, host.screen().getClass());
        // Answering No leaves the double check and lands back on Weights.
        host.tap("No");
        assertEquals(Weights.class, host.screen().getClass());
    }

    @Test
    public void screensFollowTheProtocolAndDemoModeTheCoreReports() {
        AppHost host = AppHost.start();
        host.tap("Trailer");
        host.menu(R.id.menuSettings);
        // After one core tick, Settings reflects the chosen Trailer scale, and its
        // pounds/kilograms switch group is hidden.
        host.wait(LoadMaxxCore.TICK_MS);
        assertEquals(View.INVISIBLE, host.screen().findViewById(R.id.lbsKiloSwitchGroup).getVisibility());
        host.tap("System Info");
        host.screen().findViewById(R.id.demoModeSwitch).performClick();
        host.settle();
        // Two backs leave System Info and Settings. With a trailer scale this lands on Connect,
        // which lists the demo unit after the next tick.
        host.back();
        host.back();

        assertEquals(Connect.class, host.screen().getClass());
        host.wait(LoadMaxxCore.TICK_MS);
        assertEquals(Arrays.asList("Demo Mode Example"), host.rows(R.id.connectionList));
        host.tapRow(R.id.connectionList, 0);
        assertEquals(Weights.class, host.screen().getClass());
    }

    @Test
    public void theConversionsGiveTheFiguresWeightsShows() {
        AppHost host = AppHost.start();
        LoadMaxxAppCompatActivity screen = (LoadMaxxAppCompatActivity) host.screen();
        // Both unit settings run over zero, small values, mid values and the largest 16-bit value,
        // so rounding is checked at both ends of the range.
        for (boolean metric : new boolean[] {false, true}) {
            screen.usingMetric = metric;
            for (int value : new int[] {0, 4, 5, 1003, 2965, 8400, 19805, 65535}) {
                AxleData axle = new AxleData();
                axle.displayName = "Steer";
                axle.value = value;
                AxleData trailer = new AxleData();
                trailer.displayName = "Trailer";
                trailer.value = value;
                AxleValueListAdapter adapter = new AxleValueListAdapter(screen, R.layout.custom_listview_row_axlenameandweight,
                        new ArrayList<>(Arrays.asList(axle, trailer)), metric, 1);
                String shown = ((TextView) adapter.getView(0, null, null).findViewById(R.id.axleValue)).getText().toString();
                // Both overloads of convertForDisplay, the int one and the String one, must give
                // the text the row shows.
                assertEquals(shown, String.valueOf(screen.convertForDisplay(value, metric)));
                assertEquals(shown, screen.convertForDisplay(String.valueOf(value), metric));
                shown = ((TextView) adapter.getView(1, null, null).findViewById(R.id.axleValue)).getText().toString();
                assertEquals(shown, String.valueOf(screen.convertForDisplayKV2(value)));
            }
        }
    }
}
