/*
 * Shows a property row whose value is one choice from a list of PropListItemSpinnerItem entries,
 * identified by the long id kept in _selected_id. updateView draws the caption and the text of the
 * entry whose id matches, and caches that text in value. onClick opens a themed dialog that lists
 * every entry. Picking one stores its id, clears value and asks the adapter to redraw, which makes
 * updateView look the text up again. When bJustDisplayList is set, the dialog only shows the list
 * and the selection does not change.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PropListItemSpinner extends PropListItem {
	/**
	 * Cached display text: when empty it is looked up from Items on the next updateView, and a
	 * non-empty value set from outside is shown as it is.
	 */
	public String value="";
	public ArrayList<PropListItemSpinnerItem> Items=new ArrayList<PropListItemSpinnerItem>();
	public String caption="";
	public boolean bJustDisplayList=false;
	/**
	 * itemsPrefix and itemsSufix decorate the entries only inside the dialog, not the value shown
	 * in the row.
	 */
	public String itemsPrefix="";
	public String itemsSufix="";

	public boolean addItem(PropListItemSpinnerItem item) {
		return Items.add(item);
	}

	public PropListItemSpinner(int layout_id, long selected_id) {
		super(layout_id);
		_selected_id=selected_id;
	}
	long _selected_id;
	public long getLong() { return _selected_id; }

	//overided methods
	@Override
	public int getLayoutId() {
		return R.layout.prop_item_text;
	}
	@Override
	public void updateView(ViewGroup view, ViewGroup parent) {
		updateNewSettingTextView(view, R.id.textNewSettings);

		TextView textCaption=(TextView)view.findViewById(R.id.textCaption);
		TextView textValue=(TextView)view.findViewById(R.id.textValue);

		//autodetect caption if not filled in
		if(caption.length()==0) {
			if(layout_id!=0) {
				// When no caption is given, it falls back to the string resource whose id is the
				// inherited layout_id field.
				caption=parent.getContext().getString(layout_id);
			}
		}
		//draw text
		textCaption.setText(caption);
		//determine value
		if(value.length()==0) { 
			//find selected item
			Iterator<PropListItemSpinnerItem> it_items=Items.iterator();
			while(it_items.hasNext()) {
				PropListItemSpinnerItem item=it_items.next();
				// If no item has the selected id, value stays empty and the row shows blank text.
				if(item.getItemId()==_selected_id) {
					value=item.getText(parent.getContext()); 
					break;
				}
			}
		}
		//draw value
		textValue.setText(value);
	}
	@Override
	public void onClick(final BaseAdapter adapter, final AdapterView<?> parent, final View view, int position, long id) {

		int alertDialogTheme=MySettings.alertDialogTheme(parent.getContext());
		AlertDialog.Builder builder=new AlertDialog.Builder(parent.getContext(), alertDialogTheme);
		builder.setTitle(caption);

		CharSequence values[] = new CharSequence[Items.size()];
		// Stays 0 when no id matches, so the first entry is checked; with item ids 5, 7 and 9 and
		// 7 selected, the loop sets it to 1.
		int selectedItem=0;
		for(int i=0; i<Items.size(); i++) {
			values[i]=Items.get(i).getText(parent.getContext());
			if(itemsPrefix.length()>0) values[i]=itemsPrefix+values[i];
			if(itemsSufix.length()>0) values[i]=values[i]+itemsSufix;
			if(Items.get(i).getItemId()==_selected_id) { 
				selectedItem=i; 
			}
		}

		if(bJustDisplayList) {
			builder.setItems(values, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing for now
				}
			});
			builder.setNeutralButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else {
			builder.setSingleChoiceItems(values, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					//set new value
					_selected_id=Items.get(item).getItemId();
					value="";
					//close dialog
					dialog.cancel();

			    	//redraw list
		    		adapter.notifyDataSetChanged();

				}
			});			

		}

		AlertDialog alertDialog=builder.create();
		alertDialog.show();
	}

}
