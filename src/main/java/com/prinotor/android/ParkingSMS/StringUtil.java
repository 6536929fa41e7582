/*
 * Turns dates, counts, durations, session states and colors into display text or resources,
 * reading localized strings through the Context passed to the constructor. Day checks compare
 * calendar fields in the default time zone, and the today, tomorrow and yesterday labels and
 * getExpiryDate build on them. Count texts choose among a singular, a 2-3-4 form and a general
 * plural form by the count's last digit. The two static helpers need no Context: one turns a
 * stored decimal color into an ARGB int, the other hides a vehicle registration inside a text.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.graphics.Color;

import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.DateFormat;
import java.util.Date;

public class StringUtil {
	Context ctx;
	public StringUtil(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * The input is a signed decimal ARGB int; its hex form is padded or cut to eight digits so
	 * parseColor reads #AARRGGBB. Example: "-16777216" gives ffffffffff000000, whose last eight
	 * digits ff000000 are opaque black; "255" pads to 000000ff, blue with zero alpha.
	 */
	public static int ParseColorFromIntString(String sColor){
        
        long l = Long.parseLong(sColor);
        String hex = Long.toHexString(l);
        
        while (hex.length() < 8)
        	hex = "0" + hex;

        if (hex.length() > 8)
            hex = hex.substring(hex.length()-8);
        
        final String str = "#" + hex;
        int realColor = Color.parseColor(str);

		return realColor;
	}

	/**
	 * Compares day of month, month and year with the current moment through Date's local-time
	 * getters, so the time of day plays no part.
	 */
	public boolean isToday(Date date){
		Date today = new Date();
		if ((date.getDate() == today.getDate())
				&& (date.getMonth() == today.getMonth())
				&& (date.getYear() == today.getYear())) 
			return true;
		else
			return false;
	}

    public boolean isTomorrow(Date date){
		// Moving the date one day back lands on today exactly when the date is tomorrow;
		// isYesterday moves it one day forward instead.
		Date dateTomorrow = new Date(date.getTime()-1*24*3600*1000);
		if (this.isToday(dateTomorrow))
			return true;
		else
			return false;
	}

    public boolean isYesterday(Date date){
		Date dateYesterday = new Date(date.getTime()+1*24*3600*1000);
		if (this.isToday(dateYesterday))
			return true;
		else
			return false;
	}

    /**
     * Here and in the three formatters below, a null date gives an empty string and the style
     * follows the default locale.
     */
    public String getTimeString(Date date) {
        if (date == null)
            return "";
        
        java.text.DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
        return tf.format(date);
    }

    public String getTimeStringLong(Date date) {
        if (date == null)
            return "";
        
        java.text.DateFormat tf = DateFormat.getTimeInstance(DateFormat.LONG);
        return tf.format(date);
    }
    
    public String getDateString(Date date) {
        if (date == null)
            return "";

        java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        return  df.format(date);    	
    }

    public CharSequence getDateTimeString(Date date) {
        if (date == null)
            return "";
        
    	java.text.DateFormat dTtf = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
        return  dTtf.format(date);    	
    }

    /**
     * Dates outside today, tomorrow and yesterday fall back to the short locale date.
     */
    public String getDateStringAsTodayTomorrowYesterday(Date date) {

        if(isToday(date))
        	return this.ctx.getResources().getString(R.string.today);

        if(isTomorrow(date))
        	return this.ctx.getResources().getString(R.string.tomorrow);

        if(isYesterday(date))
        	return this.ctx.getResources().getString(R.string.yesterday);

        java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        return  df.format(date);    
    }

    public String GetInfoMessagesAndPrice(int nCount,Zone z){
    
        String messageString = this.ctx.getResources().getString(R.string.message);
        // The plural form depends on the last digit, with 2, 3 and 4 taking the messages_234 form,
        // except for 10 to 20, as in GetInfoMessagesLeft.
        int lastDigit = nCount % 10;
        // Example: 1 keeps the singular form, 5 and 12 give messages_n, and 3 and 22 give
        // messages_234.
        if((lastDigit != 2 && lastDigit != 3 && lastDigit != 4) || (nCount >= 10 && nCount <= 20)){
        	if(nCount>1)
        		messageString = this.ctx.getResources().getString(R.string.messages_n);
        }
        else
        	messageString = this.ctx.getResources().getString(R.string.messages_234);
        
        if(z==null){
        	return String.format("%d %s", nCount, messageString);
        }
        else{
            String strPrice = "";
            String str = String.format("%d %s", nCount, messageString);

        	// With a positive zone price, the total of nCount times the price is appended after a
        	// slash.
        	if(z.getCijena()>0){
        		float f = nCount*z.getCijena();
        		// Whole totals print without decimals, others with two in the default locale: 2 at
        		// 1.5 gives "3", and 3 at 1.5 gives "4.50", each followed by the currency; trim
        		// strips surrounding whitespace.
        		if(f>0 && (Math.round(f)==f)){
                    strPrice = String.format("%.0f %s", f,z.getValuta()).trim();
        		}
        		else if(f>0){
                    strPrice = String.format("%.2f %s", f,z.getValuta()).trim();
        		}
            	str += "  /  "+strPrice;
        	}

        	return str;
        }

    }

    
    /**
     * The parking end time is preferred and the session end date is the fallback; if both are
     * null, a localized "can't be determined" text is returned.
     */
    public String getExpiryDate(ParkingSession ps){
		Date endTime = ps.getParkingEndTime();
		if(endTime == null)
			endTime = ps.getEndDate();
		
		if(endTime == null){
			return ctx.getString(R.string.cant_be_determined);
		}
		
		String s_end_time = this.getTimeString(endTime);
		
		if(this.isToday(endTime))
			return s_end_time;
		
		// For other days, the result is the day label or short date, two spaces, then the short
		// time.
		return this.getDateStringAsTodayTomorrowYesterday(endTime) + "  " + s_end_time;
    }
    
    public String GetParkingSessionStatus(ParkingSession ps){
    
        int nText = R.string.txt_active;
        
        switch (ps.getStatus()) {
        // A started session with no sent messages yet counts as scheduled; any status not listed
        // gives the unknown text.
        case ParkingSession.SESSION_STARTED: {
            if(ps.getSentMessagesCount()==0)
                nText = R.string.Scheduled;
                else
                    nText = R.string.txt_active;
        }
        break;
        case ParkingSession.SESSION_PREPARE:
            nText = R.string.not_started;
        break;
        case ParkingSession.SESSION_ENDED:
            nText = R.string.finished;
        break;
        case ParkingSession.SESSION_ABORTED:
            nText = R.string.aborted;
        break;
        case ParkingSession.SESSION_ERROR:
            nText = R.string.error;
        break;
        default:
            nText = R.string.txt_unknown;
        break;
        }
        return this.ctx.getResources().getString(nText);
    }
    
    /**
     * Zero returns the all-sent text. Otherwise it is count, plural form and "left" word, with the
     * singular "left" only for exactly 1; for example, 14 takes messages_n.
     */
    public String GetInfoMessagesLeft(int nCount) {
        
        if (nCount==0)
            return this.ctx.getResources().getString(R.string.all_messages_sent);
    
        String message = this.ctx.getResources().getString(R.string.message);
    
        int lastDigit = nCount % 10;
        if((lastDigit != 2 && lastDigit != 3 && lastDigit != 4) || (nCount >= 10 && nCount <= 20)){
        	if(nCount>1)
        		message = this.ctx.getResources().getString(R.string.messages_n);
        }
        else
        	message = this.ctx.getResources().getString(R.string.messages_234);
        
        String left = nCount==1 ? this.ctx.getResources().getString(R.string.left) : this.ctx.getResources().getString(R.string.left_n);
        
        String result = String.format("%d %s %s", nCount,message,left);
        return result;
    }
    
    public String GetInfoIn_N_Minutes(int minutes) {
    
        String minut = this.ctx.getResources().getString(R.string.in_minutes_minutes);
    
        // Unlike the message counts, this tests the last two digits: 21 and 101 take the form for
        // one, 23 the 2-4 form, and 11, 13 and 25 keep the general form set first.
        int last2digits = minutes % 100;
        int lastDigit = minutes % 10;
        //plural form depends on the last digit, except for 10-20
        if(	(lastDigit == 2 || lastDigit == 3 || lastDigit == 4) 
        	&&
        	!(last2digits >=10 && last2digits <= 20)){
        	minut = this.ctx.getResources().getString(R.string.in_minutes_minutes234); 
        } 
        else {
        	if(lastDigit == 1 && !(last2digits >=10 && last2digits <= 20))
        		minut = this.ctx.getResources().getString(R.string.in_minutes_minutes1);
        }
        
        String result = 
        	String.format("%s %d %s", this.ctx.getResources().getString(R.string.in_minutes_in), minutes, minut);

        return result;
    }
    
    /**
     * Started sessions without sent messages share the scheduled icon with PREPARE; ended, aborted
     * and unknown statuses show the finished icon.
     */
    public int GetParkingSessionIcon(ParkingSession ps) {
        int nIcon = R.drawable.history_finished;
        switch (ps.getStatus()) {
        case ParkingSession.SESSION_STARTED: 
            if(ps.getSentMessagesCount()==0)
                nIcon = R.drawable.history_scheduled;
            else
                nIcon = R.drawable.history_active;
            break;
        case ParkingSession.SESSION_PREPARE:
            nIcon = R.drawable.history_scheduled;
            break;
        case ParkingSession.SESSION_ENDED:
            nIcon = R.drawable.history_finished;
            break;
        case ParkingSession.SESSION_ERROR:
            nIcon = R.drawable.history_error;
            break;
        case ParkingSession.SESSION_ABORTED:
            nIcon = R.drawable.history_finished;
            break;
            default:
                nIcon = R.drawable.history_finished;
            break;
        }
        
        return nIcon;
    }

    /**
     * Same mapping as GetParkingSessionIcon with the detail drawables; unsent started and prepared
     * sessions share dash_history.
     */
    public int GetParkingSessionIconDetails(ParkingSession ps) {
        int nIcon = R.drawable.history_finished_details;
        switch (ps.getStatus()) {
        case ParkingSession.SESSION_STARTED: 
            if(ps.getSentMessagesCount()==0)
                nIcon = R.drawable.dash_history;
            else
                nIcon = R.drawable.history_active_details;
            break;
        case ParkingSession.SESSION_PREPARE:
            nIcon = R.drawable.dash_history;
            break;
        case ParkingSession.SESSION_ENDED:
            nIcon = R.drawable.history_finished_details;
            break;
        case ParkingSession.SESSION_ERROR:
            nIcon = R.drawable.history_error_details;
            break;
        case ParkingSession.SESSION_ABORTED:
            nIcon = R.drawable.history_finished_details;
            break;
            default:
                nIcon = R.drawable.history_finished;
            break;
        }
        
        return nIcon;
    }

    /**
     * Only the first character is uppercased, using the default locale.
     */
    public CharSequence uppercaseFirst(String sInput) {
        if(sInput.length()>0)
            return sInput.substring(0,1).toUpperCase() + sInput.substring(1);
        else
            return sInput;
    }

    /**
     * Whole days are split off first, then hours and leftover minutes of the rest; seconds are
     * dropped. Example: 93,900,000 ms gives 1 day with 7,500,000 ms left, which is 2 hours and 125
     * minutes, so 5 minutes only, giving "1 d 2 h 5 min". Under a minute gives "0 min".
     */
    public String GetDurationText(Date begin,Date end){
    	if(begin == null || end == null)
    		return "";
    	
    	long duration = end.getTime() - begin.getTime();
    	
    	long seconds = duration / 1000;    		
    	long minutes = duration / (1000 * 60);    		
    	long hours = duration / (1000 * 60 * 60);
    	long hoursOnly = hours;
    	long minutesOnly = minutes - hours*60; 
    	long days = 0;
    	String strDays = new String();
    	if((days = (duration / (1000 * 60 * 60 * 24)))>0){
    		strDays = String.format("%d d ",days);
    		duration = duration - days*(1000 * 60 * 60 * 24);
    		seconds = (duration / 1000);    		
    		minutes = (duration / (1000 * 60));    		
    		hours = (duration / (1000 * 60 * 60));
    		hoursOnly = hours; 
    		minutesOnly = minutes - hours*60; 
    	}

    	String str = new String();
    	
    	if(hoursOnly > 0 && minutesOnly > 0)
    		str = String.format("%d h %d min", hoursOnly,minutesOnly);
    	else if(hoursOnly > 0)
    		str = String.format("%d h", hoursOnly);
    	else if(minutesOnly > 0)
    		str = String.format("%d min", minutesOnly);
    	
    	String output = strDays + str;
    	if(output.length() == 0)
    		output = "0 min";
    	
    	return output;
    }
    
    /**
     * Null text gives an empty string; a null or empty registration returns the text unchanged.
     */
    public static String maskRegistration(String text,String registration){
    	
		if(text==null) return "";
		if(registration==null) return text;
		
		int len = registration.length();
		
		if(len==0) return text;
		
		char[] cmask = new char[len];
		// A new char array is zero-filled, so this yields a mask of len question marks.
		String sMask = new String(cmask).replace('\0', '?');
		text = text.replace(registration, sMask);
		text = text.replace(registration.toLowerCase(), sMask);
		text = text.replace(registration.toUpperCase(), sMask);
		
		// The exact, lower- and upper-case replacements miss mixed case such as "Zg123Ab". This
		// loop finds those case-insensitively and splices in the mask, searching again from the
		// start each time. The else branch covers a match that ends the text.
		for(int i = text.toLowerCase().indexOf(registration.toLowerCase());i>=0;){
			if((i+len)<text.length())
				text = text.substring(0, i) + sMask + text.substring(i + len, text.length());
			else
				text = text.substring(0, i) + sMask;
			i = text.toLowerCase().indexOf(registration.toLowerCase());
		}
		
		return text;
	}
	
}
