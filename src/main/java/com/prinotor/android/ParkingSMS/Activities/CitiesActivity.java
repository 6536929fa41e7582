/*
 * Shows a menu of three fixed town-data actions: download, edit and upload. Each row is a
 * TwoLinesListItem shown through TwoLinesListAdapter, and the position of a click selects the
 * screen to open. Upload first asks the database whether any custom towns exist and shows a dialog
 * if there are none.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.TwoLinesListAdapter;
import com.prinotor.android.ParkingSMS.UI.TwoLinesListItem;
import com.prinotor.android.lib.ParkingSMS.R;

public class CitiesActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the layout inflated below.
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cities_activity_main);


        // Get/display list of city actions
        ListView lvPlaces = (ListView) findViewById(R.id.listPlaces);

        //Here 3 elements
        TwoLinesListItem[] myCitiesItemsList = new TwoLinesListItem[3];
        // A new array holds only nulls, so each slot must get an item before its Caption and
        // Description are set.
        for (int i = 0; i < myCitiesItemsList.length; i++) {
            myCitiesItemsList[i] = new TwoLinesListItem();
        }

        myCitiesItemsList[0].Caption = getString(R.string.Download_cities);
        myCitiesItemsList[0].Description = getString(R.string.update_cities_from_online);

        myCitiesItemsList[1].Caption = getString(R.string.Edit_cities);
        myCitiesItemsList[1].Description = getString(R.string.edit_cities_description);


        myCitiesItemsList[2].Caption = getString(R.string.Upload_cities);
        myCitiesItemsList[2].Description = getString(R.string.upload_cities_description);


        TwoLinesListAdapter adapter = new TwoLinesListAdapter(myCitiesItemsList);
        lvPlaces.setAdapter(adapter);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Positions follow the array order built above; reordering the items means
                // reordering these cases too.
                switch (position) {
                    case 0:
                        startActivity(( new Intent(CitiesActivity.this, DownloadPlacesActivity.class)));
                        break;
                    case 1:
                        startActivity(( new Intent(CitiesActivity.this, TabPlacesActivity.class)));
                        break;
                    // Upload is offered only when the user has custom towns. getTownsArray(true)
                    // returns just those, and with none a dialog is shown instead of opening the
                    // upload screen.
                    case 2:
                        DbAdapter dbAdapter = new DbAdapter(CitiesActivity.this);
                        dbAdapter.open();
                        // The database is opened and closed around this single query, on the UI
                        // thread inside the click handler.
                        Town[] towns = dbAdapter.getTownsArray(true);
                        dbAdapter.close();

                        if (towns.length == 0) {
                            new AlertDialog.Builder(CitiesActivity.this)
                                    .setMessage( getText(R.string.no_custom_towns) )
                                    .setPositiveButton( getText( R.string.OK ), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                            // Returns without opening the upload screen; the dialog's OK only
                            // closes it.
                            return;
                        }

                        startActivity(( new Intent(CitiesActivity.this, UploadCitiesActivity.class)));
                        break;
                    default:
                }
            }
        };

        lvPlaces.setOnItemClickListener(itemClickListener);
    }
}
