/*
 * Finds the device's position for the parking app and keeps the best recent fix in one static slot
 * shared by all instances. The static checks read each provider's cached fix, fused and
 * single-shot results, and offer them to setNewLocationObtained, which keeps only the youngest. An
 * instance's getLocation registers GPS and network listeners and starts a one-second status
 * checker on its Handler. Whichever comes first ends the search and reports through the caller's
 * LocationResult: a listener's fresh fix, or the checker finding a cached fix young enough.
 * getTownName turns a fix into a town name through Geocoder, and a static string log records each
 * decision for getLog.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.SingleShotLocationProvider;
import com.prinotor.android.lib.ParkingSMS.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class MyLocation {
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    /**
     * Set by getLocation and read later by getLastKnown; if isProviderEnabled throws, the flag
     * keeps the value from the previous call.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Quick-check mode: getLocation answers at once from a stored fix up to 15 minutes old, and
     * the status checker stops after its fifth try instead of its twenty-first.
     */
    public boolean JustCheckLastLocation = false;
    /**
     * In-memory diagnostic trail shared by every instance; entries are only appended, in call
     * order.
     */
    static List<String> _log = new ArrayList<String>();
    public static void Log(String s){
        _log.add(s);
    }

    /**
     * Each entry is followed by CRLF, so an empty log gives an empty string.
     */
    public static String getLog(){
        String log = "";
        for(String s:_log){
            log += s+"\r\n";
        }
        return log;
    }

    /**
     * Offers a candidate fix to the shared slot; a null candidate is only logged. The slot changes
     * only when it is empty or the candidate is strictly younger.
     */
    public static void setNewLocationObtained(Location loc, String info){
        Log.i("Location_info",info);

        if(loc == null) {
            Log("setNewLocationObtained location: null info: " + info);
            return;
        }

        Log("setNewLocationObtained location: " + loc + " info: " + info);

        // Tags the Location object itself with its source, so the caller's instance is changed
        // too, and the tag shows in later log lines.
        loc.setProvider(loc.getProvider()+":"+info);

        if(myLastObtainedLocation == null){
            Log("setNewLocationObtained got first location");
            myLastObtainedLocation = loc;
            return;
        }

        long age_new = age_ms(loc);
        long age_old = age_ms(myLastObtainedLocation);

        Log("setNewLocationObtained age_new:"+age_new+" age_old: "+age_old);

        // Ages come from elapsed realtime, so a wall-clock change does not affect the choice; on
        // equal age the older entry stays.
        if(age_new < age_old) {
            Log("setNewLocationObtained set it as new location");
            myLastObtainedLocation = loc;
        }
    }


    public static Location getLastLocationObtained(){
        return MyLocation.getLastLocationObtained(0);
    }

    /**
     * A limit of zero or less means no age limit. Otherwise the stored fix is returned only if its
     * whole-minute age is at most the limit.
     */
    public static Location getLastLocationObtained(int max_age_minutes){
        if(myLastObtainedLocation == null) {
            Log("getLastLocationObtained location: null");
            return null;
        }

        long age_ms = age_ms(myLastObtainedLocation);
        // The division is done on longs before the float conversion, so minutes are truncated: 15
        // min 59 s gives 15 and still passes a 15-minute limit.
        float age_minutes = age_ms/1000/60;

        Log("getLastLocationObtained max_age_minutes: "+max_age_minutes+"  age_minutes: "+age_minutes);

        if((max_age_minutes>0)&&(!(age_minutes<=max_age_minutes))) {
                Log("getLastLocationObtained location: null - after ");
                    return null;
        }
        Log("getLastLocationObtained location: " + myLastObtainedLocation);
        return myLastObtainedLocation;
    }

    /**
     * Holds the youngest fix seen so far, written by listeners, the static checks and async
     * callbacks.
     */
    static Location myLastObtainedLocation = null;

    /**
     * Callback holder the caller subclasses; getLocation writes errorMessage here before returning
     * false for disabled providers.
     */
    public abstract static class LocationResult {
        public String errorMessage = "";
        public String locatedTown;
        public Location location;

        public abstract void gotLocation(Location location);
    }

    /**
     * Returns false when both the GPS and network providers are disabled, with errorMessage set,
     * or when location is not permitted. Otherwise returns true, and the result arrives through
     * result.gotLocation. In quick-check mode a stored fix up to 15 minutes old is delivered
     * before this returns.
     */
    public boolean getLocation(Context context, LocationResult result) {
        Log(String.format("getLocation: JustCheckLast: "+this.JustCheckLastLocation));
        // Quick path: returns true with the result already delivered, without touching
        // LocationManager or registering listeners.
        if(JustCheckLastLocation){
            Location last = getLastLocationObtained(15);
            if(last != null) {
                result.gotLocation(last);
                return true;
            }
        }


        try {
            // Restarting the counter resets the checker's age window to its smallest step for this
            // search.
            this.m_counter = 0;
            locationResult = result;
            if (lm == null)
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //exceptions will be thrown if provider is not permitted.
            locationResult.errorMessage = "";
            // An exception here is ignored and leaves the flag unchanged.
            try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
            try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

            if(!gps_enabled && !network_enabled) {
                locationResult.errorMessage = context.getString(R.string.location_servises_not_available);
                return false;
            }
            // requestLocationUpdates without a Looper argument needs one on the calling thread;
            // prepare throws when one already exists, so the exception is ignored.
            try{Looper.prepare();} catch (Exception ex){};
            if(gps_enabled)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            if(network_enabled)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);


            // The first check runs at once on the caller's thread; later checks are posted to
            // m_handler.
            m_statusChecker.run();


        }catch (SecurityException ex){
            return false;
        }
        return true;
    }

    /**
     * Delay between checker runs; with m_maxcounter the search lasts about twenty seconds.
     */
    int m_interval = 1000; // 1 second
    int m_counter = 0;
    /**
     * Scaled across tries to widen the accepted fix age, from 6 up to 35 minutes including the
     * 5-minute margin.
     */
    int m_maxtime = 30; // max time in minutes to lok for the location
    int m_maxcounter = 20; // max count of retiries...
    /**
     * The no-argument constructor binds to the looper of the thread that builds MyLocation and
     * throws if that thread has none.
     */
    Handler m_handler = new Handler();
    /**
     * Polls cached fixes with an age window that grows on each try, until one fits, quick-check
     * mode times out, or the counter passes m_maxcounter.
     */
    Runnable m_statusChecker = new Runnable() {
        @Override
        public void run() {
            m_counter++;

            // Computed in float and then truncated, 1.5 minutes per try: try 1 gives 1, try 3
            // gives 4 (4.5), try 20 gives 30.
            long minutes_want = (long) ((float)m_maxtime/m_maxcounter*m_counter);


            Log(String.format("Runnable: Getting last known location in Handler run. Try: %d want:%d minutes", m_counter, minutes_want));
            Log.i("ParkingSMSScheduler",String.format("Getting last known location in Handler run. Try: %d want:%d minutes", m_counter, minutes_want));

            // Five minutes are added to the window, so try 1 accepts fixes up to 6 minutes old
            // (360000 ms).
            Location l = getLastKnown((minutes_want+5)*60*1000, false);

            boolean finish = (l != null);

            // In quick-check mode, from the fifth try on, a fix of any age is accepted rather than
            // waiting longer.
            if(JustCheckLastLocation&&(m_counter>=5)){
                Log(String.format("Runnable: Just check last known location timeout"));
                Log.i("ParkingSMSScheduler",String.format("Just check last known location timeout"));
                if(l == null) {
                    Log(String.format("Runnable: Need last location no mather what time it is"));
                    Log.i("ParkingSMSScheduler", String.format("Need last location no mather what time it is"));
                    l = getLastKnown(0, false);
                }
                finish = true;
            }

            // This first holds on the 21st run, and a fix of any age is then taken.
            if(m_counter>m_maxcounter){
                finish = true;
                if(l == null) {
                    Log(String.format("Runnable: Max_counter reached. Need last location no mather what time it is"));
                    Log.i("ParkingSMSScheduler", String.format("Need last location no mather what time it is"));
                    l = getLastKnown(0, false);
                }
            }


            if (finish) {
                Log(String.format("Runnable: Finishing location detection"));
                Log.i("ParkingSMSScheduler",String.format("Finishing location detection"));
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
                // The delivered location can still be null when no provider has any cached fix;
                // both listeners are removed first so no second delivery follows.
                locationResult.gotLocation(l);
            }
            else {
                m_handler.postDelayed(m_statusChecker, m_interval);
            }
        }
    };

    /**
     * Registered on the GPS provider. It cancels the pending status check, records the fix,
     * delivers it and unregisters both listeners, so the first provider to answer ends the search.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.i("ParkingSMSScheduler","network on location changed");
            Log(String.format("Network on location changed full_search_network"));
            m_handler.removeCallbacks(m_statusChecker);

            setNewLocationObtained(location, "full_search_network");

            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Registered on the network provider; it mirrors the GPS listener, so the two never both
     * deliver.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.i("ParkingSMSScheduler","GPS on location changed");
            Log(String.format("GPS on location changed full_search_gps"));
            m_handler.removeCallbacks(m_statusChecker);

            setNewLocationObtained(location, "full_search_gps");

            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Picks the newest of the stored fix and the GPS and network cached fixes, after dropping any
     * older than before_milliseconds; zero means no limit. Returns null if none is left or a
     * SecurityException occurs.
     */
    public Location getLastKnown(long before_milliseconds, boolean assume_last_known_by_fused_provider){
        try {

            Log("getLastKnown : lBeforeMillisec: " + before_milliseconds+" must have gps: "+assume_last_known_by_fused_provider);

            Log.i("LocatioDetection","Getting last known location in getLastKnown");

            Location l2 = null;
            Location l3 = null;
            // The stored fix is filtered twice: by whole minutes here, then by milliseconds below.
            // With 360000 ms, a 6 min 40 s fix passes 6 ≤ 6 here but is dropped below at 400000
            // ms.
            Location l = getLastLocationObtained((int) (before_milliseconds/1000/60));
            if(gps_enabled)
                l2=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                l3=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long current_millis = System.currentTimeMillis();

            if(l2 != null) {
                Log("getLastKnown - GPS location is not null"+l2);
                Log.i("ParkingSMSScheduler","Gps location is not null");
                long age_millis = current_millis - l2.getTime();

                Log.i("ParkingSMSScheduler", String.format("Location beffore: %s  wanted:%s", Logger.TimeSpan(age_millis),Logger.TimeSpan( before_milliseconds)));

                if(before_milliseconds > 0) {
                    if (age_millis > before_milliseconds) {
                        Log("getLastKnown - GPS location is older then needed before millis");
                        l2 = null;
                    }
                }
            }else
                if(assume_last_known_by_fused_provider) return null;

            if(l3 != null) {
                Log("getLastKnown - Network location is not null"+l3);
                Log.i("ParkingSMSScheduler","Net location is not null");
                long age_millis = current_millis - l3.getTime();

                Log.i("ParkingSMSScheduler", String.format("Location beffore: %s  wanted:%s", Logger.TimeSpan(age_millis),Logger.TimeSpan( before_milliseconds)));

                if(before_milliseconds > 0) {
                    if (age_millis > before_milliseconds) {
                        Log("getLastKnown - Network location is older then needed before millis");
                        l3 = null;
                    }
                }
            }

            if(l!=null){
                Log.i("ParkingSMSScheduler","Fused location is not null: "+l);
                Log("getLastKnown - Fused location is not null");
                long age_millis = current_millis - l.getTime();

                Log.i("ParkingSMSScheduler", String.format("Location beffore: %s  wanted:%s", Logger.TimeSpan(age_millis),Logger.TimeSpan( before_milliseconds)));

                if(before_milliseconds > 0) {
                    if (age_millis > before_milliseconds) {
                        Log("getLastKnown - Fused location is older then needed before millis");
                        l = null;
                    }
                }
            }

            // The stored fix replaces the GPS one only if its UTC time is strictly later, and
            // takes its place when GPS has none.
            if(l!=null){
                if(l2!=null) {
                    if(l.getTime() > l2.getTime()) {
                        Log("getLastKnown - Fused location is better than gps");
                        l2 = l;
                    }
                }
                else
                    l2 = l;
            }

            if((l2 != null)&&(l3 != null)){
                Log("getLastKnown - got two locations");
                // On equal fix times the network fix wins, because the test is strictly greater.
                if(l2.getTime() > l3.getTime()) {
                    Log("getLastKnown - got two locations gps is better");
                    return l2;
                }
                else
                {
                    Log("getLastKnown - got two locations network is better");
                    return l3;
                }
            }
            if(l2 != null){
                Log("getLastKnown - got only gps location: "+l2);
                return l2;
            }
            if(l3 != null) {
                Log("getLastKnown - got only network location: "+l3);
                return l3;
            }

        }catch(SecurityException ex){

        }

        return null;

    }


    /**
     * Returns the town of the first cached fix no older than age_minutes, trying the best enabled
     * provider and then the network provider; otherwise, or on any exception, an empty string.
     */
    public static String getLastKnowCity(Context context, int age_minutes){
        Log("getLastKnowCity - age: " + age_minutes);
        try{
            LocationManager g=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setAccuracy(Criteria.ACCURACY_COARSE);
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            c.setPowerRequirement(Criteria.POWER_LOW);

            Location location = null;
            // Only enabled providers are considered.
            String provider = g.getBestProvider(c,true);

            location = g.getLastKnownLocation(provider);
            if(location != null){
                Log("getLastKnowCity - have last known location: " + location);

                long location_age_minutes = age_minutes(location);

                // A fresh fix returns here even if geocoding yields an empty name, so the network
                // fallback is not tried.
                if(location_age_minutes<=age_minutes)
                    return getTownName(context, location);
                else
                    Log("getLastKnowCity - location it too old: "+location_age_minutes);
            }

            location = g.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location != null){
                Log("getLastKnowCity - have network location: " + location);

                long location_age_minutes = age_minutes(location);
                if(location_age_minutes<=age_minutes)
                    return getTownName(context, location);
                else
                    Log("getLastKnowCity - location it too old: "+location_age_minutes);
            }


        }catch (Exception ex){

        }

        Log("getLastKnowCity - not towns detected");
        return "";
    }



    /**
     * Asynchronous: the fused result is recorded later, if at all, and the listener is tied to the
     * activity's lifecycle.
     */
    private static void checkLastFusedLocation(Activity act){
        try{
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(act);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(act, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                setNewLocationObtained(location,"Fused");
                            }
                        }
                    });
        }catch(SecurityException ex){}
    }


    /**
     * Refreshes the shared slot from every source it can reach without waiting; each candidate
     * within age_minutes is offered to setNewLocationObtained, which keeps the youngest.
     */
    public static void checkLastKnowLocationFast(Activity act, int age_minutes){

        Log("checkLastKnowLocationFast Age:"+age_minutes);

        // Both start asynchronous requests, whose results may arrive after this method returns.
        checkLastFusedLocation(act);
        checkSingleShotLocation(act);

        try{
            LocationManager g=(LocationManager)act.getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = g.getProviders(true);
            Location bestLocation = null;
            if(providers != null) {
                for (String p : providers) {
                    Location l = g.getLastKnownLocation(p);
                    if(l == null) continue;

                    Log("checkLastKnowLocationFast provider: "+p+" best loc:"+l);

                    Log.d("ParkingSMSScheduler","Checking usual location new provider "+l.toString()+" age:"+age_minutes(l));
                    // Among fresh fixes the lowest accuracy radius wins, so this pass picks by
                    // precision while the slot itself keeps by age.
                    if((age_minutes(l)<=age_minutes)
                            &&((bestLocation == null)||(l.getAccuracy() < bestLocation.getAccuracy())))
                        bestLocation = l;
                }
                if(bestLocation != null){
                    Log("checkLastKnowLocationFast bet location found: "+bestLocation);
                    setNewLocationObtained(bestLocation, "last_known_all");
                }
                else
                {
                    Log("checkLastKnowLocationFast bet location NOT FOUND");
                }
            }
        }catch (Exception ex){}

        try {
            Log("checkLastKnowLocationFast getLastKnownLocations");
            Location location = null;
            LocationManager g = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setAccuracy(Criteria.ACCURACY_COARSE);
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            // Unlike getLastKnowCity, no power limit is set here, so the chosen provider can
            // differ.
            c.setPowerRequirement(Criteria.NO_REQUIREMENT);
            String provider = g.getBestProvider(c, true);


            location = g.getLastKnownLocation(provider);
            if (location != null) {
                Log.d("ParkingSMSScheduler", "Checking usual location best provider age:" + age_minutes(location));
                if (age_minutes(location) <= age_minutes)
                    setNewLocationObtained(location, "last_known_best_provider");
            }


            // Each provider's fix is offered separately; any exception skips the remaining
            // providers.
            location = g.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                Log.d("ParkingSMSScheduler", "Checking usual location GPS provider age:" + age_minutes(location));
                if (age_minutes(location) <= age_minutes)
                    setNewLocationObtained(location, "last_knoww_gps");
            }

            location = g.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                Log.d("ParkingSMSScheduler", "Checking usual location network provider age:" + age_minutes(location));
                if (age_minutes(location) <= age_minutes)
                    setNewLocationObtained(location, "last_known_network");
            }
        }catch (Exception ex){}
    }

    /**
     * The callback offers every reported fix, and a null one is only logged by
     * setNewLocationObtained.
     */
    private static void checkSingleShotLocation(Activity act){
        SingleShotLocationProvider.requestSingleUpdate(act,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(Location location) {
                        setNewLocationObtained(location, "single_shot");
                    }
                });
    }



    /**
     * Whole minutes, truncated: 119999 ms gives 1.
     */
    public static long age_minutes(Location location){ return age_ms(location)/1000/60;}
    public static long age_ms(Location location){
        return age_ms_api_17(location);
    }

    /**
     * Uses the monotonic elapsed-realtime clock, so the age is unaffected by wall-clock changes;
     * nanoseconds are divided by 1000000 to give milliseconds.
     */
    private static long age_ms_api_17(Location location){
        long min = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        min = min/1000000;
        return min;
    }

    /**
     * Wall-clock age from the fix's UTC time, which shifts if the device clock is changed.
     */
    private static long age_ms_api_pre_17(Location location){
        return System.currentTimeMillis() - location.getTime();
    }


    /**
     * Returns the locality of the first geocoded address, or an empty string for a null location,
     * no result, an IOException or any other exception.
     */
    public static String getTownName(Context context, Location location){
        String townName = "";
        try {

            if(location != null) {

                Log.i("ParkingSMSScheduler", String.format("Location received lat: %f  long: %f ", location.getLatitude(), location.getLongitude()));

                Locale locale = Locale.getDefault();

                // Serbian-language devices query the geocoder with the hr_HR locale instead.
                if(locale.getLanguage().compareToIgnoreCase("sr") == 0)
                    locale = new Locale("hr","HR");

                Geocoder gc = new Geocoder(context, locale);

                List<Address> adresses = null;

                Log.i("ParkingSMSScheduler", "Geocoder from location...");
                try {
                    // At most one address is requested; this call blocks until the lookup
                    // finishes.
                    adresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    Log.i("ParkingSMSScheduler", "Geocoder from location error:" + e.getMessage());
                }

                if(adresses != null){
                    Log.i("ParkingSMSScheduler", "Geocoder from got list");
                    if(adresses.size()>0){
                        Log.i("ParkingSMSScheduler", "Geocoder from list size > 0");
                        String town = adresses.get(0).getLocality();
                        if(town != null)
                            townName = town;
                    }
                }

            }else{
                Log.i("ParkingSMSScheduler", String.format("Location received is null"));
            }

            // Both comparisons ignore case and are checked in turn, and at most one of them can
            // match.
            if(townName.compareToIgnoreCase("Belgrade") == 0)
                townName = "Beograd";

            if(townName.compareToIgnoreCase("Biograd na Moru") == 0)
                townName = "Biograd";
        }catch (Exception ex){
        }
        return townName;
    }

}
