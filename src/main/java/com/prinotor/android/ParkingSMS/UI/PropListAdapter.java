/*
 * Backs a settings-style list with an ordered list of PropListItem objects. The add methods append
 * items, each item supplies its layout id and fills its own view, and row clicks are forwarded to
 * the clicked item. The constructor copies the last-seen settings id into a static field. Items
 * compare their NEW_SETTINGS_ID with that field to decide whether to show a new-setting marker,
 * and because the field is static, the most recently created adapter sets it for all items.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.prinotor.android.ParkingSMS.MySettings;

import java.util.ArrayList;

public class PropListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    /**
     * Copied once per construction and never changed when items store a newer id, so every item
     * newer than this value keeps its marker until another adapter is created.
     */
    public static int LAST_SETTINGS_ID_SEEN_AT_ADAPTER_START;
    public PropListAdapter()
    {
        super();
        LAST_SETTINGS_ID_SEEN_AT_ADAPTER_START = MySettings.getLastSettingsSeenID();
    }

    public void addSeparator(long id, String label) {
        Properties.add(
                new PropListItemSeparator(id, label));
    }

    public void addSeparator(int resId) {
        Properties.add(
                new PropListItemSeparator(resId));
    }

    public void addString(long id, String label, String value) {
        Properties.add(
                new PropListItemString(id, label, value));
    }

    public void addString(long id, String label, String value, String hint) {
        Properties.add(
                new PropListItemString(id, label, value, hint));
    }

    public void addString(long id, int resourceIdLabel, String value, int resourceIdHint) {
        Properties.add(
                new PropListItemString(id, resourceIdLabel, value, resourceIdHint));
    }
    public void addString(int resId, String value) {
        Properties.add(
                new PropListItemString(resId,resId, value));
    }

    public void addString(int resId, String value, int hintResourceId) {
        Properties.add(
                new PropListItemString(resId,resId, value, hintResourceId));
    }

    /**
     * Items in row order; getItemId returns each item's own id, not its position.
     */
    public ArrayList<PropListItem> Properties = new ArrayList<PropListItem>();


    @Override
    public int getCount() {
        return Properties.size();
    }

    @Override
    public Object getItem(int position) {
        return Properties.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Properties.get(position).getId();
    }

    /**
     * Returns the index the new item takes, which is the list size before adding: an empty list
     * returns 0.
     */
    public int addItem(PropListItem item) {

        int total = Properties.size();

        Properties.add(item);

        return total;
    }

    public ViewGroup getViewGroup(int position, View convertView, ViewGroup parent) {

        // Views are recycled per layout: the layout id is stored as the view's tag when inflated
        // and compared when the view is reused.
        int layout_id = ((PropListItem)getItem(position)).getLayoutId();

        if (convertView instanceof ViewGroup)
        {
            int id = -1;
            // Any failure while reading the tag leaves id at -1, which does not match the layout,
            // so a new view is inflated.
            try {
                if (convertView.getTag() instanceof Integer) {
                    id = (int) convertView.getTag();
                }
            }
            catch (Exception e) {
            }

            if (id == layout_id)
            {
                Log.i("ParkingSMSScheduler", String.format("PropListAdapter reuse convertView: position=%d", position));
                return (ViewGroup)convertView;
            }
        }

        ViewGroup vg = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(layout_id, null);
        vg.setTag(layout_id);
        return vg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGroup w = getViewGroup(position, convertView, parent);
        PropListItem item = (PropListItem)getItem(position);

        item.updateView(w, parent);

        return w;
    }


    //AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        PropListItem item = (PropListItem)getItem(position);

        // Set before onClick so the item can reach its adapter from its click handler.
        item.parentAdapter = this;
        item.onClick(this, parent, view, position, id);
    }

    public PropListItem GetPropListItem(long id) {
        // Linear search that returns the first item with that id, or null when none matches.
        for (int i=0; i<Properties.size(); i++) {

            if(Properties.get(i).getId() == id)
                return Properties.get(i);
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        // Separators are the only rows that cannot be selected or clicked.
        if (Properties.get(position) instanceof PropListItemSeparator)
            return false;

        return true;
    }
}
