/*
 * An action row that shows only a caption and, when tapped, sets the linked date and time items to
 * the current moment. It looks up both items by id in the PropListAdapter and calls setIsNow(true)
 * on each one found with the expected type. It redraws the list once if either item changed.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemResetDateTime extends PropListItem 
{
	String Caption="";
	/**
	 * Ids of the date and the time item to reset, looked up in the same adapter that hosts this
	 * row.
	 */
	long date_reset_id;
	long time_reset_id;
	int resid_caption;

	public PropListItemResetDateTime(long id, int _resid_caption, long _date_reset_id, long _time_reset_id)
	{
		super(id);
		resid_caption=_resid_caption;
		date_reset_id=_date_reset_id;
		time_reset_id=_time_reset_id;
	}
	
	public PropListItemResetDateTime(long id, String _caption, long _date_reset_id, long _time_reset_id)
	{
		super(id);
		Caption=_caption;
		date_reset_id=_date_reset_id;
		time_reset_id=_time_reset_id;
	}
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_text; }
	
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		updateNewSettingTextView(layout,R.id.textNewSettings);
		TextView viewCaption =(TextView)layout.findViewById(R.id.textCaption);
		TextView viewValue =(TextView)layout.findViewById(R.id.textValue);
		
		if (Caption.length()==0 && resid_caption!=0) Caption=parent.getContext().getString(resid_caption);
		
		viewCaption.setText(Caption);
		
		viewCaption.setGravity(Gravity.CENTER_VERTICAL);   
		// INVISIBLE hides the value while keeping its space in the layout; the caption is centred
		// vertically in the row.
		viewValue.setVisibility(View.INVISIBLE);
	}
	

	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter must be a PropListAdapter, since GetPropListItem is needed; any other
		// adapter type makes this cast throw ClassCastException.
		PropListAdapter Adapter=(PropListAdapter)adapter;
		boolean doNotify=false;
		
		PropListItem itm=Adapter.GetPropListItem(date_reset_id);
		// instanceof is false for null as well, so a missing id or an item of another type is
		// simply skipped.
		if (itm!=null && itm instanceof PropListItemDate )
		{
			PropListItemDate date=(PropListItemDate)itm;
			date.setIsNow(true);
			doNotify=true;
		}

		itm=Adapter.GetPropListItem(time_reset_id);
		if (itm!=null && itm instanceof PropListItemTime )
		{
			PropListItemTime time=(PropListItemTime)itm;
			time.setIsNow(true);
			doNotify=true;
		}
			
		// One notify covers both changes; nothing is redrawn when neither id matched.
		if (doNotify) Adapter.notifyDataSetChanged();
	}	
	
}
