/*
 * Collects a name, company, phone and notes from the user. It hands them, together with the system
 * text received in the arg1 extra, to the platform share chooser as a plain-text email whose
 * subject is the current local time.
 */
package com.lorsatra.loadmaxx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemInfoForm extends LoadMaxxAppCompatActivity {
    public String txt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_system_info_form);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        txt = intent.getStringExtra("arg1");
    }

    public String rightNowAsString(){
        // The pattern gives a 12-hour clock without a leading zero, minutes, the AM/PM marker, a
        // two-digit day, an abbreviated month and a four-digit year, in the default locale.
        return new SimpleDateFormat("h:mm a dd MMM, yyyy").format(new Date());

    } //end of rightNowAsString

    public void emailLorsaTra(View view) {
        EditText formName = findViewById(R.id.formName);
        EditText formCompany = findViewById(R.id.formCompany);
        EditText formPhone = findViewById(R.id.formPhone);
        EditText formNotes = findViewById(R.id.formNotes);
        // Appending an empty string turns each Editable into a String.
        String ename = formName.getText() + "";
        String ecompany = formCompany.getText() + "";
        String ephone = formPhone.getText() + "";
        String enotes = formNotes.getText() + "";
        // The form's fields go above txt, which stays as it came, so each press sends one copy.
        String body = "Name: " + ename + "\nCompany: " + ecompany + "\nPhone: " + ephone +
                "\nNotes: " + enotes + "\n\n" + txt + "\n\n";
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        // In demo mode no recipient is filled in, so the user picks one in the mail app.
        if (demoMode == false) {
            email.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"AppSupport@scaleco.example"});
        }
        email.putExtra(Intent.EXTRA_SUBJECT, rightNowAsString());
        email.putExtra(Intent.EXTRA_TEXT, body );
        startActivity(Intent.createChooser(email, "Send mail..."));
    }



}
