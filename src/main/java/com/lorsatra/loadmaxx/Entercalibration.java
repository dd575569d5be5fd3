/*
 * Lists the axles from the core's main broadcast, lets the user type a known weight for each in a
 * number dialog, and on sending issues one setCalibration command per entered axle before opening
 * Weights. axles and newValues are parallel lists that the receiver fills together, so one list
 * position indexes both. askWeight writes into newValues and refreshes the adapter, which was
 * given the same lists. The receiver listens to the same action as the base screen's receiver,
 * only between onResume and onPause, so both follow the core while the screen is in front.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Takes the known weight of each axle for an empty or heavy calibration (arg1 "Empty" or "Heavy",
 * from Doublecheck) and hands them to the core, which takes each axle's current reading as that
 * calibration point.
 */
public class Entercalibration extends LoadMaxxAppCompatActivity {

    public String emptyOrHeavy;
    public ListView listView;
    public BroadcastReceiver receiver;
    public ArrayList<AxleData> axles = new ArrayList<>();
    // one entry an axle, in display units; 0 means not entered
    public ArrayList<Number> newValues = new ArrayList<>();
    public EnterCalibrationListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_entercalibration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Passed unchanged as the setCalibration argument; the core treats any value other than
        // "empty" (ignoring case) as heavy.
        emptyOrHeavy = getIntent().getStringExtra("arg1");
        listView = findViewById(R.id.calibrationList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                askWeight(position);
            }
        });

        // The axles are listed once, from the first broadcast that carries any.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<AxleData> active = (ArrayList<AxleData>) intent.getSerializableExtra("activeAxles");
                // The adapter check keeps the list fixed once it is built, so later broadcasts
                // cannot reorder the axles under values already entered or reset those values; an
                // empty list just waits for a later broadcast.
                if (active.isEmpty() || adapter != null) {
                    return;
                }
                for (AxleData a : active) {
                    // GVW and NET are sums, not axles to calibrate
                    if (!Objects.equals(a.displayName, "") && !Objects.equals(a.displayName, "NET")) {
                        axles.add(a);
                        newValues.add(0);
                    }
                }
                adapter = new EnterCalibrationListAdapter(Entercalibration.this, R.layout.custom_listview_row_calibration, axles, usingMetric, newValues);
                listView.setAdapter(adapter);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCoreReceiver(receiver, "com.lorsatra.loadmaxx.LoadMaxxCore");
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    public void askWeight(final int position) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(axles.get(position).showDisplayName(this))
                .setMessage(R.string.enterCalibrationPrompt)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String typed = input.getText().toString();
                        // An empty field stores 0, which sendCalibration skips; typing 12000
                        // stores 12000 at this axle's index, the same index as in axles.
                        newValues.set(position, typed.isEmpty() ? 0 : Integer.valueOf(typed));
                        adapter.notifyDataSetChanged();
                    }
                })
                .create().show();
    }

    public void sendCalibration(View view) {
        for (int i = 0; i < axles.size(); i++) {
            // Values go out in display units, and the core's toPounds converts them with its own
            // unit setting: 5000 in kilos becomes 5000 / 0.4536 = 11023 lbs.
            if (!Objects.equals(newValues.get(i), 0)) {
                loadMaxCommand("setCalibration", emptyOrHeavy, axles.get(i).displayName, String.valueOf(newValues.get(i)));
            }
        }
        nav(Weights.class);
    }
}
