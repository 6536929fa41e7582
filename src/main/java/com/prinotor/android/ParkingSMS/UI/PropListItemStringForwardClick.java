/*
 * Keeps the display of PropListItemString but replaces its edit dialog. A tap on the row is handed
 * to the OnItemClickListener given to the constructor, with the same parent, view, position and id
 * that the list passed in.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

public class PropListItemStringForwardClick extends PropListItemString {

	OnItemClickListener listener;
	public PropListItemStringForwardClick(OnItemClickListener listener, long selected_id, int resource_int, String value, int resource_hint) {
		super(selected_id, resource_int, value, resource_hint);
		this.listener=listener;
	}

	public PropListItemStringForwardClick(OnItemClickListener listener, long selected_id, String caption, String value, String hint) {
		super(selected_id, caption, value, hint);
		this.listener=listener;
	}

	public PropListItemStringForwardClick(OnItemClickListener listener, long selected_id, String caption, String value) {
		super(selected_id, caption, value);
		this.listener=listener;
	}

	public PropListItemStringForwardClick(OnItemClickListener listener, long selected_id, int resource_int, String value) {
		super(selected_id, resource_int, value);
		this.listener=listener;
	}

	@Override
	public void onClick(BaseAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
		// With a null listener the tap does nothing; in neither case is an edit dialog opened.
		if(listener!=null) listener.onItemClick(parent, view, position, id);
	}

}
