/*
 * Backs a list of downloadable towns with an array of DownloadTownInfo, binding each row's name,
 * zones, country code, version, install status and a download checkbox. Each checkbox carries its
 * row's DownloadTownInfo as its tag, so ticking a box writes that town's Checked flag directly.
 * setTowns and setItemChecked replace or change the array and then ask the list to redraw.
 * Countries turns the town's ISO2 code into the ISO3 code shown.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.Country;
import com.prinotor.android.lib.ParkingSMS.R;

public class DownloadTownListAdapter extends BaseAdapter {

    DownloadTownInfo[] places;
    Countries countries; 
    protected Context context;
    private CompoundButton.OnCheckedChangeListener cbListener;
    private boolean bFiltered = false;
    
    public DownloadTownListAdapter(DownloadTownInfo[] towns, Countries c) {
        super();
        this.places = towns;
        this.countries = c;
        // One shared listener serves every row; it finds its town through the checkbox tag set in
        // getView.
        cbListener = new CompoundButton.OnCheckedChangeListener() 
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              DownloadTownInfo town = (DownloadTownInfo) buttonView.getTag();
              town.Checked = isChecked;
          }
        };
    }
    
    public void setTowns(DownloadTownInfo[] towns) {
    	this.places = towns;
    	this.notifyDataSetChanged();
    }
    
    public void setItemChecked(int pos, boolean isChecked) {
    	places[pos].Checked = isChecked;
    	this.notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return places.length;
	}

	@Override
	public Object getItem(int position) {
		return places[position];
	}

	@Override
	public long getItemId(int position) {
		return places[position].getId();
	}
	
	/**
	 * A recycled view is reused only if it is a row of this layout, identified by its root id;
	 * anything else gets a fresh inflation.
	 */
	public ViewGroup getViewGroup(int position, View convertView,
			ViewGroup parent) {
		if ((null != convertView) && (convertView instanceof ViewGroup)) {
			ViewGroup vg = (ViewGroup) convertView;
			if (R.id.download_town_list_item == vg.getId()) {
				return vg;
			}
		}

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ViewGroup vg = (ViewGroup) inflater
				.inflate(R.layout.download_town_item, null);
		return vg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		context = parent.getContext();
		ViewGroup vg = getViewGroup(position, convertView, parent);
		DownloadTownInfo town = places[position];
		
		TextView tv = (TextView) vg.findViewById(R.id.textTownName);
		tv.setText(town.getName());

		tv = (TextView) vg.findViewById(R.id.textZonesDesc);
		tv.setText(town.getZonesDescription());

		tv = (TextView) vg.findViewById(R.id.textCountry);
		Country c = countries.getByIso2(town.getIso2());
		// A missing or empty country leaves the field blank, so a recycled row never shows a stale
		// code.
		if(c == null || c.isEmpty()) {
			tv.setText("");
		}
		else
			tv.setText(c.getIso3());
			
		// Filtered lists hide the country with INVISIBLE rather than GONE, keeping the row layout
		// unchanged.
		if(bFiltered){
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}		
		
		tv = (TextView) vg.findViewById(R.id.textVersion);
		tv.setText(String.format("%s %d", parent.getResources().getString(R.string.version), town.getVersion()));
		
		CheckBox cb = (CheckBox) vg.findViewById(R.id.checkBoxDownload);
		// The listener is detached while the row is bound, so setting the checkbox from Checked
		// writes nothing back. It is reattached below, so only user taps update the town.
		cb.setOnCheckedChangeListener(null);
		cb.setTag(places[position]);
		cb.setChecked(places[position].Checked);

		TextView tvInfo = (TextView) vg.findViewById(R.id.textInstalledUpdated);
		// A pending update takes precedence over the plain installed label.
		if (town.NewVersionAvailable) {
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(R.string.New_version);
			tvInfo.setTextColor(Color.RED);
		} else if (town.Installed) {
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(R.string.installed);
			tvInfo.setTextColor(Color.GREEN);
		} else {
			tvInfo.setVisibility(View.INVISIBLE);
		}
		
		cb.setOnCheckedChangeListener(cbListener);

		return vg;
	}

	/**
	 * No redraw is requested here; the new setting shows as rows are next bound.
	 */
	public void setFiltered(boolean bFiltered) {
		this.bFiltered  = bFiltered;
	}

}
