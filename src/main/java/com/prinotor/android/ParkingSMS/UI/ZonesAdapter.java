/*
 * Feeds a list view from an array of zones, filling each row with a zone's SMS number, name, and
 * price and duration text, coloured by the zone's colours. Every edit method replaces or changes
 * the array and then calls notifyDataSetChanged so the list redraws. getCount treats a null array
 * as empty, but the other methods index it directly, so setZones must run first.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.lib.ParkingSMS.R;

public class ZonesAdapter extends BaseAdapter {

	private Zone[] Zones=null;
	public Zone[] getZones() {
		return Zones;
	}
	public void setZones(Zone[] zones) {
		Zones = zones;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		if (Zones==null)
			return 0;
		else
			return Zones.length;
	}

	public Object getItem(int position) {
		return Zones[position];
	}

	/**
	 * @return id for the item at this position
	 */
	public long getItemId(int position) {
		return Zones[position].getId();
	}
	
	public ViewGroup getViewGroup(int position, View convertView,
			ViewGroup parent) {
		ViewGroup viewGroup;
		if (convertView instanceof ViewGroup) {
			// A recycled row is reused only when its root id matches the zone layout; any other
			// view is dropped and a new row is inflated.
			if (convertView.getId() == R.id.zone) {
				Log.i("ParkingSMSScheduler", String.format("Reuse Zone convertView: position=%d", position));
				viewGroup = (ViewGroup) convertView;
				return viewGroup;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		viewGroup = (ViewGroup) inflater.inflate(R.layout.zone, null);
		return viewGroup;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtLabel;
		ViewGroup viewGroup;		
		
		viewGroup = getViewGroup(position, convertView, parent);
		
		Zone zone = Zones[position];

		txtLabel = (TextView) viewGroup.findViewById(R.id.textSmsNumber);
        txtLabel.setText(zone.getSmsNumber());
		Log.i("ParkingSMSScheduler", String.format("Zone boja:=%d", zone.getBoja()));
		// The number label takes the zone's background colour, while its text and the whole table
		// row use the main zone colour.
		txtLabel.setBackgroundColor(zone.getBojaPozadine());
		txtLabel.setTextColor(zone.getBoja());        
		
		TableRow tableRow = (TableRow) viewGroup.findViewById(R.id.tableRow1);
        tableRow.setBackgroundColor(zone.getBoja());				        
		
		txtLabel = (TextView) viewGroup.findViewById(R.id.textNaziv);
        txtLabel.setText(zone.getName());
		
        txtLabel = (TextView) viewGroup.findViewById(R.id.textCijenaTrajanje);
        txtLabel.setText(zone.getCijenaITrajanje());
       
		return viewGroup;
	}
	
	/**
	 * At the end, add new Zone to the local list of Zones
	 */
	public void addZone(Zone zone) {
		// Arrays have fixed length, so adding copies into an array one slot longer; for example,
		// three zones become four, with the new zone at index 3.
		int new_len=Zones.length+1;
		Zone new_Zones[]=new Zone[new_len];
		for(int i=0; i < (new_len-1); i++)
			new_Zones[i]=Zones[i];
		new_Zones[new_len-1]=zone;
		Zones=new_Zones;
		notifyDataSetChanged();
	}
	
	/**
	 * Remove Nth Zone from local list of all Zones 
	 * @param n Remove Nth Zone
	 */
	public void deleteZone(int n) {
		// n must be a valid index, since skipping it fills the shorter array exactly; for example,
		// deleting 1 from [A,B,C] gives [A,C].
		Zone new_Zones[]=new Zone[Zones.length-1];
		int j=0;
		for(int i=0; i < Zones.length; i++) {
			if (i!=n) new_Zones[j++]=Zones[i];
		}
		Zones=new_Zones;
		notifyDataSetChanged();		
	}
	
	/**
	 * Replace Nth Zone 
	 * @param n Replace Nth Zone; starts from 0
	 * @param zone new zone value
	 */
	public void setZone(int n, Zone zone) {
		Zones[n]=zone;
		notifyDataSetChanged();		
	}
}
