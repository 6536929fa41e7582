/*
 * Lists towns for selection, with separator entries mixed in that show as headers and cannot be
 * selected. places holds what is shown now and all_places the full list that setFilter searches,
 * so filtering never loses entries. Filtering builds a new array and passes it to setTowns with
 * isFromSearch false, which keeps all_places; callers that load a new full list pass true to
 * replace it. Rows reuse a recycled view only when it is the same kind, town or separator.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;

public class TownListAdapter extends BaseAdapter {

    /**
     * Currently displayed towns; getCount, getItem, getView and isEnabled all index this array.
     */
    Town[] places;
    Countries countries;
    /**
     * Unfiltered copy used as the source for setFilter.
     */
    Town[] all_places;

    protected Context context;

    /**
     * isFromSearch true copies the array into all_places as the new unfiltered list; false only
     * changes what is displayed.
     */
    public void setTowns(Town[] places, Boolean isFromSearch) {
        this.places = places;
        if(isFromSearch) {
            this.all_places = new Town[places.length];
            System.arraycopy(places, 0, all_places, 0, places.length);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in the town with a matching id in the displayed array only; all_places keeps its own
     * entry.
     */
    public void changeTown(Town town) {
        for(int i=0; i<places.length; i++){
            if(places[i].getId()==town.getId()){
                places[i] = town;
            }
        }
        this.notifyDataSetChanged();
    }

    public TownListAdapter(Town[] places, Countries countries) {
        super();
        this.places = places;
        this.countries = countries;
        // A separate array, so replacing entries in places leaves the unfiltered list as it was.
        this.all_places = new Town[places.length];
        System.arraycopy(places, 0, all_places, 0, places.length);
    }

    @Override
    public int getCount() {
        return places.length;
    }

    @Override
    public Object getItem(int position) {
        return places[position];
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the town ids, not positions.
        return places[position].getId();
    }

    public  ViewGroup getViewGroup(int position, View convertView, ViewGroup parent) {
        Town town = places[position];

        // Separator entries use a different layout, so a recycled view is reused only if its root
        // id matches the kind this position needs.
        if ( convertView instanceof ViewGroup){
            int specific_child_id = R.id.town_item;
            if(town.Tag.compareToIgnoreCase("SEPARATOR")==0)
                specific_child_id = R.id.prop_item_separator;
            if(convertView.getId()==specific_child_id) {
                return (ViewGroup)convertView;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId = town.Tag.compareToIgnoreCase("SEPARATOR")==0 ? R.layout.prop_item_separator : R.layout.town_item;
        return (ViewGroup)inflater.inflate(layoutId, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        context = parent.getContext();

        ViewGroup vg = getViewGroup(position, convertView, parent);

        Town town = places[position];

        // Separators show only their name and skip the town fields.
        if(town.Tag.compareToIgnoreCase("SEPARATOR")==0){
            TextView tv = (TextView)vg.findViewById(R.id.textPropSeparator);
            if(tv!=null) tv.setText( town.getName() );
            return vg;
        }

        final TextView textTownName = (TextView)vg.findViewById(R.id.textTownName);
        textTownName.setText(town.getName());

        final TextView textZonesDesc = (TextView)vg.findViewById(R.id.textZonesDesc);
        textZonesDesc.setText(town.getZonesDescription());

        final TextView textCountry = (TextView)vg.findViewById(R.id.textCountry);
        // The country label is always hidden in this list.
        textCountry.setVisibility(View.INVISIBLE);


        ImageView imageTown = (ImageView)vg.findViewById(R.id.imageTown);
        if(town.Tag.compareToIgnoreCase("LOC")==0) {
            imageTown.setVisibility(View.VISIBLE);
            imageTown.setImageResource(R.drawable.custom_location_ok);
        }else if(town.Tag.compareToIgnoreCase("DNLOAD")==0) {
            imageTown.setVisibility(View.VISIBLE);
            imageTown.setImageResource(R.drawable.custom_dnload);
        }else {
            imageTown.setVisibility(View.INVISIBLE);
        }

        return vg;
    }

    // separator items are not selectable
    @Override
    public boolean isEnabled(int position) {
        Town town = places[position];
        return town.Tag.compareToIgnoreCase("SEPARATOR")!=0;
    }

    public void setFilter(CharSequence sequence) {
        // An empty filter restores the full list.
        if(sequence.length() == 0){
            setTowns( all_places, false );
        }
        else{
            String filteredSequence = sequence.toString().toLowerCase();
            ArrayList<Town> new_places = new ArrayList<Town>();
            for(int i=0; i<all_places.length; i++){
                // DNLOAD entries always stay; other entries stay when their toString contains the
                // filter text ignoring case, and separators are dropped, so headers vanish while
                // filtering. Example: both 'ri' and 'RI' keep an entry whose text contains
                // 'Rijeka'.
                if( all_places[i].Tag.compareToIgnoreCase("DNLOAD")==0 || (
                        all_places[i].toString().toLowerCase().contains(filteredSequence)
                            && all_places[i].Tag.compareToIgnoreCase("SEPARATOR")!=0/* to exclude listSeparator item*/
                ))
                    new_places.add(all_places[i]);
            }
            Town[] new_towns = new Town[new_places.size()];
            new_places.toArray(new_towns);
            setTowns(new_towns, false);
        }
    }
}
