/*
 * A row showing an integer with optional Prefix and Suffix text, edited in a ThemedDialog that
 * holds a NumberPicker bounded by MinRange and MaxRange. The dialog reads the public Prefix,
 * Suffix and range fields each time it opens, so changes to them apply from the next tap. OK
 * copies the picker's current value into value, dismisses the dialog and redraws the list through
 * the adapter given to onClick; Cancel only dismisses. getInt returns the stored value.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

import java.text.NumberFormat;

public class PropListItemNumberPicker extends PropListItem 
{
	int value;
	String caption="";
	String hint="";
	
	int res_id;
	int hint_res_id=0;
	/**
	 * At 0, no fraction digits are forced, so the integer formats as a whole number.
	 */
	int nDecimals=0;
	
	/**
	 * Passed to picker.setRange when the dialog opens; the defaults are 0 and 99.
	 */
	public int MinRange=0;
	public int MaxRange=99;
	
	public String Prefix="";
	public String Suffix="";
	
	public PropListItemNumberPicker(long id, int _res_id, int _value)
	{ super(id); res_id=_res_id; value=_value; }
	
	public PropListItemNumberPicker(long id, int _res_id, int _value, int _hint_res_id)
	{ super(id); res_id=_res_id; value=_value;hint_res_id=_hint_res_id; }


	public PropListItemNumberPicker(long id,String _caption, int _value, String _hint)
	{ super(id); caption=_caption; value=_value; hint=_hint; }
	
	public PropListItemNumberPicker(long id,String _caption, int _value)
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
		
		if (caption.length()==0 && res_id!=0) caption=parent.getContext().getString(res_id);
		if (hint_res_id!=0 && hint.length()==0) hint=parent.getContext().getString(hint_res_id);
				
		viewCaption.setText(caption);
		 NumberFormat nf=NumberFormat.getInstance();
		 nf.setMinimumFractionDigits(nDecimals);
		 String overallValue= nf.format(value);
		 // Each affix is joined with a single space and only when it is non-empty, e.g. Suffix
		 // "min" with value 15 gives "15 min".
		 if (Prefix.length()>0) 
			 overallValue=Prefix + " " + overallValue ;
		 if (Suffix.length()>0)
 			 overallValue=overallValue +" " +  Suffix;

	     viewValue.setText(overallValue) ;
	     viewValue.setHint(hint);        
	     
	}


	@Override
	public void onClick(final BaseAdapter adapter,  final AdapterView<?> parent, View view, int position, long id)
	{ 
	  final ThemedDialog dlg=new ThemedDialog(parent.getContext());
      dlg.setContentView(R.layout.number_picker_dlg);
      dlg.setTitle(caption);
      
  	  WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
  	  // Widens the dialog to the full screen width; the changed attributes take effect once
  	  // written back with setAttributes.
  	  lp.width = WindowManager.LayoutParams.FILL_PARENT;
      dlg.getWindow().setAttributes(lp);

      TextView textPrefix=(TextView)dlg.findViewById(R.id.textViewPrefix);
      textPrefix.setText(Prefix);
      
      TextView textSuffix=(TextView)dlg.findViewById(R.id.textViewSuffix);
      textSuffix.setText(Suffix);
      
      final NumberPicker picker=(NumberPicker)dlg.findViewById(R.id.numberPicker1);
      picker.setRange(MinRange,MaxRange);
      picker.setCurrent(this.value);
        
      Button okBtn = (Button)dlg.findViewById(R.id.buttonOK);
      okBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
    	  // value is stored before the notify so that updateView formats the new number.
    	  value=picker.getCurrent(); dlg.dismiss();
      	adapter.notifyDataSetChanged();
      } });
      Button cancBtn = (Button)dlg.findViewById(R.id.buttonCancel);
      cancBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
      dlg.show();
    }

	@Override 
	public int getInt() { return value; }
	
	
	
}
