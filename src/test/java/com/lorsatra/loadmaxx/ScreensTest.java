/*
 * Checks screens reached from Weights: calibration entry and the support text it feeds, the
 * support mail with no scale, the log of saved entries, and the PIN gate in front of alarm
 * weights. The static helpers stand in for touches the tests can't make. axleMenu and
 * axleMenuOfNoAxle pass a popup item straight to Weights.onMenuItemClick. dialogMessage reads the
 * newest dialog, and editText finds the input inside a dialog's view tree.
 */
package com.lorsatra.loadmaxx;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Taps a row of Weights and picks an item of the menu it pops up. */
    static void axleMenu(AppHost host, int row, int item) {
        // Tapping the row makes Weights pop up its menu, which is then the newest one Robolectric
        // recorded.
        host.tapRow(R.id.weightsListView, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        ((Weights) host.screen()).onMenuItemClick(popup.getMenu().findItem(item));
        host.settle();
    }

    /** With no scale, Weights has no rows: the menu an axle's row would pop up. */
    static void axleMenuOfNoAxle(AppHost host, int item) {
        // The popup is built from weights_popup_menu and anchored to the empty list, so there is a
        // menu to take the item from.
        PopupMenu popup = new PopupMenu(host.screen(), host.screen().findViewById(R.id.weightsListView));
        popup.inflate(R.menu.weights_popup_menu);
        ((Weights) host.screen()).onMenuItemClick(popup.getMenu().findItem(item));
        host.settle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the newest dialog has no standard message view, findViewById gives null and getText
        // throws.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void calibrationPointsReachTheAxleAndTheSupportText() {
        AppHost host = CoreCommandsTest.demoWeights();
        axleMenu(host, 0, R.id.menuCalibrate);
        host.tap("Empty Calibration");
        assertEquals("Is the vehicle empty and parked on level ground?", CoreCommandsTest.text(host, R.id.textLevelEtc));
        host.tap("Yes");
        // The tick fills the list with the demo unit's three axles.
        host.wait(LoadMaxxCore.TICK_MS);
        assertEquals(Arrays.asList("Steer", "Drive", "Trailer"), host.rows(R.id.calibrationList));
        host.tapRow(R.id.calibrationList, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value is typed into the first text field found inside the dialog.
        editText(dialog.getWindow().getDecorView()).setText("10000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Confirming the dialog shows the entered weight beside Steer in the list.
        assertEquals(Arrays.asList("Steer 10000", "Drive", "Trailer"), host.rows(R.id.calibrationList));
        host.tap("Send Calibration");

        assertEquals(Weights.class, host.screen().getClass());
        AxleData steer = host.core().scaleData.steer;
        assertEquals(Arrays.asList(10000, 3158, 12060, 3027), Arrays.asList(steer.empty, steer.emptyAD, steer.heavy, steer.heavyAD));
        host.menu(R.id.menuSettings);
        host.tap("System Info");
        host.wait(LoadMaxxCore.TICK_MS);
        host.tap("E-mail Support");
        // The support text is read from the form's txt field before any mail is sent.
        String supportText = ((SystemInfoForm) host.screen()).txt;
        assertTrue(supportText, supportText.contains("Axle: \t\tSteer\nEmpty: \t\t10000 lbs\nHeavy: \t\t12060 lbs\nEmptyAD: \t\t3158\n"));
    }

    @Test
    public void supportMailWithNoScaleCarriesTheNameAndTheBlankUnit() {
        AppHost host = AppHost.start();
        host.tap("Trailer");
        host.menu(R.id.menuSettings);
        host.tap("System Info");
        host.tap("E-mail Support");
        CoreCommandsTest.type(host, R.id.formName, "Ann Driver");
        // The second tap, on the form's own button, sends the mail.
        host.tap("E-mail Support");

        Intent mail = host.sentOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Name: Ann Driver\n"));
        // With no scale connected, serial, version and model are blank after their tabs.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Serial: \t\nSoftware version: \t\nModel Number: \t\n\nSent from"));
    }

    @Test
    public void aSavedEntryIsListedAndOpensEmailWithItsFigures() {
        AppHost host = CoreCommandsTest.demoWeights();
        host.tap("Save to Log");
        assertEquals(LogIndex.class, host.screen().getClass());
        String date = host.core().scaleData.date;
        // The new entry is listed by the date of the scale data it saved.
        assertEquals(Arrays.asList(date), host.rows(R.id.logList));

        host.back();
        host.tap("Zero NET");
        host.tap("Save to Log");
        // A second save adds a second row.
        assertEquals(2, host.rows(R.id.logList).size());
        host.tapRow(R.id.logList, 1);
        // Tapping row 1 opens Email with that entry's ScaleData, whose date is the first save's.
        ScaleData entry = ((Email) host.screen()).data;
        assertEquals(date, entry.date);
        assertEquals(Arrays.asList(2965, 8100), Arrays.asList(entry.masterAxleArray.get(0).value, entry.masterAxleArray.get(12).value));
    }

    @Test
    public void aWrongThenTheRightPinUnlocksTheAlarmWeights() {
        // A PIN is stored before the app starts, so the alarm weights start locked.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoaxMaxPrefs", Context.MODE_PRIVATE).edit().putInt("pin", 1234).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost host = AppHost.start();
        BluetoothTest.connectedTruck(host, 0, 0, 0, 0);
        axleMenu(host, 0, R.id.menuAlarmWeight);
        // Before the PIN is entered, the menu item only shows this dialog.
        assertEquals("Please enter the PIN in Settings first.", dialogMessage());

        host.menu(R.id.menuSettings);
        host.wait(LoadMaxxCore.TICK_MS);
        host.tap("PIN");
        CoreCommandsTest.type(host, R.id.pinEntry, "1111");
        host.tap("Enter PIN");
        assertEquals("Wrong PIN.", dialogMessage());
        CoreCommandsTest.type(host, R.id.pinEntry, "1234");
        // The stored PIN, entered next, unlocks and returns to Weights.
        host.tap("Enter PIN");

        assertEquals(Weights.class, host.screen().getClass());
        // After a tick, the same menu item opens AlarmDetail.
        host.wait(LoadMaxxCore.TICK_MS);
        axleMenu(host, 0, R.id.menuAlarmWeight);
        assertEquals(AlarmDetail.class, host.screen().getClass());
    }

    /**
     * Searches depth first for the first EditText in the tree and returns null if there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
