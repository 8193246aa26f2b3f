/*
 * Builds a SQL where clause from the Albums rows whose filter column is non-zero. Regular bucket
 * rows become one bucket_id IN list, and multi-folder album types contribute their own filter
 * clauses; all of these are joined with OR. By default the clause is negated so that queries
 * exclude those albums, while passing false keeps it as a positive match.
 */
package com.htc.mediamanager.retriever;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.album.AlbumUtils;
import com.htc.mediamanager.retriever.album.MVPHelper;

import java.util.ArrayList;

public class HidedAlbumHelper {
	public static String getHidedAlbumFilter(Context context, boolean isNotHidedAlbum) {
		Cursor cursor = null;

		try {
			ContentResolver cr = context.getContentResolver();
			String where = "(filter is not 0)";
			cursor = cr.query(
					MediaCollectionProvider.Albums.getContentUri(),
					new String[] { "type", "bucket_id" }, where,
					null, null);

			ArrayList<String> hidedWhereArray = new ArrayList<String>();

			String bucketWhere = "(bucket_id IN (";
			int bucketCount = 0;
			// Rows of type collection_regular_bucket with a non-empty bucket_id are quoted into
			// one list; for example, buckets a and b give (bucket_id IN ('a', 'b')).
			while (cursor.moveToNext()) {
				String tType = cursor.getString(0);
				if (tType == null)
					continue;

				if (tType.equals("collection_regular_bucket")) {

					String tTag = cursor.getString(1);
					if (tTag != null && tTag.length() > 0) {
						if (bucketCount == 0)
							bucketWhere += "'" + tTag + "'";
						else
							bucketWhere += ", '" + tTag + "'";
						bucketCount++;
					}
					continue;
				}

				if (AlbumUtils.isMultiFolderAlbum(tType)) {
					String tWhereFilter = MVPHelper.getCollectionWhereFilter(
							context, tType);
					if (!TextUtils.isEmpty(tWhereFilter)) {
						hidedWhereArray.add(tWhereFilter);
					}
				}
			}

			bucketWhere += "))";
			// With no bucket rows the half-built IN clause is dropped, so it never reaches the OR.
			if (bucketCount == 0)
				bucketWhere = null;

			if (!TextUtils.isEmpty(bucketWhere)) {
				hidedWhereArray.add(bucketWhere);
			}

			// Null is returned when no row contributes a clause and also after any exception, so
			// null means no clause at all.
			String hidedWhere = null;
			if (hidedWhereArray != null && hidedWhereArray.size() > 0) {
				String[] arraysCondition = new String[hidedWhereArray.size()];
				hidedWhere = MPSQLDescriptions
						.OR(hidedWhereArray.toArray(arraysCondition));
			}

			if (!TextUtils.isEmpty(hidedWhere) && isNotHidedAlbum) {
				hidedWhere = "(NOT " + hidedWhere + ")";
			}

			return hidedWhere;

		} catch (Exception e) {
			LOG.E("HidedAlbumHelper",
					"[getHidedAlbumFilter] Exception = " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Defaults to the negated form.
	 */
	public static String getHidedAlbumFilter(Context context) {
		return getHidedAlbumFilter(context, true);
	}
}
