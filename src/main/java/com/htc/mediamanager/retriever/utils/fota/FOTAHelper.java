/*
 * Migrates old group records into per-file album links. doFotaFromSense55 reads the group records
 * that have a group id, name and subset. Each record with a non-empty subset is converted when its
 * id and name are non-empty and deleted otherwise; afterwards v_folder is cleared on every file
 * row. Conversion stamps c_album with the group id on files whose v_folder appears in the subset,
 * so it must run before the clear. Group table access is left to subclasses through three abstract
 * methods, while file rows go through the shared content resolver and mUri.
 */
package com.htc.mediamanager.retriever.utils.fota;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.LOG;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;

public abstract class FOTAHelper {

	/**
	 * Used for the file updates here and, through getMyContentResolver, by subclasses.
	 */
	private ContentResolver 	mContentResolver 	= null;
	/**
	 * File table that is read and updated; the constructor swaps it for the platform MediaStore
	 * external files URI when updateMP is true.
	 */
	private Uri					mUri				= MediaManagerStore.Files.EXTERNAL_CONTENT_URI;


	FOTAHelper(Context context, boolean updateMP) {
		mContentResolver = context.getContentResolver();
		if (updateMP) {
			mUri = MediaStore.Files.getContentUri("external");
		}
	}
	
	public void doFotaFromSense55() {
		if (LOG.isDebug()) {
			dumpMMP();
		}
		
		// Records with a subset are converted when they have a group id and a name, otherwise removed.
		ArrayList<OldGroupTableData> all_list = getOldGroupTableData();
		ArrayList<OldGroupTableData> convert_list = new ArrayList<OldGroupTableData>();
		ArrayList<OldGroupTableData> remove_list = new ArrayList<OldGroupTableData>();
		if (null != all_list) {
			for (OldGroupTableData data : all_list) {
				// Records with a null or empty subset go into neither list and are left untouched.
				if (data != null && data.mSubsetString != null && data.mSubsetString.length() > 0) {
					boolean bCase1 = data.mGroupId != null && data.mGroupId.length() > 0 && 
								data.mName != null && data.mName.length() > 0;
					
					if (bCase1) {
						convert_list.add(data);
					} else {
						remove_list.add(data);
					}
				}
			}
		}
		
		doConvert(convert_list);
		doRemove(remove_list);
		// Sets v_folder to null on every row that still has a value, including rows that no group
		// referred to.
		doClearVfolder();
		
		if (LOG.isDebug()) {
			printGroupTable();
		}
	}
	
	/**
	 * Logs group_id, name, subset and filter of every group record after migration.
	 */
	private void printGroupTable() {
		Cursor c = null;
		try {
			c = queryFromMCP_Group(null, null);
			
			String tag = "[printGroupTable] ";
			String p = "FOTAHelper";
			LOG.V(p, tag + "+++++++++++++++++++++++++++++++++++");
			while (c.moveToNext()) {
				String groupId = c.getString(c.getColumnIndex("group_id"));
				String name = c.getString(c.getColumnIndex("name"));
				String subset = c.getString(c.getColumnIndex("subset"));
				int filter = c.getInt(c.getColumnIndex("filter"));
				
				String info = groupId + ",    " + name + ",    " + subset + ",    " + filter;
				LOG.V(p, info);
			}
			LOG.V(p, tag + "------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
	}
	
	/**
	 * Clearing goes through mUri, so it touches the same table that doConvert updated.
	 */
	private void doClearVfolder() {
		ContentResolver cr = getMyContentResolver();
		if (null != cr) {
			ContentValues cv = new ContentValues();
			cv.putNull("v_folder");
			String where = "v_folder is not null";
			cr.update(mUri, cv, where, null);
		} else {
			LOG.W("FOTAHelper", "[doClearVfolder] ContentResolver is null");
		}
	}
	
	/**
	 * For each record, builds an IN clause with one placeholder per subset entry; subsets A and B
	 * give (v_folder in (?, ?)) with args A and B.
	 */
	private void doConvert(ArrayList<OldGroupTableData> data_list) {
		if (null != data_list) {
			for (OldGroupTableData data : data_list) {
				if (null != data) {
					final String RIGHT_BRACKET = ")";
					final String COLUMN_IN_FORMAT = "(v_folder in ";
					String where = null;
					ArrayList<String> whereArgs = new ArrayList<String>();
					if (null != data.mSubsetList) {
						for (String subset : data.mSubsetList) {
							if (null == where ) {
								where = COLUMN_IN_FORMAT + "(?";
							} else {
								where += ", ?";
							}
							whereArgs.add(subset);
						}
					}
					
					// where stays null when the record has no usable subset entry, as with subset
					// ";;", and such a record is deleted instead of converted.
					if (null != where) {
						where += (RIGHT_BRACKET + RIGHT_BRACKET);
						ContentValues cv = new ContentValues();
						cv.put("c_album", data.mGroupId);
						int update_count = getMyContentResolver().update(mUri, cv, where,
								whereArgs.toArray(new String[whereArgs.size()]));
						
						String tag = "[doConvert] ";
						LOG.V("FOTAHelper", tag + "where = " + where + ", fill up c_album = " + data.mGroupId + ", success count = " + update_count);
						
						cv = new ContentValues();
						// Clearing subset and resetting filter to 0 marks the record as migrated,
						// since getOldGroupTableData skips records whose subset is null.
						cv.putNull("subset");
						cv.put("filter", 0);
						int update_mcp_count = 0;
						update_mcp_count = updateToMCP_Group(cv, 
								"group_id is ?", new String[] {data.mGroupId});
					
					
						LOG.V("FOTAHelper", "[doConvert] update MCP record: group_id = " + data.mGroupId + ", success = " + update_mcp_count);
					} else {
						int delete_mcp_count = 0;
						delete_mcp_count = deleteFromMCP_Group(
								"group_id is ?", new String[] {data.mGroupId});
						LOG.V("FOTAHelper", "[doConvert] delete MCP record: group_id = " + data.mGroupId + ", success = " + delete_mcp_count);
					}
				}
			}
		}
	}
	
	/**
	 * Deletes group records that had a subset but an empty id or name; a record whose group id is
	 * empty cannot be matched and stays in place.
	 */
	private void doRemove(ArrayList<OldGroupTableData> data_list) {
		if (null != data_list) {
			for (OldGroupTableData data : data_list) {
				if (null != data && null != data.mGroupId && data.mGroupId.length() > 0) {
					int delete_count = 0;
					delete_count = deleteFromMCP_Group(
							"group_id is ?", new String[] {data.mGroupId});
					
					LOG.V("FOTAHelper", "[doRemove] delete record: group_id is" + data.mGroupId + ", success = " + delete_count);
				}
			}
		}
	}
	
	/**
	 * Logs _data, v_folder and c_album of the media_type 1 or 3 rows before migration.
	 */
	private void dumpMMP() {
		
		String where = MPSQLDescriptions.OR("(media_type=1)", "(media_type=3)");
		
		final ContentResolver cr = getMyContentResolver();
		String[] proj = {"_data", "v_folder", "c_album"};
		
		Cursor c = null;
		try {
			c = cr.query(mUri, proj, where, null, null);
			
			String tag = "[dumpMMP] ";
			String p = "FOTAHelper";
			LOG.V(p, tag + "+++++++++++++++++++++++++++++++++++");
			while (c.moveToNext()) {
				String data = c.getString(0);
				String v_folder = c.getString(1);
				String c_album = c.getString(2);
				String info = data + "\t\t" + v_folder + "\t\t" + c_album;
				LOG.V(p, info);
			}
			
			LOG.V(p, tag + "-----------------------------------");
		} catch (Exception e) {
			LOG.W("FOTAHelper", "[dumpMMP] exception is " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
	}
	
	
	
	/**
	 * Reads every group record and keeps those whose group_id, name and subset are all non-null,
	 * splitting each subset through OldGroupTableData. Returns null rather than an empty list when
	 * no record qualifies.
	 */
	private ArrayList<OldGroupTableData> getOldGroupTableData() {
		Cursor c = null;
		ArrayList<OldGroupTableData> data_list = null;
		try {
			c = queryFromMCP_Group(null, null);
			
			while(c.moveToNext()) {
				String groupId = c.getString(c.getColumnIndex("group_id"));
				String name = c.getString(c.getColumnIndex("name"));
				String subset = c.getString(c.getColumnIndex("subset"));
				int filter = c.getInt(c.getColumnIndex("filter"));
				String p = "FOTAHelper";
				LOG.V(p, "[getOldGroupTableData] query: groupId = " + groupId + ", name = " + name + ", subset = " + subset + ", filter = " + filter);
				if (null != groupId && null != name && null != subset) {
					if (null == data_list) {
						data_list = new ArrayList<OldGroupTableData>();
					}
					data_list.add(new OldGroupTableData(groupId, subset, name, filter));
				}
			}
		} catch (Exception e) {
			LOG.W("FOTAHelper", "[getOldGroupTableData] exception is " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		
		if (LOG.isDebug()) {
			if (null != data_list) {
				String p = "FOTAHelper";
				String tag = "[getOldGroupTableData] ";
				LOG.V(p, tag + "+++++++++++++++++++++++++++++++++++");
				
				for (OldGroupTableData data : data_list) {
					StringBuilder sBuilder = new StringBuilder("groupd id: " + data.mGroupId);
					sBuilder.append("\n       subset = " + data.mSubsetString);
					sBuilder.append("\n       name = " + data.mName);
					sBuilder.append("\n       filter = " + data.mFilter);
					
					LOG.V(p, sBuilder.toString());
				}
				
				LOG.V(p, tag + "-----------------------------------");
			}
		}
		
		return data_list;
	}

	/**
	 * Gives subclasses the resolver captured in the constructor.
	 */
	protected ContentResolver getMyContentResolver() {
		return mContentResolver;
	}

	/**
	 * Called here with null where and args to read every group record.
	 */
	protected abstract Cursor queryFromMCP_Group(String where, String[] whereArgs);
	
	/**
	 * Called with "group_id is ?" and one group id; the returned count is only logged.
	 */
	protected abstract int updateToMCP_Group(ContentValues values, String where, String[] whereArgs);
	
	/**
	 * Called with "group_id is ?" and one group id; the returned count is only logged.
	 */
	protected abstract int deleteFromMCP_Group(String where, String[] whereArgs);
	
}
