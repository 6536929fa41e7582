/*
 * Loads every country row from the database, sorts them, and lets callers look up, merge and write
 * back countries by their two-letter code. Sorting puts placeholder entries, those with a blank or
 * "00" code, first and the rest in case-insensitive name order, and update sorts again after each
 * merge. An optional "all countries" entry can be put at the head once, and saveToDb skips it
 * because its code is not two characters long.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.content.Context;

import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Countries {

    private Context ctx;
    private ArrayList<Country> countries;
    private boolean bAllInserted = false;

    public Countries(Context context) {
        ctx = context;
        DbAdapter dbAdapter = new DbAdapter(ctx);
        dbAdapter.open();
        countries = new ArrayList(Arrays.asList(dbAdapter.getCountriesArray()));
        dbAdapter.close();
        sort();
    }

    public void insertAllCountriesItem() {
        if (bAllInserted)
            return;
        bAllInserted = true;
        Country country = new Country();
        country.setName(ctx.getResources().getText(R.string.all_countries).toString());
        countries.add(0, country);
    }

    /**
     * For each position it scans the later entries and swaps one in when the held entry is not a
     * placeholder and the later one is a placeholder or has an earlier name; once a placeholder is
     * held, nothing replaces it. Example: [Spain, placeholder, Austria] becomes [placeholder,
     * Spain, Austria] at i=0, then [placeholder, Austria, Spain] at i=1.
     */
    private void sort() {
        for (int i=0; i<countries.size()-1; i++) {
            Country iCnt = countries.get(i);
            int iReplace = i+1;
            for (int j=i+1; j<countries.size(); j++) {
                Country jCnt = countries.get(j);
                if (!iCnt.isEmpty() && (jCnt.getName().compareToIgnoreCase(iCnt.getName())<0 || jCnt.isEmpty())) {
                    iReplace = i;
                    countries.set(iReplace, jCnt);
                    countries.set(j, iCnt);
                    iCnt = jCnt;
                }
            }
        }
    }

    public Country getByIso2(String iso2) {
        for (int i=0; i<countries.size(); i++) {
            Country country = countries.get(i);
            if (country.getIso2().compareToIgnoreCase(iso2)==0)
                return country;
        }
        return null;
    }

    public int getIndexOfIso2(String iso2) {
        for (int i=0; i<countries.size(); i++) {
            Country country = countries.get(i);
            if (country.getIso2().compareToIgnoreCase(iso2)==0)
                return i;
        }
        return -1;
    }

    public int size() {
        return countries.size();
    }

    public Country get(int pos) {
        return countries.get(pos);
    }

    /**
     * A match on the two-letter code keeps the stored entry and its id and copies only ISO3 and
     * name; an unmatched country is appended with its own id, so saveToDb inserts it when that id
     * is 0.
     */
    public void update(Country country) {
        Country dbCountry = getByIso2(country.getIso2());
        if (dbCountry==null) {
            countries.add(country);
        } else {
            dbCountry.setIso3(country.getIso3());
            dbCountry.setName(country.getName());
        }
        sort();
    }

    public void saveToDb() {
        DbAdapter dbAdapter = new DbAdapter(ctx);
        dbAdapter.open();
        for (int i=0; i<countries.size(); i++) {
            Country country = countries.get(i);
            if (country.getIso2().length()==2) {
                if (country.getId() == 0)
                    dbAdapter.insert(country);
                else
                    dbAdapter.update(country);
            }
        }
        dbAdapter.close();
    }

    public void removeDefaultCountryItem() {
        boolean bRepeat = true;
        while (bRepeat) {
            bRepeat = false;

            // Removing at i shifts the next entry into i, and the loop then passes over that
            // entry, so the outer loop repeats until a pass removes nothing.
            for (int i = 0; i < countries.size(); i++) {
                Country country = countries.get(i);
                if (country.getIso2().compareTo("00") == 0) {
                    countries.remove(i);
                    bRepeat = true;
                }
            }
        }
    }
}
