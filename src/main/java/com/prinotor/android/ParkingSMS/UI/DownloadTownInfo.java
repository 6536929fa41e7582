/*
 * Extends a stored Town with flags for a download list; CompareWith sets them by matching an
 * installed town against this one.
 */
package com.prinotor.android.ParkingSMS.UI;

import com.prinotor.android.ParkingSMS.Database.Town;

public class DownloadTownInfo extends Town {
	public boolean Checked = false;
	public boolean NewVersionAvailable = false; 
	public boolean Installed = false;
	public boolean SelfDefined = false;
	public boolean Download = false;
	
	public void CompareWith(Town town) {
		if (town == null) return;
		if (town.getSelfDefined() != 0) {
			SelfDefined = true; // mark Self defined parking info
			Installed = true;
			return;
		} else {
			SelfDefined = false;
		}
		if (0 != town.getUUID().compareTo(getUUID())) {
			return; // not our parking info
		}
		Installed = true;

		// An older installed copy marks an update and pre-checks it, e.g. installed 3 vs offered
		// 5; equal or newer clears both.
		if (town.getVersion() < getVersion()) {
			NewVersionAvailable = true;
			Checked = true;
		} else {
			NewVersionAvailable = false;
			Checked = false;
		}
	}
}
