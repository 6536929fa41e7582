/*
 * Shows an editable text property row. updateView draws the caption and the current value, with
 * the hint visible when the value is empty. onClick opens a themed dialog with a single-line
 * EditText prefilled with value. Ok copies the edited text into value and notifies the adapter so
 * the row is redrawn; Cancel leaves value unchanged. Caption and hint can be given as strings or
 * as string resource ids, which are resolved on the first updateView and then kept.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.Utils;
import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemString extends PropListItem {
	int res_id=0;
	String caption="";
	/**
	 * Read through getString and replaced when Ok is pressed in the dialog.
	 */
	public String value;
	String hint="";
	int hint_res_id=0;
	public boolean AllCapsFilter=false;
	public boolean CapWords=false;

	public PropListItemString(long selected_id, int resource_int, String value) {
		super(selected_id);
		this.res_id=resource_int;
		this.value=value;
	}

	public PropListItemString(long selected_id, int resource_int, String value, int resource_hint) {
		super(selected_id);
		this.res_id=resource_int;
		this.value=value;
		this.hint_res_id=resource_hint;
	}

	public PropListItemString(long selected_id, String caption, String value) {
		super(selected_id);
		this.caption=caption;
		this.value=value;
	}
	public PropListItemString(long selected_id, String caption, String value, String hint) {
		super(selected_id);
		this.caption=caption;
		this.value=value;
		this.hint=hint;
	}
	public String getString() { return value; }

	//overided methods
	@Override
	public int getLayoutId() {
		return R.layout.prop_item_text;
	}
	@Override
	public void updateView(ViewGroup view, ViewGroup parent) {
		TextView textCaption=(TextView)view.findViewById(R.id.textCaption);
		TextView textValue=(TextView)view.findViewById(R.id.textValue);

		//autodetect caption if not filled in
		if(caption.length()==0) {
			if(res_id!=0) {
				caption=parent.getContext().getString(res_id);
			}
		}

		//autodetect hint if not filled
		if(hint_res_id!=0 && hint.length()==0) {
			hint=parent.getContext().getString(hint_res_id);
		}

		//draw text
		textCaption.setText(caption);
		textValue.setText(value);

		//add hint
		textValue.setHint(hint);

		updateNewSettingTextView(view, R.id.textNewSettings);
	}
	@Override
	public void onClick(final BaseAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
		int alertDialogTheme=MySettings.alertDialogTheme(parent.getContext());
		AlertDialog.Builder builder=new AlertDialog.Builder(parent.getContext(), alertDialogTheme);
		// caption is resolved only in updateView, so a row built from a resource id and clicked
		// before it was drawn would get an empty title.
		builder.setTitle(caption);

		LinearLayout ll = new LinearLayout(parent.getContext());
		//NOTE: add filters has to be before setting text
		final EditText input = new EditText(parent.getContext());
		
		if(AllCapsFilter) {
			//append AllCaps to the existing filters
			InputFilter[] currentFilters = input.getFilters();
			// Copies the existing filters into an array one slot longer and puts AllCaps in the
			// last slot, so the EditText's own filters are kept and the text is upper-cased as
			// typed.
			InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
			System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
			newFilters[currentFilters.length] = new InputFilter.AllCaps();
			input.setFilters(newFilters);
		}
		
		input.setText(value);
		input.setSingleLine();
		// Without CapWords the EditText keeps its default input type.
		if(CapWords) input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10));
		input.setLayoutParams(params);
		ll.addView(input);
		builder.setView(ll);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int whichButton) {
		    	//process result
		    	value=input.getText().toString();

		    	//redraw list
		    	adapter.notifyDataSetChanged();		    	
		    }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//do nothing
			}
		});
		AlertDialog alertDialog=builder.create();
		// Set on the window before show, so the keyboard opens together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}
}
