/*
 * Backs the group-table operations of FOTAHelper with the content resolver and the Groups URI of
 * MediaCollectionProvider, passing the selection and its arguments through unchanged.
 */
package com.htc.mediamanager.retriever.utils.fota;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.lib1.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

public class FOTAHelper_provider extends FOTAHelper {
	
	public FOTAHelper_provider(Context context, boolean updateMP) {
		super(context, updateMP);
	}

	@Override
	protected Cursor queryFromMCP_Group(String where, String[] selectionArgs) {
		// Stays null when no resolver is available.
		Cursor c = null;
		ContentResolver cr = getMyContentResolver();
		if (null != cr) {
			c = cr.query(MediaCollectionProvider.Groups.getContentUri(), null, where, selectionArgs, null);
		} else {
			LOG.W("FOTAHelper_provider", "[updateToMCP_Group]  mDatabase = null");
		}
		return c;
	}

	@Override
	protected int updateToMCP_Group(ContentValues values, String where, String[] selectionArgs) {
		// Zero is returned when no resolver is available, the same result as matching no rows.
		int update_count = 0;
		ContentResolver cr = getMyContentResolver();
		if (null != cr) {
			update_count = cr.update(MediaCollectionProvider.Groups.getContentUri(), values, where, selectionArgs);
		} else {
			LOG.W("FOTAHelper_provider", "[updateToMCP_Group]  mDatabase = null");
		}
		
		return update_count;
	}

	@Override
	protected int deleteFromMCP_Group(String where, String[] selectionArgs) {
		// Zero is returned when no resolver is available, the same result as matching no rows.
		int delete_count = 0;
		ContentResolver cr = getMyContentResolver();
		if (null != cr) {
			delete_count = cr.delete(MediaCollectionProvider.Groups.getContentUri(), where, selectionArgs);
		} else {
			LOG.W("FOTAHelper_provider", "[deleteFromMCP_Group]  mDatabase = null");
		}
		return delete_count;
	}

}
