/*
 * Serves a Countries collection to a spinner. Count, item and id are all read from the collection
 * by position. The closed view and each drop-down row show the country's name in the
 * android.R.id.text1 field of a framework layout, inflating a new view unless the recycled one
 * passes an id check.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.Country;

public class CountriesAdapter extends BaseAdapter {
    Countries countries;
    protected Context context;


    public CountriesAdapter(Countries countries) {
        this.countries = countries;
    }


    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the country's own id, not its position.
        return countries.get(position).getId();
    }

    public View getSpinnerItem(int pos, View cv, ViewGroup parent) {
        // A null recycled view fails the instanceof test and a new one is inflated. Reuse also
        // depends on the view's id equalling the layout resource id.
        if (cv instanceof View && cv.getId() == android.R.layout.simple_spinner_item) {
            return cv;
        }
        // With a null root, the layout's own root layout parameters are not applied to the
        // inflated view.
        return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_item,null);
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        // The context is refreshed from the parent on every call.
        context = parent.getContext();
        View v = getSpinnerItem(pos, cv, parent);

        Country country = countries.get(pos);

        TextView tv_spinner = (TextView) v.findViewById(android.R.id.text1);
        if (tv_spinner != null) {
            tv_spinner.setText( country.getName());
        }
        return v;
    }



    public View getDropSpinnerItem(int pos, View cv, ViewGroup parent) {
        // This uses the same check as the closed view, comparing against simple_spinner_item even
        // though the row it inflates is simple_spinner_dropdown_item.
        if (cv instanceof View && cv.getId() == android.R.layout.simple_spinner_item) {
            return cv;
        }
        return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item,null);

    }
    @Override
    public View getDropDownView(int pos, View cv, ViewGroup parent) {
        context = parent.getContext();
        View v = getDropSpinnerItem(pos, cv, parent);

        Country country = countries.get(pos);

        // In the framework drop-down layout, text1 is a CheckedTextView; the null check skips
        // naming when the field is missing.
        CheckedTextView tv_spinner = (CheckedTextView) v.findViewById(android.R.id.text1);
        if (tv_spinner != null) {
            tv_spinner.setText(country.getName());

        }
        return v;

    }
}
