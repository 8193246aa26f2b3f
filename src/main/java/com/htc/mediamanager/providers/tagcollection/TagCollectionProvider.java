/*
 * Exposes three SQLite tables held by TagInfoDBHelper through content-provider style query,
 * insert, bulkInsert, delete and update calls. Every call first maps the Uri to a table through
 * the shared static UriMatcher, then opens the writable database from the helper built in
 * onCreate, so onCreate must run before any other method. Writes end with notifyChange on the
 * caller's Uri, and query cursors register for that same Uri, so open cursors hear about changes
 * made here.
 */
package com.htc.mediamanager.providers.tagcollection;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.mediamanager.providers.media.IBaseProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class TagCollectionProvider implements IBaseProvider {

	// database
	private TagInfoDBHelper database;
	/**
	 * Set in onCreate together with database; both are used by every method, so any call made
	 * before onCreate fails with a NullPointerException.
	 */
	private Context mContext = null;
	// Used for the UriMatcher
	
	
 	private static final int INSERT_TAG = 10;
	private static final int INSERT_IMAGETAB = 20;
	private static final int INSERT_NEGIMAGETAB = 30;

	/**
	 * Only the three bare table paths under authority mediamanager match; a Uri with an extra
	 * segment such as Tag_info_Table/5 gives NO_MATCH, and each method then throws.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
	static {  
	    sURIMatcher.addURI("mediamanager", "Tag_info_Table", INSERT_TAG);  
	    sURIMatcher.addURI("mediamanager", "Image_tab_Table", INSERT_IMAGETAB);  
	    sURIMatcher.addURI("mediamanager", "Neg_Image_tab_Table", INSERT_NEGIMAGETAB);  
	}  


	@Override
	public boolean onCreate(Context context) {
		mContext = context;
		database = new TagInfoDBHelper(mContext);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
	    int uriType = sURIMatcher.match(uri);  
	    Cursor c;
	    SQLiteDatabase sqlDB = database.getWritableDatabase(); 
		switch (uriType) { 
		case INSERT_TAG:
			// sortOrder is not passed on and groupBy, having and orderBy are null, so rows come
			// back in SQLite's own order.
			c = sqlDB.query("Tag_info_Table", projection, selection, selectionArgs,
					null, null, null);
			break;
		case INSERT_IMAGETAB:
			c = sqlDB.query("Image_tab_Table", projection, selection, selectionArgs,
					null, null, null); 
			break;
		case INSERT_NEGIMAGETAB:
			c = sqlDB.query("Neg_Image_tab_Table", projection, selection, selectionArgs,
					null, null, null); 
			break ;
		default:
		    throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Registers the cursor for change notices on the same Uri that insert, bulkInsert, delete
		// and update notify.
		c.setNotificationUri(mContext.getContentResolver(), uri);
	    return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		  long id = 0;

		  int uriType = sURIMatcher.match(uri);  
		  SQLiteDatabase sqlDB = database.getWritableDatabase();  
		  
		  switch (uriType) {
			case INSERT_TAG:
			    // insertOrThrow raises SQLException on a failed insert, so in that case no
			    // notification is sent and no Uri is returned.
			    id = sqlDB.insertOrThrow("Tag_info_Table", null, values);
		        mContext.getContentResolver().notifyChange(uri, null);
				// The returned Uri is only the table name plus the new row id, with no scheme or
				// authority, so it never matches sURIMatcher itself.
				return Uri.parse("Tag_info_Table/" + id);  
			case INSERT_IMAGETAB:    
		      // With CONFLICT_IGNORE, an insert that repeats an existing (Media_Provider_image_id,
		      // Tag_id) pair is skipped and id comes back as -1, giving Image_tab_Table/-1; the
		      // change is still notified.
		      id = sqlDB.insertWithOnConflict("Image_tab_Table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			  mContext.getContentResolver().notifyChange(uri, null);
			  return Uri.parse("Image_tab_Table/" + id);  
			case INSERT_NEGIMAGETAB:    
			  id = sqlDB.insertWithOnConflict("Neg_Image_tab_Table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				mContext.getContentResolver().notifyChange(uri, null);
				return Uri.parse("Neg_Image_tab_Table/" + id);  
			default:  
				throw new IllegalArgumentException("Unknown URI: " + uri);  
		  }
	}
	
	@Override
	public ContentProviderResult[] applyBatch (ArrayList<ContentProviderOperation> operations) 
			throws OperationApplicationException {
		return null;
	}
	
	
	@Override
	public int bulkInsert (Uri uri, ContentValues[] values) {
	  int numInserted =0;

	  int uriType = sURIMatcher.match(uri);  
	  SQLiteDatabase sqlDB = database.getWritableDatabase();  
	  
	  switch (uriType) {
		case INSERT_TAG:
			// All rows go in one transaction: if insertOrThrow throws on the third of five rows,
			// endTransaction runs without setTransactionSuccessful, the first two rows are rolled
			// back, and neither the notification nor the count happens.
			sqlDB.beginTransaction();//This synchronized data manipulation
			try {
				for (ContentValues cv : values) {
					long newID = sqlDB.insertOrThrow("Tag_info_Table", null, cv);
				}
				sqlDB.setTransactionSuccessful();
			    mContext.getContentResolver().notifyChange(uri, null);
		        // The count is the input length, so an empty array returns 0 yet the notification
		        // still fires.
		        numInserted= values.length;
			} finally {
				sqlDB.endTransaction();
			}
			break;
		case INSERT_IMAGETAB:
			sqlDB.beginTransaction();//This synchronized data manipulation
			try {
				for (ContentValues cv : values) {
		            // Duplicate pairs are skipped without error inside the transaction, but they
		            // still count toward values.length below, e.g. five values with two duplicates
		            // return 5.
		            long newID = sqlDB.insertWithOnConflict("Image_tab_Table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				}
				sqlDB.setTransactionSuccessful();
			    mContext.getContentResolver().notifyChange(uri, null);
		        numInserted= values.length;
			} finally {
				sqlDB.endTransaction();
			}
			break;
		case INSERT_NEGIMAGETAB:
			sqlDB.beginTransaction();//This synchronized data manipulation
			try {
				for (ContentValues cv : values) {
		            long newID = sqlDB.insertWithOnConflict("Neg_Image_tab_Table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				}
				sqlDB.setTransactionSuccessful();
			    mContext.getContentResolver().notifyChange(uri, null);
		        numInserted= values.length;
			} finally {
				sqlDB.endTransaction();
			}
			break;
		default:
			// Unlike the other methods, an unmatched Uri here throws UnsupportedOperationException
			// rather than IllegalArgumentException.
			throw new UnsupportedOperationException("unsupported uri: " + uri);
	  }
	  return numInserted;
	}  

	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		 int uriType = sURIMatcher.match(uri);  
		 SQLiteDatabase sqlDB = database.getWritableDatabase();
		 int rowsDeleted = 0;
		 switch (uriType) { 
		 case INSERT_TAG:     
			 rowsDeleted = sqlDB.delete("Tag_info_Table",  
			 		selection, selectionArgs);
			 break;    
		 case INSERT_IMAGETAB:    
			 rowsDeleted = sqlDB.delete("Image_tab_Table",
			 		selection, selectionArgs);
			 break;   
		 case INSERT_NEGIMAGETAB:    
			 rowsDeleted = sqlDB.delete("Neg_Image_tab_Table",
			 		selection, selectionArgs);
			 break; 	
		 default:    
			 throw new IllegalArgumentException("Unknown URI: " + uri);  
		 }
         // Notifies even when no row matched; a null selection deletes every row of the table.
         mContext.getContentResolver().notifyChange(uri, null);
		 return rowsDeleted;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);  
		SQLiteDatabase sqlDB = database.getWritableDatabase();  
		int rowsUpdated = 0; 
		switch (uriType) {
		case INSERT_TAG:
			rowsUpdated = sqlDB.update("Tag_info_Table", values,
					selection, selectionArgs);  
			break;
		// For the image tables the selection carries the whole SET/WHERE clause
		case INSERT_IMAGETAB:  
			// The table name and the caller's selection are joined with one space, so the
			// selection must begin with the SET clause, e.g. "set Tag_id = 3 where _id = 7";
			// rowsUpdated stays 0 on these branches because execSQL returns no count.
			sqlDB.execSQL("update Image_tab_Table " + selection);  
			break;
		case INSERT_NEGIMAGETAB:  
			sqlDB.execSQL("update Neg_Image_tab_Table " + selection);  
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		mContext.getContentResolver().notifyChange(uri, null);
		return rowsUpdated;

	}

	@Override
	public ParcelFileDescriptor openFile(
			Uri uri, String mode) throws FileNotFoundException {
		return null;
	}

}
