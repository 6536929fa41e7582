/*
 * A property-list row that shows a caption and a colour box whose background is the current
 * colour. Tapping opens ColorPickerDialog, seeded with the current colour and the colour the item
 * was created with. The dialog reports the pick back through colorChanged, which stores it and
 * redraws the list; getColor returns the stored value.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemColor extends PropListItem implements ColorPickerDialog.OnColorChangedListener
{
	int color;
	int caption_resid;
	/**
	 * Value from construction, handed to the picker as its default; no shown code changes it
	 * afterwards.
	 */
	int defaultColor;
	
	String Caption="";
	String ColorBoxText="";

	public PropListItemColor(long id, int _caption_resid, int _value)
	{
		super(id);
		caption_resid=_caption_resid;
		color=_value;
		defaultColor=_value;
	}

	public PropListItemColor(long id, String _caption, int _value)
	{
		super(id);
		Caption=_caption;
		color=_value;
		defaultColor=_value;
	}
	 
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_color; }
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		
		TextView viewCaption =(TextView)layout.findViewById(R.id.textCaption);
		TextView viewBoxText =(TextView)layout.findViewById(R.id.textColorBoxText);

		// A resource caption is resolved on the first draw, when a Context is available, and
		// cached in Caption so later draws skip the lookup.
		if (Caption.length()==0 && caption_resid!=0)
			Caption=parent.getContext().getString(caption_resid);

		viewCaption.setText(Caption);
		// Text shorter than three characters is left-padded with spaces to width 3, e.g. "7"
		// becomes "  7" and "" becomes three spaces.
		viewBoxText.setText(( ColorBoxText.length()<3 ? String.format("%3s", ColorBoxText) : ColorBoxText ) );
		viewBoxText.setBackgroundColor(color);
	}

	  
	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{
		 new ColorPickerDialog(parent.getContext(), this, "COLOR",  color,defaultColor ).show();
	}

	@Override 
	public void colorChanged(String key, int color)
	{
		this.color=color;
		if (parentAdapter!=null) parentAdapter.notifyDataSetChanged();
	}
	
	@Override
	public int getColor() { return this.color; }
 
}
