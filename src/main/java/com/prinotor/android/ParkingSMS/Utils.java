/*
 * Independent static helpers that resize arrays through reflection, compare dates by time of day,
 * whole days, minutes or calendar day, convert dp to pixels, check whether a package is installed
 * and format a remaining time.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Utils
{
	/**
	 * Creates an array of the same component type and copies the first min(old, new) elements, so
	 * [a,b,c] resized to 2 gives [a,b] and resized to 5 gives [a,b,c,null,null]; a non-array
	 * argument throws.
	 */
	public static Object resizeArray (Object oldArray, int newSize) 
	{
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		Class<?> elementType = oldArray.getClass().getComponentType();
		Object newArray = java.lang.reflect.Array.newInstance(
				elementType,newSize);
		int preserveLength = Math.min(oldSize,newSize);
		if (preserveLength > 0)
			System.arraycopy (oldArray,0,newArray,0,preserveLength); 
		return newArray; 
	}

	/**
	 * Copies the kept elements starting at destPos, so [a,b,c] resized to 5 with destPos 2 gives
	 * [null,null,a,b,c]; destPos plus the kept length must fit in newSize or arraycopy throws.
	 */
	public static Object resizeArray (Object oldArray, int newSize, int destPos) 
	{
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		Class<?> elementType = oldArray.getClass().getComponentType();
		Object newArray = java.lang.reflect.Array.newInstance(
				elementType,newSize);
		int preserveLength = Math.min(oldSize,newSize);
		if (preserveLength > 0)
			System.arraycopy (oldArray,0,newArray,destPos,preserveLength); 
		return newArray; 
	}
	
	public static long compareTimes (Date t1, Date t2)
	{
		// Epoch milliseconds modulo one day give the UTC time of day, not local time, and the
		// difference of the two values ranges within plus or minus one day.
		int lStartTime1 = (int)(t1.getTime() % 86400000L);
		int lStartTime2 = (int)(t2.getTime() % 86400000L);

		return lStartTime1-lStartTime2; 
	}
	
	public static long compareDays (Date date1, Date date2)
	{
		// Whole days, truncated toward zero: 36 hours gives 1 and minus 36 hours gives -1.
		return (date1.getTime() - date2.getTime()) / 86400000L ;
	}
	
	/**
	 * Seconds and milliseconds are zeroed first, so minute boundaries are counted: 10:00:59 to
	 * 10:01:00 gives 1, while 10:00:00 to 10:00:59 gives 0. A null argument gives 0.
	 */
	public static long differenceInMinutes(Date from, Date to)
	{
		if (from != null && to != null)
		{
	       	 StringUtil su = new StringUtil(ParkingSMSApplication.getContext());
        	 Log.i("SMS_CONFIRM","DIFFMIN:Start:" + su.getDateTimeString(from) + " End:" + su.getDateTimeString(to));

			Calendar calendar1 = new GregorianCalendar();
			calendar1.setTime(from);
			
			//zazeri sekunde i milisekunde
			calendar1.set(Calendar.MILLISECOND, 0);
			calendar1.set(Calendar.SECOND, 0);
			
			Calendar calendar2 = new GregorianCalendar();
			calendar2.setTime(to);

			//zazeri sekunde i milisekunde
			calendar2.set(Calendar.MILLISECOND, 0);
			calendar2.set(Calendar.SECOND, 0);

			long milis1 = calendar1.getTimeInMillis();
			long milis2 = calendar2.getTimeInMillis();
			
			long diff = milis2 - milis1;
        	Log.i("SMS_CONFIRM","DIFFMIN: Total milis:" + diff);

			return diff / 1000 / 60;			
		}
		return 0;
	}

	/**
	 * Da li je datum isti za oba
	 */
	public static boolean areSameDay(Date date1, Date date2)
	{
		Calendar today = null;
		Calendar compdate = null;
		int day1 = 0;
		int day2 = 0;
		
		// Starting true makes the method report the same day whenever either date is null.
		boolean ret = true;

		if (date1 != null && date2 != null)
		{
		    today = Calendar.getInstance();
		    today.setTime(date1);
		    compdate = Calendar.getInstance();
		    compdate.setTime(date2);
		    
		    day1 = today.get(Calendar.DAY_OF_MONTH);
		    day2 = compdate.get(Calendar.DAY_OF_MONTH);
		    
		    // Day, month and year are compared in the default time zone.
		    if (day1 != day2
		    	|| today.get(Calendar.MONTH) != compdate.get(Calendar.MONTH)
		    	|| today.get(Calendar.YEAR) != compdate.get(Calendar.YEAR))
		    	ret = false;
		}
		
		return ret;
	}	
	
	/**
	 * Conversion from DP to PX
	 */
	public static int dpToPx(int dp) 
	{
	    // Uses the system display density and truncates, so 10 dp at density 1.5 gives 15 px.
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * Difference in millis between now and timeStart.
	 */
	public static long getMillisDifferenceFromNow(long timeStart)
	{
		Date now = null;
		Date start = null;
		
		long diff = 0;
		
		try
		{
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(timeStart);
			
			now = new GregorianCalendar().getTime();
			start = cal.getTime();		
			
			// Positive when timeStart lies in the past, negative when it lies in the future.
			diff = now.getTime() - start.getTime();
		}
		catch (Exception e) 
		{
		}		
		
		return diff;
	}
	
	public static boolean isPackageExisted(Context context, String packageName) 
	{
	    PackageManager pm = context.getPackageManager();
	    try 
	    {
	        // NameNotFoundException is the only failure mapped to false.
	        pm.getPackageInfo(packageName,PackageManager.GET_META_DATA);
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	    	return false;
	    }
	    
	    return true;
	}
	
	public static String remainingTimeAsText(long millisToDeadline)
	{
        // Negative input is clamped to 0; example: 90061000 ms is 90061 s, 1501 min and 25 h,
        // giving "1d 1:01:01".
        long nMillis    = millisToDeadline < 0 ? 0 : millisToDeadline;
        long nSec = nMillis / 1000;
	    long nMin = nSec / 60;
        long nHours = nMin / 60;
        
			return String.format(Locale.ENGLISH,
				"%dd %d:%02d:%02d",
				nHours / 24,
				nHours % 24,
				nMin % 60,
				nSec % 60);

	}
	
}
