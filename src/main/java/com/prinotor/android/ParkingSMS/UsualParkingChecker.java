/*
 * Finds, among past parkings fed one at a time to check, the zone near the current location that
 * was used most and most recently, then picks that zone's likely vehicle and SMS count. check
 * weights each record within the distance limit by closeness and age, sums the weights per zone
 * hash, and keeps the best zone. scoreBestVehicleAndBestDuration is called after all checks. It
 * re-scores that zone's records by a time-difference factor and age, and writes the winning
 * vehicle registration and sms_count into the best zone record. In-range records also go into a
 * static list, cleared by each new constructor, which deleteParkingsLocationsForLastLocation
 * removes from the database.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingHistoryInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class UsualParkingChecker 
{
	private int mMaxDistanceToCheck; 
	private Location mCurrent;

	private ParkingHistoryInfo bestZoneMatch = new ParkingHistoryInfo();
	private ParkingHistoryInfo bestVehicleMatch = new ParkingHistoryInfo();
	private ParkingHistoryInfo bestDurationMatch = new ParkingHistoryInfo();
	
	/**
	 * Both maps are keyed by zoneHash: mMapByZones holds the first record seen in each zone, which
	 * also accumulates the zone's count and weight, and mParkingsByZones lists every in-range
	 * record of that zone, the first one included.
	 */
	HashMap<String, ParkingHistoryInfo> mMapByZones = new HashMap<String, ParkingHistoryInfo>();
	HashMap<String, ArrayList<ParkingHistoryInfo>> mParkingsByZones = new HashMap<String, ArrayList<ParkingHistoryInfo>>();
	
	/**
	 * Static, so it is shared by all instances and holds only what was checked since the most
	 * recent constructor call.
	 */
	private static ArrayList<ParkingHistoryInfo> _lastParkingsChecked = new ArrayList<ParkingHistoryInfo>();
	
	public UsualParkingChecker(Location currentLocation, int maxDistanceInMeters)
	{
		// Starting at zero lets any in-range record with a positive weight replace this
		// placeholder.
		bestZoneMatch.check_weight = 0.0;		
		
		mCurrent = currentLocation;
		mMaxDistanceToCheck = maxDistanceInMeters;
		
		_lastParkingsChecked.clear();
	}
	
	public void check(ParkingHistoryInfo ph)
	{
		Log.d("ParkingSMSScheduler", "Checking usual location: " 
		    + ph.getLocation().getLatitude()
		    + ", " + ph.getLocation().getLongitude()
		    + " -  " + ph.zoneHash());
		
		double checkedDistance = mCurrent.distanceTo(ph.getLocation());
		
		Log.d("ParkingSMSScheduler", "Checking usual location distance: " + checkedDistance);
		
		// The negated comparison also rejects a NaN distance, which fails every comparison.
		if (!(checkedDistance <= mMaxDistanceToCheck))
			return;
		
		if (checkedDistance < 0)
			return;
		
		ParkingHistoryInfo foundZone = null;
		ArrayList<ParkingHistoryInfo> foundParkings = null;
		
		foundZone = mMapByZones.get(ph.zoneHash()); 
		foundParkings = mParkingsByZones.get(ph.zoneHash());
		
		// Example weight: 100 m away with a 500 m limit and 2 weeks elapsed gives (1 - 0.2) *
		// 0.95^2 = 0.8 * 0.9025 = 0.722, and a record exactly at the limit scores 0.
		_lastParkingsChecked.add(ph);
		
		//-----------------------------------------------------------------------
		// Weight = closeness to the current location * 0.95 ^ weeks elapsed
		double checkWeight = 
		    (1.0 -  checkedDistance / mMaxDistanceToCheck)  		    // do kolike je lokacija bliza trenutnoj lokaciji
			* Math.pow(0.95, ph.getWeeksElapsed()); // tocka pada dosta sporo
		
		//
		// Ako nema do sada zapisa po zoni, onda rezultat je ovaj zapis,
		// metraza je 1 a vaznost je prema udaljenosti
		//
		if (foundZone == null)
		{
			// The first record in a zone becomes the zone's accumulator, so its own check_count
			// and check_weight fields are overwritten.
			ph.check_count = 1;
			ph.check_weight = checkWeight;
			
			mMapByZones.put(ph.zoneHash(), ph);
			
			foundParkings = new ArrayList<ParkingHistoryInfo>();
			mParkingsByZones.put(ph.zoneHash(), foundParkings);
			
			foundZone = ph;
		}
		else
		{
			//
			// U zoni postoji neki mozda i slican parked history info
			// dodaj broji na postojeci i dodaj mu i ovaj od sada
			//
			
			foundZone.check_count++;
			// Later records in the zone add to the first record's totals and are only appended to
			// the zone list, not put in mMapByZones.
			foundZone.check_weight +=  checkWeight;
		}
		
		foundParkings.add(ph);
		
			//
			// Provjeri je li ova zona bolja od zone tekuceg najboljeg paringa
			//
			if (foundZone.check_weight > bestZoneMatch.check_weight)
			{
				// The comparison is strict, so on equal totals the zone that reached the weight
				// first stays best.
				Log.d("ParkingSMSScheduler", "Checking usual location BEST SO FAR: " + ph.zoneHash());
				bestZoneMatch = foundZone;
			}
	}
	
	/**
	 * Must run after every check call; when no list exists for the best zone's hash it returns
	 * without changing anything.
	 */
	public void scoreBestVehicleAndBestDuration()
	{
		ArrayList<ParkingHistoryInfo> foundParkings = null;

		foundParkings = mParkingsByZones.get(bestZoneMatch.zoneHash());
		
		if (foundParkings == null)
			return;
		
		bestDurationMatch = new ParkingHistoryInfo();
		bestVehicleMatch = new ParkingHistoryInfo();
		
		// Weights are summed per vehicleHash and per durationHash on fresh records that copy only
		// the registration or the sms_count.
		HashMap<String, ParkingHistoryInfo> mapByVehicle = new HashMap<String, ParkingHistoryInfo>();
		HashMap<String, ParkingHistoryInfo> mapByDuration = new HashMap<String, ParkingHistoryInfo>();		
		ParkingHistoryInfo curr;
		
		for (ParkingHistoryInfo ph : foundParkings)
		{
			 curr = mapByVehicle.get(ph.vehicleHash());		
			 
			 if (curr == null)
			 {
				 curr = new ParkingHistoryInfo();
				 curr.vehicle_registration = ph.vehicle_registration;
				 curr.check_weight = 0.0;

				 mapByVehicle.put(curr.vehicleHash(), curr);
			 } 

			 ParkingHistoryInfo currDuration = mapByDuration.get(ph.durationHash());		
			 
			 if (currDuration == null)
			 {
				 currDuration = new ParkingHistoryInfo();
				 currDuration.sms_count = ph.sms_count;
				 currDuration.check_weight = 0.0;

				 mapByDuration.put(currDuration.durationHash(), currDuration);
			 } 

			 double hoursScaleToWeek = 1 - (ph.getAbsHoursDiff() / 7);
			 double hoursScaleToDay = 1 - (ph.getAbsHoursDiff() / 24);
			 
			 // A record whose hours difference is 0 scores just 0.95 to the power of its weeks
			 // elapsed, so the same hour this week counts 1.
			 double checkWeight = 
				    Math.pow(hoursScaleToWeek, 20)	    // do kolike je isti dan u tjednu slican puna tocka
					* Math.pow(hoursScaleToDay, 10) 	// do kolike je isti dan slican puna tocka
					* Math.pow(0.95, ph.getWeeksElapsed()); // tocka pada dosta sporo

			 curr.check_weight = curr.check_weight + checkWeight;
			 currDuration.check_weight = currDuration.check_weight + checkWeight;
			 
				 // The leaders are updated inside the loop as totals grow, and each new leader's
				 // registration or SMS count is copied onto the best zone record that
				 // getBestZoneMatch returns.
				 if (curr.check_weight > bestVehicleMatch.check_weight)
				 {
					bestVehicleMatch = curr;
					bestZoneMatch.vehicle_registration = curr.vehicle_registration; 
				 }

				 if (currDuration.check_weight > bestDurationMatch.check_weight)
				 {
					 bestDurationMatch = currDuration;
					 bestZoneMatch.sms_count = currDuration.sms_count;
				 }

		}
	}
	
	//-----------------------------------------------------------------------
	public static void deleteParkingsLocationsForLastLocation(Context ctx)
	{
		if (_lastParkingsChecked == null)
		    return;
			
		// Deletes every record that was in range during the checks since the last constructor
		// call, opening and closing the database around the loop.
		DbAdapter db = new DbAdapter(ctx);
		db.open();
		
		for (ParkingHistoryInfo ph : _lastParkingsChecked)
		{
			db.delete(ph);
        }
		
		db.close();		
	}
	
	//-----------------------------------------------------------------------------------
	public ParkingHistoryInfo getBestZoneMatch()
	{
		// Still the zero-weight placeholder when no record was within the distance limit.
		return bestZoneMatch;
	}
	
}
