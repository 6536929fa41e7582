/*
 * Keeps the app's vehicles, towns with their zones, current selections, parking sessions with
 * their SMS messages, countries and a parking-location history in one SQLite database, and creates
 * or migrates its schema through the nested open helper. A caller builds the adapter, calls open()
 * before any other method because every query goes through the db field that open() sets, and
 * calls close() when done. Each entity has insert, update and delete methods plus mappers that
 * turn a cursor row into an object by column position, so each field-name array and its mapper
 * must keep the same order. A parking session copies town, vehicle and zone values into its own
 * row instead of pointing at their ids, and its SMS rows are linked to it through sms_ps_id. Dates
 * are stored as text in one fixed pattern by a pair of private helpers.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Alarm;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.UsualParkingChecker;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DbAdapter {
    /**
     * Read from the shared preferences in the constructor. Only the value 1 turns off the
     * vehicle-name uniqueness check in insert(Vehicle) and update(Vehicle); any other value keeps
     * it. The registration check runs regardless of this value.
     */
    private long allow_duplicate_vehicle_names=0;
    private static final String TAG = "DBAdapter";

    private static final String DATABASE_NAME = "ParkingSms";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so a new
     * column has to be added both to the create statement in onCreate and in a new oldVersion
     * block in onUpgrade, or fresh and upgraded installs end up with different tables.
     */
    private static final int DATABASE_VERSION = 12;

    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * getTown(Cursor) reads these columns by index 0 to 10 in exactly this order, so town_name is
     * index 1 and town_uuid index 2 even though the table declares them the other way round.
     * Reordering or inserting a name here shifts every later index there.
     */
    private static final String[] TOWN_FIELDS = new String[] {"town_id", "town_name", "town_uuid", "town_zones_desc", "town_author", "town_rating", "town_rating_count",
            "town_version", "town_selfdefined", "town_iso2" ,"town_use_counter" };

    /**
     * getZone(Cursor) reads these by position, index 0 to 13. town_id is not listed, so a zone
     * object read back has no link to its town.
     */
    private static final String[] ZONE_FIELDS = new String[] {"zone_id" ,"zone_name", "zone_smsnumber", "zone_sati", "zone_minuta",
            "zone_max_sati", "zone_max_minuta", "zone_cijena", "zone_valuta", "zone_boja", "zone_bojapozadine","zone_prefiks","zone_sufiks","zone_dodatno_minuta" };

    /**
     * getCurrentParkingSettings reads index 0 as the stored vehicle id, 1 as the town id, 2 as the
     * zone id, 3 as the e-mail and 4 and 5 as the default start type and minutes.
     */
    private static final String[] SETTINGS_FIELDS = new String[] {"sel_vehicle_id", "sel_town_id",
            "sel_zone_id", "user_email","def_start_type","def_start_minutes" };

    /**
     * getLocationInfo maps these by position, index 0 to 10, into a ParkingHistoryInfo.
     */
    private static final String[] LOCATION_FIELDS = new String[] {"pl_id","pl_date", "pl_vehicle_registration",
            "pl_town_uuid", "pl_zone_smsnumber", "pl_zone_prefiks","pl_zone_sufiks","pl_provider","pl_latitude","pl_longitude","pl_smscount" };

    /**
     * getParkingSession(Cursor) reads these by position: index 25 is ps_vehicle_simid, 26 to 28
     * the provider and coordinates, 29 ps_data_sent, 30 and 31 the SIM subscription id and display
     * name. A new column is safest appended at the end, since inserting one in the middle shifts
     * every index after it.
     */
    private static final String[] PARKING_FIELDS = new String[] {"ps_id", "ps_date", "ps_status", "ps_status_seen","ps_resend_count", "ps_town_name", "ps_zones_desc", "ps_vehicle_name", "ps_vehicle_registration",
            "ps_zone_name", "ps_zone_smsnumber", "ps_zone_sati", "ps_zone_minuta",
            "ps_zone_max_sati", "ps_zone_max_minuta", "ps_zone_cijena", "ps_zone_valuta", "ps_zone_boja", "ps_zone_bojapozadine","ps_zone_prefiks","ps_zone_sufiks","ps_zone_dodatno_minuta","alarm_onoff","alarm_minutes","alarm_lastmsgonly",
            "ps_vehicle_simid","ps_provider","ps_latitude","ps_longitude","ps_data_sent","ps_sim_subs_id","ps_sim_disp_name"};

    /**
     * getSms reads these by position and skips index 1, sms_ps_id, because the session that owns
     * the messages is already known to the caller.
     */
    private static final String[] SMS_FIELDS = new String[] { "sms_id", "sms_ps_id", "sms_status", "sms_date_start", "sms_date_end",
                                "sms_confirm_status","sms_confirm_shown","sms_confirm_date","sms_confirm_number","sms_confirm_message","sms_orig_date_end","sms_orig_date_start","sms_sending_result_code" };

    /**
     * SQLiteOpenHelper calls onCreate when no database file exists yet and onUpgrade when the
     * stored version is lower than DATABASE_VERSION; both run inside the first getWritableDatabase
     * call made by open().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds every table at the current version in one go, so no onUpgrade block runs for a
         * fresh install. Each statement sits in its own try so a failing one prints its stack
         * trace and the rest still run; the parking_sms statement has no try, so an exception
         * there leaves onCreate.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("ParkingSMSScheduler","Database onCreate called");

            try {
                // vehicle_sim_id defaults to -1, the same default onUpgrade uses when adding the
                // column to older databases.
                db.execSQL("create table vehicle (vehicle_id integer primary key autoincrement, " +
                    "vehicle_name text not null, vehicle_registration text not null, vehicle_favorite integer not null,vehicle_sim_id integer not null default -1);");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            try {
                // The settings table has no key. The code treats it as a single row:
                // getCurrentParkingSettings inserts it when the table is empty and
                // update(CurrentParkingSettings) writes without a where clause.
                db.execSQL("create table settings (sel_vehicle_id integer not null, " +
                        "sel_town_id integer not null, sel_zone_id integer not null, user_email text not null, " +
                        "def_start_type integer not null default 0, " +
                        "def_start_minutes integer not null default 10 );");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            try {
            // town_use_counter is raised by insert(ParkingSession) and used by getTownsArray when
            // sorting by use; town_iso2 is matched by prepareCopiedDatabase.
            db.execSQL("create table town (town_id integer primary key autoincrement, " +
                    "town_uuid text not null, " +
                    "town_name text not null, " +
                    "town_iso2 text not null default '00'," +
                    "town_zones_desc text not null, " +
                    "town_author text not null, " +
                    "town_rating real not null, " +
                    "town_rating_count integer not null, " +
                    "town_version integer not null, " +
                    "town_selfdefined integer not null," +
                    "town_use_counter integer not null default 0 " +
                    ");");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            try {
                // Zones point to their town only through town_id with no foreign key, so
                // delete(Town) and StoreZones remove a town's zones themselves.
                db.execSQL("create table zone (zone_id integer primary key autoincrement, " +
                        "town_id integer not null, zone_name text not null, zone_smsnumber text not null, " +
                        "zone_sati integer not null, zone_minuta integer not null, zone_max_sati integer not null, " +
                        "zone_max_minuta integer not null, zone_cijena real not null, zone_valuta text not null," +
                        "zone_boja int not null,zone_bojapozadine int not null," +
                        "zone_prefiks text not null,zone_sufiks text not null,zone_dodatno_minuta integer not null" +
                        " );");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            try {
                // A session stores copies of the town name, vehicle and zone values rather than
                // their ids, so a stored session keeps its values even after the town, vehicle or
                // zone rows are changed or deleted.
                db.execSQL("create table parking_session (ps_id integer primary key autoincrement, " +
                        "ps_date integer not null, ps_status integer not null, ps_status_seen integer not null, " +
                        "ps_resend_count integer not null, " +
                        "ps_vehicle_name text not null, ps_vehicle_registration text not null, " +
                        "ps_town_name text not null, " +
                        "ps_zones_desc text not null, " +
                        "ps_zone_name text not null, ps_zone_smsnumber text not null, ps_zone_sati integer not null, " +
                        "ps_zone_minuta integer not null, ps_zone_max_sati integer not null, " +
                        "ps_zone_max_minuta integer not null, ps_zone_cijena real not null, ps_zone_valuta text not null," +
                        "ps_zone_boja int not null,ps_zone_bojapozadine int not null," +
                        "ps_zone_prefiks text not null,ps_zone_sufiks text not null,ps_zone_dodatno_minuta integer not null, " +
                        "alarm_onoff integer not null default 0, alarm_minutes integer not null default 0, " +
                        "alarm_lastmsgonly integer not null default 0, " +  //added on version 4
                        "ps_vehicle_simid integer not null default -1, " +   //added on version 6
                        "ps_provider text not null default ''," + //added on version 8
                        "ps_latitude double not null default 0, " + //added on version 8
                        "ps_longitude double not null default 0, " + //added on version 8
                        "ps_data_sent integer not null default 0, " + //added on version 10
                        "ps_sim_subs_id integer not null default -1, " + //added on version 12
                        "ps_sim_disp_name text not null default ''" + //added on version 12
                        ");");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            // Start, end, confirm and original dates are text written by DbDateSave; the confirm
            // and original columns allow null, while the start and end dates are written as an
            // empty string when missing.
            db.execSQL("create table parking_sms (sms_id integer primary key autoincrement, " +
                    "sms_ps_id integer not null, sms_status integer not null, sms_date_start text not null, " +
                    "sms_date_end text not null, " +
                    "sms_confirm_status integer not null default 0, " + //added on version 5
                    "sms_confirm_shown integer not null default 0, " +
                    "sms_confirm_date text, " +
                    "sms_confirm_number text, " +
                    "sms_confirm_message text, " +
                    "sms_orig_date_end text, " +
                    "sms_orig_date_start text, " +
                    "sms_sending_result_code integer not null default 0" +
                    ");");

            try {
                // Filled by insert(Country), which skips an iso2 code that is already present.
                db.execSQL("create table country (country_id integer primary key autoincrement, " +
                        "country_iso2 text not null, country_iso3 text not null, country_name text not null " +
                        ");");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }

            try {
                // One row is added per parking session that starts with a non-zero position;
                // getUsualLocation reads them all back, newest first.
                db.execSQL("create table parking_locations (pl_id integer primary key autoincrement, pl_date integer not null, " +
                        "pl_vehicle_registration text not null, pl_town_uuid text not null, pl_zone_smsnumber text not null, " +
                        "pl_zone_prefiks text not null, pl_zone_sufiks text not null, pl_provider text not null default ''," +
                        "pl_latitude double not null default 0, pl_longitude double not null default 0 ," +
                        "pl_smscount integer not null default 0 " +
                        ");");
            }catch(SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            //Added in version 2
            if(oldVersion<2) {
                db.execSQL("alter table settings add column def_start_type integer not null default 0");
                db.execSQL("alter table settings add column def_start_minutes integer not null default 10");
            }

            if(oldVersion<3) {
                // Databases older than version 3 get the country table and the town_iso2 column
                // together; existing towns take the '00' default.
                db.execSQL("create table country (country_id integer primary key autoincrement, " +
                        "country_iso2 text not null, country_iso3 text not null, country_name text not null " +
                        ");");
                db.execSQL("alter table town add column town_iso2 text not null default '00'");
            }

            if(oldVersion<4) {
                db.execSQL("alter table parking_session add column alarm_onoff integer not null default 0");
                db.execSQL("alter table parking_session add column alarm_minutes integer not null default 0");
                db.execSQL("alter table parking_session add column alarm_lastmsgonly integer not null default 0");
            }

            // Each column is added separately so that one failing ALTER, for example because the
            // column already exists, does not prevent the others from being added.
            if (oldVersion < 5) {
                try {
                    db.execSQL("alter table parking_sms add column sms_confirm_status integer not null default 0");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_confirm_date text");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_confirm_shown integer not null default 0");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_confirm_number text");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_confirm_message text");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_orig_date_end text");
                } catch (Exception ex) {
                }
                try {
                    db.execSQL("alter table parking_sms add column sms_orig_date_start text");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<6) {
                try {
                    // Both session and vehicle rows get -1 as the SIM id when upgraded, the same
                    // default that onCreate declares.
                    db.execSQL("alter table parking_session add column ps_vehicle_simid integer not null default -1");
                } catch (Exception ex) {
                }

                try {
                    db.execSQL("alter table vehicle add column vehicle_sim_id integer not null default -1");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<7) {
                //town_use_counter integer not null default 0
                try {
                    db.execSQL("alter table town add column town_use_counter integer not null default 0");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<8) {
                //ps_provider text not null default ''
                try {
                    db.execSQL("alter table parking_session add column ps_provider text not null default ''");
                } catch (Exception ex) {
                }

                //ps_latitude double not null default 0
                try {
                    db.execSQL("alter table parking_session add column ps_latitude double not null default 0");
                } catch (Exception ex) {
                }

                //ps_longitude double not null default 0
                try {
                    db.execSQL("alter table parking_session add column ps_longitude double not null default 0");
                } catch (Exception ex) {
                }

                try {
                    // The table is made here without pl_smscount; the version-9 block that follows
                    // adds it, so a database going from version 7 to 12 runs both and ends with
                    // the same columns as onCreate.
                    db.execSQL("create table parking_locations (pl_id integer primary key autoincrement, pl_date integer not null, " +
                            "pl_vehicle_registration text not null, pl_town_uuid text not null, pl_zone_smsnumber text not null, " +
                            "pl_zone_prefiks text not null, pl_zone_sufiks text not null, pl_provider text not null default '', " +
                            "pl_latitude double not null default 0, pl_longitude double not null default 0 " +
                            ");");
                } catch (Exception ex) {
                }

            }

            if(oldVersion<9) {
                //pl_smscount integer not null default 0
                try {
                    // Runs after the version-8 block has created the table, so the ALTER finds
                    // parking_locations present when upgrading from below 8.
                    db.execSQL("alter table parking_locations add column pl_smscount integer not null default 0");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<10) {
                //ps_data_sent integer not null default 0
                try {
                    db.execSQL("alter table parking_session add column ps_data_sent integer not null default 0");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<11) {
                //sms_sending_result_code integer not null default 0
                try {
                    db.execSQL("alter table parking_sms add column sms_sending_result_code integer not null default 0");
                } catch (Exception ex) {
                }
            }

            if(oldVersion<12) {
                //ps_sim_subs_id integer not null default -1
                try {
                    // These two columns are read back as positions 30 and 31 of PARKING_FIELDS, so
                    // their names must stay last there.
                    db.execSQL("alter table parking_session add column ps_sim_subs_id integer not null default -1");
                } catch (Exception ex) {
                }

                //ps_sim_disp_name text not null default ''
                try {
                    db.execSQL("alter table parking_session add column ps_sim_disp_name text not null default ''");
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reads the duplicate-name preference once, so a later change to it only takes effect in a new
     * adapter. The database is not opened here; open() has to be called before any query.
     */
    public DbAdapter(Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences("Settings", 0);
        // A missing preference reads as 0, which keeps vehicle names unique.
        allow_duplicate_vehicle_names=settings.getLong("allow_duplicate_vehicle_names",0);
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    //---opens the database---
    public DbAdapter open() throws SQLException
    {
        // The first call creates or upgrades the database through DatabaseHelper; it throws
        // SQLException if the file cannot be opened for writing. Returning this lets a caller
        // write new DbAdapter(ctx).open().
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close()
    {
        // Relies on open() having set db; calling close first throws a NullPointerException.
        db.close();
    }

    //doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // Lets a value be placed inside a quoted literal built with String.format: the value a'b
        // becomes a''b, which SQLite reads back as a'b. A null passes through and String.format
        // then writes the text null into the condition.
        return value == null ? null : value.replace("'", "''");
    }

    //---insert a vehicle into the database---
    public long insert(Vehicle vehicle)
    {
        if(allow_duplicate_vehicle_names!=1) {
            long Id = getId("vehicle_id", "vehicle", String.format("vehicle_name='%s'", escapeQuotes(vehicle.getDescription())));
            if(Id != 0) {
                throw new SQLException(context.getString(R.string.vehicle_with_such_name_allready_exists));
            }
        }

        long Id=getId("vehicle_id","vehicle", String.format("vehicle_registration='%s'", escapeQuotes(vehicle.getRegistration())));
        if(Id!=0) {
            throw new SQLException(context.getString(R.string.vehicle_with_such_registration_plate_allready_exists));
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("vehicle_name", vehicle.getDescription());
        initialValues.put("vehicle_registration", vehicle.getRegistration());
        initialValues.put("vehicle_favorite", vehicle.getFavorite()?1:0);
        initialValues.put("vehicle_sim_id", vehicle.getSimId());
        // db.insert returns -1 on failure instead of throwing.
        long inserted = db.insert("vehicle", null, initialValues);

        // Has to run after the insert because setFavoriteVehicle needs the new row id to keep this
        // one favorite and clear all others.
        if(vehicle.getFavorite()) {
            setFavoriteVehicle(inserted);
        }

        vehicle.setId(inserted);

        return inserted;
    }

    //---updates a vehicle---
    public boolean update(Vehicle vehicle) {
        // Same uniqueness checks as insert, except that a match on the vehicle's own id is
        // allowed, so saving a vehicle with its unchanged name or plate does not throw.
        if(allow_duplicate_vehicle_names!=1) {
            long Id = getId("vehicle_id", "vehicle", String.format("vehicle_name='%s'", escapeQuotes(vehicle.getDescription())));
            if (Id != 0 && Id != vehicle.getId())
                throw new SQLException(context.getString(R.string.vehicle_with_such_name_allready_exists));
        }

        long Id=getId("vehicle_id","vehicle", String.format("vehicle_registration='%s'", escapeQuotes(vehicle.getRegistration())));
        if(Id!=0 && Id != vehicle.getId()) {
            throw new SQLException(context.getString(R.string.vehicle_with_such_registration_plate_allready_exists));
        }

        ContentValues args = new ContentValues();
        args.put("vehicle_name", vehicle.getDescription());
        args.put("vehicle_registration", vehicle.getRegistration());
        args.put("vehicle_favorite", vehicle.getFavorite()?1:0);
        args.put("vehicle_sim_id", vehicle.getSimId());

        // Matches by the vehicle's id; returns false when no row has that id, for example after
        // the vehicle was deleted.
        int updated =  db.update("vehicle", args, String.format(Locale.ENGLISH,"vehicle_id = %d",vehicle.getId()), null);

        // Only setting the flag runs setFavoriteVehicle; clearing it just stores 0 for this row
        // and does not pick another favorite.
        if(vehicle.getFavorite()) {
            setFavoriteVehicle(vehicle.getId());
        }

        return  updated >0;
    }

    /**
     * Clears the flag on every other row first, then sets it on the given id, so afterwards at
     * most one vehicle is favorite. If the id has no row, the second update matches nothing and no
     * vehicle is left favorite.
     */
    public void setFavoriteVehicle(long vehicle_id) {
        ContentValues args = new ContentValues();
        args.put("vehicle_favorite", 0);
        db.update("vehicle", args, String.format(Locale.ENGLISH,"vehicle_id <> %d",vehicle_id), null);

        args.clear();
        args.put("vehicle_favorite", 1);
        db.update("vehicle", args, String.format(Locale.ENGLISH,"vehicle_id = %d",vehicle_id), null);
    }

    //---delete a vehicle---
    public boolean delete(Vehicle vehicle)
    {
        // Sessions keep their copied vehicle values, and the settings row may still hold the
        // deleted id; checkCurrentParkingSettings then falls back to another vehicle.
        return db.delete("vehicle", String.format(Locale.ENGLISH,"vehicle_id = %d",vehicle.getId()) , null) > 0;
    }

    //---retrieves all the vehicles---
    public Cursor getAllVehicles()
    {
        // The column order here is what getVehicle(Cursor) reads by position; rows come sorted by
        // name, then registration.
        return db.query("vehicle", new String[]{"vehicle_id","vehicle_name",
                "vehicle_registration","vehicle_favorite","vehicle_sim_id"}, null, null, null, null, "vehicle_name, vehicle_registration");

    }

    //---retrieves all the vehicles---
    public Vehicle[] getVehiclesArray() {
        // Each vehicle is stored at the cursor's position, so the array keeps the
        // name-then-registration order of getAllVehicles. An empty table gives an empty array;
        // null comes back only if the query gives no cursor.
        Cursor cursor = getAllVehicles();
        if (cursor != null) {
            Vehicle[] vehicles=new Vehicle[cursor.getCount()];
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                vehicles[cursor.getPosition()]=getVehicle(cursor);
                cursor.moveToNext();
            }
            cursor.close();

            return vehicles;
        }else {
            return null;
        }
    }

    /**
     * Expects the five columns in getAllVehicles order: id, name, registration, favorite, SIM id.
     */
    public Vehicle getVehicle(Cursor cursor) {
        Vehicle vehicle=new Vehicle(cursor.getString(1), cursor.getString(2));
        // Only a stored 1 counts as favorite; any other value reads as not favorite.
        vehicle.setFavorite(cursor.getInt(3)==1);
        vehicle.setId(cursor.getLong(0));
        vehicle.setSimId(cursor.getInt(4));

        return vehicle;
    }

    //---retrieves a particular vehicle---
    public Vehicle getVehicle(long vehicle_id) throws SQLException
    {
        // Returns null when no row has this id: on an empty cursor moveToFirst fails and isFirst
        // is false, so the mapper is never called.
        Vehicle vehicle=null;
        Cursor cursor = db.query("vehicle", new String[]{"vehicle_id","vehicle_name",
                                 "vehicle_registration","vehicle_favorite","vehicle_sim_id"}, String.format(Locale.ENGLISH,"vehicle_id=%d",vehicle_id) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                vehicle=getVehicle(cursor);
            }

            cursor.close();
        }

        return vehicle;
    }

    /**
     * Registrations are kept unique by insert and update, so at most one row is expected; if
     * several existed, the first one returned by the query is used.
     */
    public Vehicle getVehicle(String Registration) {
        Vehicle vehicle=null;
        Cursor cursor = db.query("vehicle", new String[]{"vehicle_id","vehicle_name",
             "vehicle_registration","vehicle_favorite","vehicle_sim_id"}, String.format(Locale.ENGLISH,"vehicle_registration='%s'", escapeQuotes(Registration)) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                vehicle=getVehicle(cursor);
            }

            cursor.close();
        }

        return vehicle;
    }

    /**
     * setFavoriteVehicle keeps at most one favorite row; with none, null is returned and
     * getCurrentParkingSettings falls back to the stored id.
     */
    public Vehicle getFavoriteVehicle() throws SQLException
    {
        Vehicle vehicle=null;
        Cursor cursor = db.query("vehicle", new String[]{"vehicle_id","vehicle_name",
                "vehicle_registration","vehicle_favorite","vehicle_sim_id"}, String.format(Locale.ENGLISH,"vehicle_favorite=1") , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                vehicle=getVehicle(cursor);
            }
            cursor.close();
        }

        return vehicle;
    }

    //---insert a town into the database---
    public long insert(Town town)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("town_uuid", town.getUUID());
        initialValues.put("town_name", town.getName());
        initialValues.put("town_zones_desc", town.getZonesDescription());
        initialValues.put("town_author", town.getAuthor());
        initialValues.put("town_rating", town.getRating());
        initialValues.put("town_rating_count", town.getRatingCount());
        initialValues.put("town_version", town.getVersion());
        initialValues.put("town_selfdefined", town.getSelfDefined());
        initialValues.put("town_iso2", town.getIso2());
        initialValues.put("town_use_counter", town.getUseCounter());

        long recordId = db.insert("town", null, initialValues);
        town.setId(recordId);

        if(recordId!=-1) {
            StoreZones(recordId, town.getZones());
        }

        return recordId;
    }

    //---updates a town---
    public boolean update(Town town) {
        //increment version of self defined towns
        if(town.getSelfDefined()!=0) {
            town.setVersion(town.getVersion()+1);
        }

        ContentValues args = new ContentValues();
        args.put("town_name", town.getName());
        args.put("town_uuid", town.getUUID());
        args.put("town_zones_desc", town.getZonesDescription());
        args.put("town_author", town.getAuthor());
        args.put("town_rating", town.getRating());
        args.put("town_rating_count", town.getRatingCount());
        args.put("town_version", town.getVersion());
        args.put("town_selfdefined", town.getSelfDefined());
        args.put("town_iso2", town.getIso2());
        args.put("town_use_counter", town.getUseCounter());

        // Returns false and leaves the zones untouched when no row has the town's id.
        int updated = db.update("town", args, String.format(Locale.ENGLISH,"town_id = %d",town.getId()), null);

        // Zones are replaced rather than updated: StoreZones deletes them all and inserts them
        // again, so every zone gets a new id, and a zone id saved in the settings row no longer
        // matches; checkCurrentParkingSettings then picks the town's first zone.
        if(updated > 0) {
            StoreZones(town.getId(), town.getZones());
        }

        return updated>0;
    }

    //---retrieves a particular town with zones---
    public Town getTown(long town_id) throws SQLException
    {
        Town town=null;
        // getTown(Cursor) also loads the town's zones with a second query, so the returned town is
        // complete.
        Cursor cursor = db.query("town", TOWN_FIELDS, String.format(Locale.ENGLISH,"town_id=%d",town_id) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                town=getTown(cursor);
            }
            cursor.close();
        }

        return town;
    }

    //---retrieves a particular town with zones---
    public Town getTown(String town_uuid) throws SQLException
    {
        Town town=null;
        // The uuid is quoted and escaped into the condition; null is returned when no town has it.
        Cursor cursor = db.query("town", TOWN_FIELDS, String.format("town_uuid='%s'",escapeQuotes(town_uuid)) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                town=getTown(cursor);
            }
            cursor.close();
        }

        return town;
    }

    //---delete a town---
    public boolean delete(Town town)
    {
        //First delete zones of this town
        db.delete("zone", String.format(Locale.ENGLISH,"town_id = %d",town.getId()) , null);
        //Then delete the town itself
        int deleted=db.delete("town", String.format(Locale.ENGLISH,"town_id = %d",town.getId()) , null);
        return deleted > 0;
    }

    //---retrieves all the towns---
    public Cursor getAllTowns(boolean self_defined_only)
    {
        // With no filter the where clause stays null and every town is returned; the SQL order by
        // name is later replaced by the collator sort in getTownsArray.
        String where=null;
        if(self_defined_only) {
            where=String.format(Locale.ENGLISH,"town_selfdefined <> 0");
        }

        return db.query("town", TOWN_FIELDS, where, null, null, null, "town_name");
    }

    //---retrieves all the towns---
    public Town[] getTownsArray(final boolean self_defined_only) {
        // Keeps the plain name order, without sorting by use count.
        return getTownsArray(self_defined_only, false);
    }

    /**
     * Loads every town with its zones, then sorts in memory rather than using the SQL order, so
     * the result follows the rules of one language instead of SQLite's byte order. Returns null
     * only if the query gives no cursor.
     */
    public Town[] getTownsArray(final boolean self_defined_only, final boolean sort_used_first) {
        Cursor cursor = getAllTowns(self_defined_only);
        if (cursor != null) {
            ArrayList<Town> towns_list=new ArrayList<Town>(cursor.getCount());
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                towns_list.add(getTown(cursor));
                cursor.moveToNext();
            }
            cursor.close();

            Locale loc = Locale.getDefault();
            // The code returned by Logger.getSimCardCountryIso is compared with the default
            // locale's language code; when they differ, the first available locale whose language
            // equals that code is taken for the sort, and if none matches the default locale
            // stays. For example a default language of en and a returned code of hr switches to a
            // locale whose language is hr.
            String ctryCode = Logger.getSimCardCountryIso(context);

            if(loc.getLanguage().compareToIgnoreCase(ctryCode)!=0) {
                Locale[] ll = Locale.getAvailableLocales();
                for (Locale l : ll) {
                    if (l.getLanguage().compareToIgnoreCase(ctryCode) == 0) {
                        loc = l;
                        break;
                    }
                }
            }

            final Collator myCollator = Collator.getInstance(loc);
            // PRIMARY strength ignores case and accents, so a and A, or c and č, compare as equal
            // and only base letters order the names.
            myCollator.setStrength(Collator.PRIMARY);

            Collections.sort(towns_list, new Comparator<Town>() {
                @Override
                public int compare(Town o1, Town o2) {
                    // With sort_used_first, the town with the higher use counter comes first
                    // whatever its name: counters 5 and 2 put the 5 first. Equal counters, or
                    // sort_used_first false, fall through to the name comparison.
                    if(sort_used_first) {
                        if (o1.getUseCounter() > o2.getUseCounter()) {
                            return -1;
                        } else if (o1.getUseCounter() < o2.getUseCounter()) {
                            return 1;
                        }
                    }

                    return myCollator.compare(o1.getName(),o2.getName());
                }
            });


            Town[] towns=new Town[cursor.getCount()];
            towns_list.toArray(towns);

            return towns;
        }else {
            return null;
        }
    }

    /**
     * Deletes all zones of the town and inserts the given ones again, writing each new row id back
     * into its zone object. An empty array leaves the town with no zones; the loop needs a
     * non-null array.
     */
    public void StoreZones(long townId,Zone[] zones) {
        db.delete("zone", String.format(Locale.ENGLISH,"town_id = %d",townId) , null);

        for(Zone zone : zones) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("town_id", townId);
            initialValues.put("zone_name", zone.getName());
            initialValues.put("zone_smsnumber", zone.getSmsNumber());
            initialValues.put("zone_sati", zone.getTrajanjeSati());
            initialValues.put("zone_minuta", zone.getTrajanjeMinuta());
            initialValues.put("zone_max_sati", zone.getMaxTrajanjeSati());
            initialValues.put("zone_max_minuta", zone.getMaxTrajanjeMinuta());
            initialValues.put("zone_cijena", zone.getCijena());
            initialValues.put("zone_valuta", zone.getValuta());
            initialValues.put("zone_boja", zone.getBoja());
            initialValues.put("zone_bojapozadine", zone.getBojaPozadine());
            initialValues.put("zone_prefiks", zone.getPrefiks());
            initialValues.put("zone_sufiks", zone.getSufiks());
            initialValues.put("zone_dodatno_minuta", zone.getTrajanjeDodatno());

            long zoneId=db.insert("zone", null, initialValues);
            zone.setId(zoneId);
        }
    }

    /**
     * Expects the TOWN_FIELDS column order. The zone query runs once per town, so getTownsArray
     * makes one extra query for every town it loads.
     */
    public Town getTown(Cursor cursor) {
        Town town=new Town(cursor.getString(1));
        town.setUUID(cursor.getString(2));
        town.setZonesDescription(cursor.getString(3));
        town.setAuthor(cursor.getString(4));
        town.setRating(cursor.getFloat(5));
        town.setRatingCount(cursor.getInt(6));
        town.setVersion(cursor.getInt(7));
        town.setSelfDefined(cursor.getInt(8));
        town.setIso2(cursor.getString(9));
        town.setUseCounter(cursor.getInt(10));
        // The id must be set before the zone query below, which filters on town.getId().
        town.setId(cursor.getLong(0));

        //lets get zones
        Cursor cursor2 = db.query("zone", ZONE_FIELDS, String.format(Locale.ENGLISH,"town_id=%d", town.getId()), null, null, null, null);
        // A null cursor gives the town an empty zone array rather than null, so callers can read
        // the length without a null check in that case.
        if(cursor2==null) {
            town.setZones(new Zone[]{});
        } else {
            Zone[] zones=new Zone[cursor2.getCount()];
            cursor2.moveToFirst();
            while(!cursor2.isAfterLast()) {
                zones[cursor2.getPosition()]=getZone(cursor2);
                cursor2.moveToNext();
            }
            cursor2.close();

            town.setZones(zones);
        }

        return town;
    }

    /**
     * Returns null when no zone has this id, for example after StoreZones has given the zones new
     * ids.
     */
    public Zone getZone(long zone_id) {
        Zone zone=null;
        Cursor cursor = db.query("zone", ZONE_FIELDS, String.format(Locale.ENGLISH,"zone_id=%d", zone_id), null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                zone = getZone(cursor);
            }

            cursor.close();
        }

        return zone;
    }

    /**
     * Reads the ZONE_FIELDS order by position; cijena is stored as real and read back as float.
     */
    public Zone getZone(Cursor cursor) {
        Zone zone=new Zone();
        zone.setId(cursor.getLong(0));
        zone.setName(cursor.getString(1));
        zone.setSmsNumber(cursor.getString(2));
        zone.setTrajanjeSati(cursor.getInt(3));
        zone.setTrajanjeMinuta(cursor.getInt(4));
        zone.setMaxTrajanjeSati(cursor.getInt(5));
        zone.setMaxTrajanjeMinuta(cursor.getInt(6));
        zone.setCijena(cursor.getFloat(7));
        zone.setValuta(cursor.getString(8));
        zone.setBoja(cursor.getInt(9));
        zone.setBojaPozadine(cursor.getInt(10));
        zone.setPrefiks(cursor.getString(11));
        zone.setSufiks(cursor.getString(12));
        zone.setTrajanjeDodatno(cursor.getInt(13));

        return zone;
    }

    /**
     * Builds the current selection from the single settings row. The vehicle is the favorite one,
     * otherwise the stored vehicle id, otherwise the first vehicle by name; the town is the stored
     * one, otherwise the first of the sorted town list with ThereWasNoTownSelected set; the zone
     * is looked up by the stored id in that town. When the table is empty, a default row is
     * inserted and the selection is left for checkCurrentParkingSettings to fill.
     */
    public CurrentParkingSettings getCurrentParkingSettings()
    {
        //-- Always have at least one row, if not add one
        CurrentParkingSettings res;
        res=new CurrentParkingSettings();

        Cursor cursor = db.query("settings", SETTINGS_FIELDS, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                res.userEmail=cursor.getString(3);
                if(!cursor.isNull(4)) { res.DefaultStartParkingTimeType=cursor.getInt(4); }
                if(!cursor.isNull(5)) { res.DefaultStartParkingTimeMinutes=cursor.getInt(5); }

                // The favorite vehicle wins over the id stored in the row, so the stored vehicle
                // id only matters when no vehicle is marked favorite.
                Vehicle vehicle= getFavoriteVehicle();
                if(vehicle!=null) {
                    res.setSelectedVehicle(vehicle);
                }else {
                    vehicle=getVehicle(cursor.getLong(0));
                    if(vehicle!=null) {
                        res.setSelectedVehicle(vehicle);
                    }else {
                        Vehicle[] vehicles=getVehiclesArray();
                        if(vehicles.length>0) {
                            res.setSelectedVehicle(vehicles[0]);
                        }
                    }
                }

                Town town=getTown(cursor.getLong(1));
                if(town!=null) {
                    res.setSelectedTown(town);
                }else {
                    //we have no selected town, lets set one
                    res.ThereWasNoTownSelected=true;

                    // towns[0] is the first town after the collator sort of getTownsArray, not the
                    // first row of the table.
                    Town[] towns=getTownsArray(false);
                    if(towns.length>0) {
                        res.setSelectedTown(towns[0]);
                    }
                }

                if(res.getSelectedTown()!=null) {
                    long zoneId=cursor.getLong(2);
                    // A stored zone id that is not in this town is handled by
                    // checkCurrentParkingSettings, which falls back to the town's first zone.
                    res.setSelectedZone(res.getSelectedTown().getZoneByID(zoneId));
                }
            }else {
                //Create the row with default values
                ContentValues initialValues = new ContentValues();
                // The ids are 0 because autoincrement ids start at 1, so 0 matches no row and
                // reads as nothing selected; the start minutes match the table default of 10.
                initialValues.put("sel_vehicle_id", 0);
                initialValues.put("sel_town_id", 0);
                initialValues.put("sel_zone_id", 0);
                initialValues.put("user_email", "");
                initialValues.put("def_start_type", 0);
                initialValues.put("def_start_minutes", 10);
                db.insert("settings", null, initialValues);
            }

            cursor.close();
        }else {
            //we have no selected town, lets set one
            res.ThereWasNoTownSelected=true;
        }

        // Runs on every path, including the freshly inserted default row, so a vehicle, town and
        // zone are picked whenever the tables have any.
        checkCurrentParkingSettings(res);

        return res;
    }

    /**
     * Checks the selection against the current tables and fills gaps: the vehicle is read again by
     * its id and, when the selected id is 0, a vehicle is chosen from the table; the town is
     * treated the same way; the zone falls back to the town's first zone. Changes are made only on
     * the passed object, not saved; update(CurrentParkingSettings) stores them.
     */
    public void checkCurrentParkingSettings(CurrentParkingSettings currentParkingSettings)
    {
        if(currentParkingSettings.getSelectedVehicleId()!=0) {
            // Reads the selected vehicle again from the table, so values changed since it was
            // selected are picked up; the next block treats a selected id of 0 as no vehicle.
            currentParkingSettings.setSelectedVehicle(getVehicle(currentParkingSettings.getSelectedVehicleId()));
        }

        if(currentParkingSettings.getSelectedVehicleId()==0) {
            //There was no selected vehicle or it was deleted... Search for first, we must have it
            Vehicle[] vehicles=getVehiclesArray();
            // Vehicles come sorted by name. The first one becomes the fallback, and later
            // non-favorites no longer replace it because the id is then non-zero; the first
            // favorite found replaces it and ends the loop. With A not favorite and B favorite, A
            // is set first, then B, then the loop stops.
            for(Vehicle vehicle : vehicles) {
                if(currentParkingSettings.getSelectedVehicleId()==0) {
                    currentParkingSettings.setSelectedVehicle(vehicle);
                }
                if(vehicle.getFavorite()) {
                    currentParkingSettings.setSelectedVehicle(vehicle);
                    break;
                }
            }
        }

        // The selected town is read again, so a town that no longer exists leaves id 0 and the
        // first town is taken below.
        if(currentParkingSettings.getSelectedTownId()!=0) {
            currentParkingSettings.setSelectedTown(getTown(currentParkingSettings.getSelectedTownId()));
        }

        if(currentParkingSettings.getSelectedTownId()==0) {
            //we have no selected town, lets set one
            currentParkingSettings.ThereWasNoTownSelected=true;

            // Sets the flag before picking, so callers can tell that the town was chosen here
            // rather than by the user.
            Town[] towns=getTownsArray(false);
            if(towns.length>0) {
                currentParkingSettings.setSelectedTown(towns[0]);
            }
        }

        if(currentParkingSettings.getSelectedTown()!=null) {
            long zoneId=currentParkingSettings.getSelectedZoneId();
            Zone selectedZone=currentParkingSettings.getSelectedTown().getZoneByID(zoneId);
            // A town with zones always ends up with a selected zone; a town with an empty or null
            // zone array keeps whatever zone was selected.
            if (selectedZone==null) {
                //There was no selected zone or it was deleted... Search for first, we must have it
                Zone[] zones=currentParkingSettings.getSelectedTown().getZones();
                if(zones!=null) {
                    if(zones.length>0) {
                        currentParkingSettings.setSelectedZone(zones[0]);
                    }
                }
            }
        } else {
            // With no town selected the zone is cleared too, so a zone is never kept without its
            // town.
            currentParkingSettings.setSelectedZone(null);
        }
    }

    //---updates the settings---
    public boolean update(CurrentParkingSettings settings) {
        // The update has no where clause, so every row of the table is written; it returns false
        // when the table is still empty, which getCurrentParkingSettings prevents by inserting the
        // default row first.
        ContentValues args = new ContentValues();
        args.put("sel_vehicle_id", settings.getSelectedVehicleId());
        args.put("sel_town_id", settings.getSelectedTownId());
        args.put("sel_zone_id", settings.getSelectedZoneId());
        args.put("user_email", settings.userEmail);
        args.put("def_start_type", settings.DefaultStartParkingTimeType);
        args.put("def_start_minutes", settings.DefaultStartParkingTimeMinutes);
        return  db.update("settings", args, null, null) >0;
    }

    //---insert a parking session into the database---
    public long insert(ParkingSession session)
    {
        ContentValues initialValues = new ContentValues();
        // Dates are stored as text by DbDateSave; a null start date is stored as an empty string
        // and reads back as null.
        initialValues.put("ps_date", DbDateSave(session.getStartDate()));
        initialValues.put("ps_status", session.getStatus());
        initialValues.put("ps_status_seen", session.getStatusSeen());
        // The ps_resend_count column holds the session's message count.
        initialValues.put("ps_resend_count", session.getMessagesCount());
        Town town=session.town;
        initialValues.put("ps_town_name", town.getName());
        initialValues.put("ps_zones_desc", town.getZonesDescription());
        Vehicle vehicle=session.getVehicle();
        initialValues.put("ps_vehicle_name", vehicle.getDescription());
        initialValues.put("ps_vehicle_registration", vehicle.getRegistration());
        initialValues.put("ps_vehicle_simid", vehicle.getSimId());
        Zone zone=session.zone;
        initialValues.put("ps_zone_name", zone.getName());
        initialValues.put("ps_zone_smsnumber", zone.getSmsNumber());
        initialValues.put("ps_zone_sati", zone.getTrajanjeSati());
        initialValues.put("ps_zone_minuta", zone.getTrajanjeMinuta());
        initialValues.put("ps_zone_max_sati", zone.getMaxTrajanjeSati());
        initialValues.put("ps_zone_max_minuta", zone.getMaxTrajanjeMinuta());
        initialValues.put("ps_zone_cijena", zone.getCijena());
        initialValues.put("ps_zone_valuta", zone.getValuta());
        initialValues.put("ps_zone_boja", zone.getBoja());
        initialValues.put("ps_zone_bojapozadine", zone.getBojaPozadine());
        initialValues.put("ps_zone_prefiks", zone.getPrefiks());
        initialValues.put("ps_zone_sufiks", zone.getSufiks());
        initialValues.put("ps_zone_dodatno_minuta", zone.getTrajanjeDodatno());

        Alarm alarm=session.alarm;
        initialValues.put("alarm_onoff", alarm.IsOn?1:0);
        initialValues.put("alarm_minutes", alarm.MinutesBefore);
        initialValues.put("alarm_lastmsgonly", alarm.OnlyForLastParking?1:0);

        initialValues.put("ps_provider", session.provider);
        initialValues.put("ps_latitude", session.latitude);
        initialValues.put("ps_longitude", session.longitude);

        initialValues.put("ps_data_sent", session.data_sent);

        initialValues.put("ps_sim_subs_id", session.getSimSubscriptionId());
        initialValues.put("ps_sim_disp_name", session.SimSubscriptionDisplayName);

        long inserted = db.insert("parking_session", null, initialValues);
        // The new id has to be on the session before StoreSmsMessages, which writes it into each
        // message's sms_ps_id.
        session.setId(inserted);

        if(inserted!=-1) {
            StoreSmsMessages(session);
        }

        try {
            // Table names are case-insensitive in SQLite, so Town matches town. A town built by
            // getParkingSession(Cursor) has id 0 and matches no row here.
            db.execSQL(String.format(Locale.ENGLISH,"UPDATE Town SET town_use_counter=town_use_counter+1 where town_id=%d",town.getId()));
        }catch(Exception ignored) {

        }

        try {
            //Insert location history
            if (session.latitude != 0 || session.longitude != 0) {
                SaveLocationHistory(session);
            }
        }catch(Exception ignored) {
        }

        return inserted;
    }

    /**
     * Stores the session's vehicle registration, town uuid, zone number, prefix and suffix
     * together with the position and the message count; getLocationInfo reads them back in
     * LOCATION_FIELDS order.
     */
    private void SaveLocationHistory(ParkingSession session) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("pl_date", DbDateSave(session.getStartDate()));
        initialValues.put("pl_vehicle_registration", session.getVehicle().getRegistration());
        initialValues.put("pl_town_uuid", session.town.getUUID());
        initialValues.put("pl_zone_smsnumber", session.zone.getSmsNumber());
        initialValues.put("pl_zone_prefiks", session.zone.getPrefiks());
        initialValues.put("pl_zone_sufiks", session.zone.getSufiks());
        initialValues.put("pl_provider", session.provider);
        initialValues.put("pl_latitude", session.latitude);
        initialValues.put("pl_longitude", session.longitude);
        initialValues.put("pl_smscount", session.getMessagesCount());
        db.insert("parking_locations", null, initialValues);
    }

    /**
     * Every stored location row, newest first by id, is passed to the checker's check method; only
     * after all rows are checked is scoreBestVehicleAndBestDuration called, then getBestZoneMatch
     * gives the result, so the three calls must keep this order. When the table is empty the
     * result comes from the checker without any check calls.
     */
    public ParkingHistoryInfo getUsualLocation(Location currentLocation) throws SQLException
    {
        ParkingHistoryInfo parkingHistoryInfo=null;

        //initializes UsualParkingChecker, which method will check if given location is favorite
        //this process call check method for each ParkingHistoryInfo, which will decide if it is good or not
        //at the end we scoreBestVehicleAndBestDuration(), than call getBestZoneMatch() and return that to caller
        UsualParkingChecker usualParkingChecker=new UsualParkingChecker(currentLocation, 300);
        Cursor cursor = db.query("parking_locations", LOCATION_FIELDS, null , null, null, null, "pl_id DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                usualParkingChecker.check(getLocationInfo(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        usualParkingChecker.scoreBestVehicleAndBestDuration();
        parkingHistoryInfo=usualParkingChecker.getBestZoneMatch();
        return parkingHistoryInfo;
    }

    /**
     * pl_date was written by DbDateSave, so it is read as text and parsed back by DbDateRead; an
     * empty or unparsable value gives a null date.
     */
    private ParkingHistoryInfo getLocationInfo(Cursor cursor) {
        ParkingHistoryInfo ParkingHistoryInfo =new ParkingHistoryInfo();
        ParkingHistoryInfo.id=cursor.getLong(0);
        ParkingHistoryInfo.date=DbDateRead(cursor.getString(1));
        ParkingHistoryInfo.vehicle_registration =cursor.getString(2);
        ParkingHistoryInfo.town_uuid =cursor.getString(3);
        ParkingHistoryInfo.zone_smsnumber =cursor.getString(4);
        ParkingHistoryInfo.zone_prefiks =cursor.getString(5);
        ParkingHistoryInfo.zone_sufiks =cursor.getString(6);
        ParkingHistoryInfo.provider =cursor.getString(7);
        ParkingHistoryInfo.latitude =cursor.getDouble(8);
        ParkingHistoryInfo.longitude =cursor.getDouble(9);
        ParkingHistoryInfo.sms_count=cursor.getInt(10);
        return ParkingHistoryInfo;
    }

    //---delete a parking location---
    public boolean delete(ParkingHistoryInfo parkingHistoryInfo)
    {
        // Deletes the history row by its id; returns false when no row has it.
        return db.delete("parking_locations", String.format(Locale.ENGLISH,"pl_id = %d",parkingHistoryInfo.id) , null) > 0;
    }

    /**
     * Each message is inserted with the session's id, and its new row id is written back so
     * UpdateSmsMessages can later match it by sms_id. Null dates are stored as empty strings.
     */
    private void StoreSmsMessages(ParkingSession session) {
        ContentValues initialValues;

        for(ParkingSms sms : session.getSmsList()) {
            initialValues = new ContentValues();
            initialValues.put("sms_ps_id", session.getId());
            initialValues.put("sms_status", sms.getStatus());
            initialValues.put("sms_date_start", DbDateSave(sms.getStartDate()));
            initialValues.put("sms_date_end", DbDateSave(sms.getEndDate()));
            initialValues.put("sms_confirm_status", sms.getConfirmStatus());
            initialValues.put("sms_confirm_shown", sms.getSmsStatusShown());
            initialValues.put("sms_confirm_date", DbDateSave(sms.getConfirmDate()));
            initialValues.put("sms_confirm_number", sms.getConfirmationNumber());
            initialValues.put("sms_confirm_message", sms.getConfirmationMessage());
            initialValues.put("sms_orig_date_end", DbDateSave(sms.getOrigEndDate()));
            initialValues.put("sms_orig_date_start", DbDateSave(sms.getOrigStartDate()));
            initialValues.put("sms_sending_result_code", sms.SmsSendingResultCode);

            long recordId = db.insert("parking_sms", null, initialValues);
            sms.setId(recordId);
        }
    }

    /**
     * Writes every session column again by ps_id and, only when that row exists, updates each
     * message in the session's list by its own id.
     */
    public boolean update(ParkingSession session) {
        ContentValues args = new ContentValues();
        args.put("ps_date", DbDateSave(session.getStartDate()));
        args.put("ps_status", session.getStatus());
        args.put("ps_status_seen", session.getStatusSeen());
        args.put("ps_resend_count", session.getMessagesCount());
        Town town=session.town;
        args.put("ps_town_name", town.getName());
        args.put("ps_zones_desc", town.getZonesDescription());
        Vehicle vehicle=session.getVehicle();
        args.put("ps_vehicle_name", vehicle.getDescription());
        args.put("ps_vehicle_registration", vehicle.getRegistration());
        args.put("ps_vehicle_simid", vehicle.getSimId());
        Zone zone=session.zone;
        args.put("ps_zone_name", zone.getName());
        args.put("ps_zone_smsnumber", zone.getSmsNumber());
        args.put("ps_zone_sati", zone.getTrajanjeSati());
        args.put("ps_zone_minuta", zone.getTrajanjeMinuta());
        args.put("ps_zone_max_sati", zone.getMaxTrajanjeSati());
        args.put("ps_zone_max_minuta", zone.getMaxTrajanjeMinuta());
        args.put("ps_zone_cijena", zone.getCijena());
        args.put("ps_zone_valuta", zone.getValuta());
        args.put("ps_zone_boja", zone.getBoja());
        args.put("ps_zone_bojapozadine", zone.getBojaPozadine());
        args.put("ps_zone_prefiks", zone.getPrefiks());
        args.put("ps_zone_sufiks", zone.getSufiks());
        args.put("ps_zone_dodatno_minuta", zone.getTrajanjeDodatno());

        Alarm alarm=session.alarm;
        args.put("alarm_onoff", alarm.IsOn?1:0);
        args.put("alarm_minutes", alarm.MinutesBefore);
        args.put("alarm_lastmsgonly", alarm.OnlyForLastParking?1:0);

        args.put("ps_provider", session.provider);
        args.put("ps_latitude", session.latitude);
        args.put("ps_longitude", session.longitude);

        args.put("ps_data_sent", session.data_sent);

        args.put("ps_sim_subs_id", session.getSimSubscriptionId());
        args.put("ps_sim_disp_name", session.SimSubscriptionDisplayName);

        int updated =  db.update("parking_session", args, String.format(Locale.ENGLISH,"ps_id = %d",session.getId()), null);

        if(updated > 0) {
            UpdateSmsMessages(session);
        }

        return  updated >0;
    }

    private void UpdateSmsMessages(ParkingSession session) {
        ContentValues args;

        // Messages are matched by sms_id, so a message whose id has no row changes nothing;
        // messages are added only by insert(ParkingSession).
        for(ParkingSms sms : session.getSmsList()) {
            args = new ContentValues();
            args.put("sms_ps_id", session.getId());
            args.put("sms_status", sms.getStatus());
            args.put("sms_date_start", DbDateSave(sms.getStartDate()));
            args.put("sms_date_end", DbDateSave(sms.getEndDate()));
            args.put("sms_confirm_status", sms.getConfirmStatus());
            args.put("sms_confirm_shown", sms.getSmsStatusShown());
            args.put("sms_confirm_date", DbDateSave(sms.getConfirmDate()));
            args.put("sms_confirm_number", sms.getConfirmationNumber());
            args.put("sms_confirm_message", sms.getConfirmationMessage());
            args.put("sms_orig_date_end", DbDateSave(sms.getOrigEndDate()));
            args.put("sms_orig_date_start", DbDateSave(sms.getOrigStartDate()));
            args.put("sms_sending_result_code", sms.SmsSendingResultCode);
            db.update("parking_sms", args, String.format(Locale.ENGLISH,"sms_id = %d",sms.getId()), null);
        }
    }

    /**
     * Returns sessions whose status has not been seen yet or whose status is 1, the same value
     * getStartedParkingSessions filters on and ClearParkingHistory keeps.
     */
    public ParkingSession[] getInfoParkingSessions() throws SQLException {
        return  getParkingSessions(String.format(Locale.ENGLISH, "ps_status_seen = 0 or ps_status=%d", 1),"");
    }

    public ParkingSession[] getStartedParkingSessions() throws SQLException {
        return  getParkingSessions(String.format(Locale.ENGLISH, "ps_status = %d", 1),"");
    }

    /**
     * Uses the same condition as markParkingSessionDataSent, so marking after a send flags exactly
     * these rows unless sessions changed in between.
     */
    public ParkingSession[] getParkingSessionsToSendToWebServer() throws SQLException {
        return  getParkingSessions(
                String.format(Locale.ENGLISH, "ps_data_sent=0 and (ps_status = %d or ps_status=%d)",2,4),
                "");
    }

    /**
     * Sets the flag on every unsent row with status 2 or 4 at the moment of the call, not on a
     * given list of sessions.
     */
    public void markParkingSessionDataSent() {
        db.execSQL(
                String.format(Locale.ENGLISH,"UPDATE parking_session SET ps_data_sent = 1 where ps_data_sent=0 and (ps_status = %d or ps_status=%d)",
                        2,
                        4));
    }

    /**
     * The where text is passed as raw SQL. Returns null, not an empty array, when no row matches,
     * so callers must check for null; an empty orderBy leaves the row order to SQLite.
     */
    public ParkingSession[] getParkingSessions(String where, String orderBy) throws SQLException
    {
        ParkingSession[] parkingSessions=null;

        Cursor cursor = db.query("parking_session", PARKING_FIELDS,
                where,
                null, null, null, orderBy);

        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                parkingSessions=new ParkingSession[cursor.getCount()];
                // A separate counter is used because the array is only made after the cursor is
                // known to hold a first row.
                int index = 0;
                while(!cursor.isAfterLast()) {
                    parkingSessions[index]= getParkingSession(cursor);
                    index++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return parkingSessions;
    }

    //---retrieves a parking session---
    public ParkingSession getParkingSession(long partking_session_id) throws SQLException
    {
        ParkingSession parking_session=null;
        // Returns null when no session has this id.
        Cursor cursor = db.query("parking_session", PARKING_FIELDS, String.format(Locale.ENGLISH,"ps_id=%d",partking_session_id) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                parking_session=getParkingSession(cursor);
            }
            cursor.close();
        }

        return parking_session;
    }

    //---retrieves a parking session---
    public ParkingSession getParkingSession(Cursor cursor)
    {
        // Rebuilds town, vehicle and zone as new objects with id 0 from the copied columns, so the
        // session does not depend on the current town, vehicle and zone rows. Position 25,
        // ps_vehicle_simid, feeds both the vehicle's SIM id and the session's SIM index.
        ParkingSession parking_session=new ParkingSession();
        parking_session.setId(cursor.getLong(0));
        parking_session.setStartDate(DbDateRead(cursor.getString(1)));
        parking_session.setStatus(cursor.getInt(2));
        parking_session.setStatusSeen(cursor.getInt(3));
        parking_session.setMessagesCount(cursor.getInt(4));
        parking_session.town=new Town();
        parking_session.town.setId(0);
        parking_session.town.setName(cursor.getString(5));
        parking_session.town.setZonesDescription(cursor.getString(6));
        Vehicle vehicle=new Vehicle();
        vehicle.setId(0);
        vehicle.setDescription(cursor.getString(7));
        vehicle.setRegistration(cursor.getString(8));
        vehicle.setSimId(cursor.getInt(25));
        parking_session.setVehicle(vehicle,false);
        parking_session.setSimIndex(cursor.getInt(25));
        parking_session.zone=new Zone();
        parking_session.zone.setId(0);
        parking_session.zone.setName(cursor.getString(9));
        parking_session.zone.setSmsNumber(cursor.getString(10));
        parking_session.zone.setTrajanjeSati(cursor.getInt(11));
        parking_session.zone.setTrajanjeMinuta(cursor.getInt(12));
        parking_session.zone.setMaxTrajanjeSati(cursor.getInt(13));
        parking_session.zone.setMaxTrajanjeMinuta(cursor.getInt(14));
        parking_session.zone.setCijena(cursor.getFloat(15));
        parking_session.zone.setValuta(cursor.getString(16));
        parking_session.zone.setBoja(cursor.getInt(17));
        parking_session.zone.setBojaPozadine(cursor.getInt(18));
        parking_session.zone.setPrefiks(cursor.getString(19));
        parking_session.zone.setSufiks(cursor.getString(20));
        parking_session.zone.setTrajanjeDodatno(cursor.getInt(21));

        parking_session.alarm=new Alarm();

        // The isNull checks leave the Alarm object's own defaults in place when a column holds
        // null.
        if(!cursor.isNull(22)) {
            parking_session.alarm.IsOn=cursor.getInt(22)!=0; //alarm_onoff integer not null default 0
        }

        if(!cursor.isNull(23)) {
            parking_session.alarm.MinutesBefore = cursor.getInt(23); //alarm_minutes integer not null default 0
        }

        if(!cursor.isNull(24)) {
            parking_session.alarm.OnlyForLastParking=cursor.getInt(24)!=0; //alarm_lastmsgonly integer not null default 0
        }

        parking_session.provider=cursor.getString(26); //ps_provider text not null default ''
        parking_session.latitude=cursor.getDouble(27); //ps_latitude double not null default 0
        parking_session.longitude=cursor.getDouble(28); //ps_longitude double not null default 0
        parking_session.data_sent=cursor.getInt(29); //ps_data_sent integer not null default 0

        parking_session.setSimSubscriptionId(cursor.getInt(30));
        parking_session.SimSubscriptionDisplayName=cursor.getString(31);

        //Lets get Sms Messages
        Cursor cursor2 = db.query("parking_sms", SMS_FIELDS, String.format(Locale.ENGLISH,"sms_ps_id=%d",parking_session.getId()) , null, null, null, null);
        if (cursor2 == null) {
            parking_session.setSmsList(new ParkingSms[]{});
        } else {
            ParkingSms[] sms = new ParkingSms[cursor2.getCount()];
            cursor2.moveToFirst();
            while(!cursor2.isAfterLast()) {
                // Messages are stored at the cursor position, so the array follows the query's row
                // order.
                sms[cursor2.getPosition()]=getSms(cursor2);
                cursor2.moveToNext();
            }
            cursor2.close();

            parking_session.setSmsList(sms);
        }

        return parking_session;
    }

    /**
     * Reads the SMS_FIELDS order by position; each date goes through DbDateRead, so empty stored
     * dates come back as null.
     */
    public ParkingSms getSms(Cursor cursor) {
        ParkingSms sms=new ParkingSms();
        sms.setId(cursor.getLong(0));
        sms.setStatus(cursor.getInt(2));
        sms.setStartDate(DbDateRead(cursor.getString(3)));
        sms.setEndDate(DbDateRead(cursor.getString(4)));

        sms.setConfirmStatus(cursor.getInt(5));
        sms.setSmsStatusShown(cursor.getInt(6));
        sms.setConfirmDate(DbDateRead(cursor.getString(7)));
        sms.setConfirmationNumber(cursor.getString(8));
        sms.setConfirmationMessage(cursor.getString(9));
        sms.setOrigEndDate(DbDateRead(cursor.getString(10)));
        sms.setOrigStartDate(DbDateRead(cursor.getString(11)));
        sms.SmsSendingResultCode=cursor.getInt(12);

        return sms;
    }

    /**
     * A null date becomes an empty string; otherwise year, month, day, hour, minute and second in
     * 24-hour form with fixed-width fields, using the default time zone. The fixed widths make
     * text order match time order.
     */
    private String DbDateSave(Date dt) {
        if(dt==null) {
            return "";
        }

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(dt);
    }

    /**
     * Reverses DbDateSave with the same pattern and time zone. Null, empty text and text that does
     * not parse all give null, so a bad stored value never throws here.
     */
    private Date DbDateRead(String s) {
        Date res=null;
        if(s==null) {
            return null;
        }

        if(s.length()==0) {
            return null;
        }

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            res = format.parse(s);
        }catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Runs raw SQL and returns the first column of the first row as a long. An integer is returned
     * as it is, a float is cut toward zero (2.9 gives 2), and text, null or no rows give 0.
     */
    public long executeScalar(String Sql) {
        long res=0;
        Cursor cursor = db.rawQuery(Sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                if(cursor.getType(0)==Cursor.FIELD_TYPE_INTEGER) {
                    res=cursor.getLong(0);
                }else if(cursor.getType(0)==Cursor.FIELD_TYPE_FLOAT) {
                    res=(long)cursor.getFloat(0);
                }
            }

            cursor.close();
        }

        return res;
    }

    /**
     * Inserts two vehicles and one town with four zones. The vehicle inserts throw SQLException
     * when the name or registration already exists, so running it on a database that already holds
     * these vehicles stops at the first insert.
     */
    public void insertTestData()
    {
        Vehicle vehicle = new Vehicle();
        vehicle.setDescription("Bmw");
        vehicle.setRegistration("ZG 2569 AV");
        insert(vehicle);
        Vehicle vehicle1 = new Vehicle();
        vehicle1.setDescription("Suzuki");
        vehicle1.setRegistration("ZG 1608 EE");
        insert(vehicle1);

        Zone zone0 = new Zone();
        zone0.setName("0. zona");
        zone0.setSmsNumber("5556");
        zone0.setTrajanjeSati(1);
        zone0.setMaxTrajanjeSati(2);
        zone0.setBoja(Color.WHITE);
        zone0.setBojaPozadine(Color.BLUE);
        zone0.setCijena(8.00f);

        Zone zone1 = new Zone();
        zone1.setName("1. zona");
        zone1.setSmsNumber("101");
        zone1.setTrajanjeSati(1);
        zone1.setMaxTrajanjeSati(2);
        zone1.setBoja(Color.WHITE);
        zone1.setBojaPozadine(Color.RED);
        zone1.setCijena(8.00f);

        Zone zone2 = new Zone();
        zone2.setName("2. zona");
        zone2.setSmsNumber("102");
        zone2.setTrajanjeSati(1);
        zone2.setMaxTrajanjeSati(3);
        zone2.setBoja(Color.WHITE);
        zone2.setBojaPozadine(Color.GREEN);
        zone2.setCijena(3.00f);

        Zone zone3 = new Zone();
        zone3.setName("3. zona");
        zone3.setSmsNumber("103");
        zone3.setTrajanjeSati(1);
        zone3.setMaxTrajanjeSati(3);
        zone3.setBoja(Color.WHITE);
        zone3.setBojaPozadine(Color.YELLOW);
        zone3.setCijena(2.00f);

        Town town=new Town();
        town.setUUID(UUID.randomUUID().toString());
        town.setName("Zagreb");
        town.setZonesDescription("Glavne zone");
        town.setAuthor("parking-author.example");
        town.setRating(4.7f);
        town.setRatingCount(22);
        town.setSelfDefined(0);

        town.setZones(new Zone[]{zone0, zone1, zone2, zone3});

        insert(town);
    }

    /**
     * For each session with status 1, UpdateStatus is called and the session is saved only when
     * its status changed, so unchanged sessions cause no write. The context parameter hides the
     * adapter's own context field inside this method.
     */
    public void CheckStartedParkings(Context context) {
        Log.i("ParkingSMS",String.format("checking started parkings"));
        ParkingSession[] parkingSessions=getStartedParkingSessions();
        if(parkingSessions!=null) {
            for(ParkingSession parkingSession : parkingSessions) {
                int oldStatus=parkingSession.getStatus();
                parkingSession.UpdateStatus(context);
                if(oldStatus!=parkingSession.getStatus()) {
                    Log.i("ParkingSMS",String.format("Status changed for for session: %d",parkingSession.getId()));
                    update(parkingSession);
                }
            }
        }
    }

    /**
     * For each session with status 1, schedules an alarm for its first unsent message, when there
     * is one, and then the session's own alarm.
     */
    public void SetAlarmsForStartedParkings(Context context) {
        Log.i("ParkingSMS",String.format("Setting alarms for  started parkings"));
        ParkingSession[] parkingSessions=getStartedParkingSessions();
        if(parkingSessions!=null) {
            for(ParkingSession parkingSession : parkingSessions) {
                ParkingSms parkingSms=parkingSession.getFirstUnsentMessage();
                if(parkingSms!=null) {
                    Log.i("ParkingSMS",String.format("Scheduling alarm for session: %d msg id: %d",parkingSession.getId(),parkingSms.getId()));
                    parkingSms.ScheduleAlarm(context,parkingSession.getId());
                }

                parkingSession.ScheduleAlarm(context);
            }
        }
    }

    public void MarkParkingSessionsStatusSeen() {
        // No where clause, so every session is marked as seen, whatever its status.
        db.execSQL("UPDATE parking_session SET ps_status_seen = 1");
    }

    /**
     * Messages are deleted first, while the subquery can still find their sessions; deleting the
     * sessions first would leave their messages behind. Sessions with status 1 and their messages
     * are kept, and the parking_locations history is not touched.
     */
    public void ClearParkingHistory() {
        db.execSQL(String.format(Locale.ENGLISH,"DELETE FROM  parking_sms WHERE sms_ps_id in (SELECT ps_id FROM parking_session WHERE ps_status <> %d)",1));
        db.execSQL(String.format(Locale.ENGLISH,"DELETE FROM  parking_session WHERE ps_status <> %d",1));
    }

    //get ID from table when we know id column, unique column and unique value, return 0 if nothing
    public long getId(String column, String table, String unique_condition) throws SQLException {
        // The condition is raw SQL and should match at most one row; if several match, the first
        // one returned is used. 0 means no match, which is safe because autoincrement ids start at
        // 1.
        long Id=0;
        Cursor cursor = db.query(table, new String[]{column}, unique_condition, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                Id=cursor.getLong(0);
            }
            cursor.close();
        }

        return Id;
    }

    //---insert a country into the database if it is necessary---
    public long insert(Country country)
    {
        long Id=getId("country_id","country", String.format("country_iso2='%s'", escapeQuotes(country.getIso2())));
        if(Id!=0) {
            return Id; //already there
        }else {
            //Not found insert it
            ContentValues initialValues = new ContentValues();
            initialValues.put("country_iso2", country.getIso2());
            initialValues.put("country_iso3", country.getIso3());
            initialValues.put("country_name", country.getName());

            long inserted = db.insert("country", null, initialValues);
            country.setId(inserted);

            return inserted;
        }
    }

    //---updates a country---
    public boolean update(Country country) {
        //Lets see if there is another country with same iso2, to avoid 2 countries with same iso2
        long Id = getId("country_id", "country", String.format("country_iso2='%s'", escapeQuotes(country.getIso2())));
        // When another row already has this iso2 the method returns true without writing anything,
        // so two rows never end up with the same code through this method.
        if (Id != 0 && Id != country.getId()) {
            return true;
        }

        ContentValues args = new ContentValues();
        args.put("country_iso2", country.getIso2());
        args.put("country_iso3", country.getIso3());
        args.put("country_name", country.getName());

        int updated = db.update("country", args, String.format(Locale.ENGLISH,"country_id = %d",country.getId()), null);

        return  updated >0;
    }

    //---delete a country---
    public boolean delete(Country country)
    {
        return db.delete("country", String.format(Locale.ENGLISH,"country_id = %d",country.getId()) , null) > 0;
    }

    //---retrieves all the countries---
    public Cursor getAllCountries()
    {
        // The column order is what getCountry(Cursor) reads by position; no order is given, so
        // rows come in SQLite's order.
        return db.query("country", new String[]{"country_id",
                "country_iso2","country_iso3","country_name"}, null, null, null, null, null);
    }

    //---retrieves all the countries---
    public Country[] getCountriesArray() {
        // Each country is stored at its cursor position; null comes back only if the query gives
        // no cursor.
        Cursor cursor = getAllCountries();
        if (cursor != null) {
            Country[] countries=new Country[cursor.getCount()];
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                countries[cursor.getPosition()]=getCountry(cursor);
                cursor.moveToNext();
            }
            cursor.close();

            return countries;
        }else {
            return null;
        }
    }

    public Country getCountry(Cursor cursor) {
        Country country=new Country();
        country.setId(cursor.getLong(0));
        country.setIso2(cursor.getString(1));
        country.setIso3(cursor.getString(2));
        country.setName(cursor.getString(3));

        return country;
    }

    //---retrieves particular country---
    public Country getCountry(long country_id) throws SQLException
    {
        Country country=null;
        // Returns null when no country has this id.
        Cursor cursor = db.query("country", new String[]{"country_id",
                        "country_iso2","country_iso3","country_name"}, String.format(Locale.ENGLISH,"country_id=%d",country_id) , null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.isFirst()) {
                country = getCountry(cursor);
            }
            cursor.close();
        }

        return country;
    }

    /**
     * When SimInfo reports the upper-cased SIM country code as supported, every town with another
     * town_iso2 is removed together with its zones; zones go first because their condition reads
     * the town table. The comparison is case-sensitive, so stored codes must be upper case to be
     * kept. Any exception is dropped and leaves the data as it was at that point.
     */
    public void prepareCopiedDatabase()
    {
        try {
            String CountryIso2=Logger.getSimCardCountryIso(context).toUpperCase();
            boolean ok=SimInfo.is_Iso2_In_supportedIso2Codes(CountryIso2);
            if(ok) {
                //Keep only towns and zones of the SIM card country
                db.delete("zone", String.format(Locale.ENGLISH,"town_id in (select town_id from town where town_iso2 <> '%s' )", CountryIso2), null);
                db.delete("town",String.format(Locale.ENGLISH,"town_iso2 <> '%s'", CountryIso2),null);
            }
        }catch (Exception ignored) {
        }
    }

    //prefixes three digit zone sms numbers of the Zagreb town with 700
    public void updateZagreb() {
        try {
            // Only numbers that are exactly three characters after trimming get the prefix: 101
            // becomes 700101. A number already changed is six characters long, so running this
            // again changes nothing. The town is chosen by its fixed uuid.
            db.execSQL(String.format(Locale.ENGLISH,"UPDATE Zone SET zone_smsnumber='700' || trim(zone_smsnumber) where length(trim(zone_smsnumber))=3 and  town_id=(select town_id from town where town_uuid='%s')","5865e450-16be-4fd2-9560-2cd9d83a4683"));
        }catch (Exception ignored) {
        }
    }

    /**
     * Lets other code read the schema version without opening the database.
     */
    public static int GetDbVersion() {
        return DATABASE_VERSION;
    }

}
