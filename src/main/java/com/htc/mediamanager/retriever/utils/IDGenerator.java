/*
 * Builds identifiers as strings: bucket IDs from folder path hashes, and time-based event IDs made
 * unique against a caller-supplied set. genTimebaseID joins getAndroidId, a time key from
 * genIDByTime and a counter, hashes that text, and passes the hash through genFormattedID to get
 * an 11-character signed string.
 */
package com.htc.mediamanager.retriever.utils;

import android.os.Environment;

import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class IDGenerator
{
    private static String mAndroidId = null;

    /**
     * Returns -1 for null; otherwise the hash of the path lower-cased with the default locale,
     * after one trailing slash is removed, so "/a/b/" and "/A/B" give the same ID.
     */
    public static long genBucketID(String folderPath)
    {
        long bucketID = -1;
        if (folderPath != null)
        {
            if(folderPath.endsWith("/"))
            {
                folderPath = folderPath.substring(0, folderPath.length() - 1);
            }
            bucketID = folderPath.toLowerCase().hashCode();
        }
        return bucketID;
    }

    public static final String genTimebaseID(HashSet<String> existSet, long baseTime)
    {
        final String majorId = genIDByTime(baseTime);
        // The counter starts at 100 and rises by one on each collision with existSet, so the first
        // free hash wins; a null set accepts the first candidate.
        int minorId = 100;
        while (true)
        {
            final String event = getAndroidId() + majorId + String.valueOf(minorId);
            final String eventId = IDGenerator.genFormattedID(String.valueOf(event.hashCode()));
            boolean unique = existSet == null || !existSet.contains(eventId);
            if (unique)
            {
                LOG.D("IDGenerator", "[genTimebaseID] : final time base ID = " + eventId);
                return eventId;
            }
            minorId ++;
        }
    }

    /**
     * Integer strings whose length is not 11 are re-rendered with an explicit sign and zero
     * padding to width 11: "12345" becomes "+0000012345" and "-5" becomes "-0000000005". Any
     * 11-character input, such as a ten-digit negative hash, is returned without parsing, and
     * unparseable input yields null.
     */
    public static final String genFormattedID(final String stringId)
    {
        String result = null;
        if (stringId == null)
        {
            return null;
        }
        try
        {
            if (stringId.length() != 11)
            {
                int intId = Integer.parseInt(stringId);
                String formatStr = String.format("%1$+011d", intId);
                if (formatStr.length() != 11)
                {
                    LOG.W("IDGenerator", "[getFormattedID] format gen fail. stringId = " + stringId + ", format = " + formatStr);
                    return null;
                }
                result = formatStr;
            }
            else
            {
                result = stringId;
            }
        }
        catch (Exception e)
        {
            LOG.W("IDGenerator", "[getFormattedID] : " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Always advances to the next even hour strictly after the given time: hour 13 becomes 14,
     * hour 14 becomes 16, and hours 22 and 23 roll into hour 0 of the next day, with Calendar
     * carrying the change into day, month and year.
     */
    public static final String genIDByTime(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // 24-hr format
        // Move forward to the next even hour
        if (hour % 2 == 0)
        {
            calendar.add(Calendar.HOUR_OF_DAY, 2);
        }
        else
        {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY); // 24-hr format
        // Only the month is zero-padded; day and hour are not, so the key length varies with the
        // date.
        String result = String.valueOf(year) + ((month < 10) ? "0" : "")
                + String.valueOf(month) + String.valueOf(day) + String.valueOf(hour);
        return result;
    }

	public static String getExternalRootBucketId()
    {
		File file = Environment.getExternalStorageDirectory();
		// The path is lower-cased here with Locale.US, and again with the default locale inside
		// genBucketID.
		String path = file.getPath().toLowerCase(Locale.US);
		long bucketId = genBucketID(path);
		return Long.toString(bucketId);
	}

	 public static String getAndroidId()
	 {
		 return mAndroidId;
	 }
}
