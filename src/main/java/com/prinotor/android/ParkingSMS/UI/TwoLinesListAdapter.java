/*
 * Shows an array of TwoLinesListItem objects, each as a caption line over a description line.
 * getView gets a row from getViewGroup, which reuses the recycled view when its root is a two-line
 * row and otherwise inflates a new one, then copies the item's two strings into it. setitems swaps
 * the whole array and redraws the list.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.lib.ParkingSMS.R;

public class TwoLinesListAdapter extends BaseAdapter {

    TwoLinesListItem[] items;

    protected Context context;

    public void setitems(TwoLinesListItem[] items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public TwoLinesListAdapter(TwoLinesListItem[] items) {
        super();
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Items have no ids of their own, so the position serves.
        return position;
    }

    public  ViewGroup getViewGroup(int position, View convertView, ViewGroup parent) {
        if ( convertView instanceof ViewGroup ){
            // Only a view whose root carries the two-line item id is reused; anything else leads
            // to a fresh inflate.
            if(convertView.getId()== R.id.two_line_list_item){
                Log.i("ParkingSMSScheduler", String.format("Reuse convertView: position=%d",position));
                return (ViewGroup)convertView;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (ViewGroup)inflater.inflate(R.layout.two_lines_list_item, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        context = parent.getContext();

        ViewGroup vg = getViewGroup(position, convertView, parent);

        TwoLinesListItem item = items[position];

        final TextView textCaption = (TextView)vg.findViewById(R.id.textCaption);
        textCaption.setText(item.Caption);

        final TextView textDescription = (TextView)vg.findViewById(R.id.textDescription);
        textDescription.setText(item.Description);

        return vg;
    }
}
