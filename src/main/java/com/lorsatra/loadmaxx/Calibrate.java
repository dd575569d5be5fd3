/*
 * Lets the user pick empty or heavy calibration. Each button opens the Doublecheck screen with
 * "Empty" or "Heavy" as its argument, which Doublecheck compares without regard to letter case.
 */
package com.lorsatra.loadmaxx;

import android.os.Bundle;
import android.view.View;

public class Calibrate extends LoadMaxxAppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupLayout(R.layout.activity_calibrate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void emptyButton(View b){
        nav(Doublecheck.class, "Empty"); // navigate to calibration confirmation screen
    }

    public void heavyButton(View b){
        nav(Doublecheck.class, "Heavy"); // navigate to calibration confirmation screen
    }


}
