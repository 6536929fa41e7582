/*
 * Carries the user's current parking choices: town, vehicle, zone, email, SIM details and the
 * default start, which is start now with 10 minutes. The id getters return 0 when nothing is
 * selected, so callers can test for "no choice" without a null check. The selection fields start
 * null and are changed only through their setters.
 */
package com.prinotor.android.ParkingSMS.Database;

import com.prinotor.android.ParkingSMS.MySettings;

public class CurrentParkingSettings {

    private Town SelectedTown = null;
    private Vehicle SelectedVehicle = null;
    private Zone SelectedZone = null;
    public String userEmail = "";
    public int DefaultStartParkingTimeType = ParkingSession.START_NOW;
    public int DefaultStartParkingTimeMinutes = 10;

    public boolean ThereWasNoTownSelected = false;
    public SimInfo simInfo = null;

    public CurrentParkingSettings() {

    }

    public long getSelectedTownId() {
        return (SelectedTown == null) ? 0 : SelectedTown.getId();
    }

    public long getSelectedVehicleId() {
        return (SelectedVehicle == null) ? 0 : SelectedVehicle.getId();
    }

    public Town getSelectedTown() {
        return SelectedTown;
    }

    public void setSelectedTown(Town selectedTown) {
        this.SelectedTown = selectedTown;
    }

    public Vehicle getSelectedVehicle() {
        return SelectedVehicle;
    }

    public void setSelectedVehicle(Vehicle selectedVehicle) {
        this.SelectedVehicle = selectedVehicle;
    }

    public long getSelectedZoneId() {
        return (SelectedZone == null) ? 0 : SelectedZone.getId();
    }

    public Zone getSelectedZone() {
        return SelectedZone;
    }

    public void setSelectedZone(Zone selectedZone) {
        this.SelectedZone = selectedZone;
    }

    /**
     * Only phones that MySettings reports as dual-SIM get slot 0; every other phone gets
     * SimInfo.UNDEFINED_SIM.
     */
    public int getSelectedSim() {
        if (MySettings.isDualSimPhone())
            return 0;
        else
            return SimInfo.UNDEFINED_SIM;
    }
}
