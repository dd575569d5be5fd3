/*
 * Checks the commands the core takes from screens, with demo mode as the data source so no
 * Bluetooth unit is needed. Covered are the demo figures on Weights, the units and NET switches,
 * the master alarm switch, alarm limits, System Info and the mailed report. demoWeights is the
 * shared starting point. settingsSwitch, type and text act on whatever screen the host shows at
 * the moment. Most steps wait one core tick after reaching a screen before asserting on it.
 */
package com.lorsatra.loadmaxx;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreCommandsTest {

    /** From the start to Weights with demo mode switched on in System Info, as a user gets there. */
    static AppHost demoWeights() {
        AppHost host = AppHost.start();
        host.tap("Truck");
        host.menu(R.id.menuSettings);
        host.tap("System Info");
        host.screen().findViewById(R.id.demoModeSwitch).performClick();
        host.settle();
        // Two backs close System Info and Settings and return to Weights, and the tick that
        // follows fills it with the demo figures.
        host.back();
        host.back();
        host.wait(LoadMaxxCore.TICK_MS);
        return host;
    }

    /**
     * Sets the text of the EditText with this id on the current screen; the cast fails if the view
     * is of another kind.
     */
    static void type(AppHost host, int id, String text) {
        ((EditText) host.screen().findViewById(id)).setText(text);
    }

    /**
     * Reads the shown text of a TextView, or a subclass such as EditText, by id on the current
     * screen.
     */
    static String text(AppHost host, int id) {
        return ((TextView) host.screen().findViewById(id)).getText().toString();
    }

    /**
     * Flips one Settings switch and goes back. The tick before the click lets Settings show the
     * core's state, and the tick after lets the previous screen redraw with the new setting.
     */
    static void settingsSwitch(AppHost host, int id) {
        host.menu(R.id.menuSettings);
        host.wait(LoadMaxxCore.TICK_MS);
        host.screen().findViewById(id).performClick();
        host.settle();
        host.back();
        host.wait(LoadMaxxCore.TICK_MS);
    }

    @Test
    public void demoModePutsTheDemoFiguresInWeightsAndTakesThemAway() {
        AppHost host = demoWeights();
        assertEquals(Weights.class, host.screen().getClass());
        // The demo unit has steer, drive and one trailer; the unlabeled 79220 line is GVW.
        assertEquals(Arrays.asList("Steer 11860", "Drive 33760", "Trailer 8400", "79220", "NET 32400"),
                host.rows(R.id.weightsListView));

        host.menu(R.id.menuSettings);
        host.tap("System Info");
        host.screen().findViewById(R.id.demoModeSwitch).performClick();
        host.settle();
        assertFalse(host.core().scaleData.steer.present);
        // The default of true makes this check fail if the key was never written, so passing
        // proves false was stored.
        assertFalse(host.app.getSharedPreferences("LoaxMaxPrefs", Context.MODE_PRIVATE).getBoolean("demoMode", true));
    }

    @Test
    public void theUnitsSwitchShowsKilograms() {
        AppHost host = demoWeights();
        settingsSwitch(host, R.id.lbsKiloSwitch);
        // As asserted, kilograms come out to the nearest ten: 11860 lbs gives 5380 and 33760 gives
        // 15310.
        assertEquals(Arrays.asList("Steer 5380", "Drive 15310", "Trailer 3810", "35930", "NET 14700"),
                host.rows(R.id.weightsListView));
    }

    @Test
    public void netDisplayOffLeavesNetAndItsZeroButtonOut() {
        AppHost host = demoWeights();
        assertTrue(host.texts().contains("Zero NET"));
        settingsSwitch(host, R.id.showNetSwitch);
        // With NET off, both its row and the Zero NET button go away.
        assertEquals(Arrays.asList("Steer 11860", "Drive 33760", "Trailer 8400", "79220"), host.rows(R.id.weightsListView));
        assertFalse(host.texts().contains("Zero NET"));

        settingsSwitch(host, R.id.showNetSwitch);
        assertEquals("NET 32400", host.rows(R.id.weightsListView).get(4));
        host.tap("Zero NET");
        host.wait(LoadMaxxCore.TICK_MS);
        // Zero NET takes effect by the next tick, and the NET row then reads 0.
        assertEquals("NET 0", host.rows(R.id.weightsListView).get(4));
    }

    @Test
    public void theMasterAlarmSwitchIsKept() {
        AppHost host = demoWeights();
        host.menu(R.id.menuAlarms);
        Switch alarms = host.screen().findViewById(R.id.alarmSwitch);
        // The master switch starts on.
        assertTrue(alarms.isChecked());
        alarms.performClick();
        host.settle();
        host.back();

        host.menu(R.id.menuAlarms);
        // Reopening the alarm screen shows the kept state, and the core's flag matches it.
        assertFalse(((Switch) host.screen().findViewById(R.id.alarmSwitch)).isChecked());
        assertFalse(host.core().alarmSwitchOn);
    }

    @Test
    public void alarmLimitsRoundTripInPoundsAndKilograms() {
        AppHost host = demoWeights();
        host.menu(R.id.menuAlarms);
        host.wait(LoadMaxxCore.TICK_MS);
        host.tapRow(R.id.alarmlist, 0);
        assertEquals("Steer Alarm Weights", text(host, R.id.alarmDetailTitle));
        type(host, R.id.warn1, "10000");
        type(host, R.id.warn2, "11000");
        type(host, R.id.over1, "12000");
        // An entry that doesn't parse comes back as an empty field, while the other three keep the
        // pounds typed.
        type(host, R.id.over2, "not a number");
        host.tap("Submit");
        assertEquals(Weights.class, host.screen().getClass());
        // Limits are kept at a quarter of the pounds typed, so 10000 gives 2500.
        assertEquals(2500, host.core().scaleData.steer.warning1);

        host.menu(R.id.menuAlarms);
        host.wait(LoadMaxxCore.TICK_MS);
        host.tapRow(R.id.alarmlist, 0);
        assertEquals(Arrays.asList("10000", "11000", "12000", ""), Arrays.asList(text(host, R.id.warn1),
                text(host, R.id.warn2), text(host, R.id.over1), text(host, R.id.over2)));

        // settingsSwitch returns to the alarm detail it started from, so one more back is needed
        // to reach Weights.
        settingsSwitch(host, R.id.lbsKiloSwitch);
        host.back();
        host.menu(R.id.menuAlarms);
        host.wait(LoadMaxxCore.TICK_MS);
        host.tapRow(R.id.alarmlist, 0);
        // Each pound limit comes back in kilograms to the nearest ten: 10000 gives 4540, 11000
        // gives 4990 and 12000 gives 5440.
        assertEquals(Arrays.asList("4540", "4990", "5440"), Arrays.asList(text(host, R.id.warn1),
                text(host, R.id.warn2), text(host, R.id.over1)));
        type(host, R.id.over2, "6000");
        host.tap("Submit");
        // 6000 kg = 13228 lbs = 3307 scale units
        assertEquals(3307, host.core().scaleData.steer.over2weight);
    }

    @Test
    public void systemInfoShowsTheDemoUnit() {
        AppHost host = demoWeights();
        host.menu(R.id.menuSettings);
        host.tap("System Info");
        // The demo unit reports model Demo, serial 000000 and version 1.0.
        assertEquals(Arrays.asList("Demo", "000000", "1.0"), Arrays.asList(text(host, R.id.sysinfomodelnumber),
                text(host, R.id.sysinfoserialnumber), text(host, R.id.sysinfoversionnumber)));
    }

    @Test
    public void theCurrentDataReachesTheMailedReport() throws Exception {
        AppHost host = demoWeights();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.25);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix is planted so the report can carry a map line with its latitude and
        // longitude.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        host.menu(R.id.menuSettings);
        host.tap("E-mail Setup");
        type(host, R.id.email_setup_me, "me@example.com");
        host.tap("Save");
        host.back();
        host.back();
        // Three backs lead from E-mail Setup back to Weights.
        host.back();

        host.tap("E-mail Weights");
        ((CheckBox) host.screen().findViewById(R.id.cb_email_myself)).setChecked(true);
        type(host, R.id.email_location, "Depot");
        host.tap("Send");

        // The first intent sent out is a chooser, with the mail intent wrapped in EXTRA_INTENT.
        Intent mail = host.sentOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("DEMO MODE\n\nPLEASE DO NOT MODIFY\n\nSteer: \t11860 lbs\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nhttps://maps.google.com/maps?q=45.5+-73.25 \n"));
        // The typed location becomes part of the subject, followed by a timestamp.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Weight Report Depot \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("me@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorsatra.loadmaxx.provider", pdf.getAuthority());
        // The PDF is written under mypdf in the app's external files directory, named after the
        // subject, and shared through the app's file provider authority.
        File file = new File(host.app.getExternalFilesDir(null), "mypdf/" + mail.getStringExtra(Intent.EXTRA_SUBJECT) + ".pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
    }
}
