/*
 * Gives every screen the state the core broadcasts, a way to send it commands and open other
 * screens, and shared unit formatting. onCreate builds coreStateReceiver, onResume registers it
 * and onPause unregisters it, so the fields mirror the core only while the screen is in front and
 * keep their last values otherwise. Subclasses override demoModeValChanged and
 * updateActiveCommunicationProtocol, which the receiver calls only when a broadcast changes those
 * values. They register their own receivers through registerCoreReceiver in the same
 * onResume/onPause pairing.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Objects;

/**
 * Base of every screen: talks to LoadMaxxCore and follows the state it broadcasts while the
 * screen is in front.
 */
public class LoadMaxxAppCompatActivity extends AppCompatActivity {

    public boolean demoMode;
    public int activeCommunicationProtocol;
    public boolean usingMetric;
    public boolean showNetBool;
    public int pin;
    public boolean pinWasEnteredCorrectly;
    public boolean isConnected;

    public BroadcastReceiver coreStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read at start from the same preferences the core writes, so the first broadcast calls
        // demoModeValChanged only if the core's value differs.
        demoMode = getSharedPreferences("LoaxMaxPrefs", MODE_PRIVATE).getBoolean("demoMode", false);

        coreStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                if (b == null) {
                    return;
                }
                // Booleans arrive as strings and are compared with "true" or "kilos", so a missing
                // extra reads as false; missing int extras read as 0.
                usingMetric = Objects.equals(b.getString("weightUnits"), "kilos");
                showNetBool = Objects.equals(b.getString("showNet"), "true");
                isConnected = Objects.equals(b.getString("connected"), "true");
                pin = b.getInt("pin");
                pinWasEnteredCorrectly = b.getBoolean("pinWasEnteredCorrectly");

                boolean newDemoMode = Objects.equals(b.getString("demoMode"), "true");
                if (newDemoMode != demoMode) {
                    demoMode = newDemoMode;
                    demoModeValChanged();
                }
                // The field starts at 0, so a first broadcast carrying protocol 0 calls no hook.
                int newProtocol = b.getInt("activeCommunicationProtocol");
                if (newProtocol != activeCommunicationProtocol) {
                    activeCommunicationProtocol = newProtocol;
                    updateActiveCommunicationProtocol();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCoreReceiver(coreStateReceiver, "com.lorsatra.loadmaxx.LoadMaxxCore");
    }

    /** Registers a receiver for one of LoadMaxxCore's broadcasts, which come from this app only. */
    public void registerCoreReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 a receiver for a non-system broadcast must state whether other apps may
        // reach it; older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(coreStateReceiver);
    }

    public void setupLayout(int layout) {
        setContentView(layout);
    }

    public boolean getDemoMode() {
        return demoMode;
    }

    /**
     * Empty hooks for subclasses, called by coreStateReceiver on the main thread after the field
     * has been updated.
     */
    public void demoModeValChanged() {
    }

    public void updateActiveCommunicationProtocol() {
    }

    public void nav(Class cls) {
        nav(cls, null, null);
    }

    public void nav(Class cls, String arg1) {
        nav(cls, arg1, null);
    }

    /**
     * Absent arguments are stored as null extras, so getStringExtra("arg1") in the started screen
     * returns null.
     */
    public void nav(Class cls, String arg1, String arg2) {
        Intent intent = new Intent(getBaseContext(), cls);
        intent.putExtra("arg1", arg1);
        intent.putExtra("arg2", arg2);
        startActivity(intent);
    }

    /**
     * Starts LoadMaxxCore with the command and its arguments as the extras "argument",
     * "argument2", "argument3"...
     */
    public void loadMaxCommand(String command, String... arguments) {
        Intent intent = new Intent(getBaseContext(), LoadMaxxCore.class);
        intent.putExtra("command", command);
        // The first argument goes under "argument" and each later one under "argument" + (i + 1).
        // For example setCalibration with Empty, an axle name and 12000 gives argument=Empty,
        // argument2=the axle name and argument3=12000, which is what LoadMaxxCore.command reads.
        for (int i = 0; i < arguments.length; i++) {
            intent.putExtra(i == 0 ? "argument" : "argument" + (i + 1), arguments[i]);
        }
        startService(intent);
    }

    public void alert(String str) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(str);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Scale units to display units, as AxleValueListAdapter shows them: pounds are the value x 4,
     * rounded to 20 lbs, or converted to kilograms and rounded to 10 kg.
     */
    public long convertForDisplay(int value, boolean metric) {
        // The multiply is done as a long. For example, 1234 becomes 4936 lbs, shown as 4940, or
        // 2239 kg, shown as 2240.
        return roundForDisplay(value * 4L, metric);
    }

    public String convertForDisplay(String value, Boolean metric) {
        return String.valueOf(convertForDisplay(Integer.parseInt(value), metric));
    }

    /** For a KV2 trailer, whose value is already in pounds. */
    public long convertForDisplayKV2(int pounds) {
        return roundForDisplay(pounds, usingMetric);
    }

    private long roundForDisplay(long pounds, boolean metric) {
        int divideBy = metric ? 10 : 20;
        // Converts pounds to kilograms in integers: times 4536 / 10000, with 5000 added first to
        // round to nearest. The return line then rounds half up to a multiple of divideBy, e.g.
        // 4936 + 10 = 4946, minus 4946 % 20 = 6, gives 4940.
        long val = metric ? (pounds * 4536 + 5000) / 10000 : pounds;
        return (val + divideBy / 2) - ((val + divideBy / 2) % divideBy);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuSettings:
                nav(Settings.class);
                return true;
            case R.id.menuAlarms:
                nav(AlarmIndex.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
