/*
 * Reads one map-view photo per cursor row using fixed column positions. projection() lists the
 * shared columns in enum order and then the subclass's extra columns, and the cursor must be
 * queried with exactly that array so that each index constant points at the right value.
 * queryGeoPhoto fills the shared fields first, then hands the same GeoPhoto to the subclass, which
 * reads its own columns and converts the raw media type. MMP_QUERY_HELPER is the one subclass
 * instance shown, and no helper here keeps per-call state, so a single instance can be reused for
 * every row.
 */
package com.htc.mediamanager.retriever.location.queryhelper;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.location.GeoPhoto;

import java.util.Arrays;

/**
 * Builds the map view projection and reads {@link GeoPhoto} items from a cursor.<br>
 * Subclasses supply the provider specific columns.
 */
public abstract class GeoPhotoQueryHelper {
	// tags for debugging
	private static final String TAG = GeoPhotoQueryHelper.class.getSimpleName();

	// MMP(MediaCollection Media Provider) query helper
	public static final GeoPhotoQueryHelper MMP_QUERY_HELPER = new MMPQueryHelper();
	
	/** Basic columns which are shared by every query helper; they come first in the projection. */
	enum BasicPhotoColumn { 
		/**
		 * Declaration order is the cursor index. Each constant's ordinal is both its slot in
		 * columnArray and its read index, so reordering constants stays consistent here, but
		 * adding or removing one shifts every subclass index that follows.
		 */
		PHOTO_ID("_id"),
		LATITUDE("latitude"),
		LONGITUDE("longitude"),
		FILE_PATH("_data"),
		MIME_TYPE("mime_type"), 
		FAVORITE("favorite"), 
		MEDIA_TYPE("media_type"), 
		HTC_TYPE("htc_type"),
		TITLE("title"),
		DISPLAY_NAME("_display_name"),
		WIDTH("width"),
		HEIGHT("height"),
		DURATION("duration");
		
		private final String mDbColumnName;
		
		BasicPhotoColumn(String dbName) {
			mDbColumnName = dbName;
		}
		
		@Override
		public String toString() {
			return mDbColumnName;
		}
		
		/**
		 * The ordinal can serve directly as the index because the basic columns start the
		 * projection at position 0.
		 */
		private int index() {
			return ordinal();
		}
		
		private static String[] columnArray() {
			String[] columns = new String[values().length];
			BasicPhotoColumn[] basicColumns = values();
			for (int i = 0; i < columns.length; ++i) {
				columns[i] = basicColumns[i].toString();
			}
			return columns;
		}
		/**
		 * These fields are set after all constants exist, so ordinal() is ready; PHOTO_ID_INDEX is
		 * 0 and DURATION_INDEX is 12.
		 */
		private static final int PHOTO_ID_INDEX = BasicPhotoColumn.PHOTO_ID.index();
		private static final int LATITUDE_INDEX = BasicPhotoColumn.LATITUDE.index();
		private static final int LONGITUDE_INDEX = BasicPhotoColumn.LONGITUDE.index();
		private static final int FILE_PATH_INDEX = BasicPhotoColumn.FILE_PATH.index();
		private static final int MIME_TYPE_INDEX = BasicPhotoColumn.MIME_TYPE.index();
		private static final int FAVORITE_INDEX = BasicPhotoColumn.FAVORITE.index();
		private static final int MEDIA_TYPE_INDEX = BasicPhotoColumn.MEDIA_TYPE.index();
		private static final int HTC_TYPE_INDEX = BasicPhotoColumn.HTC_TYPE.index();
		private static final int TITLE_INDEX = BasicPhotoColumn.TITLE.index();
		private static final int DISPLAY_NAME_INDEX = BasicPhotoColumn.DISPLAY_NAME.index();
		private static final int WIDTH_INDEX = BasicPhotoColumn.WIDTH.index();
		private static final int HEIGHT_INDEX = BasicPhotoColumn.HEIGHT.index();
		private static final int DURATION_INDEX = BasicPhotoColumn.DURATION.index();
	}
	
	/**
	 * Overrided this member to add extra projections
	 * @return the extra projection columns, appended after the basic columns
	 */
	abstract String[] extraProjection();
	
	/**
	 * @return the basic columns followed by the extra projection columns
	 */
	public String[] projection() {
		String[] common = BasicPhotoColumn.columnArray();
		String[] extra = extraProjection();
		// copyOf keeps the 13 basic names and pads the array to full length with nulls, which
		// arraycopy then overwrites. With the MMP helper's 6 extra names the result has 19
		// entries, and the extras sit at 13 to 18.
		String[] result = Arrays.copyOf(common, common.length + extra.length);
		System.arraycopy(extra, 0, result, common.length, extra.length);
		return result;
	}
	
	public GeoPhoto queryGeoPhoto(Context context, Cursor cursor) {
		// The cursor must already be on a row. The order of these two calls matters: the subclass
		// step may read fields set here, such as the file path the MMP helper uses to test folder
		// membership.
		GeoPhoto photo = queryCommonColumn(cursor);
		queryExtraFields(context, cursor, photo);
		return photo;
	}
	
	abstract int convertMediaType(int mediaType);
	
	private GeoPhoto queryCommonColumn(Cursor cursor) {
		double latitude = cursor.getDouble(BasicPhotoColumn.LATITUDE_INDEX);
		double longitude = cursor.getDouble(BasicPhotoColumn.LONGITUDE_INDEX);
		
		// Latitudes beyond plus or minus 80 only log a warning; the photo is still built and
		// returned.
		if (latitude > 80 || latitude < -80) {
			LOG.W(TAG, "oops, the geo photo can't showed on map view");
		}
		
		GeoPhoto photo = new GeoPhoto(latitude, longitude, cursor.getLong(BasicPhotoColumn.PHOTO_ID_INDEX));
		photo.setFilePath(cursor.getString(BasicPhotoColumn.FILE_PATH_INDEX));
		photo.setHtcType(cursor.getInt(BasicPhotoColumn.HTC_TYPE_INDEX));
		photo.setMimeType(cursor.getString(BasicPhotoColumn.MIME_TYPE_INDEX));
		photo.setFavorite(cursor.getInt(BasicPhotoColumn.FAVORITE_INDEX));
		photo.setTitleAndDisplayName(cursor.getString(BasicPhotoColumn.TITLE_INDEX), cursor.getString(BasicPhotoColumn.DISPLAY_NAME_INDEX));
		photo.setWidthAndHeight(cursor.getInt(BasicPhotoColumn.WIDTH_INDEX), cursor.getInt(BasicPhotoColumn.HEIGHT_INDEX));
		photo.setDuration(cursor.getLong(BasicPhotoColumn.DURATION_INDEX));

		// The provider's raw media type goes through the subclass mapping before it is stored, so
		// GeoPhoto holds the mapped value, not the raw one.
		int mediaType = cursor.getInt(BasicPhotoColumn.MEDIA_TYPE_INDEX);
		photo.setMediaType(convertMediaType(mediaType));
		
		return photo;
	}
	
	abstract void queryExtraFields(Context context, Cursor cursor, GeoPhoto photo);
}
