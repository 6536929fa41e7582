/*
 * Lets the user create, edit or delete a town and its parking zones, shown as rows of a property
 * list. onCreate loads the town named by the "town_id" extra (zero means a new one), fills the
 * list through adapterInitData, and wires the save and delete buttons. SaveData reads the rows
 * back through adapterRetrieveData before writing to the database. Zone rows are edited in
 * EditZoneActivity, with the zone and its row position handed over in that class's static fields
 * and the outcome applied in onActivityResult. Results go to the caller, or to the parent activity
 * when embedded: 2 for an insert, RESULT_OK for an update and 1 for a delete.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.PropListAdapter;
import com.prinotor.android.ParkingSMS.UI.PropListItem;
import com.prinotor.android.ParkingSMS.UI.PropListItemZone;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.UUID;

public class EditTownActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Starts as an empty town so a new entry can be filled in; it is replaced by the stored one
	 * when an id is given.
	 */
	private Town town = new Town();
	/**
	 * Set from the "display_only" extra; when true the buttons are hidden, row clicks are ignored
	 * and no add-zone row is added.
	 */
	private boolean displayOnly = false;
	ListView list;
	PropListAdapter prop_adapter = new PropListAdapter();
	private ProgressDialog progress;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_town);

		list = (ListView)findViewById(R.id.propList);
		list.setAdapter(prop_adapter);
		list.setOnItemClickListener(this);

		// check if we are editing existing or creating a new one
		long uid = getIntent().getLongExtra("town_id", 0);
		// A stored town that cannot be loaded closes the screen at once, before any button is
		// wired.
		if (uid != 0) {
			DbAdapter d = new DbAdapter(this); 
			d.open();
			this.town = d.getTown(getIntent().getLongExtra("town_id", 0));
			d.close();
			if (this.town == null) {
				finish();
				return;
			}
		}
		
		/*
		 * Hide some buttons and icons
		 */
		if (uid == 0) {
			(this.findViewById(R.id.buttonDelete)).setVisibility(View.GONE);			
		}
		
		// Save
		Button saveButton = (Button)findViewById(R.id.buttonSpremi);
		saveButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View arg0) {
				// Zero means validation failed and the screen stays open; otherwise the code tells
				// the caller whether the town was inserted or updated.
				int resultCode = SaveData();
				if (resultCode == 0) return;
				
				Intent i = new Intent();
				i.putExtra("town_id", town.getId());
				if (getParent() == null) {
					setResult(resultCode, i);
				} else {
					getParent().setResult(resultCode, i);					
				}
				finish();
			}
		});

		// Delete 
		Button cancelButton = (Button)findViewById(R.id.buttonDelete);
		cancelButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View arg0) {
				// A new town has id 0 and nothing to delete; the button is also hidden in that
				// case.
				if (town.getId() != 0)
				{
					DialogInterface.OnClickListener dialogclick = new DialogInterface.OnClickListener() { 
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	if (which == DialogInterface.BUTTON_POSITIVE) {
			        	    	// Delete
			        	    	DbAdapter d = new DbAdapter(EditTownActivity.this);
			        	    	d.open();
			        	    	d.delete(town);
			        	    	d.close();

			        	    	// Return the deleted ID
			        	    	Intent i = new Intent();
			        			i.putExtra("town_id", town.getId());
			        			if (getParent() == null) {
			        				// Result code 1 signals a deletion, distinct from RESULT_OK
			        				// and the insert code 2.
			        				setResult(1, i);
			        			} else {
			        				getParent().setResult(1, i);
			        			}
			        			
			        			finish();
			            	}}};
			        AlertDialog.Builder b = new AlertDialog.Builder(EditTownActivity.this);
			        b.setMessage(EditTownActivity.this.getText(R.string.Are_you_sure_you_want_to_delete_place))
			         .setPositiveButton(EditTownActivity.this.getText(R.string.yes), dialogclick)
			         .setNegativeButton(EditTownActivity.this.getText(R.string.no), dialogclick)
			         .show();	    
				}
			}
		}); 
		
		// Display Only
		this.displayOnly = getIntent().getBooleanExtra("display_only", false);
		if (this.displayOnly) {
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
		
		// Init Data
		adapterInitData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is a new zone. It is placed at size-1 so it sits just above the add-zone row,
		// which is last. With name, description, separator, two zones and the add row (six rows),
		// the new zone goes to index 5.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			PropListItemZone i = new PropListItemZone(EditZoneActivity.zona);
			prop_adapter.Properties.add(prop_adapter.Properties.size()-1, i);	
			prop_adapter.notifyDataSetChanged();
		} else
		if (requestCode == 2 && resultCode == RESULT_OK)
		{
			// Request 2 edited the zone at the position saved in onItemClick; the edited zone
			// object replaces the one in that row.
			PropListItemZone p = (PropListItemZone)prop_adapter.getItem(EditZoneActivity.zone_pos);
			p.zone = EditZoneActivity.zona;
			prop_adapter.notifyDataSetChanged();
		} 
		else 
		if (requestCode == 2 && resultCode == 1)
		{
			prop_adapter.Properties.remove(EditZoneActivity.zone_pos);
			prop_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		if (displayOnly) return;
		if (arg0.getAdapter() != prop_adapter) return;
		
		PropListItem item = prop_adapter.GetPropListItem(id);
		
		// When the id does not identify a zone row (-1), the row at the clicked position is used
		// instead.
		if (item instanceof PropListItemZone && id == -1) {
			PropListItem item_at_position = (PropListItem)prop_adapter.getItem(position);
			if (item_at_position != null && item_at_position instanceof PropListItemZone) 
				item = item_at_position;
		} 
		
		if (item instanceof PropListItemZone) {
			Intent i = new Intent(this, EditZoneActivity.class);
			// The zone and its row position travel through static fields that onActivityResult
			// reads back; request code 2 marks an edit.
			EditZoneActivity.zone_pos = position;
			EditZoneActivity.zona = ((PropListItemZone)item).zone;
			startActivityForResult(i, 2);
		}  

		if (item.getId()==R.layout.prop_item_add_zone) {	
			Intent i = new Intent(this, EditZoneActivity.class);
			// A fresh Zone with position -1 marks a new zone, sent with request code 1.
			EditZoneActivity.zona = new Zone();
			EditZoneActivity.zone_pos = -1;
			startActivityForResult(i, 1);
		} else {
			// Rows other than the add-zone row are passed on to the adapter's own click handling.
			prop_adapter.onItemClick(arg0, arg1, position, id);
		}
	}

	private int SaveData() {
		// Rows are read back first so the name check sees the latest input.
		this.adapterRetrieveData();	
		if (this.town.getName().length() == 0) {
        	Toast.makeText(this, getText(R.string.You_must_enter_place_name), Toast.LENGTH_SHORT).show();
        	return 0;
		}
		
		// Save
		DbAdapter d = new DbAdapter(this);
		d.open();
		int resultCode = RESULT_OK;
		
		if (this.town.getId() == 0) {
	    	// Insert
			this.town.setUUID(UUID.randomUUID().toString());
			this.town.setSelfDefined(1);
	    	d.insert(this.town);
	    	resultCode = 2;
		}
		else
		{	    	
			// Update
	    	d.update(this.town);
		}
    		
		d.close();
		return resultCode;
	}
	
	/**
	 * Row order matters: name, description, separator, one row per zone, then the add-zone row,
	 * which onActivityResult relies on being last.
	 */
	private void adapterInitData() {
		// Init the form from the town
		this.prop_adapter.addString(R.string.city_name, town.getName(), R.string.tap_to_enter);
		this.prop_adapter.addString(R.string.description_of_parking_zones, town.getZonesDescription(),R.string.tap_to_enter);
		this.prop_adapter.addSeparator(R.string.Parking_zones);
		Zone[] z = town.getZones();
		for (int i=0; i<z.length; i++) {
			PropListItemZone p = new PropListItemZone(z[i]);
			prop_adapter.Properties.add(p);
		}
		
		if (!this.displayOnly)
			prop_adapter.Properties.add(new PropListItem(R.layout.prop_item_add_zone));
	}

	protected void adapterRetrieveData() {
		this.town.setName(this.prop_adapter.GetPropListItem(R.string.city_name).getString());
		this.town.setZonesDescription(this.prop_adapter.GetPropListItem(R.string.description_of_parking_zones).getString());
		
		ArrayList<Zone> zones = new ArrayList<Zone>();
		// Zones are collected in list order, so the saved array follows the on-screen order,
		// including rows added or removed through the zone editor.
		for (int i=0; i<this.prop_adapter.getCount(); i++) {
			PropListItem item = (PropListItem)this.prop_adapter.Properties.get(i);
			if (item instanceof PropListItemZone) {
				zones.add(((PropListItemZone)item).zone);
			}
		}
		this.town.setZones(zones.toArray(new Zone[zones.size()]));
	}
}
