/*
 * Time picker dialog that sets its title to Caption after each time change handled by the
 * superclass. Callers set Caption after construction, as PropListItemTime does.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class PropListTimePickerDialog extends TimePickerDialog {
	String Caption;

	public PropListTimePickerDialog(Context context, int theme,
			OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, theme, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		this.setTitle(Caption);
	}

}
