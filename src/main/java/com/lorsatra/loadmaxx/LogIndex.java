/*
 * Shows the saved weight log newest first, labelled by each entry's date, and opens Email with the
 * full JSON of the tapped entry. The list is rebuilt in every onResume, so entries saved while the
 * screen was covered appear when it returns.
 */
package com.lorsatra.loadmaxx;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The weight log, newest first, by date. A tap opens Email with that entry.
 */
public class LogIndex extends LoadMaxxAppCompatActivity {

    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_log_index);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.logList);
    }

    @Override
    public void onResume() {
        super.onResume();
        final ArrayList<String> entries = LoadMaxxCore.weightLog(getSharedPreferences("LoaxMaxPrefs", MODE_PRIVATE));
        // Reversed in place, so the dates array and the tapped position both index the
        // newest-first list; each entry is parsed only for its date.
        Collections.reverse(entries);
        String[] dates = new String[entries.size()];
        Gson gson = new Gson();
        for (int i = 0; i < dates.length; i++) {
            dates[i] = gson.fromJson(entries.get(i), ScaleData.class).date;
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.custom_listview_centered, android.R.id.text1, dates));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                nav(Email.class, entries.get(position));
            }
        });
    }
}
