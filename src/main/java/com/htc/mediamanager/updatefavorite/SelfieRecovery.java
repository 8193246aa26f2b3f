/*
 * Tags selfie series files in the media provider through htc_type bits. It finds cover images
 * under a root whose htc_type is NULL or lacks bit 4096, and for each cover queries every numbered
 * shot of the same series plus the cover itself. Every file found gets bit 0x800, and the cover
 * also gets bit 0x1000 (4096), so the same cover no longer matches on a later run. All rows are
 * collected first, then written as updates in batches of 100.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;

public class SelfieRecovery {

	public static void doSelfieDatabaseUpdate(Context context,
			String rootScanSrting) {

		try {
			ContentResolver cr = context.getContentResolver();
			Cursor cur_selfies = null;
			Cursor cur_addition = null;

			class selfie_data {
				String _data;
				public long _id;
				public long htc_type;
			}
			ArrayList<selfie_data> selfie_list = new ArrayList<selfie_data>();

			Uri filesUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
			String[] attrType = new String[] {
					"_id",
					"_data",
					"htc_type" };
			// GLOB is case-sensitive, so the extension is matched with character classes; the
			// pattern accepts names such as IMAG0001_SELFIE001_COVER.jpg in any subfolder of the
			// root.
			String where_selfie_addition = "(htc_type IS null OR htc_type & 4096 IS 0)";
			where_selfie_addition += " AND _data GLOB ?";

			try {
				cur_selfies = cr.query(filesUri, attrType,
						where_selfie_addition, new String[] { rootScanSrting
								+ "*/IMAG[0-9][0-9][0-9][0-9]*_SELFIE[0-9][0-9][0-9]_COVER.[Jj][Pp][Gg]" }, null);
				if (cur_selfies != null && cur_selfies.getCount() > 0) {
					while (cur_selfies.moveToNext()) {

						String str_data_top = cur_selfies.getString(1);
						// all shots of the same selfie series plus the cover itself
						where_selfie_addition = "_data GLOB ? OR _data IS ?";
						// The series prefix drops the three digits and underscore before "COVER":
						// "…/IMAG0001_SELFIE001_COVER.jpg" becomes "…/IMAG0001_SELFIE", so the
						// pattern matches "…/IMAG0001_SELFIE001.jpg", "…/IMAG0001_SELFIE002.jpg"
						// and so on, while the "IS ?" term adds the cover row.
						cur_addition = cr.query(filesUri, attrType,
								where_selfie_addition, new String[] {
										str_data_top.substring(0, str_data_top
												.indexOf("COVER") - 4)
												+ "[0-9][0-9][0-9].[Jj][Pp][Gg]",
										str_data_top }, null);
						if (cur_addition != null && cur_addition.getCount() > 0) {
							while (cur_addition.moveToNext()) {
								selfie_data selfie = new selfie_data();
								selfie._id = cur_addition.getLong(0);
								selfie._data = cur_addition.getString(1);
								selfie.htc_type = cur_addition.getLong(2)
										| 0x800L;
								// Only the cover row gets the 0x1000 bit on top of the 0x800 bit
								// that every row in the series gets.
								if (selfie._data.equals(str_data_top)) {
									selfie.htc_type = selfie.htc_type
											| 0x1000L;
								}
								selfie_list.add(selfie);
							}
						}
						// Each per-cover cursor is closed before the next cover's query; the
						// finally below covers a failure that happens in the middle of a cover.
						if (cur_addition != null) {
							cur_addition.close();
							cur_addition = null;
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cur_selfies != null) {
					cur_selfies.close();
				}
				if (cur_addition != null) {
					cur_addition.close();
				}
			}

			if (selfie_list != null && selfie_list.size() > 0) {
				ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();

				for (int i = 0; i < selfie_list.size(); i++) {
					where_selfie_addition = "_id IS " + selfie_list.get(i)._id;

					ContentValues cv = new ContentValues();
					cv.put("htc_type",
							selfie_list.get(i).htc_type);

					updateOperations
					.add(ContentProviderOperation
							.newUpdate(filesUri)
							.withSelection(where_selfie_addition,
									null).withValues(cv).build());
					// Flushes every 100 operations into a fresh list, so a failed batch is dropped
					// and the loop carries on; for example, 250 updates go out as 100, 100 and
					// then 50.
					if (updateOperations.size() >= 100) {
						try {
							cr.applyBatch("mediamanager",
									updateOperations);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							updateOperations = new ArrayList<ContentProviderOperation>();
						}
					}
				}
				if (updateOperations.size() > 0) {
					try {
						cr.applyBatch("mediamanager",
								updateOperations);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception ex) {
			// Any failure outside the inner handlers, including a null context, ends the update
			// without rethrowing.
			ex.printStackTrace();
		}
	}
}
