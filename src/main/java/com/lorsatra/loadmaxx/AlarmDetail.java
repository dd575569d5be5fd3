/*
 * Edits the four alarm thresholds (two warning, two overweight) for one axle, whose name arrives
 * as the "arg1" intent extra. onCreate binds the text fields, builds a receiver that fills them
 * and the title from a getAxleAlarms broadcast, and issues the getAxleAlarms command for that
 * axle. The receiver is live only between onResume and onPause. submitNewAlarmValues sends the
 * field text to the LoadMaxxCore service as a setAlarms command and then moves to the Weights
 * screen.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AlarmDetail extends LoadMaxxAppCompatActivity {

    public BroadcastReceiver alarmDetailReceiver;
    public String axleDisplayString;

    public EditText warn1et;
    public EditText warn2et;
    public EditText over1et;
    public EditText over2et;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.activity_alarm_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The raw axle name is passed as the argument of the getAxleAlarms command below and again
        // as argument5 of setAlarms.
        axleDisplayString = getIntent().getStringExtra("arg1");

        warn1et = findViewById(R.id.warn1);
        warn2et = findViewById(R.id.warn2);
        over1et = findViewById(R.id.over1);
        over2et = findViewById(R.id.over2);

        alarmDetailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                if ( b != null) {
                    Boolean displayingMetric = b.getBoolean("displayingMetric");

                    // Bundle.getInt returns 0 for an absent key, so a missing or zero threshold
                    // leaves that field's existing text untouched. A present value such as 1200
                    // goes to convertForDisplay as "1200" with the unit flag, which is false when
                    // that key is absent.
                    if (b.getInt("warn1") != 0)
                        warn1et.setText(convertForDisplay(String.valueOf(b.getInt("warn1")), displayingMetric));
                    if (b.getInt("warn2") != 0)
                        warn2et.setText(convertForDisplay(String.valueOf(b.getInt("warn2")), displayingMetric));
                    if (b.getInt("over1") != 0)
                        over1et.setText(convertForDisplay(String.valueOf(b.getInt("over1")), displayingMetric));
                    if (b.getInt("over2") != 0)
                        over2et.setText(convertForDisplay(String.valueOf(b.getInt("over2")), displayingMetric));

                    TextView title = findViewById(R.id.alarmDetailTitle);
                    String axleName = b.getString("translatedAxleDisplayName");
                    title.setText(axleName + " " + getString(R.string.alarmsDetailTitleSuffix));
                }

            }
        };

        loadMaxCommand("getAxleAlarms", axleDisplayString);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so each pause removes exactly the receiver that
        // the preceding resume added.
        unregisterReceiver(alarmDetailReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        registerAppReceiver(alarmDetailReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore.getAxleAlarms"));

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // other apps cannot deliver to it; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    public void submitNewAlarmValues(View view){

        // Field text is sent exactly as typed, with no unit conversion here; an empty field is
        // sent as an empty string.
        String s1 = String.valueOf(warn1et.getText());
        String s2 = String.valueOf(warn2et.getText());
        String s3 = String.valueOf(over1et.getText());
        String s4 = String.valueOf(over2et.getText());

        Intent intent = new Intent(getBaseContext(), LoadMaxxCore.class);
        intent.putExtra("command", "setAlarms");

        intent.putExtra("argument", s1);
        intent.putExtra("argument2", s2);
        intent.putExtra("argument3", s3);
        intent.putExtra("argument4", s4);
        intent.putExtra("argument5", axleDisplayString);
        // The service receives the axle name as argument5 alongside the four values, and the
        // screen then leaves for Weights without waiting for any reply.
        startService(intent);
        
        nav(Weights.class);

    }

}
