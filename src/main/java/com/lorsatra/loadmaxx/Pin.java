package com.lorsatra.loadmaxx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * While no PIN is set, the PIN typed here becomes the PIN; after that it must match. Either way
 * the core then opens the alarm weight and calibrate items.
 */
public class Pin extends LoadMaxxAppCompatActivity {

    public EditText pinEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_pin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pinEntry = findViewById(R.id.pinEntry);
    }

    public void pinSubmit(View view) {
        String typed = pinEntry.getText().toString();
        if (pin == 0 ? typed.matches("[0-9]+") : typed.equals(String.valueOf(pin))) {
            loadMaxCommand("pinEntered", typed);
            nav(Weights.class);
        } else {
            pinEntry.setText("");
            alert(getString(R.string.pinWrong));
        }
    }
}
