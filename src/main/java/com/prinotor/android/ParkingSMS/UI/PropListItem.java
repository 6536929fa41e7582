package com.prinotor.android.ParkingSMS.UI;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.MySettings;

/**
 * Base row of a property list. Subclasses override updateView and onClick and the value getters,
 * which return 0, "" or black by default.
 */
public class PropListItem
{
	/**
	 * id po kojem nalazimo ovaj "prop"
	 */
	long id;

	/**
	 * samo se postavlja u Adapteru
	 */
	PropListAdapter parentAdapter;

	public PropListItem(long id)
	{
		this.id = id;
	}

	/**
	 * Here the resource id serves as both the item id and the layout to inflate. The long
	 * constructor leaves layout_id at 0.
	 */
	public PropListItem(int resId)
	{
		this.id = resId;
		this.layout_id = resId;
	}

	public int getLayoutId()
	{
		return layout_id;
	}

	public long getId()
	{
		return id;
	}

	int layout_id = 0;
	
	public int getInt()
	{
		return 0;
	}
	
	public long getLong()
	{
		return 0;
	}
	
	/**
	 * Updejtaj MO item prema <code>adapter</code>-ov view.<br>
     * Koristi ga adapter u konkretnoj implementaciji pod getView.
	 * @param view View koji se updejta
	 * @param parent Parent od <code>view</code>-a
	 */
	public void updateView(ViewGroup view,  ViewGroup parent)
	{
		// zadatak nas podklasa je da napravi: item.updateView(w);
	}

	/**
	 * Akcija kod klika na View
	 */
	public void onClick(BaseAdapter adapter,  AdapterView<?> parent, View view, int position, long id)
	{
	}

	public Number getNumber()
	{
		return 0;
	}

	public String getString()
	{
		return "";
	}
	
	public int getHours()
	{
		return 0;
	}
	
	public int getMinutes()
	{
		return 0;
	}

    /**
     * get color for background drawable, or font color
     */
    public int getColor()
    {
        return Color.BLACK;
    }

    /**
     * Version of the setting that introduced this item. 0 never counts as new unless the stored
     * baseline is negative.
     */
    public int NEW_SETTINGS_ID = 0;

    /**
     * Shows the "new setting" marker only for settings newer than the ones seen when the adapter was created.
     */
    protected void updateNewSettingTextView(ViewGroup layout, int viewId) {

        TextView tv = (TextView) layout.findViewById(viewId);
        if (tv != null) {
            tv.setVisibility(View.GONE);
            // Showing the marker records this id as seen, so later adapters will no longer mark
            // it. The static baseline for the current adapter stays the same, so the marker keeps
            // showing while this adapter lives.
            if (NEW_SETTINGS_ID > PropListAdapter.LAST_SETTINGS_ID_SEEN_AT_ADAPTER_START) {
                tv.setVisibility(View.VISIBLE);
                MySettings.setLastSettingsSeenID(NEW_SETTINGS_ID);
            }
        }
    }
}
