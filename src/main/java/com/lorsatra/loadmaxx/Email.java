/*
 * Builds a weight report from scale data, saves it as a one-page PDF and hands it, with a text
 * version, to an email chooser. The data comes as JSON in the "arg1" extra, or, when that extra is
 * "fromWeights", from a broadcast answering a request sent in onCreate; system info arrives the
 * same way. Both receivers are registered only while resumed, and sending does nothing until data
 * is set. Recipients come from preferences saved by the email setup screen, and the PDF from a
 * send is deleted on the next resume.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import com.google.gson.Gson;

public class Email extends LoadMaxxAppCompatActivity {

    public BroadcastReceiver scaleReceiver;
    public BroadcastReceiver sysInfoReceiver;

    public String serial;
    public String model;
    public String scaleVersion;

    public ScaleData data;

    public File my_file_to_delete;

    @Override
    public void onResume() {
        super.onResume();

        // These use registerReceiver on the activity rather than LocalBroadcastManager; onPause
        // removes both.
        registerReceiver(scaleReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore.sendcurrentdata"));

        registerReceiver(sysInfoReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore.sysinfo"));


        // Delete sent PDF
        try {
            // my_file_to_delete is set only after a send, so on earlier resumes it is null and the
            // resulting exception is caught and printed.
            my_file_to_delete.delete();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupLayout(R.layout.activity_email);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        scaleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    data = new Gson().fromJson(extras.getString("currentDataAsJson"), ScaleData.class);
                }
            }
        };

        sysInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    model = extras.getString("model");
                    serial = extras.getString("serial");
                    scaleVersion = extras.getString("version");

                }
            }
        };

        // The reply is handled by sysInfoReceiver. Until it arrives, serial and scaleVersion stay
        // null and are written as "null" in the report.
        loadMaxCommand("getSystemInfo", " ");

        Intent myIntent = getIntent(); // gets the previously created intent

        String arg1 = myIntent.getStringExtra("arg1");

        // matches requires the whole string to equal "fromWeights", since the pattern has no
        // special characters; any other value must be ScaleData JSON.
        if (arg1.matches("fromWeights")) {
            loadMaxCommand("sendCurrentScaleData", " ");
        } else {
            data = new Gson().fromJson(arg1, ScaleData.class);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(scaleReceiver);
        unregisterReceiver(sysInfoReceiver);

    }

    public void emailSendButton(View v) {

        // data stays null until the JSON or the scale broadcast has been parsed, so a press before
        // then is ignored.
        if (data == null) {
            return;
        }

        SharedPreferences sharedPref = getSharedPreferences("LoaxMaxPrefs", Context.MODE_PRIVATE);
        String emailMe = sharedPref.getString("email_me", "");
        String emailDisp = sharedPref.getString("dispatcher_me", "");
        String emailMgr = sharedPref.getString("manager_me", "");


        CheckBox cb1 = findViewById(R.id.cb_email_myself);
        CheckBox cb2 = findViewById(R.id.cb_email_dispatcher);
        CheckBox cb3 = findViewById(R.id.cb_email_manager);

        ArrayList<String> recipients = new ArrayList<String>();
        // Only checked boxes add addresses. An address never saved reads as "" and is still added
        // when its box is checked.
        if (cb1.isChecked()) {
            recipients.add(emailMe);
        }
        if (cb2.isChecked()) {
            recipients.add(emailDisp);
        }
        if (cb3.isChecked()) {
            recipients.add(emailMgr);
        }
        String[] emailStr = recipients.toArray(new String[0]);

        EditText locationET = findViewById(R.id.email_location);

        // The file name and subject are the report title, a space, the typed location, a space and
        // the date from the data.
        String locationForPdfName = " " + locationET.getText();
        String dateForPdfName = " " + data.date;


        String pdfName = getString(R.string.emailWeightReport) + locationForPdfName + dateForPdfName;

        // Convert ScaleData to emailText
        String emailText = "";
        String unitsUsedLabel;
        if (usingMetric) {
            unitsUsedLabel = " kgs";
        } else {
            unitsUsedLabel = " lbs";
        }


        String appVersion;

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }

        int startHeight = 20;
        int bodyTextHeight = 15;

        PdfDocument pdfDocument = new PdfDocument();
        // The page is 300 by 600 points. Text starts at x 20 and y 20, and each line moves down
        // 15, so the first axle line sits at y 35 and the next at 50.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(300, 600, 1).create();
        PdfDocument.Page myPage = pdfDocument.startPage(pageInfo);

        Canvas canvas = myPage.getCanvas();
        Paint myPaint = new Paint();

        // The demo label goes into the email text only, not onto the PDF.
        if (demoMode) {

            emailText = getString(R.string.DemoLableText) + "\n\n";

        }

        String dontModifyLabel = getString(R.string.emailPleaseDontModify);




        emailText = emailText + dontModifyLabel + "\n\n";

        myPaint.setTextSize(10);
        canvas.drawText(dontModifyLabel, 20, startHeight, myPaint);
        startHeight += bodyTextHeight;

        // list each present axle in the text and on the PDF page
        for (AxleData axle_iterator : this.data.masterAxleArray) {
            boolean showThisval = true;
            // Axles whose present flag is false are left out of both the text and the PDF.
            if (axle_iterator.present) {
                if (Objects.equals(axle_iterator.displayName, "NET") && !showNetBool) {
                    // NET readings are hidden when the setting says so

                    showThisval = false;
                }

                if (showThisval) {
                    // As in the axle list, "Trailer" uses the KV2 conversion and every other axle
                    // the standard one; the unit label follows usingMetric.
                    if (axle_iterator.displayName.equals("Trailer")) {
                        emailText += axle_iterator.showDisplayName(this) + ": \t" + convertForDisplayKV2(axle_iterator.value) + unitsUsedLabel;
                        canvas.drawText(axle_iterator.showDisplayName(this) + ": \t" + convertForDisplayKV2(axle_iterator.value) + unitsUsedLabel, 20, startHeight, myPaint);
                    } else {
                        emailText += axle_iterator.showDisplayName(this) + ": \t" + convertForDisplay(axle_iterator.value, usingMetric) + unitsUsedLabel;
                        canvas.drawText(axle_iterator.showDisplayName(this) + ": \t" + convertForDisplay(axle_iterator.value, usingMetric) + unitsUsedLabel, 20, startHeight, myPaint);
                    }

                    if (axle_iterator.getAlarmStatus()) {
                        // Alarm text goes into the email body only, not onto the PDF page.
                        emailText += " " + axle_iterator.getAlarmStatusVerbose();
                    }

                    // y advances only for rows actually drawn, so skipped axles leave no gaps on
                    // the page.
                    startHeight += bodyTextHeight;
                    emailText += "\n";
                }
            }
        }

        // The location appears only in the email text, as a map search link built from latitude
        // and longitude.
        String googleMapsLink = "https://maps.google.com/maps?q=" + String.valueOf(this.data.latitude) + "+" + String.valueOf(this.data.longitude);
        emailText += "\n" + googleMapsLink + " \n\n\n";

        emailText += getString(R.string.systemInfoSerialNumber) + ": \t" + serial + "\n" + "Scale Software Version : \t" + scaleVersion + "\n\n" + getString(R.string.emailSentFromEtc) + appVersion + "\n";

        canvas.drawText(getString(R.string.systemInfoSerialNumber) + ": \t" + serial, 20, startHeight, myPaint);
        startHeight += bodyTextHeight;
        canvas.drawText("Scale Software Version : \t" + scaleVersion, 20, startHeight, myPaint);
        startHeight += bodyTextHeight;
        canvas.drawText(getString(R.string.emailSentFromEtc) + appVersion, 20, startHeight, myPaint);

        pdfDocument.finishPage(myPage);


        // getExternalFilesDir can return null when external storage is unavailable, and
        // requireNonNull then throws here.
        String pdfDirPath = Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/mypdf/";
        File file = new File(pdfDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }


        File filePath = new File(pdfDirPath + pdfName + ".pdf");

        // A file with the same name is overwritten. On a write failure the document is closed and
        // no email is started.
        try (FileOutputStream pdfOut = new FileOutputStream(filePath)) {
            pdfDocument.writeTo(pdfOut);
            Toast.makeText(this, "Done", Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            Log.e("main", "error " + e.toString());
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            pdfDocument.close();
            return;
        }

        // close the document
        pdfDocument.close();


        // The authority must match a FileProvider declared for the app, or getUriForFile throws;
        // the content URI lets the mail app read the file.
        Uri contentUri = FileProvider.getUriForFile(this, "com.lorsatra.loadmaxx.provider", filePath);


        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/pdf");
        // EXTRA_EMAIL takes a String array, hence the earlier conversion of the recipient list.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailStr);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, pdfName);

        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // The mail body holds the report's text with the map link; the PDF goes with it.
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);


        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        // Remembered so onResume can delete the file once the user returns from the chooser.
        my_file_to_delete = filePath;



    }


}
