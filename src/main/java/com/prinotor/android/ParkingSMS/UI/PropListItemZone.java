/*
 * Shows one Zone as a list row using the zone layout. The SMS number appears on the zone's
 * getBojaPozadine background in its getBoja color, and a table row is tinted with getBoja. The
 * name and the getCijenaITrajanje text fill the rest. The zone's id is passed to the superclass,
 * and tapping the row does nothing.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemZone extends PropListItem {
	public Zone zone;

	//overided methods
	@Override
	public int getLayoutId() {
		return R.layout.zone;
	}
	@Override
	public void updateView(ViewGroup view, ViewGroup parent) {
		//nabrojaj elemente
		TextView textSmsNumber=(TextView)view.findViewById(R.id.textSmsNumber);
		textSmsNumber.setText(zone.getSmsNumber());
		textSmsNumber.setBackgroundColor(zone.getBojaPozadine());
		textSmsNumber.setTextColor(zone.getBoja());
		
		TableRow tableRow1=(TableRow)view.findViewById(R.id.tableRow1);
		tableRow1.setBackgroundColor(zone.getBoja());

		TextView textNaziv=(TextView)view.findViewById(R.id.textNaziv);
		textNaziv.setText(zone.getName());

		TextView textCijenaTrajanje=(TextView)view.findViewById(R.id.textCijenaTrajanje);
		textCijenaTrajanje.setText(zone.getCijenaITrajanje());
	}
	@Override
	public void onClick(final BaseAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
		//Do nothing for now
	}

	public PropListItemZone(Zone zone) {
		// zone must not be null, since its id is read here and updateView reads it again without a
		// check.
		super(zone.getId());
		this.zone=zone;
	}

}
