/*
 * Edits the parking zone held in the static field zona through a property list. Each row is keyed
 * by the string resource of its title. adapterInitData fills the list from zona, and on save
 * adapterRetrieveData copies every row back into zona before the name and SMS number are checked.
 * No data travels in the result intent: the caller gets RESULT_OK after a save or
 * RESULT_FIRST_USER after a confirmed delete, and the edited values stay in zona. The delete
 * button is hidden when zone_pos is -1.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.PropListAdapter;
import com.prinotor.android.ParkingSMS.UI.PropListItemColor;
import com.prinotor.android.ParkingSMS.UI.PropListItemNumber;
import com.prinotor.android.ParkingSMS.UI.PropListItemTime;
import com.prinotor.android.lib.ParkingSMS.R;

public class EditZoneActivity extends Activity {

	/**
	 * Shared static state: this activity reads the zone from this field and writes the user's
	 * edits back into the same object.
	 */
	public static Zone zona = new Zone();
	/**
	 * -1 means a new zone, which hides the delete button; other values are not read here.
	 */
	public static int zone_pos = -1;

	ListView list;
    /**
     * The adapter is both the data source and the item-click listener of the list, so row taps go
     * straight to it.
     */
    PropListAdapter prop_adapter = new PropListAdapter();

    public void onCreate(Bundle savedInstanceState) {
        MySettings.setTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_zona);

        list = (ListView)findViewById(R.id.propList);
        list.setAdapter(prop_adapter);
        list.setOnItemClickListener(prop_adapter);

        // The list is filled from zona once, during creation; the values are read back only when
        // save is pressed.
        adapterInitData();

        if (zone_pos == -1) {
			Button b = (Button) findViewById(R.id.buttonDelete);
			b.setVisibility(View.GONE);
		}

        Button b = (Button) findViewById(R.id.buttonSpremi);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The edits are copied into zona before validation, so a failed check leaves zona
                // holding them while the activity stays open.
                adapterRetrieveData();

                if (zona.getName().length() == 0) {
                    Toast.makeText(EditZoneActivity.this, getText(R.string.zone_name_is_required), Toast.LENGTH_SHORT).show();
                } else if (zona.getSmsNumber().length() == 0) {
                    Toast.makeText(EditZoneActivity.this, getText(R.string.sms_number_is_required), Toast.LENGTH_SHORT).show();
                } else {
                    // An id of 0 is replaced by -1 before returning; any other id is left as it
                    // is.
                    if (zona.getId() == 0)
                        zona.setId(-1);

                    // The intent carries no extras; the caller finds the saved values in zona.
                    Intent intent = new Intent();
                    if (getParent() == null) {
                        setResult(RESULT_OK, intent);
                    } else {
                        getParent().setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            }
        });

        b = (Button) findViewById(R.id.buttonDelete);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A confirmed delete only reports RESULT_FIRST_USER; nothing is removed here and
                // zona is not changed.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            if (getParent() == null) {
                                setResult(RESULT_FIRST_USER, intent);
                            } else {
                                getParent().setResult(RESULT_FIRST_USER, intent);
                            }
                            finish();
                        }
                    }
                };
                new AlertDialog.Builder(EditZoneActivity.this)
                        .setMessage(getText(R.string.Are_you_sure_you_want_to_delete_parking_zone))
                        .setPositiveButton(getText(R.string.yes), clickListener)
                        .setNegativeButton(getText(R.string.no), clickListener).show();
            }
        });

    }

    /**
     * The rows are added in display order. adapterRetrieveData looks each row up by the same title
     * resource, so every title id must be unique and must match between the two methods.
     */
    public void adapterInitData() {
        prop_adapter.addString(R.string.parking_zone_name, zona.getName(), R.string.tap_to_enter);
        prop_adapter.addString(R.string.Phone_number_for_SMS, zona.getSmsNumber(), R.string.tap_to_enter);

		PropListItemTime parkingDuration = new PropListItemTime(R.string.parking_duration, R.string.parking_duration, zona.getTrajanjeSati(), zona.getTrajanjeMinuta(), DateFormat.is24HourFormat(this));
		parkingDuration.isDuration = true; 
        prop_adapter.Properties.add(parkingDuration);
		
		// The bonus row is built with zero hours and zona's bonus value as minutes, and only its
		// minutes are read back into zona.
		PropListItemTime parkingBonusDuration = new PropListItemTime(R.string.bonus_parking_time, R.string.bonus_parking_time, 0, zona.getTrajanjeDodatno(), DateFormat.is24HourFormat(this));
		parkingBonusDuration.isDuration = true;
        prop_adapter.Properties.add(parkingBonusDuration);		

		PropListItemTime maximumParkingDuration = new PropListItemTime(R.string.maximum_parking_time, R.string.maximum_parking_time, zona.getMaxTrajanjeSati(), zona.getMaxTrajanjeMinuta(), DateFormat.is24HourFormat(this));
        maximumParkingDuration.isDuration = true;
        prop_adapter.Properties.add(maximumParkingDuration);	

		PropListItemNumber priceDuration = new PropListItemNumber(R.string.Price, R.string.Price, zona.getCijena());
        prop_adapter.Properties.add(priceDuration);

		prop_adapter.addString(R.string.valute, zona.getValuta(), R.string.tap_to_enter);
		
        PropListItemColor textColorHeader = new PropListItemColor(R.string.text_color, R.string.text_color, zona.getBoja());
        prop_adapter.Properties.add(textColorHeader);
		
        PropListItemColor bgColorHeader = new PropListItemColor(R.string.background_color, R.string.background_color, zona.getBojaPozadine());
        prop_adapter.Properties.add(bgColorHeader);

        // Prefix and suffix rows are added without the tap-to-enter hint that the other text rows
        // use.
        prop_adapter.addString(R.string.prefix_to_sms_message, zona.getPrefiks());
        prop_adapter.addString(R.string.sufix_to_sms_message, zona.getSufiks());
    }

	protected void adapterRetrieveData() {
        zona.setName(prop_adapter.GetPropListItem(R.string.parking_zone_name).getString());
        zona.setSmsNumber(prop_adapter.GetPropListItem(R.string.Phone_number_for_SMS).getString());
        zona.setTrajanjeSati(prop_adapter.GetPropListItem(R.string.parking_duration).getHours());
        zona.setTrajanjeMinuta(prop_adapter.GetPropListItem(R.string.parking_duration).getMinutes());
        zona.setTrajanjeDodatno(prop_adapter.GetPropListItem(R.string.bonus_parking_time).getMinutes());
        zona.setMaxTrajanjeSati(prop_adapter.GetPropListItem(R.string.maximum_parking_time).getHours());
		zona.setMaxTrajanjeMinuta(prop_adapter.GetPropListItem(R.string.maximum_parking_time).getMinutes());
		// The price row returns a Number, which is narrowed to float for zona.
		zona.setCijena(prop_adapter.GetPropListItem(R.string.Price).getNumber().floatValue());
		zona.setValuta(prop_adapter.GetPropListItem(R.string.valute).getString());
		zona.setBoja(prop_adapter.GetPropListItem(R.string.text_color).getColor());
		zona.setBojaPozadine(prop_adapter.GetPropListItem(R.string.background_color).getColor());
        zona.setSufiks(prop_adapter.GetPropListItem(R.string.sufix_to_sms_message).getString());
        zona.setPrefiks(prop_adapter.GetPropListItem(R.string.prefix_to_sms_message).getString());
    }
}
