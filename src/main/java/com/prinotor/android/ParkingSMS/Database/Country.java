/*
 * Holds one country's id, ISO codes and name, which start as 0 or empty strings.
 */
package com.prinotor.android.ParkingSMS.Database;

public class Country {
    private long id = 0;
    private String Iso2 = "";
    private String Iso3 = "";
    private String Name = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIso2() {
        return Iso2;
    }

    public void setIso2(String iso2) {
        Iso2 = iso2;
    }

    public String getIso3() {
        return Iso3;
    }

    public void setIso3(String iso3) {
        Iso3 = iso3;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * A blank code or "00" marks a placeholder. Countries sorts placeholders first, and a new
     * Country with no code counts as one.
     */
    public boolean isEmpty() {
        String s = Iso2.trim();
        return (s.length()==0 || s.compareToIgnoreCase("00")==0);
    }
}
