/*
 * Formats epoch milliseconds or a Calendar into date, date-time and year strings, following the
 * device's DATE_FORMAT and TIME_12_24 system settings. The settings are read on every call, and
 * "MM-dd-yyyy" is used when no date format is stored.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeManager {

	private static final String[] TimeEventFormats = { "y/M", "y M", "yyyy/MM/d", "yyyy MMM",
	                                                                "M/d", "M d", "MM/d/yyyy", "MMM yyyy",
	                                                                "d/M", "d M", "d/MM/yyyy", "MMM yyyy" };
	private static String EVENT_DATE_FORMATTER = null;
	private static String EVENT_DATE_STRING = null;
	private final static Object mLock = new Object();
	private static String EVENT_MONTH_FORMATTER = null;

	public static String getDateString(Context context, long lTime) {
		Timestamp tp = new Timestamp(lTime);
		// The Timestamp holds lTime unchanged, so the result is lTime formatted with the user's
		// date pattern in the default time zone.
		String szFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (szFormat == null) {
			szFormat = "MM-dd-yyyy";
		}
		String szResult = DateFormat.format(szFormat, tp.getTime()).toString();
		return szResult;
	}

	public static String getDateTimeString(Context context, long lTime) {

		String dataFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (dataFormat == null) {
			dataFormat = "MM-dd-yyyy";
		}
		String hFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		// Only the exact value "24" selects the 24-hour pattern. Null or any other value falls
		// back to hh with an AM/PM marker. For example, with no stored date format, 24-hour mode
		// gives "MM-dd-yyyy kk:mm:ss".
		boolean bIs24Format = "24".equals(hFormat);

		dataFormat += bIs24Format ? " kk:mm:ss" : " hh:mm:ss a";
		String szResult = DateFormat.format(dataFormat, lTime).toString();

		return szResult;
	}

	public static String getDateHourMinString(Context context, Calendar cTime) {
		String szResult = null;
		// If either argument is null, the method logs which one and returns null.
		if (cTime != null && context != null) {
			String dataFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
			if (dataFormat == null) {
				dataFormat = "MM-dd-yyyy";
			}
			String hFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
			boolean bIs24Format = "24".equals(hFormat);

			dataFormat += bIs24Format ? " kk:mm" : " hh:mm a";

			if (Constants.DEBUG) {
				TimeZone tz = cTime.getTimeZone();
				Log.d2("DateTimeManager",
						"[getDateHourMinString] getTimeInMillis = ", cTime.getTimeInMillis(),
						", timezone = ", (tz == null ? null : tz.toString()),
						", timezone.getID = ", (tz == null ? null : tz.getID()));
			}
			// Formatting with the Calendar itself uses that Calendar's own time zone rather than
			// the default one; the debug log above prints that zone.
			szResult = DateFormat.format(dataFormat, cTime).toString();
		}
		else{
			Log.d2("DateTimeManager",
					"[getDateHourMinString] isNull(context) = ", (context == null), ", isNull(calendar) = ", (cTime == null));
		}

		return szResult;
	}

	public static String getYearString(Context context, long lTime) {
		Timestamp tp = new Timestamp(lTime);
		String szFormat = "yyyy";
		// Gives only the four-digit year in the default time zone; the context is not read.
		String szResult = DateFormat.format(szFormat, tp.getTime()).toString();
		return szResult;
	}

}
