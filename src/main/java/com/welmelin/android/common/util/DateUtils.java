/*
 * Date helpers: parseDateIn3339 turns an RFC 3339 string into a Date, read as UTC, and
 * daysDiffFromCurrentDate measures how many whole days ago a date lies.
 */
package com.welmelin.android.common.util;

import android.text.format.Time;
import android.util.TimeFormatException;

import com.belrito.android.utils.Log;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
    
    public static Date parseDateIn3339(String dateStr)
    {
        // Stays null when the text cannot be parsed; daysDiffFromCurrentDate treats a null date as
        // infinitely old.
        Date date = null;
        try
        {
            Time time = new Time("UTC"); //$NON-NLS-1$
            time.parse3339(dateStr);
            date = new Date(time.toMillis(true));
            
        }
        catch (TimeFormatException e)
        {
            Log.e("CommonFunction", "date=" + dateStr);
            Log.e("CommonFunction", e.toString());
        }
        
        return date;
    }
    
    public static long daysDiffFromCurrentDate(Date optionsTime)
    {
        long days = 0;
        
        if (optionsTime == null)
        {
            // A missing date counts as the largest possible age, so any "older than N days" check
            // passes.
            days = Long.MAX_VALUE;
        }
        else
        {
            
            Calendar optionTimeCalendar = Calendar.getInstance();
            optionTimeCalendar.setTime(optionsTime);
            
            Calendar currentTimeCalendar = Calendar.getInstance();
            
            long diff =
                currentTimeCalendar.getTimeInMillis()
                    - optionTimeCalendar.getTimeInMillis();
            // Whole days, cut toward zero: 36 hours ago gives 129600000 / 86400000 = 1, and a
            // future date gives zero or a negative value.
            days = diff / (1000 * 60 * 60 * 24);
        }
        
        return days;
    }
    
}
