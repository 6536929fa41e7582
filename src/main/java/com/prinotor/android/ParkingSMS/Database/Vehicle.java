/*
 * Holds one vehicle's registration, description, database id, favourite flag and chosen SIM, and
 * builds the combined label used for display.
 */
package com.prinotor.android.ParkingSMS.Database;

public class Vehicle
{

    private boolean Favorite;

    private String Registration;
    private String Description;
    private long Id;
    public static Vehicle EMPTY_VEHICLE = new Vehicle("","");
    /**
     * Both constructors start this at SimInfo.UNDEFINED_SIM (-1), meaning no SIM has been chosen
     * yet.
     */
    private int SimID;

    public Vehicle()
    {
        Registration = "";
        Description = "";
        Id = 0;
        SimID = SimInfo.UNDEFINED_SIM;
    }

    Vehicle(String description, String registration)
    {
        SimID = SimInfo.UNDEFINED_SIM;
        Id = 0;
        Registration = registration;
        Description = description;
    }

    public String getRegistration() {
        return Registration;
    }

    public void setRegistration(String value) {
        Registration = value;
    }

    public String getDescription()
    {
        return Description;
    }
    public void setDescription(String value) {
        Description = value;
    }

    public long getId() {
	      return Id;
	  }
    public void setId(long value) {
	      Id = value;
	  }

    public int getSimId() {
        return SimID;
    }
    public void setSimId(int value) {
        SimID = value;
    }

    public boolean getFavorite() {
        return Favorite;
    }
    public void setFavorite(boolean value) {
        Favorite = value;
    }


    /**
     * Falls back to the registration alone when the description is empty. Example: "Car", "ZG123"
     * gives "Car, ZG123", and "" with "ZG123" gives "ZG123".
     */
    public String getDescriptionAndRegistration()
    {
        if (Description.length() == 0)
            return Registration;
        return Description + ", " + Registration;
    }

}
