/*
 * A property-list row that shows a caption and the title of an alarm tone, and opens the system
 * ringtone picker when tapped. onClick starts the picker through the stored activity, with the
 * item's id as the request code. The activity's result handler must pass the chosen Uri back
 * through setUri, which redraws the row through the parent adapter. getString exposes the Uri as
 * text, or an empty string when none is set.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class PropListItemAlarmChooser extends PropListItem
{
	/**
	 * Current tone. Null means no selection: the row then shows the Default string and getString
	 * returns "".
	 */
	Uri ringtoneUri;
	Activity activity;
	int caption_resid;

	public PropListItemAlarmChooser(long id, Activity _activity, int _caption_resid, Uri _ringtoneUri)
	{
		super(id);
		caption_resid=_caption_resid;
		activity=_activity;
		ringtoneUri=_ringtoneUri;
	} 
	
	@Override
	public int getLayoutId() { return R.layout.prop_item_text; }
	
	public void setUri(  Uri _ringtoneUri)
	{
		ringtoneUri=_ringtoneUri;
		// Redraws the list so updateView shows the new tone title; skipped when parentAdapter is
		// null.
		if (parentAdapter!=null) parentAdapter.notifyDataSetChanged();		
	}
	
	@Override 
	public void updateView(ViewGroup propItemLayout, ViewGroup parent)
	{
		ViewGroup layout=propItemLayout;  
		updateNewSettingTextView(layout,R.id.textNewSettings);
		TextView viewCaption =(TextView)layout.findViewById(R.id.textCaption);
		TextView viewValue =(TextView)layout.findViewById(R.id.textValue);
		
		viewCaption.setText( parent.getContext().getString(caption_resid) );
		Ringtone ringtone = null;
		// With no Uri, or when RingtoneManager cannot build a Ringtone for it, ringtone stays null
		// and the Default text is shown.
		if (ringtoneUri!=null ) ringtone=RingtoneManager.getRingtone( parent.getContext() ,  ringtoneUri );

		// If getTitle throws, the row still falls back to the Default text instead of failing the
		// redraw.
		if (ringtone != null)
			try
			{  viewValue.setText( ringtone.getTitle( parent.getContext() ) );	} 
			catch (Exception e)
			{  viewValue.setText(R.string.Default);	}			
		else viewValue.setText(  parent.getContext().getString(R.string.Default) );
			
	}

	  
	@Override
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{
		 Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		 // Lists only alarm sounds, preselects the current tone, hides the Silent entry and offers
		 // the Default entry.
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM );
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		 // The item's own id is used as the request code
		 activity.startActivityForResult(intent, (int) this.id);		 
	}	

	@Override 
	public String getString() {	if (ringtoneUri!=null) return ringtoneUri.toString(); else return ""; }
	
}
