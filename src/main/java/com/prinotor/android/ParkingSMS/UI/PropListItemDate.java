package com.prinotor.android.ParkingSMS.UI;

import android.app.DatePickerDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class PropListItemDate extends PropListItem  implements DatePickerDialog.OnDateSetListener 
{
	String Caption="";
	int day,month,year;
	boolean isDuration=false;
	int resid_caption;
	
	// True when the date is the current day
	boolean isNow=false; 

	// ID of the dependent time item in the parent adapter
	long  dependent_time_id=0;  
	
	public PropListItemDate(long id, int resid_caption, int _day, int _month, int _year)
	{
		super(id);
		this.resid_caption=resid_caption;
		year=_year; month=_month; day=_day;
		Log.i("PropListDate contstructor", String.format("Year: %d, Month: %d, Day: %d", year,month,day)  ); 

	}
	
	public PropListItemDate(long id, String _caption, int _day, int _month, int _year)
	{
		super(id);
		Caption=_caption;
		year=_year; month=_month; day=_day;
	}
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_text; }
	
	public void setIsNow(boolean _isNow)
	{
		isNow=_isNow;
		if (_isNow) 
		{	year=Calendar.getInstance().get(Calendar.YEAR); month=Calendar.getInstance().get(Calendar.MONTH); day=Calendar.getInstance().get(Calendar.DATE); }
	}
	
	
	public boolean getIsNow()  { return isNow; }
	public void setDependentTimeId(long id) { dependent_time_id=id; }
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		updateNewSettingTextView(layout,R.id.textNewSettings);
		TextView viewCaption =(TextView)layout.findViewById(R.id.textCaption);
		TextView viewValue =(TextView)layout.findViewById(R.id.textValue);

		if (Caption.length()==0 && resid_caption!=0) Caption=parent.getContext().getString(resid_caption);
		Date date=new Date(year-1900, month, day);
        java.text.DateFormat tFormat = DateFormat.getDateInstance(java.text.DateFormat.SHORT);   
        String dtString = tFormat.format(date);

        String value=( isNow ?
        		parent.getResources().getString(R.string.today)
        		: dtString );

		viewCaption.setText(Caption);
		viewValue.setText(value);
	}
	  
	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{
		Log.i("DatePicker call", String.format("Year: %d, Month: %d, Day: %d", year,month,day)  ); 
		int alertDlgTheme= MySettings.alertDialogTheme(parent.getContext());
		DatePickerDialog dlg=new DatePickerDialog(parent.getContext(), alertDlgTheme, this,year,month,day);
		dlg.setTitle(Caption);
		dlg.show();
	}	

	
	@Override
	public void onDateSet(DatePicker datePicker,int sYear, int sMonth, int sDay)
	{ 
		year=sYear; month =sMonth; day=sDay;	
		checkIsNow();
		if (parentAdapter!=null) parentAdapter.notifyDataSetChanged();
	}

	public int getYear()
	{ 
		if (isNow)
		{ Calendar now = Calendar.getInstance();	return now.get(Calendar.YEAR); }
		return year;
	}
	
	
	public int getMonth()
	{
		if (isNow)
		{ Calendar now = Calendar.getInstance();	return now.get(Calendar.MONTH); }
		return month;		
	}

	public int getDay()
	{
		if (isNow)
		{ Calendar now = Calendar.getInstance();	return now.get(Calendar.DATE); }
		return day;		
	}
 
/***
 	Will reset isNow if the date is no longer equal to now,
 	and also sets the isNow to false for the depending time
 	(by searching for it in the parent's items.
 	NOTE:Do not edit something here (functionality) without having in mind IsNow handling
 	methods between the PropListItemTime and the PropListItemDate classes
*/
 	public void checkIsNow()
	{
		isNow=false;
		if (year ==Calendar.getInstance().get(Calendar.YEAR) &&
			month==Calendar.getInstance().get(Calendar.MONTH) &&
			day  ==Calendar.getInstance().get(Calendar.DATE) )
				isNow=true; 

		if (!isNow && dependent_time_id!=0 && parentAdapter!=null)
		{
			PropListItemTime depTime=(PropListItemTime)parentAdapter.GetPropListItem(dependent_time_id);
			if (depTime!=null)
			{
				if (depTime.isNow) depTime.setIsNow(false);
			}			
		}	

 	}
}
