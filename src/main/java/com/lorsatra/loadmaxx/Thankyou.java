/*
 * Shows a thank-you page with a toolbar logo and a text view whose links can be tapped. One button
 * shows a demo-mode message in a dialog, and another opens the Weights screen. goToUrl opens a
 * given URL in whichever app handles viewing it.
 */
package com.lorsatra.loadmaxx;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

public class Thankyou extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thankyou);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setLogo(R.drawable.logo);
        ((TextView)findViewById(R.id.idthankYouPermissionTextView)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void alert(String str) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(str);
        // The OK handler is empty; the dialog closes by itself when the button is pressed.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    public void demoModeAlert(View v) {
        alert(getString(R.string.democlickstring_nomenu ));
    }

    public void buttonNext(View view){
        Intent intent = new Intent(getBaseContext(), Weights.class);
        startActivity(intent);

    }

    public void android6permissionlink(View view) {
    }
    public void goToUrl (String url) {
        // Uri.parse does not check the string, and startActivity throws if no app can handle the
        // resulting intent.
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
