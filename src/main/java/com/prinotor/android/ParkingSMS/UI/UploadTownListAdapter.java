/*
 * Builds a list for choosing towns to upload: three fixed rows come first (a contact header, an
 * e-mail entry and a cities header), followed by one checkable row per town. Positions map to
 * towns by subtracting nItemsBeforeTowns, and checked keeps one flag per town in the same order as
 * places. Each row's checkbox writes its state back into checked, which callers read with
 * isTownChecked; replacing the towns clears all flags. Header rows are disabled, so only the
 * e-mail and town rows respond.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.Arrays;

public class UploadTownListAdapter extends BaseAdapter {

    Town[] places;
    /**
     * One flag per town, indexed like places; the constructor and setTowns keep it the same
     * length.
     */
    boolean[] checked;

    public UploadTownListAdapter( Town[] places ) {
        super();
        this.places = places;
        checked = new boolean[places.length];
        Arrays.fill(checked, false);
    }

    /**
     * A new list, so every flag is reset to unchecked.
     */
    public void setTowns(DownloadTownInfo[] values) {
        this.places = values;
        this.checked = new boolean[places.length];
        Arrays.fill(checked, false);
        this.notifyDataSetChanged();
    }

    /**
     * Rows 0 to 2 are fixed: header, e-mail entry, header; town i sits at position i + 3.
     */
    final int nItemsBeforeTowns = 3;
    /**
     * E-mail entry shown at position 1 and drawn through its updateView.
     */
    public PropListItemString email_item = new PropListItemString(R.string.e_mail, R.string.e_mail, "", R.string.not_required);

    /**
     * iTown is a town index, not a list position; a value outside places throws.
     */
    public void setTownChecked(int iTown, boolean value) {
        checked[iTown] = value;
        this.notifyDataSetChanged();
    }

    public boolean isTownChecked(int iTown) {
        return checked[iTown];
    }

    @Override
    public int getCount() {
        return places.length + nItemsBeforeTowns;
    }

    @Override
    public Object getItem(int position) {
        // Fixed rows have no data item, so null and id 0 are returned for them.
        if(position<nItemsBeforeTowns) return null;
        return places[position-nItemsBeforeTowns];
    }

    @Override
    public long getItemId(int position) {
        if(position<nItemsBeforeTowns) return 0;
        return places[position-nItemsBeforeTowns].getId();
    }

    public  ViewGroup getViewGroup(int position, View convertView, ViewGroup parent) {
        int specific_child_id = R.id.download_town_list_item;
        int layout_id = R.layout.download_town_item;

        // Positions 0 and 2 use the separator layout, position 1 the e-mail item's layout, and all
        // others the town layout.
        if (position == 0 || position == 2){
                layout_id = R.layout.prop_item_separator;
                specific_child_id = R.id.prop_item_separator;
        }
        if(position==1){
            layout_id = email_item.getLayoutId();
            specific_child_id = email_item.getLayoutId();
        }

        if ( convertView instanceof ViewGroup ){
            if(convertView.getId()==specific_child_id){
                Log.i("ParkingSMSScheduler", String.format("Reuse convertView: position=%d",position));
                return (ViewGroup)convertView;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return (ViewGroup)inflater.inflate(layout_id, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup vg = getViewGroup(position, convertView, parent);

        // Fixed rows are filled and returned early, so the town code below only runs for town
        // rows.
        if( position==0 ) {
            TextView textPropSeparator = (TextView)vg.findViewById(R.id.textPropSeparator);
            textPropSeparator.setText(parent.getResources().getString(R.string.your_contact_information));
            return vg;
        }else if(position==1){
            email_item.updateView(vg, parent);
            return vg;
        } else if(position==2){
            TextView textPropSeparator = (TextView)vg.findViewById(R.id.textPropSeparator);
            textPropSeparator.setText(parent.getResources().getString(R.string.your_cities));
            return vg;
        }

        // Example: position 5 gives nTown 2, the third town.
        int nTown = position-nItemsBeforeTowns;
        Town town = places[nTown];

        final TextView textTownName = (TextView)vg.findViewById(R.id.textTownName);
        textTownName.setText(town.getName());

        final TextView textZonesDesc = (TextView)vg.findViewById(R.id.textZonesDesc);
        textZonesDesc.setText(town.getZonesDescription());

        TextView textVersion = (TextView)vg.findViewById(R.id.textVersion);
        // Shows the version label followed by the town's version number.
        textVersion.setText(String.format("%s %d", parent.getResources().getString(R.string.version), town.getVersion()));

        TextView textCountry = (TextView)vg.findViewById(R.id.textCountry);
        // textCountry is hidden only when the layout has it.
        if(textCountry!=null)
            textCountry.setVisibility(View.INVISIBLE);

        CheckBox ckbox = (CheckBox) vg.findViewById(R.id.checkBoxDownload);
        ckbox.setOnCheckedChangeListener(null);// removes listener before setting
        // The town index travels on the checkbox tag, so the listener reads it from the view that
        // was clicked rather than from the position this row had when it was bound.
        ckbox.setTag(nTown);
        ckbox.setChecked(checked[nTown]);

        TextView textViewInstalledUpdated = (TextView)vg.findViewById(R.id.textInstalledUpdated);
        textViewInstalledUpdated.setVisibility(View.INVISIBLE);

        // Writes user changes straight into checked; no redraw is needed since the checkbox
        // already shows the new state.
        ckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int nTown = (Integer)buttonView.getTag();
                checked[nTown] = isChecked;
            }
        });

        return vg;
    }

    // disable list separator
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the two header rows are disabled; the e-mail row and the town rows stay selectable.
        return !(position==0 || position==2);//disable list separator
    }
}
