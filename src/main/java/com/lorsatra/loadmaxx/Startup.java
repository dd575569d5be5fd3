/*
 * Acts as a launch hop. onCreate sets the action bar logo and reads a registration flag and
 * today's date as a yyyyMMdd integer. Each onResume then starts SelectScale and finishes this
 * activity, whatever those values are.
 */
package com.lorsatra.loadmaxx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Startup extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setLogo(R.drawable.logo);
        SharedPreferences sharedPrefs = getSharedPreferences("LoaxMaxPrefs", 0);
        boolean registrationDone = sharedPrefs.getBoolean("registrationDone",false);
        // The yyyyMMdd pattern gives eight digits, which fit in an int.
        int nowDate = Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }
    @Override
    public void onResume(){
        super.onResume();
        // This screen finishes once SelectScale is open, so closing SelectScale leaves the app.
        Intent intent = new Intent(getBaseContext(), SelectScale.class);
        startActivity(intent);
        finish();
    }
}
