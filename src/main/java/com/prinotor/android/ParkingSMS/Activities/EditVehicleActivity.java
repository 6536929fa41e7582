/*
 * Lets the user create, edit or delete a vehicle with a name, a registration plate and a favorite
 * flag. onCreate loads the vehicle named by the "vehicle_id" extra (absent or zero means a new
 * one), adjusts the header for a first-time setup, builds two editable rows and wires the star,
 * save and delete buttons. The star only changes the in-memory vehicle; nothing is written until
 * save, which reads the rows back through adapterRetrieveData. Row text survives recreation
 * through onSaveInstanceState and the bundle passed to adapterInitData. Results go to the caller
 * or to the parent activity: 2 for an insert, RESULT_OK for an update and 1 for a delete.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.PropListAdapter;
import com.prinotor.android.ParkingSMS.UI.PropListItemString;
import com.prinotor.android.lib.ParkingSMS.R;

public class EditVehicleActivity extends Activity {    
    /**
     * Empty vehicle for a new entry; it is replaced by the stored one when an id is given.
     */
    private Vehicle vehicle = new Vehicle();
    ListView list;
    PropListAdapter adapter = new PropListAdapter();

    /**
     * True when opened with "first_time_init"; this changes the header and makes cancel report
     * RESULT_CANCELED.
     */
    boolean bFirstTimeInit = false;

    private ImageView imgFav;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_vehicle);

		list = (ListView)findViewById(R.id.propList);
		list.setAdapter(this.adapter);
		
		// The adapter handles row clicks itself; this screen does not react to rows directly.
		list.setOnItemClickListener(adapter);
		
		long i = 0;
		bFirstTimeInit = false;
		if (getIntent().hasExtra("vehicle_id"))
			i = getIntent().getLongExtra("vehicle_id", 0);
		
		// check if we are editing existing or creating a new one
		if (i != 0) { 
			// get & init
			DbAdapter d = new DbAdapter(this); 
			d.open();
			this.vehicle = d.getVehicle(getIntent().getLongExtra("vehicle_id", 0));
			d.close();
			// An unknown id shows a message and closes the screen before anything else is set up.
			if (this.vehicle==null) {
				Toast.makeText(this, R.string.vehicle_not_found, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} 
		
		// check if this is first time init
		if (getIntent().hasExtra("first_time_init"))
		{
			this.bFirstTimeInit = getIntent().getBooleanExtra("first_time_init", false);
		}
		
		if (this.bFirstTimeInit == false) {
			// hide the first time init text
			View v = this.findViewById(R.id.textFirstTimeCaption);
			if (v != null) { 
				v.setVisibility(View.GONE);
			}
		}
		else {
			// First-time setup shows the app title and logo in the header and hides the star while
			// keeping its space (INVISIBLE, not GONE).
			TextView v = (TextView)this.findViewById(R.id.title_text);
			if (v!=null) { 
				v.setText(R.string.Parking_SMS_Scheduler); 
			}
			ImageView v2 = (ImageView)this.findViewById(R.id.title_logo);
			if (v2!=null) {
				v2.setImageResource(R.drawable.title_logo);
			}
			
			ImageView v3 = (ImageView)this.findViewById(R.id.imageFavorite);
			if (v3!=null) {
				v3.setVisibility(View.INVISIBLE);
			}
		}
		
		adapterInitData(savedInstanceState);
		
		/*
		 * Hide some buttons and icons
		 */
		if (i == 0) {
			// With no stored vehicle there is nothing to delete, so the button acts as cancel (see
			// its handler below).
			Button b = (Button)findViewById(R.id.buttonDelete);
			b.setText(R.string.cancel);
		}
		
		
		/*
		 * Favorite
		 */
		this.imgFav = (ImageView)findViewById(R.id.imageFavorite);
		if (this.vehicle.getFavorite())
			this.imgFav.setImageResource(R.drawable.btn_star_big_on);
		else
			this.imgFav.setImageResource(R.drawable.btn_star_big_off);
		
		imgFav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles only the in-memory flag and swaps the icon; the change is stored only if
				// the user saves.
				vehicle.setFavorite(!vehicle.getFavorite());
				if (vehicle.getFavorite())
					EditVehicleActivity.this.imgFav.setImageResource(R.drawable.btn_star_big_on);
				else
					EditVehicleActivity.this.imgFav.setImageResource(R.drawable.btn_star_big_off);
			}			
		});
		
		/*
		 * Save button handler
		 */
		Button saveButton = ((Button)findViewById(R.id.buttonSpremi)); 
		saveButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View arg0) {
			    DbAdapter d;
			    
			    // Rows are read back first; both name and registration must then be non-empty or a
			    // message is shown and nothing is saved.
			    adapterRetrieveData();

			    // test the values
				if (vehicle.getDescription().length() == 0) {
		        	Toast.makeText(EditVehicleActivity.this, R.string.please_enter_vehicle_name, Toast.LENGTH_SHORT).show();
		        	return;
				}
				if (vehicle.getRegistration().length() == 0) {
		        	Toast.makeText(EditVehicleActivity.this, R.string.please_enter_vehicle_registration_plate, Toast.LENGTH_SHORT).show();
		        	return;
				}
				
				// Save
				d = new DbAdapter(EditVehicleActivity.this);
				d.open();
				int intent = RESULT_OK;
			    
				// On a database error the message is shown and the screen stays open; the finally
				// block still closes the adapter on that return.
				try
				{
					if (vehicle.getId() == 0) {
				    	// Insert
				    	d.insert(vehicle);
				    	// Code 2 tells the caller a new vehicle was inserted; an update keeps
				    	// RESULT_OK.
				    	intent = 2;
					}
					else
					{	    	
						// Update
				    	d.update(vehicle);
					}
				} catch(SQLException e) {
					Toast.makeText(EditVehicleActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				} finally {
					d.close();
				}
				
				Intent i = new Intent();
				i.putExtra("vehicle_id", vehicle.getId());
				if (getParent() == null) {
					setResult(intent, i);
				} else {
					getParent().setResult(intent, i);					
				}
				finish();
			}
		}); 
		
		/*
		 * Delete button handler
		 */
		Button cancelButton = (Button)findViewById(R.id.buttonDelete);
		cancelButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View arg0) {
				if (vehicle.getId() != 0)
				{
					DialogInterface.OnClickListener dialogclick = new DialogInterface.OnClickListener() { 
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	if (which == DialogInterface.BUTTON_POSITIVE) {
			        	    	// Delete
			        	    	DbAdapter d = new DbAdapter(EditVehicleActivity.this);
			        	    	d.open();
			        	    	d.delete(vehicle);
			        	    	d.close();

			        	    	// Return the deleted ID
			        	    	Intent i = new Intent();
			        			i.putExtra("vehicle_id", vehicle.getId());
			        			if (getParent() == null) {
			        				// Result code 1 signals the deletion to the caller.
			        				setResult(1, i);
			        			} else {
			        				getParent().setResult(1, i);
			        			}
			        			
			        			finish();
			            	}}};
			        AlertDialog.Builder b = new AlertDialog.Builder(EditVehicleActivity.this);
			        b.setMessage(EditVehicleActivity.this.getText(R.string.Are_you_sure_you_want_to_delete_vehicle))
			         .setPositiveButton(EditVehicleActivity.this.getText(R.string.yes), dialogclick)
			         .setNegativeButton(EditVehicleActivity.this.getText(R.string.no), dialogclick)
			         .show();	    
				} else {
					// Cancel on a new vehicle closes the screen; only first-time setup reports
					// RESULT_CANCELED explicitly.
					if (bFirstTimeInit) setResult(RESULT_CANCELED);
					finish();
				}
			}
		}); 
	}
	

	/**
	 * Rows 0 and 1 are taken to be the name and plate rows, so the adapter is expected to be empty
	 * when this runs. After recreation, saved-state values keyed by the localized label text
	 * override the stored vehicle's values, with "" when a key is missing.
	 */
	private void adapterInitData(Bundle savedInstanceState) {
		if (this.adapter==null) return;
		if (this.vehicle==null) return;
		
		// Init the form from the vehicle
		this.adapter.addString(R.string.Vehicle_name, vehicle.getDescription(), R.string.tap_to_enter);
		PropListItemString 
			p1 = (PropListItemString)this.adapter.getItem(0);
		p1.CapWords = true; 
		this.adapter.addString(R.string.Registration_plate, vehicle.getRegistration(), R.string.tap_to_enter);
		PropListItemString 
			p2 = (PropListItemString)this.adapter.getItem(1);
		p2.AllCapsFilter = true;
		
		if (savedInstanceState != null) {
			p1.value = savedInstanceState.getString(getString(R.string.Vehicle_name), "");
			p2.value = savedInstanceState.getString(getString(R.string.Registration_plate), "");
		}
}

	protected void adapterRetrieveData() {
		this.vehicle.setDescription(this.adapter.GetPropListItem(R.string.Vehicle_name).getString());
		this.vehicle.setRegistration(this.adapter.GetPropListItem(R.string.Registration_plate).getString());
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 
		outState.putString(getString(R.string.Vehicle_name), this.adapter.GetPropListItem(R.string.Vehicle_name).getString());
		outState.putString(getString(R.string.Registration_plate), this.adapter.GetPropListItem(R.string.Registration_plate).getString());
	} 
}
