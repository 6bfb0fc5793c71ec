/*
 * Shows the country list from the countries array as a plain list and hands the tapped country's
 * name and calling code back to the caller as the activity result.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Country picker for ActivityPhone: a tap returns the country's "name" and calling "code".
 */
public class ActivityCountries extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is the whole content view, so there is no layout resource for this screen.
        ListView listView = new ListView(activity);
        setContentView(listView);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.country);

        // Each entry is "name;code".
        final String[] countries = getResources().getStringArray(R.array.countries);
        // rows is built in the same order as countries, so a tapped position indexes both arrays
        // alike.
        String[] rows = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            // An entry "Norway;47" becomes the row "Norway (+47)", and a tap on it returns name
            // "Norway" and the integer code 47.
            String[] country = countries[i].split(";");
            rows[i] = country[0] + " (+" + country[1] + ")";
        }
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] country = countries[position].split(";");
                Intent data = new Intent();
                data.putExtra("name", country[0]);
                // The code goes back as an int, so the caller reads it with getIntExtra, not as a
                // string.
                data.putExtra("code", Integer.parseInt(country[1]));
                // The result has to be set before finish(); the caller then gets RESULT_OK
                // together with both extras.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
