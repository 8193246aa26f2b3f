/*
 * Supplies the MMP provider's date, orientation and size columns after the shared ones and decides
 * which timestamp a photo is dated by. A positive user-set date wins. Otherwise, photos in the All
 * Download virtual folder are dated by modified time and then added time, and all other photos by
 * taken time, then modified, then added. The raw taken, modified and added values are also stored
 * unchanged through setPhotoDbTime.
 */
package com.htc.mediamanager.retriever.location.queryhelper;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.retriever.location.GeoPhoto;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

class MMPQueryHelper extends GeoPhotoQueryHelper {
	private static enum MMPOnlyColumn {
		TAKEN_DATE("datetaken"),
		MODIFIED_DATE("date_modified"), 
		ADDED_DATE("date_added"), 
		DATE_USER("date_user"),
		ORIENTATION("orientation"),
		FILE_SIZE("_size");
		
		private final String mDbColumnName;
		
		MMPOnlyColumn(String dbName) {
			mDbColumnName = dbName;
		}
		
		@Override
		public String toString() {
			return mDbColumnName;
		}
		
		// extra columns follow the basic columns in the projection
		private int index() {
			// With 13 basic columns, TAKEN_DATE reads index 13 and FILE_SIZE reads index 18. The
			// offset follows the size of BasicPhotoColumn automatically.
			return ordinal() + BasicPhotoColumn.values().length;
		}
		
		static String[] columnArray() {
			String[] columns = new String[values().length];
			MMPOnlyColumn[] extraColumns = values();
			for (int i = 0; i < columns.length; ++i) {
				columns[i] = extraColumns[i].toString();
			}
			return columns;
		}
		
		private static final int TAKEN_DATE_INDEX = MMPOnlyColumn.TAKEN_DATE.index();
		private static final int MODIFIED_DATE_INDEX = MMPOnlyColumn.MODIFIED_DATE.index();
		private static final int ADDED_DATE_INDEX = MMPOnlyColumn.ADDED_DATE.index();
		private static final int DATE_USER_INDEX = MMPOnlyColumn.DATE_USER.index();
		private static final int ORIENTATION_INDEX = MMPOnlyColumn.ORIENTATION.index();
		private static final int FILE_SIZE_INDEX = MMPOnlyColumn.FILE_SIZE.index();
	}

	@Override
	String[] extraProjection() {
		return MMPOnlyColumn.columnArray();
	}

	@Override
	void queryExtraFields(Context context, Cursor cursor, GeoPhoto photo) {
		long takenDate = cursor.getLong(MMPOnlyColumn.TAKEN_DATE_INDEX);
		long modifiedDate = cursor.getLong(MMPOnlyColumn.MODIFIED_DATE_INDEX);
		long addedDate = cursor.getLong(MMPOnlyColumn.ADDED_DATE_INDEX);
		long dateUser = cursor.getLong(MMPOnlyColumn.DATE_USER_INDEX);
		photo.setFileSize(cursor.getLong(MMPOnlyColumn.FILE_SIZE_INDEX));
		photo.setOrientation(cursor.getInt(MMPOnlyColumn.ORIENTATION_INDEX));
		photo.setDateUser(dateUser);
		photo.setPhotoDbTime(takenDate, modifiedDate, addedDate);
		// Only a positive user date overrides; zero or a negative value falls through to the
		// provider dates.
		if (dateUser > 0) {
			photo.setPhotoTime(dateUser);
		} else {
			// Relies on the file path that the base class already set from the shared columns.
			boolean isAllDownload = DeviceStorageManagerEx.isFileInVirtualFolder(context, photo.getFilePath(), DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
			if (isAllDownload) {
				photo.setPhotoTime(queryPhotoTimeInAllDownload(takenDate, modifiedDate, addedDate));
			} else {
				photo.setPhotoTime(queryPhotoTime(takenDate, modifiedDate, addedDate));
			}
		}
		
		
	}
	
	/**
	 * The tests use != 0, so even a negative modified time wins. The modified and added values are
	 * multiplied by 1000 to match the millisecond taken time, so a modified value of 1,500,000
	 * gives 1,500,000,000. When both are zero, the taken time is returned as is.
	 */
	private long queryPhotoTimeInAllDownload(long takenTime, long modifiedTime, long addedTime) {
		long rst = takenTime;
		
		if (modifiedTime!=0) {
			rst = modifiedTime * 1000;
		} else if (addedTime!=0) {  // don't believe any taken time when it have a modified time
			rst = addedTime* 1000;
		}
		
		return rst;
	}
	
	private long queryPhotoTime(long takenTime, long modifiedTime, long addedTime) {
		long photoTime = takenTime;
		// Taken time counts only when positive. If the modified time is also not positive, the
		// added time times 1000 is returned, even when that result is 0 or negative.
		if (photoTime <= 0) {
			if (modifiedTime > 0) {
				photoTime = modifiedTime * 1000;
			} else {
				photoTime = addedTime * 1000;
			}
		}
		return photoTime;
	}

	// raw media type 3 is video; 16 and 1 are the video and image types used by GeoPhoto
	@Override
	int convertMediaType(int mediaType) {
		// Every raw value other than 3 maps to 1.
		return mediaType == 3 ? 16 : 1;
	}
}
