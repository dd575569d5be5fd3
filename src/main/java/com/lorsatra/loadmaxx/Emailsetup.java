/*
 * Edits the three stored email addresses used by the report screen. The fields are loaded from the
 * "LoaxMaxPrefs" preferences on create. Saving writes them back under the same keys and then
 * returns to Settings.
 */
package com.lorsatra.loadmaxx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class Emailsetup extends LoadMaxxAppCompatActivity {

    public EditText meET;
    public EditText dispatchET;
    public EditText mgrET;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupLayout(R.layout.activity_emailsetup);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // initial value setup

        meET = findViewById(R.id.email_setup_me);
        dispatchET = findViewById(R.id.email_setup_dispatcher);
        mgrET = findViewById(R.id.email_setup_manager);


        // The preference file name and the three keys must stay in step with Email, which reads
        // the same entries.
        SharedPreferences sharedPref = getSharedPreferences("LoaxMaxPrefs", Context.MODE_PRIVATE);
        String emailMe = sharedPref.getString("email_me", "");
        String emailDisp = sharedPref.getString("dispatcher_me", "");
        String emailMgr = sharedPref.getString("manager_me", "");

        meET.setText(emailMe);
        dispatchET.setText(emailDisp);
        mgrET.setText(emailMgr);

    }

    public void emailSetupSaveButton(View b) {
        String meTxt = String.valueOf(meET.getText());
        // A field whose text matches the placeholder resource string is saved as empty; matches
        // treats that string as a regular expression over the whole text.
        if(meTxt.matches(getString(R.string.me))){
            meTxt = "";
        }

        String dispatchTxt = String.valueOf(dispatchET.getText());
        if(dispatchTxt.matches(getString(R.string.dispatcher))){
            dispatchTxt = "";
        }

        String mgrTxt = String.valueOf(mgrET.getText());
        if(mgrTxt.matches(getString(R.string.manager))){
            mgrTxt = "";
        }


        SharedPreferences sharedPref = getSharedPreferences("LoaxMaxPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email_me", meTxt);
        editor.putString("dispatcher_me", dispatchTxt);
        editor.putString("manager_me", mgrTxt);
        // commit writes synchronously, so the values are stored before navigating away.
        editor.commit();

        nav(Settings.class);
    }

}
