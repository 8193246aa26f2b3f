/*
 * Helpers used by the media provider code. They copy whitelisted columns between ContentValues,
 * read one cursor column into a long array and rewrite content URIs between the mediamanager and
 * media authorities. They also send id lists to a ContentResolver as "_id IN (...)" updates or
 * deletes, in batches of at most 100, and start MMPScanService with a scan request.
 * triggerMMPUpate and upateMP both go through triggerUpdate, which calls update once per batch;
 * bulkDeleteHelper has the same shape but calls delete. All fields are static constants, so calls
 * share no mutable state.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMPUtils {

	/**
	 * URI under the mediamanager authority; the MP_ constants point at the platform MediaStore
	 * external tables and the MY_ constants at the matching MediaManagerStore tables.
	 */
	public static final Uri MMP_MEDIA_URI = Uri.parse("content://mediamanager/media");
	public static final Uri MP_FILE_URI = MediaStore.Files.getContentUri("external");
    public static final Uri MP_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri MP_VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri MY_FILE_URI = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
    public static final Uri MY_IMAGE_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
    public static final Uri MY_VIDEO_URI = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;

    /**
     * Matches names with IMAG, four digits, an optional parenthesised number, _SELFIE, three
     * digits, optional word characters and a jpg extension in any letter case; the dot before the
     * extension is unescaped, so it accepts any character there.
     */
    private static final Pattern sSelFiePattern = Pattern.compile("[a-zA-Z0-9_\\/]*IMAG[0-9][0-9][0-9][0-9](\\([0-9]+\\))?_SELFIE[0-9][0-9][0-9][a-zA-Z0-9_]*.[Jj][Pp][Gg]");

    /***
    *	seperate from inputValues to outputValues based on whitelist
    *	
    *	@param	inputValues			fill from application provider
    *	@param	outputValues		output value will be generated from this function
    *	@param	whitelistColumns	whitelist columns for MP or MMP
    *   @param  typeColumns			Column data type for each whitelistColumns entry
    *	@param	toMP				update MMP or MP
    *	@return	whether updated or not
    **/
	public static boolean seperateContentValues(final ContentValues inputValues, ContentValues outputValues, final String[] whitelistColumns,
        final MMPConstants.COLUMN_TYPE typeColumns[],final boolean toMP) {
		
		// Returns false only when the input, output or whitelist is null; typeColumns is indexed
		// in step with whitelistColumns, so it must be at least as long.
		if(inputValues == null || whitelistColumns == null || outputValues == null)
			return false;
		// For each whitelisted key present in inputValues, the value is converted to its declared
		// type, copied, and then removed from inputValues so the caller's leftovers exclude it.
		// Example: whitelist {"title"} as TEXT, input {title: 5, _data: x} gives output {title:
		// "5"} and leaves input {_data: x}.
		for(int i = 0;i < whitelistColumns.length;i++){
			final String col = whitelistColumns[i];
            if (inputValues.containsKey(col)) {
                Object obj = inputValues.get(col);
                // A key present with a null value is copied as an explicit null, so the target
                // column gets cleared rather than skipped.
                if (obj == null) {
                    outputValues.putNull(col);
                } else {
                    if (typeColumns[i] == MMPConstants.COLUMN_TYPE.TYPE_TEXT) {
                        outputValues.put(col, inputValues.getAsString(col));
                    } else if (typeColumns[i] == MMPConstants.COLUMN_TYPE.TYPE_INTEGER) {
                        outputValues.put(col, inputValues.getAsInteger(col));
                    } else if (typeColumns[i] == MMPConstants.COLUMN_TYPE.TYPE_LONG) {
                        outputValues.put(col, inputValues.getAsLong(col));
                    } else{
                        // A type outside the three handled ones leaves the column out of
                        // outputValues, yet the code below still removes it from inputValues.
                        LOG.D("MMPUtils", "[MMP_WARNING][seperateContentValues] Should not be here!");
                    }
                }

                // With toMP true, favorite and htc_type are copied to outputValues but kept in
                // inputValues, so both destinations receive them.
                if (toMP) {
                    if (col.equals("favorite") || col.equals("htc_type")) {
                        //Need to update mp table still, e.g., if favorite column we update to MMP first
                        //Then remove value from input field, so do not update mp column
                        continue;
                    }
                }
                inputValues.remove(col);
            }
		}

		// True is returned even when no whitelisted column was present.
		return true;
	}
	
	/**
	 * Reads column idx from every row into an array sized by getCount(). A null or empty cursor
	 * yields null, not an empty array. The cursor is left positioned after the last row.
	 */
	public static  long[] cursorToLongArray(Cursor c, final int idx) {
		long[] keys = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			final int sz = c.getCount();
			keys = new long[sz];
			int cnt = 0;
			do {
				keys[cnt++] = c.getLong(idx);
			} while (c.moveToNext());
			if(cnt != sz){
				LOG.D("MMP_WARNING", "Cursor length not equals to getCount()");
			}
		}
		return keys;
	}

    /**
     * Sends empty ContentValues with the TriggerMMPUpdate=1 query parameter to the
     * MediaManagerStore files URI for the given ids, and returns the summed row counts the
     * provider reports.
     */
    public static int triggerMMPUpate(final ContentResolver cr, final long[] ids) {
        return triggerUpdate(cr, MY_FILE_URI.buildUpon().appendQueryParameter("TriggerMMPUpdate", "1").build(), new ContentValues(), ids);
    }

    public static int upateMP(final ContentResolver cr, final Uri uri, final ContentValues values, final long[] ids) {
        return triggerUpdate(cr, uri, values, ids);
    }

    /**
     * Builds a "?,?,..." placeholder string and matching string arguments; whenever 100 ids
     * accumulate it sends that batch and resets both buffers. Example: 250 ids go out as 100, 100
     * and 50. An empty array sends nothing and returns 0; a null array throws.
     */
    private static int triggerUpdate(final ContentResolver cr, final Uri uri, final ContentValues values, final long[] ids) {
        int count = 0;
        int bulkDeleteSize = 100;
        StringBuilder str = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>(bulkDeleteSize);
        for (long id : ids) {
            if (str.length() != 0) {
                str.append(",");
            }
            str.append("?");
            args.add(id+"");
            if (args.size() >= bulkDeleteSize) {
                    count += update(cr, uri, values, str, args);
                    str.setLength(0);
                    args.clear();
            }
        }
        // Flushes the final partial batch; update skips it when it is empty, as when the id count
        // is an exact multiple of 100.
        count += update(cr, uri, values, str, args);
        str.setLength(0);
        args.clear();
        LOG.I("MMPUtils", "[Batch] update: " + uri + " : " + count);
        return count;
    }

    /**
     * str and args must stay in step, one "?" per argument. With zero arguments it returns 0
     * without calling the resolver, so "_id IN ()" is never sent.
     */
    private static int update(final ContentResolver cr, final Uri uri, final ContentValues values, final StringBuilder str, final ArrayList<String> args) {
        final int size = args.size();
        int ret = 0;
        if (size > 0) {
            String strs[] = new String[size];
            String[] selectionArgs = args.toArray(strs);
            ret = cr.update(uri, values, "_id IN ("+str.toString()+")", selectionArgs);
        }
        return ret;
    }

	/***
	*	delete all records in MMP which exist in MP but not make sense in MMP
	*	
	*	@param	this function will call bulkDeleteHelper with default bProcessCloudContent = true
	**/
    public static int bulkDeleteHelper(final Context context, final ContentResolver cr, final Uri uri, final long[] ids) {
        // Delegates with bProcessCloudContent set to true.
        return bulkDeleteHelper(context, cr, uri, ids, true);
    }

	/***
	*	delete the records with the given ids from uri, in batches of 100
	**/
    public static int bulkDeleteHelper(final Context context, final ContentResolver cr, final Uri uri, final long[] ids, boolean bProcessCloudContent) 
	{
        // Uses the same batching as triggerUpdate but issues deletes, and returns the total rows
        // deleted across all batches.
        int count = 0;
        int bulkDeleteSize = 100;
        StringBuilder str = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>(bulkDeleteSize);
        for (long id : ids) {
            if (str.length() != 0) {
                str.append(",");
            }
            str.append("?");
            args.add(id+"");
            if (args.size() >= bulkDeleteSize) {
            		{
	                    count += delete(cr, uri, str, args);
	                    str.setLength(0);
	                    args.clear();
            		}
            }
        }
        count += delete(cr, uri, str, args);
        str.setLength(0);
        args.clear();
        LOG.I("MMPUtils", "MMP delete: " + count);
        return count;
    }
	
    /**
     * Issues one delete per batch; an empty batch returns 0 without calling the resolver.
     */
    private static int delete(final ContentResolver cr, final Uri uri, final StringBuilder str, final ArrayList<String> args) {
        final int size = args.size();
        int ret = 0;
        if (size > 0) {
            String strs[] = new String[size];
            String[] selectionArgs = args.toArray(strs);
            ret = cr.delete(uri, "_id IN ("+str.toString()+")", selectionArgs);
        }
        return ret;
    }

    /**
     * Unboxes each element in order; a null array or a null element throws NullPointerException.
     */
    public static long[] LongArraytoPrimitives(Long[] objects) {
		long[] primitives = new long[objects.length];
		for(int i=0; i < objects.length; i++) {
			primitives[i] = objects[i];
		}

		return primitives;
	}

    public static Uri convertURI_MMPtoMP(final Uri uri) {
        return Uri.parse(convertString_MMPtoMP(uri.toString()));
    }

    public static String convertString_MMPtoMP(final String string) {
        return string.replace("content://mediamanager/", "content://");
    }

    public static Uri convertURI_MPtoMMP(final Uri uri) {
        return Uri.parse(convertString_MPtoMMP(uri.toString()));
    }

    public static String convertString_MPtoMMP(final String string) {
        return string.replace("content://media/", "content://mediamanager/media/");
    }

    /**
     * Returns -1 instead of throwing when the last path segment is not a number or the URI cannot
     * be parsed for an id.
     */
    public static long parseId(final Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Closes only a non-null cursor that is still open, and swallows any exception that close
     * throws.
     */
    public static void close(Cursor cursor) {
        try {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Picks one request. A positive id asks MMPScanService to sync that item; otherwise a non-null
     * category asks for that category; with neither, a full launch scan is requested. Example: id
     * 0 with category "image" gives a category scan.
     */
    static void requestScan(Context context, String category, Long id) {
        Bundle b = new Bundle();
        if (id != null && id > 0) {
            b.putString("action", "com.htc.mediamanager.MMPChange");
            b.putLong("MP_Sync_ID", id);
            LOG.D("MMPUtils", "[requestScan] Scan ID: "+id);
        } else if (category != null) {
            b.putString("action", "com.htc.mediamanager.MMPChange");
            b.putString("MP_Sync_Category", category);
            LOG.D("MMPUtils", "[requestScan] Scan Category: "+category);
        } else {
            b.putString("action", "com.htc.mediamanager.MMPLaunch");
            LOG.D("MMPUtils", "[requestScan] full scan");
        }
        context.startService(new Intent(context, MMPScanService.class).putExtras(b));
    }

    static void requestStop(Context context) {

    }

    static void requestResume(Context context) {

    }
	
	/**
	 * Uses find, so the pattern may match anywhere inside the name rather than the whole string;
	 * null returns false.
	 */
	public static boolean isSelFieFile(String szName) {
        boolean bRet = false;
		if (szName != null) {
            Matcher m = sSelFiePattern.matcher(szName);
            if (m.find()) {
				LOG.D("MMPUtils", "[IsSelFieFile] match selfie file name pattern "+szName);
                bRet = true;
            }
        }
		return bRet;
	}

    /**
     * Copies the cursor's current row into values, keyed by column name. Blob columns are detected
     * only on windowed cursors. Latitude and longitude are read as doubles and keep null. Every
     * other column is read as a string, so numbers arrive as text.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        AbstractWindowedCursor mWindowedCursor = cursor instanceof AbstractWindowedCursor
            ? (AbstractWindowedCursor) cursor
            : null;
        String[] columns = cursor.getColumnNames();
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            if (mWindowedCursor != null && mWindowedCursor.isBlob(i)) {
                values.put(columns[i], cursor.getBlob(i));
            } else if (columns[i].equals("latitude") ||
                columns[i].equals("longitude")) {
                values.put(columns[i], cursor.isNull(i) ? null : cursor.getDouble(i));
            } else {
                values.put(columns[i], cursor.getString(i));
            }
        }
    }
}
