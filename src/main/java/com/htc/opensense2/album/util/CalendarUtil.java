/*
 * Small calendar helpers: the current wall-clock time, and a table of short month names in the
 * default locale.
 */
package com.htc.opensense2.album.util;

import com.htc.album.AlbumUtility.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CalendarUtil {
	public static long getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		// Milliseconds since the epoch.
		long time = calendar.getTimeInMillis();

		return time;
	}

	public static String[] getAllShortNameOfMonth() {
		String[] strMonth = new String[12];
		Map<String, Integer> map = null;
		try {
		    map = Calendar.getInstance().getDisplayNames(
	                Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		} catch (Exception e) {
		    Log.w("CalendarUtil", "[HTCAlbum][CalendarUtil][getAllShortNameOfMonth] " + e);
		}

		if (map != null) {
			Set<Entry<String, Integer>> s = map.entrySet();
			Iterator<Entry<String, Integer>> it = s.iterator();

			while (it.hasNext()) {
				Entry<String, Integer> entry = it.next();
				if(null != entry) {
					int value = entry.getValue();
					// Calendar.MONTH runs from 0 (January) to 11, and a thirteenth month reported
					// by some calendars is logged and skipped. Slots that are never filled stay
					// null, and all twelve stay null if getDisplayNames throws or returns null.
					if (value < 12){
						strMonth[value] = entry.getKey();
					}else{
						Log.w2("CalendarUtil",
								"[HTCAlbum][CalendarUtil][getAllShortNameOfMonth] invalid value: " ,value, " : " ,entry.getKey());
					}
				}

			}
		}
		return strMonth;
	}

}
