/*
 * Sends the typed PIN to the core as a pinEntered command and waits for the core's answer on the
 * .pin action. A match opens Weights; a mismatch clears the field and shows an alert. The answer
 * receiver is registered only while the screen is in front.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * While no PIN is set, the PIN typed here becomes the PIN; after that it must match. The core
 * checks it and, when it matches, opens Weights' alarm weight and calibrate items.
 */
public class Pin extends LoadMaxxAppCompatActivity {

    public EditText pinEntry;
    public BroadcastReceiver pinReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_pin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pinEntry = findViewById(R.id.pinEntry);

        pinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("pinWasEnteredCorrectly", false)) {
                    nav(Weights.class);
                } else {
                    pinEntry.setText("");
                    alert(getString(R.string.pinWrong));
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCoreReceiver(pinReceiver, "com.lorsatra.loadmaxx.LoadMaxxCore.pin");
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(pinReceiver);
    }

    public void pinSubmit(View view) {
        // Nothing on screen changes here; pinReceiver reacts once the core's answer arrives.
        loadMaxCommand("pinEntered", pinEntry.getText().toString());
    }
}
