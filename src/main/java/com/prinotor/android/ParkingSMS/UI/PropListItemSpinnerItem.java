/*
 * Holds one selectable entry: a long id plus its text. The constructor used decides where the text
 * comes from: a literal string, a string resource, or one element of a string-array resource.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;

public class PropListItemSpinnerItem {
	private String text="";
	private int resource_text_id=0;
	private int subitem=0;
	private boolean isArray=false;
	private long item_id=0;

	public PropListItemSpinnerItem(long item_id, String text) {
		this.item_id=item_id;
		this.text=text;
	}
	public PropListItemSpinnerItem(long selected_id, int resource_id) {
		this.item_id=selected_id;
		this.resource_text_id=resource_id;
	}
	public PropListItemSpinnerItem(long item_id, int resource_id, int subitem) {
		this.item_id=item_id;
		this.isArray=true;
		this.resource_text_id=resource_id;
		this.subitem=subitem;
	}
	public String getText(Context context) { 
		if(this.isArray) {
			return context.getResources().getStringArray(resource_text_id)[subitem]; 
		}
		// The array form is checked first; otherwise a resource id of 0 means the literal text is
		// returned.
		if(resource_text_id!=0) return context.getString(resource_text_id);
		else return text; 
	}

	public long getItemId() { 
		return item_id; 
	}

}
