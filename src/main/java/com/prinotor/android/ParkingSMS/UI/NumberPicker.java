package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework's number picker under the names the dialogs call: a range, and a current value
 * that is clamped into that range.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public void setCurrent(int current) {
		setValue(Math.max(getMinValue(), Math.min(getMaxValue(), current)));
	}

	public int getCurrent() {
		return getValue();
	}
}
