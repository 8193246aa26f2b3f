/*
 * Turns one row of the location_map table, read through the content resolver, into a Collection
 * for that map and gives it a cover taken from the newest matching media file. queryMapCollection
 * finds the row by map_id and copies the name, the photo count and the stored where clause into
 * the Collection. loadCoverBundle then asks LocationCollectionRetriever for a files URI, selection
 * and arguments for that Collection and copies the first row of the sorted result into a Bundle.
 * The Collection's time is taken from that cover.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;

/**
 * Helper class for the HtcMediaManager location database table which stores information
 * on maps.
 *
 */
public class MapCacheDbHelper {
	/**
	 * Points at the location_map path that LocationCacheProvider registers, so queries here reach
	 * its Map table.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_map");

	private Context mContext;

	/**
	 * Requested as the projection; only map_name, photo_size and where_clause are read back, and
	 * map_id serves as the selection.
	 */
	private static final String[] mAllColumns = { "_id",
	    "map_id",
	    "map_name",
	    "where_clause",
	    "photo_size"
	};

	public MapCacheDbHelper(Context context) {
		mContext = context;
	}


	/**
	 * Query map collection info by map id
	 *
	 * @param value id of map
	 * @return Collection of map, or null if not found
	 */
	public Collection queryMapCollection(String value) {
		// Returns null when the cursor is null or has no rows. When several rows share the map_id,
		// only the first one is used.
		Cursor c = null;
		Collection collection = null;
		try {
			c = mContext.getContentResolver().query(
			    CONTENT_URI,
			    mAllColumns,
			    "map_id" + " = ?",
			    new String[] { value },
			    null
			    );
			if ((c == null) || (!c.moveToFirst())) {
				if (c != null) {
					c.close();
					// Setting c to null keeps the finally block from closing the cursor a second
					// time.
					c = null;
				}
			} else {
				collection = new Collection(
				    "collection_location_map",
				    value,
				    c.getString(c.getColumnIndex("map_name")));
                collection.setImageCount(c.getInt(c.getColumnIndex("photo_size")));
				collection.setSourceType(3);
				collection.setLevel(6);
                Bundle extra = new Bundle();
                // The where clause stored in the table is carried in the extras under
                // key_custom_files_where.
                extra.putString("key_custom_files_where", c.getString(c.getColumnIndex("where_clause")));
				collection.setBundleExtra(extra);
				Bundle cover = loadCoverBundle(collection);
				collection.setCover(cover);
				// The cover's DATE_MODIFIED entry holds milliseconds (see loadCoverBundle). A null
				// cover gives time 0, and so does an empty cover, because Bundle.getLong returns 0
				// for a missing key.
				collection.setTime(cover != null ? cover.getLong(MediaStore.MediaColumns.DATE_MODIFIED) : 0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return collection;
	}

	private Bundle loadCoverBundle(Collection coll) {
		Bundle bundle = null;
		// Newest first by date taken, with modified date, added date and path as tie-breakers;
		// only the first row is read, so that row becomes the cover.
		final String SORT_ORDER = Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.MediaColumns.DATE_MODIFIED + " DESC, "
		    + MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns.DATA + " DESC";

		// The files URI, selection and arguments all come from this Bundle, and the query below
		// uses them as given.
		Bundle whereBundle = LocationCollectionRetriever.getWhereParams(mContext, coll, 1023, null);
		Uri files_uri = (Uri) whereBundle.getParcelable("key_files_uri");
		String files_where = whereBundle.getString("key_files_where");
		String[] files_args = whereBundle.getStringArray("key_files_args");
		Cursor cs = mContext.getContentResolver().query(files_uri, new String[] { MediaStore.MediaColumns._ID, Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED,
		        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATA, "favorite",
		        "htc_type", MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.ORIENTATION,
		        MediaStore.MediaColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE }, files_where, files_args, SORT_ORDER);
		// A null cursor yields a null bundle, while a cursor with no rows yields an empty one.
		if (cs != null) {
			bundle = new Bundle();
			try {
				if (cs.moveToFirst()) {
					// DATE_TAKEN is in milliseconds, while DATE_MODIFIED and DATE_ADDED are in
					// seconds, hence the *1000 fallbacks: date_taken 0 and date_modified 1500 give
					// 1,500,000. The result is stored under the DATE_MODIFIED key.
					long datetaken = cs.getLong(cs.getColumnIndex(Images.ImageColumns.DATE_TAKEN));
					if (datetaken <= 0)
						datetaken = cs.getLong(cs.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000;
					if (datetaken <= 0)
						datetaken = cs.getLong(cs.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)) * 1000;
					bundle.putLong(MediaStore.MediaColumns._ID, cs.getLong(cs.getColumnIndex(MediaStore.MediaColumns._ID)));
					bundle.putLong(MediaStore.MediaColumns.DATE_MODIFIED, datetaken);
					bundle.putInt("favorite", cs.getInt(cs.getColumnIndex("favorite")));
					bundle.putInt("htc_type", cs.getInt(cs.getColumnIndex("htc_type")));
					bundle.putString(MediaStore.MediaColumns.DATA, cs.getString(cs.getColumnIndex(MediaStore.MediaColumns.DATA)));
					bundle.putLong(MediaStore.MediaColumns.SIZE, cs.getLong(cs.getColumnIndex(MediaStore.MediaColumns.SIZE)));
					bundle.putInt(MediaStore.Images.ImageColumns.ORIENTATION, cs.getInt(cs.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
					bundle.putString(MediaStore.MediaColumns.MIME_TYPE, cs.getString(cs.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
					bundle.putInt(MediaStore.Files.FileColumns.MEDIA_TYPE, cs.getInt(cs.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));
				}
			} finally {
				if (cs != null) {
					cs.close();
					cs = null;
				}
			}
		}
		return bundle;
	}

}
