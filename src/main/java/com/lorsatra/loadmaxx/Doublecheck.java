/*
 * Asks the user to confirm an empty or heavy calibration before values are entered. The "arg1"
 * extra picks the texts: "empty" in any letter case selects the empty wording, and anything else
 * selects the heavy wording. Yes forwards the same argument to Entercalibration, and No returns to
 * Weights.
 */
package com.lorsatra.loadmaxx;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

public class Doublecheck extends LoadMaxxAppCompatActivity {

    public String emptyOrHeavy = "...";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupLayout(R.layout.activity_doublecheck);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be present, since toLowerCase is called on it directly.
        emptyOrHeavy = getIntent().getStringExtra("arg1");

        TextView textLevelEmpty = findViewById(R.id.textLevelEtc);
        TextView textDoubleCheck = findViewById(R.id.doubleCheckTitle);

        if (Objects.equals(emptyOrHeavy.toLowerCase(), "empty")) {
            textLevelEmpty.setText(getString(R.string.doubleCheckScreenQuestionEmpty));
            textDoubleCheck.setText(getString(R.string.doubleCheckScreenTitleEmpty));
        } else {
            textLevelEmpty.setText(getString(R.string.doubleCheckScreenQuestionHeavy));
            textDoubleCheck.setText(getString(R.string.doubleCheckScreenTitleHeavy));
        }
    }

    public void buttonDoubleCheckNo(View view) {
        nav(Weights.class);
    }

    public void buttonDoubleCheckYes(View view) {
        nav(Entercalibration.class, emptyOrHeavy);

    }


}
