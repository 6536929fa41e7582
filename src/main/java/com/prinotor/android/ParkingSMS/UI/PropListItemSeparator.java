/*
 * A non-interactive heading row that shows a caption in the separator layout; tapping it does
 * nothing.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemSeparator extends PropListItem
{
	String Caption="";
	int caption_resid;
	
	/**
	 * The caption resource id is also passed to super as the item id, so two separators built from
	 * the same resource share an id.
	 */
	public PropListItemSeparator(int _caption_resid)
	{
		super(_caption_resid);
		caption_resid=_caption_resid;
	}
	
	public PropListItemSeparator(long id, String _caption)
	{
		super(id);
		Caption=_caption;
	}
	
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_separator; }
	
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		TextView viewSeparator =(TextView)layout.findViewById(R.id.textPropSeparator);

		// The resource caption is resolved on the first draw, when a Context exists, and cached in
		// Caption for later draws.
		if (Caption.length()==0 && caption_resid!=0)
			Caption=parent.getContext().getString(caption_resid);
		
		viewSeparator.setText(Caption);
	}
	
	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{	}

}
