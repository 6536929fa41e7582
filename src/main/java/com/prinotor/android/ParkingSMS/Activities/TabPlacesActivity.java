/*
 * Lists towns from the database in a searchable TownListAdapter and opens EditTownActivity to add
 * or edit one. Every database access opens a DbAdapter, reads from it and closes it again.
 * onResume reloads all towns and applies the current search text again. A result of 1 or 2 from
 * the editor reloads the whole list, while RESULT_OK refreshes only the returned town; both then
 * clear the search.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.TownListAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

public class TabPlacesActivity extends Activity implements AdapterView.OnItemClickListener {

    TownListAdapter adapter;
    EditText etSearch;

    Thread download_thread;
    ProgressDialog progressDialog;
    boolean bCanceled =false;
    String downloadError="";

    Countries countries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_places);


        ListView listPlaces = (ListView)findViewById(R.id.listPlaces);
        countries = new Countries(this);

        DbAdapter db = new DbAdapter(this);
        db.open();
        // The adapter gets the Countries instance built just above together with the first town
        // list.
        this.adapter = new TownListAdapter(db.getTownsArray(false), countries);
        listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(this);
        db.close();

        final Button buttonAddNewPlace = (Button)findViewById(R.id.buttonAddNewPlace);
        buttonAddNewPlace.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                Intent intent = new Intent(TabPlacesActivity.this, EditTownActivity.class);
                // Adding passes town_id 0, and editing passes the row id; both use request code 1,
                // which onActivityResult checks.
                intent.putExtra("town_id", 0);
                startActivityForResult(intent, 1);
            }
        });
        etSearch = (EditText)findViewById(R.id.etSearch);
        // The count is taken once at creation, so with 5 or fewer towns the search box stays
        // hidden even if more towns are added later.
        if (listPlaces.getCount()<=5){
            etSearch.setVisibility(View.GONE);
        }
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; clearing the box with setText("") also passes
                // through here and resets the filter.
                adapter.setFilter(s);


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        DbAdapter db = new DbAdapter(TabPlacesActivity.this);
        db.open();
        this.adapter.setTowns(db.getTownsArray(false), true);
        db.close();

        EditText etSearch = (EditText)findViewById(R.id.etSearch);
        // The filter is applied again because setTowns replaced the list the filter worked on.
        this.adapter.setFilter(etSearch.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int i, long id) {

        // The id comes from the adapter's item id at that position and is sent to the editor.
        long town_id = av.getItemIdAtPosition(i);
        Intent intent = new Intent(v.getContext(), EditTownActivity.class);
        intent.putExtra("town_id", town_id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1 and 2 reload every town. RESULT_OK (-1) falls to the next branch and
        // refreshes a single row.
        if (requestCode == 1 && (resultCode ==1 || resultCode ==2)) {
            DbAdapter db = new DbAdapter(TabPlacesActivity.this);
            db.open();
            this.adapter.setTowns(db.getTownsArray(false),true);
            db.close();

            etSearch.setText("");
        }
        else if (requestCode == 1 && resultCode ==RESULT_OK) {
            // Expects data to carry town_id; a missing extra gives 0.
            long town_id = data.getLongExtra("town_id", 0);

            DbAdapter db = new DbAdapter(TabPlacesActivity.this);
            db.open();
            this.adapter.changeTown(db.getTown(town_id));
            db.close();
            etSearch.setText("");
        }
    }

}
