/*
 * A read-only row that shows a caption and two text values side by side; tapping does nothing.
 * Values come from the constructor, updateText or the public fields, and appear on the next
 * updateView. getString returns only the first value.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemInfoTwoColumns extends PropListItem 
{
	String caption;
	public String value;
	public String value2;
	/**
	 * Used only when caption is empty; no shown code sets it away from 0.
	 */
	int res_id=0;
	
	/**
	 * References from the most recent updateView call; null before the first draw.
	 */
	TextView viewCaption,viewValue,viewValueRight;
	
	public PropListItemInfoTwoColumns(long id, String _caption, String _value, String _value2)
	{ super(id); caption=_caption; value=_value; value2=_value2; }
	
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_text_two_cols; }
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		
		viewCaption=(TextView)layout.findViewById(R.id.textCaption);
		viewValue=(TextView)layout.findViewById(R.id.textValue);
		viewValueRight=(TextView)layout.findViewById(R.id.textValueRight);
		
		if (caption.length()==0 && res_id!=0) caption=parent.getContext().getString(res_id);
		
		viewCaption.setText(caption);
		viewValue.setText(value);
		viewValueRight.setText(value2);
	}
	
	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{	}

	@Override 
	public String getString() { return value; }

	public void updateText(String _value, String _value2)
	{
		// Only stores the strings and sends no notify, so the row changes only when the adapter
		// next redraws it.
		value=_value; value2=_value2;  
		
	}
	
}
