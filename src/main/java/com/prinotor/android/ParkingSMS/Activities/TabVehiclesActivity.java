/*
 * Lists vehicles from the database in a searchable VehiclesListAdapter and opens
 * EditVehicleActivity2 for new or existing vehicles. Each read opens a DbAdapter and closes it
 * right after. onResume reloads all vehicles and filters them again by the current search text. An
 * editor result of 1 or 2 reloads the whole list, RESULT_OK replaces only the returned vehicle,
 * and both clear the search box.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.VehiclesListAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

public class TabVehiclesActivity extends Activity implements AdapterView.OnItemClickListener {

    //UI
    VehiclesListAdapter adapter;
    EditText etSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_vehicles);

        ListView listVehicles = (ListView)findViewById(R.id.listVehicles);
        DbAdapter db = new DbAdapter(this);
        db.open();
        this.adapter = new VehiclesListAdapter(db.getVehiclesArray());
        listVehicles.setAdapter(adapter);
        listVehicles.setOnItemClickListener(this);
        db.close();
        final Button buttonAddNewVehicle = (Button)findViewById(R.id.buttonAddNewVehicle);
        buttonAddNewVehicle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                Intent intent = new Intent(TabVehiclesActivity.this, EditVehicleActivity2.class);
                // vehicle_id 0 is what the add button sends; row taps send the row's id, both with
                // request code 1.
                intent.putExtra("vehicle_id", 0);
                startActivityForResult(intent, 1);
            }
        });

        etSearch = (EditText)findViewById(R.id.etSearch);
        // Checked only once in onCreate: with 5 or fewer vehicles the search box is hidden and
        // stays hidden.
        if (listVehicles.getCount()<=5){
            etSearch.setVisibility(View.GONE);
        }
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Setting the text to "" after an edit also comes through here, so the filter
                // resets too.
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
        DbAdapter db = new DbAdapter(TabVehiclesActivity.this);
        db.open();
        this.adapter.setVehicles(db.getVehiclesArray(), true);
        db.close();


        EditText etSearch = (EditText)findViewById(R.id.etSearch);
        // The list was just replaced, so the current search text is applied again.
        this.adapter.setFilter(etSearch.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int i, long id) {

        long vehicle_id = av.getItemIdAtPosition(i);
        Intent intent = new Intent(v.getContext(), EditVehicleActivity2.class);
        intent.putExtra("vehicle_id", vehicle_id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 or 2 trigger a full reload; RESULT_OK (-1) is handled by the next branch as a
        // single-row update.
        if (requestCode == 1 && (resultCode ==1 || resultCode ==2)) {

            DbAdapter db = new DbAdapter(TabVehiclesActivity.this);
            db.open();
            this.adapter.setVehicles(db.getVehiclesArray(),true);
            db.close();
            etSearch.setText("");
        }
        else if (requestCode == 1 && resultCode ==RESULT_OK) {
            // data must be non-null here; a missing vehicle_id yields 0.
            long vehicle_id = data.getLongExtra("vehicle_id", 0);

            DbAdapter db = new DbAdapter(TabVehiclesActivity.this);
            db.open();
            this.adapter.changeVehicle(db.getVehicle(vehicle_id));
            db.close();
            etSearch.setText("");
        }
    }

}
