/*
 * Wraps File.exists and File.delete so that exceptions are caught and logged at debug level, and a
 * call taking over 1000 ms on the elapsed-realtime clock is logged as a warning.
 */
package com.htc.sunny2.common;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;

import java.io.File;

public class FilePerformanceUtil {
	private static final String LOG_TAG = FilePerformanceUtil.class.getSimpleName();
	public static final boolean exists(File file, String logMsg)
	{
		long startTime = SystemClock.elapsedRealtime();
		try {
			// An exception makes exists return false; the timing check in finally runs either way.
			return file.exists();
		} catch (Exception e) {
			Log.d (LOG_TAG, logMsg + "[exists] Exception: " + e);
		} finally {
			long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			if (elapsedTime > 1000) {
				Log.w (LOG_TAG, logMsg + "[exists] Costs "+ elapsedTime + " ms.");
			}
		}
		
		return false;
	}
	
	public static final void delete(File file, String logMsg) 
	{
		long startTime = SystemClock.elapsedRealtime();
		try {
			file.delete();
		} catch (Exception e) {
			Log.d (LOG_TAG, logMsg + "[delete] Exception: " + e);
		} finally {
			long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			if (elapsedTime > 1000) {
				Log.w (LOG_TAG, logMsg + "[delete] Costs "+ elapsedTime + " ms.");
			}
		}
	}

}
