/*
 * Builds date strings for events at year, month or day granularity, deriving month and day
 * patterns from the order of y, M and d in the system date-format setting. That setting is read
 * once into the static SYSTEM_DATE_STRING and reused until resetEventDateFormater clears it.
 * isSystemDateChanged compares the cached copy with the current setting so a caller can decide to
 * reset.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.htc.mediamanager.LOG;

import java.util.Calendar;

public class DateTimeManager {
    /**
     * Cached system DATE_FORMAT value shared by all callers. null means it has not been read yet,
     * or that the setting itself was null.
     */
    private static String SYSTEM_DATE_STRING = null;

    /**
     * Returns true whenever there is no cached value or no context, so an unknown state counts as
     * changed. Otherwise it is true only when the current setting differs from the cached string.
     */
    public static boolean isSystemDateChanged(Context context) {
        boolean bResult = true;
        if(context != null && SYSTEM_DATE_STRING != null) {
            String szFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            bResult = !(SYSTEM_DATE_STRING.equals(szFormat));
        }
        else {
            LOG.W("DateTimeManager", "[HTCAlbum][DateTimeManager][isSystemDateChanged]: skip... ");
        }
        return bResult;
    }

    public static void resetEventDateFormater() {
        SYSTEM_DATE_STRING = null;
    }

    /**
     * Level 3 gives only the year from a Calendar in the default time zone, level 2 uses the month
     * pattern, and any other level the day pattern. lTime is in milliseconds.
     */
    public static String getEventDateString(Context context, long lTime, int level) {
        String szDate;
        String formate;
        if( level == 3 ) {
            Calendar calender = Calendar.getInstance();
            calender.setTimeInMillis( lTime );
            szDate = Integer.toString( calender.get(Calendar.YEAR) );
        } else if( level == 2 ) {
            formate = getEventDateFormat_month(context);
            szDate = DateFormat.format(formate, lTime).toString();
        } else {
            formate = getEventDateFormat_day(context);
            szDate = DateFormat.format(formate, lTime).toString();
        }
        return szDate;
    }

    /**
     * Only the relative order of the letters matters, and separators are always slashes. A setting
     * of dd-MM-yyyy gives positions d 0, M 3, y 6, so day comes first and year last: "d/MM/yyyy".
     * yyyy-MM-dd gives "yyyy/MM/d". A null setting or one missing any of the three letters gives
     * MM/d/yyyy.
     */
    public static String getEventDateFormat_day(Context context) {
        if( SYSTEM_DATE_STRING == null ) {
            SYSTEM_DATE_STRING = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        }

        int posY, posM, posD;
        String s;

        if (SYSTEM_DATE_STRING != null) {
            posY = SYSTEM_DATE_STRING.indexOf("y");
            posM = SYSTEM_DATE_STRING.indexOf("M");
            posD = SYSTEM_DATE_STRING.indexOf("d");

            if( posY >= 0 && posM >= 0 && posD >= 0) {
                if (posM > posD) {
                    // day before month
                    s = "d/MM";
                } else {
                    // month before day
                    s = "MM/d";
                }

                if( posY > posM ) {
                    // year after
                    s = s + "/yyyy";
                } else {
                    s = "yyyy/" + s;
                }
            } else {
                LOG.W("DateTimeManager", "[getEventDateFormat_day] return defalut value (posY = " + posY +", posM = " + posM + ", posD = " + posD + ")");
                s = "MM/d/yyyy";
            }
        } else {
            LOG.W("DateTimeManager", "[getEventDateFormat_day] return defalut value (SYSTEM_DATE_STRING is null)");
            s = "MM/d/yyyy";
        }

        return s;
    }

    /**
     * Fills the cache the same way as the day variant, then delegates to the string overload.
     */
    public static String getEventDateFormat_month(Context context) {
        if( SYSTEM_DATE_STRING == null ) {
            SYSTEM_DATE_STRING = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        }
        return getEventDateFormat_month( SYSTEM_DATE_STRING );
    }

    /**
     * Returns "yyyy MMM" only when y appears before M. Every other case gives "MMM yyyy",
     * including null input and formats lacking either letter; for example, dd/MM/yyyy gives "MMM
     * yyyy".
     */
    public static String getEventDateFormat_month(String systemFormat) {
        int posY, posM;
        String s;

        if (systemFormat != null) {
            posY = systemFormat.indexOf("y");
            posM = systemFormat.indexOf("M");

            if( posY >= 0 && posM >= 0 ) {
                s = "MMM yyyy"; // year after

                if( posY < posM ) {
                    // year before
                    s = "yyyy MMM";
                }
            } else {
                LOG.W("DateTimeManager", "[getEventDateFormat_month] return defalut value (posY = " + posY + ", posM = " + posM + ")");
                s = "MMM yyyy";
            }
        } else {
            LOG.W("DateTimeManager", "[getEventDateFormat_month] return defalut value (SYSTEM_DATE_STRING is null)");
            s = "MMM yyyy";
        }

        return s;
    }
}
