/*
 * Builds SQL WHERE strings for timeline queries over the media tables. Day, month and year
 * selections become inclusive millisecond ranges in the default time zone and are passed to
 * getTimeWhere, which chooses the date column each row is matched on. Moment filters combine a
 * list of virtual folders with a time and optional location filter for rows that have no virtual
 * folder. The base condition hides folders chosen by a feature flag. Clauses are joined through
 * the AND and OR helpers of MPSQLDescriptions.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.Context;

import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class MPDescriptions
{
    /**
     * The SmartCluster local image table's projection
     */
    public static final String[] SC_IMAGES_PROJECTION = new String[] {
		"_data", // 0
		"date_modified", // 1
		"date_added", // 2
		"mime_type", // 3
		"_size", // 4
		"datetaken", // 5
		"bucket_id", // 6
		"bucket_display_name", // 7 
		"orientation", // 8
		"latitude", // 9 
		"longitude", // 10
		"media_type", // 11
		"v_folder", // 12
		"_id", // 13
		"favorite", // 14
		"htc_type", // 15
		"is_drm" 
    };

    public static String getTimelneBaseWhereCondition_Local(Context ctx)
    {
    	String excludedFolder = null;
		// The feature flag is tested twice, so only one of the two folder clauses is built and the
		// other stays null. Without the feature, All Download, screenshot and hidden-album rows
		// are excluded by negating their OR.
		if(!Constants.isSupportChinaSenseFeature()){
		String  allDownloadFolder = MPSQLDescriptions.getVirtualFolderSQL(ctx, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
		String  screenShortFolder = MPSQLDescriptions.getVirtualFolderSQL(ctx, DeviceStorageManagerEx.FOLDER_TYPE.SCREEN_SHOT);
		String hiddenFilesFolder = HidedAlbumHelper.getHidedAlbumFilter(ctx,false);
		String excludedFolders = MPSQLDescriptions.OR(allDownloadFolder,screenShortFolder, hiddenFilesFolder);
	
    	excludedFolder = "(NOT" + excludedFolders + ")";
		}
		String excludeBlockAndCameraShort = null;
		// With the feature, the camera-shot folder SQL is ANDed in as returned, not negated.
		if(Constants.isSupportChinaSenseFeature()){
			  excludeBlockAndCameraShort = MPSQLDescriptions.getVirtualFolderSQL(ctx, DeviceStorageManagerEx.FOLDER_TYPE.CAMERA_SHOT);
		}
		
    	String imageFilter = MPSQLDescriptions.getDefaultShowFilter_Local(ctx);
    	String whereCondition = MPSQLDescriptions.AND(excludedFolder, excludeBlockAndCameraShort, imageFilter);
    	
    	return whereCondition;
    }
    /**
     * Matches rows whose v_folder is in the list, or rows with no v_folder that pass the time and
     * location filter.
     */
    public static String getCollectionFilter_moment(Context context, ArrayList<String> vfolderList, long timeStart, long timeEnd, float latStart, float latEnd, float lngStart, float lngEnd, boolean isCloudTimeline){
    	String vfolderFilter = getVfolderFilter(vfolderList);

		String smartEventFilter = getSmartEventFilter(context, timeStart, timeEnd, latStart, latEnd, lngStart, lngEnd, isCloudTimeline);
    	String collectionFilter_moment = MPSQLDescriptions.OR(vfolderFilter, MPSQLDescriptions.AND("(v_folder IS NULL)", smartEventFilter));
    	return collectionFilter_moment;
    }
    public static String getCollectionFilter_day(Context context, int selectedYYYYMMDD, boolean isCloudTimeline){
    	// The packed value is read as YYYYMMDD: %100 gives the day, (/100)%100 the month and
    	// /10000 the year. The month is then decremented because Calendar months start at 0.
    	int selectedDD = selectedYYYYMMDD%100;
    	int selectedMM = (selectedYYYYMMDD/100)%100;
    	int selectedYYYY = (selectedYYYYMMDD/10000);
    	Calendar c = Calendar.getInstance();
    	c.set(selectedYYYY, selectedMM-1, selectedDD, 0, 0, 0);
    	c.set(Calendar.MILLISECOND, 0);
    	c.setTimeZone(TimeZone.getDefault());
    	long time_00_00Start =  c.getTimeInMillis();                           // yyyy/mm/dd 00:00:00
        // One day is 86,400,000 ms. Subtracting 1 makes the end the last millisecond of the day,
        // so the inclusive BETWEEN does not reach the next day.
        long time_23_59End = 24 * 60 * 60 * 1000 + time_00_00Start - 1;        // yyyy/mm/dd 23:59:59
    	
    	String collectionFilter_day = getTimeWhere(context, time_00_00Start, time_23_59End, isCloudTimeline);
    	return collectionFilter_day;
    }
    public static String getCollectionFilter_month(Context context, int selectedYYYYMM, boolean isCloudTimeline){
    	// The value is read as YYYYMM: %100 is the month, decremented to Calendar's zero-based
    	// form, and /100 is the year.
    	int selectedMM = (selectedYYYYMM%100) - 1;
    	int selectedYYYY = (selectedYYYYMM/100);
    	Calendar c = Calendar.getInstance();
    	c.setTimeZone(TimeZone.getDefault());
    	c.set(selectedYYYY, selectedMM, 1, 0, 0, 0);                       // 0:00:00
    	c.set(Calendar.MILLISECOND, 0);
    	long startTime = c.getTimeInMillis();    // selected yyyy/mm/01 00:00:00
    	// For December, selectedMM+1 is 12, which the default lenient Calendar rolls into January
    	// of the next year, so the end still falls on the month's last millisecond.
    	c.set(selectedYYYY, selectedMM+1, 1, 0, 0, 0);    // 0:00:00
    	c.set(Calendar.MILLISECOND, 0);
    	long endTime = c.getTimeInMillis() - 1;      // last millisecond before yyyy/(mm+1)/01 00:00:00
    	
    	String collectionFilter_month = getTimeWhere(context, startTime, endTime, isCloudTimeline);
    	return collectionFilter_month;
    }
    public static String getCollectionFilter_year(Context context, int selectedYYYY, boolean isCloudTimeline){
    	Calendar c = Calendar.getInstance();
    	c.setTimeZone(TimeZone.getDefault());
    	c.set(selectedYYYY, 0, 1, 0, 0, 0);                 // selected_yyyy/1/1 00:00:00
    	c.set(Calendar.MILLISECOND, 0);
    	long startTime = c.getTimeInMillis();
    	// Next January 1 minus 1 ms gives the last millisecond of the selected year.
    	c.set(selectedYYYY+1, 0, 1, 0, 0, 0);               // selected_yyyy+1/1/1 00:00:00
    	c.set(Calendar.MILLISECOND, 0);
    	long endTime = c.getTimeInMillis() - 1;             // selected_yyyy/12/31 23:59:59
    	
    	String collectionFilter_year = getTimeWhere(context, startTime, endTime, isCloudTimeline);
    	return collectionFilter_year;
    }

    /**
     * timeStart and timeEnd are inclusive millisecond bounds, such as those produced by the day,
     * month and year builders.
     */
    public static String getTimeWhere(Context context, long timeStart, long timeEnd, boolean isCloudTimeline){
    	String finalWhere = null;
    	// Cloud rows are matched on date_user when it is positive and on the datetime column
    	// otherwise.
    	if (isCloudTimeline){
        	// date_user is first priority for timeline's data, if date_user is not exist, use datetime instead.
        	String date_user_WHERE = "(date_user BETWEEN " + timeStart + " AND " + timeEnd + ")";
        	String datetime_WHERE = "(datetime BETWEEN " + timeStart + " AND " + timeEnd + ")";
        	finalWhere = "(CASE WHEN (IFNULL(date_user,0)>0) THEN " + date_user_WHERE + " ELSE " + datetime_WHERE + " END)";
    	}else{
    		String allDownload_WHERE = MPSQLDescriptions.getVirtualFolderSQL(context,DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
			String date_user_WHERE = "(date_user BETWEEN " + timeStart + " AND " + timeEnd + ")";
			String datetaken_WHERE = "(datetaken BETWEEN " + timeStart + " AND " + timeEnd + ")";
			// date_modified and date_added are stored in seconds
			String date_modified_WHERE = "(date_modified BETWEEN " + timeStart/1000L + " AND " + timeEnd/1000L + ")";
			// Integer division truncates the bounds for both second-based columns. For example, an
			// end of 86,399,999 ms becomes 86,399 s, so the final second stays inside the range.
			String date_added_WHERE = "(date_added BETWEEN " + timeStart/1000L + " AND " + timeEnd/1000L + ")";
			
			// All Download is split by date_modified/date_added, other items by datetaken/date_modified
			String datetakenORdatemodified_WHERE = "(CASE WHEN (IFNULL(datetaken,0)>0) THEN " + datetaken_WHERE + " ELSE " + date_modified_WHERE + " END)";
			String modifiedORaddedTime_WHERE = "(CASE WHEN (IFNULL(date_modified,0)>0) THEN " + date_modified_WHERE + " ELSE " + date_added_WHERE + " END)";
			// Rows in All Download are matched on date_modified, or on date_added when that is not
			// positive. Other rows are matched on datetaken when positive, else on date_modified.
			// This parallels how MMPQueryHelper picks a photo time: date_user first, then a choice
			// by All Download membership.
			String noDateUser_WHERE = "(CASE WHEN " + allDownload_WHERE + " THEN " + modifiedORaddedTime_WHERE + " ELSE " + datetakenORdatemodified_WHERE + " END)";
			// date_user is first priority for timeline's data, if date_user is not exist, use date by type instead.
			finalWhere = "(CASE WHEN (IFNULL(date_user,0)>0) THEN " + date_user_WHERE + " ELSE " + noDateUser_WHERE + " END)";
    	}
    	return finalWhere;
    }
    
    private static String getSmartEventFilter(Context context, long timeStart, long timeEnd, float latStart, float latEnd, float lngStart, float lngEnd, boolean isCloudTimeline){
    	String latlngFilter = null;
    	// The coordinate checks cover (latStart, lngStart) and (latStart, lngEnd). If either
    	// fails, no location clause is built, latlngFilter stays null and only the time filter is
    	// passed on.
    	boolean validLatLng = (GeoInfoHelper.isValidateLatLng(latStart, lngStart) && GeoInfoHelper.isValidateLatLng(latStart, lngEnd)) ? true : false;
    	String timeFilter = getTimeWhere(context, timeStart, timeEnd, isCloudTimeline);
    	if(validLatLng){
    		// Rows with no location, or at 0,0, always pass, so untagged items still match on time
    		// alone. Other rows must fall inside the box whose limits GeoInfoHelper computes from
    		// the given corners.
    		latlngFilter = "((latitude is null OR longitude is null) OR " +
    					"(latitude=0 AND longitude=0) OR " +
    					"((latitude<=" + GeoInfoHelper.getMaxLatitude(latEnd) + " AND latitude>=" + GeoInfoHelper.getMinLatitude(latStart) + ") AND " +
    					"(longitude<=" + GeoInfoHelper.getMaxLongitude(latEnd, lngEnd) + " AND longitude>=" + GeoInfoHelper.getMinLongitude(latStart, lngStart) + ")))";
    	}
    	String finalWhere = MPSQLDescriptions.AND(timeFilter, latlngFilter);
    	return finalWhere;
    }


    public static String getVfolderFilter(ArrayList<String> vfolderList){
    	String vfolderFilter = null;
    	// A null list or an empty list yields null, so no IN clause is produced.
    	if(vfolderList != null){
        	final String prefix = "(v_folder IN ('";
        	final String postfix = "'))";
        	final String div = "', '";
        	int count = 0;
        	for (String vfolderName :  vfolderList){
        		// quotes inside a folder name are doubled to stay inside the SQL literal
        		String escapedName = vfolderName == null ? null : vfolderName.replace("'", "''");
        		if (count==0){
        			vfolderFilter = prefix + escapedName;
        		}else{
        			vfolderFilter = vfolderFilter + div + escapedName;
        		}
        		count++;
        	}
        	if(count != 0){
        		vfolderFilter = vfolderFilter + postfix;
        	}else{
        		vfolderFilter = null;
        	}
    	}
    	return vfolderFilter;
    }

}
