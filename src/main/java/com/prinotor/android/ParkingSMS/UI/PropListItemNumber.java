/*
 * A row showing a caption and a locale-formatted number, edited through an AlertDialog holding a
 * single numeric EditText. The dialog pre-fills the current value with '.' as the decimal
 * separator. On OK it parses the text back into value, as a Double when nDecimals is above zero
 * and otherwise as a Long, then redraws the list through the adapter passed to onClick. getNumber
 * returns value, whose Number subclass depends on which path last set it.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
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

import java.text.NumberFormat;

public class PropListItemNumber extends PropListItem 
{
	/**
	 * Declared as Number because it may hold a Double, a Long, a Float or whatever
	 * NumberFormat.parse returns.
	 */
	Number value=0.0d;
	String caption="";
	int res_id;
	String hint="";
	
	int hint_res_id=0;
	/**
	 * Sets the minimum fraction digits for display and for the dialog text, and decides whether
	 * decimal input is offered.
	 */
	int nDecimals=2;
	
	public PropListItemNumber(long id, int _res_id, Number _value)
	{ super(id); res_id=_res_id; value=_value; }
	
	public PropListItemNumber(long id, int _res_id, Number _value, int _hint_res_id)
	{ super(id); res_id=_res_id; value=_value;hint_res_id=_hint_res_id; }


	public PropListItemNumber(long id,String _caption, Number _value, String _hint)
	{ super(id); caption=_caption; value=_value; hint=_hint; }
	
	public PropListItemNumber(long id,String _caption, Number _value)
	{ super(id); caption=_caption; value=_value; }
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_text; }
	
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		updateNewSettingTextView(layout,R.id.textNewSettings);
		TextView viewCaption =(TextView)layout.findViewById(R.id.textCaption);
		TextView viewValue =(TextView)layout.findViewById(R.id.textValue);
		
		// Caption and hint resources are resolved on the first draw and cached, so later draws
		// reuse the strings.
		if (caption.length()==0 && res_id!=0) caption=parent.getContext().getString(res_id);
		if (hint_res_id!=0 && hint.length()==0) hint=parent.getContext().getString(hint_res_id);
				
		viewCaption.setText(caption);
		 // With nDecimals 2, a value of 5 shows as "5.00" in an English locale and "5,00" in a
		 // German one.
		 NumberFormat nf=NumberFormat.getInstance();
		 nf.setMinimumFractionDigits(nDecimals);
	     viewValue.setText( nf.format(value)) ;
	     viewValue.setHint(hint);        
	     
	}
	@Override
	public void onClick(final BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{ 
		int alertDlgTheme= MySettings.alertDialogTheme(parent.getContext());
		AlertDialog.Builder alert = new AlertDialog.Builder(parent.getContext(),alertDlgTheme);
		alert.setTitle(caption);
		final EditText input = new EditText(parent.getContext());
	    NumberFormat nf=NumberFormat.getInstance();
		nf.setMinimumFractionDigits(nDecimals);
		// Without grouping, 1000 or more is not written with separators that the parse misreads.
		nf.setGroupingUsed(false);
	    // A locale comma becomes '.' so Double.parseDouble can read the text back, e.g. 12.5 in a
	    // German locale formats as "12,50" and is shown as "12.50".
	    input.setText(nf.format(value).replace(',', '.'));
        input.setGravity(Gravity.RIGHT);
		
		//Set number of decimals to allow in digit input char filter
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new DecimalDigitsInputFilter(2);
		input.setFilters(FilterArray);
            
		// The decimal flag is added only when decimals are wanted; with nDecimals 0 the keyboard
		// offers digits only.
		int iType=( nDecimals>0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);  
					
	    input.setSingleLine(); 
	    input.setRawInputType(iType);
	    LinearLayout layout = new LinearLayout(parent.getContext()); 
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    lp.setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10));
	    input.setLayoutParams(lp);
	    layout.addView(input);
		alert.setView(layout);   
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				// A comma typed by the user is normalised the same way before parsing.
				String sValue=input.getText().toString().replace(',', '.');
				try {
					// If the direct parse throws, NumberFormat's locale parse is tried on the same
					// normalised text. If that also fails, value becomes 0.0f, a Float; for
					// example, empty input fails both and yields 0.
					if (nDecimals>0) value=Double.parseDouble(sValue);
					else value=Long.parseLong(sValue);
				} catch (Exception e) { try { value=NumberFormat.getInstance().parse(sValue); } 
					catch (Exception e1) { value=0.0f; } }
				// adapter is the one handed to onClick, captured as final, so the list redraws
				// with the new value.
				adapter.notifyDataSetChanged();
			} 
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { } });
		final AlertDialog dlg=alert.create();   
		
		// Asks for the soft keyboard to be visible as soon as the dialog window appears.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
		dlg.show();  
	}

	@Override 
	public Number getNumber() { return value; }
		
}
