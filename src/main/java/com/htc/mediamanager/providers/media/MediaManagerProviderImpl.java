/*
 * Serves a content provider that keeps its own SQLite files table of images and videos beside the
 * platform MediaStore, with extra columns such as favorite, v_folder and htc_filter. Writes
 * normally run in two phases: MediaStore columns go through the ContentResolver to MediaStore, the
 * stored row is read back, and the merged values land locally under the same _id; insertdata=false
 * writes only the local table. Reads come from the local table with a selection narrowed by the
 * matched URI. Multi-step local writes serialize on one lock, and a rename path rebuilds rows for
 * files moved between folders.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements IBaseProvider for a host MediaManagerProvider; onCreate must run before any other
 * call, since it sets mContext, mListener and the database map that every method uses.
 */
public class MediaManagerProviderImpl implements IBaseProvider {

    /**
     * Static, so the one-time probe in checkMediaProvider is shared by every instance in the
     * process; once set true it is never reset.
     */
    private static boolean mbIsProviderChecked = false;
    /**
     * Passed as the last argument of MMPUtils.seperateContentValues on every two-phase insert and
     * update; only checkMediaProvider sets it.
     */
    private static boolean mbIsNeedSyncMMPColumnToMP = false;
    /**
     * Read once at class load; the _tmp_cvt filters below are built from this value, so a storage
     * path that changes later is not picked up.
     */
    private static String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Case-insensitive regexes tested with find() against the display name; only the ones starting
     * with ^ are anchored, so "(front.jpg)" also matches "myfront.jpg", and its dot matches any
     * character.
     */
    private static String[] IMAGE_FILTER_FILE_NAME = {"^cover.*", "(front.jpg)", "(back.jpg)", "(CD.jpg)", "^~htc.*", "^folder.*", "^AlbumArt.*"};
    /**
     * Matched against the full _data path of images; any path under STORAGE_PATH/_tmp_cvt/ marks
     * the row as filtered.
     */
    private static String[] IMAGE_FILTER_FULL_PATH = {STORAGE_PATH + "/_tmp_cvt/.*"};
    private static String[] VIDEO_FILTER_PATH = {STORAGE_PATH + "/_tmp_cvt/.*"};

    /**
     * Guards the multi-step local writes (the conflict retry in insert_MMP, syncFromMP groups,
     * update, delete, bulkInsert, applyBatch); Java monitors are reentrant, so syncFromMP can call
     * insert_MMP while already holding it.
     */
    private Object lock = new Object();
	private MediaManagerProvider mHost = null;
	
	private enum ActionMap{
		INSERT,	//insert row
		UPDATE,	//update row
		REPLACE, //insert our row, delete original row
		/**
		 * Delete the old row only, because no file exists at the new path.
		 */
		REMOVE
	};
	
    //RENAME Feature
	private static class BatchEntry{
		/**
		 * Id of the MediaStore row at the old path, or -1 for a file found only in the target
		 * folder.
		 */
		long mRowId;
		/**
		 * Values to write: only _data for fresh INSERT entries, the old row's values for REPLACE,
		 * and null for REMOVE entries.
		 */
		ContentValues mCV;
		ActionMap mAction;
		/**
		 * Id of the MediaStore row already at the new path, set when an entry becomes UPDATE; -1
		 * otherwise.
		 */
		long mNewId;
		BatchEntry(long rowId, ContentValues cv, ActionMap action){
			mRowId= rowId;
			mCV= cv;
			mAction= action;
			mNewId= -1;
		}
	}

	/**
	 * Opens the local database and applies the stepwise schema in updateDatabase, both on creation
	 * (starting from version 0) and on upgrade.
	 */
	final static class DatabaseHelper extends SQLiteOpenHelper {
	    final Context mContext;
	    final String mName;
	    boolean mUpgradeAttempted;

	    public DatabaseHelper(Context context, String name) {
	        super(context, name, null, getDatabaseVersion(context));
	        mContext = context;
	        mName = name;
	        setWriteAheadLoggingEnabled(true);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        // Starting from 0 runs every step of updateDatabase, so a fresh database ends with the
	        // same schema as one upgraded step by step.
	        updateDatabase(mContext, db, 0, getDatabaseVersion(mContext));
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
	        // Set so getWritableDatabase can tell an open failure during an upgrade from one
	        // before it.
	        mUpgradeAttempted = true;
	        updateDatabase(mContext, db, oldV, newV);
	    }

	    /**
	     * Empty, so a database newer than getDatabaseVersion is opened as it is rather than
	     * failing, which is what SQLiteOpenHelper does by default on downgrade.
	     */
	    @Override
	    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }

	    @Override
	    public synchronized SQLiteDatabase getWritableDatabase() {
	        SQLiteDatabase result = null;
	        // Reset on every call because onUpgrade runs only inside super.getWritableDatabase; a
	        // stale true from an earlier call would otherwise lead to deleting the file below.
	        mUpgradeAttempted = false;
	        try {
	            result = super.getWritableDatabase();
	        } catch (Exception e) {
	            // A failure outside an upgrade returns null; every caller of getWritableDatabase
	            // in this class checks for null and logs instead of writing.
	            if (!mUpgradeAttempted) {
	            	LOG.E(TAG, "failed to open database " + mName + e);
	                return null;
	            }		            
	        }

	        // If we failed to open the database during an upgrade, delete the file and try again.
	        // This will result in the database being recreated using onCreate instead of onUpgrade.
	        if (result == null && mUpgradeAttempted) {
	            // Deleting the file makes the next open go through onCreate, which rebuilds the
	            // schema from version 0; all local rows are lost.
	            mContext.getDatabasePath(mName).delete();
	            result = super.getWritableDatabase();
	        }
	        return result;
	    }

		@Override
		public void onOpen(SQLiteDatabase db) {
	    	// Enable Write Ahead Log here
	    	db.enableWriteAheadLogging();
		}
	};

	/**
	 * Keyed by volume name; attachVolume only ever stores "external", which is the key getDatabase
	 * reads.
	 */
	private HashMap<String, DatabaseHelper> mDatabases;

	private final static String TAG= "MediaManagerProviderImpl";
	private final static String EXTERNAL_DATABASE_NAME= "MMexternal.db";
	/**
	 * Number of attempts, not extra retries: tryRemoteBulkDelete makes at most this many bulk
	 * delete calls.
	 */
	private static int DELETE_RETRY_COUNT= 2;
	private static int INSERT_RETRY_COUNT= 2;
	private static int UPDATE_RETRY_COUNT= 2;
	
	private Context mContext;
	private MMPChangeListener mListener;
	private final static Uri MEDIA_URI = Uri.parse("content://media");

	/**
	 * Maps the authority "mediamanager" plus MediaStore paths to codes: 100/101 for the files
	 * table and a row, 200/201 for images, 300/301 for videos; the odd codes carry a numeric row
	 * id.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		URI_MATCHER.addURI("mediamanager",	MediaStore.Files.getContentUri("external").toString().replace("content://", ""), 100);
		URI_MATCHER.addURI("mediamanager",	MediaStore.Files.getContentUri("external").toString().replace("content://", "") + "/#", 101);
		URI_MATCHER.addURI("mediamanager",	MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().replace("content://", ""), 200);
		URI_MATCHER.addURI("mediamanager",	MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().replace("content://", "") + "/#", 201);
		URI_MATCHER.addURI("mediamanager",	MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().replace("content://", ""), 300);
		URI_MATCHER.addURI("mediamanager",	MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().replace("content://", "") + "/#", 301);
	}
    
    public MediaManagerProviderImpl(MediaManagerProvider host) {
    	mHost= host;
    }
    
    /**
     * Drives the SQLiteOpenHelper version and the schema steps in updateDatabase; raising it needs
     * a matching "fromVersion <" block there.
     */
    public static int getDatabaseVersion(Context context) {
    	return 3;
    }
    
	/**
	 * Returns null until onCreate has run attachVolume; the write paths check for null before use.
	 */
	private DatabaseHelper getDatabase() {
    	return mDatabases.get("external");
    }

    /**
     * Each block runs when the stored version is below its step, so one call upgrades through
     * every missing step in order; going from 1 to 3 creates the indexes, then adds the date_user,
     * deduplicate and whiteboard columns.
     */
    private static void updateDatabase(Context context, SQLiteDatabase db, 
    		int fromVersion, int toVersion) {
        if (fromVersion < 1) {
            // _data is UNIQUE with NOCASE collation, so two paths differing only in letter case
            // conflict; insert_MMP and update_MMP resolve such conflicts by deleting the other
            // row.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY,"
                    + "_data TEXT UNIQUE COLLATE NOCASE," + "_size INTEGER, title TEXT, _display_name TEXT,"
                    + " date_added INTEGER, date_modified INTEGER, media_type INTEGER, mime_type TEXT,"
                    + " width INTEGER, height INTEGER, orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                    + " datetaken INTEGER, latitude DOUBLE, longitude DOUBLE, "
                    + " is_drm INTEGER,duration INTEGER,v_folder TEXT,"
                    + " favorite INTEGER,htc_type INTEGER, htc_filter INTEGER, c_album TEXT);");
        }
        if( fromVersion < 2 ){
        	db.execSQL("CREATE INDEX bucket_index on files(bucket_id,media_type,datetaken, _id);");
        	db.execSQL("CREATE INDEX bucket_name on files(bucket_id,media_type,bucket_display_name);");
        	db.execSQL("CREATE INDEX media_type_index ON files(media_type);");
        	db.execSQL("CREATE INDEX path_index ON files(_data);");
        	db.execSQL("CREATE INDEX sort_index ON files(datetaken ASC, _id ASC);");
        }
        if( fromVersion < 3 ){
        	db.execSQL("ALTER TABLE files ADD COLUMN date_user INTEGER");
        	db.execSQL("ALTER TABLE files ADD COLUMN deduplicate_hash1 INTEGER");
        	db.execSQL("ALTER TABLE files ADD COLUMN deduplicate_hash2 INTEGER");
        	db.execSQL("ALTER TABLE files ADD COLUMN deduplicate_hash3 INTEGER");
        	db.execSQL("ALTER TABLE files ADD COLUMN whiteboard_value INTEGER");
        	db.execSQL("CREATE INDEX deduplicate_hash1_index ON files(deduplicate_hash1);");
        }
        LOG.D(TAG, "Database Create Success");
    }

    private Uri attachVolume() {
        // Only calls from within this process may attach the database; callers from other
        // processes get a SecurityException.
        if (Binder.getCallingPid() != android.os.Process.myPid()) {
            throw new SecurityException("Opening and closing databases not allowed.");
        }

        final String database = EXTERNAL_DATABASE_NAME;
      
        final String volume = "external";
        // Update paths to reflect we have a new database.
        synchronized (mDatabases) {
            // A second attach keeps the first helper, so no second helper is created for the same
            // file.
            if (mDatabases.get(volume) != null) {
                // database is already attached, just return the URL
                return Uri.parse("content://mediamanager/media");
            }
            final Context context = mContext;
            File file = context.getDatabasePath(database);
            // Creating the helper opens nothing yet; the file is created or upgraded on the first
            // getWritableDatabase or getReadableDatabase call.
            DatabaseHelper db =  new DatabaseHelper(context, file.getName());
            LOG.D(TAG, "[attachVolume] EXTERNAL_DATABASE_NAME, path: "+file.getName());

            mDatabases.put(volume, db);
        }

        LOG.V(TAG, "Attached volume: " + volume);
        return Uri.parse("content://mediamanager/media" + volume);
    }
    
    /**
     * Sets the context, change listener and database map, then attaches the single external
     * volume; it returns false whatever the attach result.
     */
    @Override
    public boolean onCreate(Context context) {
    	LOG.D(TAG, "[onCreate]+ ");
        mContext = context;
        mListener = new MMPChangeListener(context);
        mDatabases = new HashMap<String, DatabaseHelper>();
        attachVolume();
    	LOG.D(TAG, "[onCreate]-");
        //In our case, return false! 
        return false;
    }

	/**
	 * Only the exact value insertdata=false selects the local-only path; any other value, or no
	 * parameter, writes through MediaStore first.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String insertparam= uri.getQueryParameter("insertdata");
		boolean bUpdateMMP= (null!=insertparam && ("false").equals(insertparam));
		return insert(uri, initialValues, bUpdateMMP);
	}

    /**
     * Returns true at the first pattern that finds a match anywhere in path; an empty path or a
     * null list gives false. Patterns are compiled on every call.
     */
    private boolean checkDefaultFilter(String path, String[] checkFilter) {
        boolean filter = false;
        if (!TextUtils.isEmpty(path) && checkFilter != null) {
            Pattern p1;
            for (String check : checkFilter) {
                p1 = Pattern.compile(check, Pattern.CASE_INSENSITIVE);
                if (p1.matcher(path).find()) {
                    filter = true;
                    break;
                }
            }
        }
        return filter;
    }

	/**
	 * Fills htc_filter with 1 when an image or video path matches the filters above, else 0;
	 * values that already carry htc_filter, and other media types, are left unchanged. Example: an
	 * image named "Cover_1.jpg" matches "^cover.*" case-insensitively, giving 1.
	 */
	private void computeHtcFilter(ContentValues cv){
		if(cv == null) return;
		if(cv.containsKey("htc_filter"))return;
		int mediaType = cv.getAsInteger(FileColumns.MEDIA_TYPE);
		if(mediaType == FileColumns.MEDIA_TYPE_IMAGE
				|| mediaType == FileColumns.MEDIA_TYPE_VIDEO){
			String filePath = cv.getAsString(FileColumns.DATA);
			if(filePath == null) return;
			String fileName = cv.getAsString(FileColumns.DISPLAY_NAME);
			// Without a display name the name is the text after the last slash, so
			// "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no slash is used whole, since
			// lastIndexOf returns -1.
			if(TextUtils.isEmpty(fileName))
				fileName = filePath.substring(filePath.lastIndexOf("/")+1);
			long ret = 0;
	        //Filter album art and temporary images from media database
	        if (mediaType == FileColumns.MEDIA_TYPE_IMAGE) {
	            ret |= checkDefaultFilter(filePath, IMAGE_FILTER_FULL_PATH) ? 1 : 0;
	            ret |= checkDefaultFilter(fileName, IMAGE_FILTER_FILE_NAME) ? 1 : 0;
	        } else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
	            // It's a video, then need to filter the shot transcode video
	            if (checkDefaultFilter(filePath, VIDEO_FILTER_PATH))
	            	ret = 1;
	        }
	        cv.put("htc_filter", ret);
		}
	}

	/**
	 * Only the table URIs (codes 100, 200, 300) are accepted; a URI with a row id throws
	 * IllegalStateException, which insertInternalLoop catches to end a run.
	 */
	private Uri insert(Uri uri, ContentValues initialValues, boolean bUpdateMMP){
		boolean bNotify= true;
		long rowId = -1;
		Long media_type= null;
		boolean bDedup = !"val_skip".equals(uri.getQueryParameter("key_dedup"));
		Uri returnTableUri;
		int match= URI_MATCHER.match(uri);
		switch (match) {
			case 100:
				returnTableUri= MMPUtils.MY_FILE_URI;
				break;
			case 200:
				returnTableUri= MMPUtils.MY_IMAGE_URI;
				break;
			case 300:
				returnTableUri= MMPUtils.MY_VIDEO_URI;
				break;
				
			default:
				throw new IllegalStateException("Unknown URL on query: "+uri.toString()+ " "+match);
		}
		
		Uri returnUri= null;
		DatabaseHelper helper= getDatabase();
		if(null==helper){
			LOG.E(TAG, "No Database Support.");
			return null;
		}
		SQLiteDatabase db= helper.getWritableDatabase();
		if(null==db){
			LOG.E(TAG, "Insert failed, Can not get valid database for uri: "+uri);
			return null;
		}
		// Inside a transaction already open on this thread (bulkInsert, applyBatch) per-row
		// notifications are skipped; those callers notify once after committing.
		if(db.inTransaction()){
			bNotify = false;
		}
		
		Cursor cursor= null;
		try{
			if(!bUpdateMMP){
				// The copy lets the split below change sourceCV while the caller's initialValues
				// stay untouched; columns listed in MMPConstants.CustomizedColumns are split into
				// customizedCV.
				ContentValues sourceCV= new ContentValues(initialValues);
				ContentValues customizedCV = new ContentValues();
									
				// The probe runs once per process, before the first split, because the split
				// depends on mbIsNeedSyncMMPColumnToMP.
				if(!mbIsProviderChecked){
					checkMediaProvider();
				}

				MMPUtils.seperateContentValues(sourceCV, customizedCV, MMPConstants.CustomizedColumns, MMPConstants.CustomizedColumnsType, mbIsNeedSyncMMPColumnToMP);
				String data= sourceCV.getAsString(MediaStore.Files.FileColumns.DATA);

				// The request URI is rewritten to the matching MediaStore URI before inserting
				// there.
				uri= MMPUtils.convertURI_MMPtoMP(uri);
				Uri mpURI = insert_MP(uri, sourceCV);

				LOG.D("MMP_DEBUG", "[insert][MMP] get MP URI: "+mpURI);
				
				boolean insertSuccessful = (mpURI != null);
				LOG.D("MMP_DEBUG", "MP insert successfully: "+insertSuccessful);
				// If MediaStore returned no URI, the row is looked up by its _data path instead,
				// so a file MediaStore already holds is still mirrored locally.
				if(insertSuccessful){
					//ex: mpURI = content://media/external/file/1234
					cursor = query_MP(Files.getContentUri("external", MMPUtils.parseId(mpURI)), 
							MMPConstants.MediaProviderColumns, null, null, null);					
				}else{
					cursor = query_MP(Files.getContentUri("external"), 
							MMPConstants.MediaProviderColumns, "_data=?", new String[]{data}, null);
				}
				
				if(cursor != null && cursor.moveToNext()){
					LOG.D("MMP_DEBUG", "Join Data into : " + customizedCV); 
					// The MediaStore row, including its _id, is merged into customizedCV, so the
					// local row receives the same id as the MediaStore row.
					MMPUtils.cursorRowToContentValues(cursor, customizedCV);
					LOG.D("MMP_DEBUG", "[insert][MMP] value: "+customizedCV);
					
					rowId= insert_MMP(db, customizedCV, bDedup);
					media_type= customizedCV.getAsLong(FileColumns.MEDIA_TYPE);
				
					LOG.D("MMP_DEBUG", "[insert][MMP] rowId: "+rowId);
				}
			}else{
				// The local-only path stores the caller's values as given, apart from filling in
				// htc_filter.
				rowId= insert_MMP(db, initialValues, bDedup);
				media_type= initialValues.getAsLong(FileColumns.MEDIA_TYPE);
			}
		}finally{
			MMPUtils.close(cursor);
		}
		
		// A failed local insert (rowId -1) returns null and sends no notification.
		if(rowId>=0){
			// The returned URI uses the table chosen above; an insert on the images URI that
			// yields id 42 returns MMPUtils.MY_IMAGE_URI with 42 appended.
			returnUri= ContentUris.withAppendedId(returnTableUri, rowId);
			if(bNotify){
				if(null!=media_type){
			        if(media_type == Files.FileColumns.MEDIA_TYPE_IMAGE){
			        	notifyHelper(MMPChangeListener.getImageIdUri(rowId));
			        }else if(media_type == Files.FileColumns.MEDIA_TYPE_VIDEO){
			        	notifyHelper(MMPChangeListener.getVideoIdUri(rowId));
		            }else{
      					LOG.E(TAG, "Unknown media type?");
		            }
		        }else{
					LOG.E(TAG, "Insert without media type?");
		        }
			}
		}
        LOG.D("MMP_DEBUG", "[insert][MMP] convert URI: "+returnUri);
		return returnUri;
	}

	/**
	 * The first insert returns -1 on a UNIQUE _data or duplicate _id conflict; the retry path then
	 * needs cv to carry _id, otherwise the lookup throws, the exception is caught and -1 is
	 * returned.
	 */
	private long insert_MMP(SQLiteDatabase db, ContentValues cv, boolean dedup){
		LOG.D("MMP_DEBUG", "insert_MMP +");
		// check and fill filter column
		computeHtcFilter(cv);
		//First Try insert
		long rowId= db.insert("files", MediaColumns.DATE_MODIFIED, cv);
		LOG.D("MMP_DEBUG", "insert_MMP rowId: "+rowId);
		if(-1!=rowId){
			return rowId;
		}
		
		//InsertFail, find conflict Try
		Cursor cursor= null;
		try{
			// Lookup, delete and second insert run in one transaction under the lock, so no other
			// writer here can insert the conflicting row in between.
			synchronized (lock) {
				db.beginTransaction();
				cursor= query_MMP(db, new String[]{MediaColumns._ID}, MediaColumns._ID+" = ?", 
						new String[]{cv.getAsLong(MediaStore.Files.FileColumns._ID).toString()}, null);
				
	    		// A row with the same _id is updated in place and that id returned; the
	    		// transaction commits in finally.
	    		if(null!=cursor && cursor.moveToNext()){ 
	    			if(cursor.getLong(0)== cv.getAsLong(MediaStore.Files.FileColumns._ID)){
						LOG.D("MMP_DEBUG", "update_MMP duplicated ID: " + cv.getAsLong(MediaStore.Files.FileColumns._ID));
	    				update_MMP(db, cv, MediaStore.Files.FileColumns._ID+" ="+cv.getAsLong(MediaStore.Files.FileColumns._ID), null);
	    	    		db.setTransactionSuccessful();
	    				return cv.getAsLong(MediaStore.Files.FileColumns._ID);
	    			}
	    		}
				
	    		int deleteCount= 0;
	    		// Otherwise the conflict is another row with the same path, so rows matching
	    		// either the id or the path are removed first. Example: cv {_id 7, _data /a.jpg}
	    		// while row 3 holds /A.jpg; the NOCASE column deletes row 3, then row 7 is
	    		// inserted.
	    		deleteCount= db.delete("files", MediaColumns._ID+" = ? OR "+MediaColumns.DATA+" = ?", 
	    					new String[]{cv.getAsLong(MediaStore.Files.FileColumns._ID).toString(), cv.getAsString(MediaColumns.DATA)});
				LOG.D("MMP_DEBUG", "deleteCount = "+deleteCount);
	    		rowId= db.insert("files", MediaColumns.DATE_MODIFIED, cv);
	    		db.setTransactionSuccessful();
			}
		}catch(Exception e){
			LOG.E("MMP_DEBUG", "failed during insert data to MMP", e);
		}finally{
			db.endTransaction();
			MMPUtils.close(cursor);
		}
		LOG.D("MMP_DEBUG", "insert_MMP - rowId: "+rowId);
		return rowId;
	}

	/**
	 * Writes straight to MediaStore through the ContentResolver and returns whatever URI
	 * MediaStore gives back.
	 */
	private Uri insert_MP(Uri uri, ContentValues cv){
		LOG.D("MMP_DEBUG", "[insert] "+uri);
		return mContext.getContentResolver().insert(uri, cv);
	}

	/**
	 * Builds the WHERE clause from the URI and the caller's selection. Example: images/5 with
	 * selection "favorite=1" gives "_id = 5 AND ((media_type = 1)) AND (favorite=1)"; the plain
	 * files URI passes the selection unchanged, and an empty selection becomes null.
	 */
	private String getSelectionForUri(Uri uri, String selection){
		String idSelection= null;
		String typeSelection= null;
		switch(URI_MATCHER.match(uri)){
			case 100: //Table Match
				break;
			case 101:
				idSelection= (Files.FileColumns._ID+" = "+MMPUtils.parseId(uri));
				break;
			case 200: //Images
				typeSelection= "("+Files.FileColumns.MEDIA_TYPE + " = "+Files.FileColumns.MEDIA_TYPE_IMAGE+")";
				break;

			case 201: //Images ID match
				idSelection = (Files.FileColumns._ID+" = "+MMPUtils.parseId(uri));
				typeSelection= "("+Files.FileColumns.MEDIA_TYPE + " = "+Files.FileColumns.MEDIA_TYPE_IMAGE+")";
				break;

			case 300: //Video
				typeSelection= "("+Files.FileColumns.MEDIA_TYPE + " = "+Files.FileColumns.MEDIA_TYPE_VIDEO+")";
				break;

			case 301: //Video ID match
				idSelection = (Files.FileColumns._ID+" = "+MMPUtils.parseId(uri));
				typeSelection= "("+Files.FileColumns.MEDIA_TYPE + " = "+Files.FileColumns.MEDIA_TYPE_VIDEO+")";
				break;
			default:
				// Unmatched URIs throw here, which makes query, update and delete reject unknown
				// URIs too.
				throw new IllegalStateException("Unknown URL on query: "+uri.toString());
		}	    		

		String totalSelection= idSelection;
		if(null!= typeSelection){
			if(null!= totalSelection){
				totalSelection= totalSelection+ " AND ("+typeSelection+")";
			}else{
				totalSelection= typeSelection;
			}
		}

		if(null!=selection && selection.length()>0){
			if(null!=totalSelection){
				totalSelection +=" AND ("+selection+")";
			}else{
				totalSelection= selection;
			}
		}
		
		return totalSelection;
	}
	
    /**
     * Two fixed URIs are answered elsewhere: the scan-state URI forwards to MediaStore's scanner
     * URI, and the last-shot URI reads through this provider's own files URI; every other URI
     * reads the local table.
     */
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
   		Cursor cursor = null;
    	if (MediaManagerStore.SCAN_STATE_URI.equals(uri)) {
    		cursor =  mContext.getContentResolver().query(MediaStore.getMediaScannerUri(), null, null, null, null);
    		return cursor;
    	}else if (MediaManagerStore.LAST_SHOT_URI.equals(uri)) {
    		LOG.D("MMP_DEBUG", "[query] receive "+MediaManagerStore.LAST_SHOT_URI);

    		// The media filter, default show filter and camera-shot virtual folder are joined with
    		// AND; LIMIT 1 is appended to the order, so at most one row returns, the first in
    		// getSortOrder_ByTime's order.
    		String where = MPSQLDescriptions.AND(new String[]{
    						MPSQLDescriptions.getMediaFileFilter_local(1023, null, null, null)
                    		,MPSQLDescriptions.getDefaultShowFilter_Local(mContext)
                    		,MPSQLDescriptions.getVirtualFolderSQL(mContext, DeviceStorageManagerEx.FOLDER_TYPE.CAMERA_SHOT)
    					});

       		String order = MPSQLDescriptions.getSortOrder_ByTime(mContext, 2, false) + " LIMIT 1";
       		
    		cursor = mContext.getContentResolver().query(
    				MediaManagerStore.Files.EXTERNAL_CONTENT_URI
                    ,projectionIn
                    ,where
                    ,null
                    ,order
                    );

    		return cursor;
    	}
        
    	switch(URI_MATCHER.match(uri)){
	    	case 600:
	    		final MatrixCursor c = new MatrixCursor(new String[] { "version" });
	    		cursor= c;
	    		c.addRow(new Integer[] { getDatabaseVersion(mContext) });
	    		break;
    		default:
    		{
    			Uri notifyUri= null;
    			LOG.D("MMP_DEBUG", "[query] "+uri);
    			// Files-table cursors watch MMPUtils.MMP_MEDIA_URI, which the trigger, rename,
    			// bulkInsert and applyBatch paths notify; image and video cursors watch their own
    			// request URI, which notifyHelper notifies.
    			if(URI_MATCHER.match(uri)== 100 || URI_MATCHER.match(uri)== 101)
    				notifyUri= MMPUtils.MMP_MEDIA_URI;

    	    	SQLiteDatabase db = getDatabase().getReadableDatabase();
        		
		    	final String totalSelection= getSelectionForUri(uri, selection);
		        
    	    	LOG.D("MMP_DEBUG", "[query]: "+uri);
    	    	LOG.D("MMP_DEBUG", "[query Selection]: "+totalSelection);
		    	cursor = query_MMP(db, projectionIn, totalSelection, 
		    			selectionArgs, sort,
			        uri.getQueryParameter("limit"));
    	    	if(notifyUri == null) 
    	    		notifyUri= uri;
    	    	if(null!=cursor) cursor.setNotificationUri(mContext.getContentResolver(), notifyUri);
    	    	LOG.D("MMP_DEBUG", "[query] notify URI: "+notifyUri);
		    	break;
    		}
    	}
    	
    	return cursor;
    }

    private Cursor query_MP(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort){
    	LOG.D("MMP_DEBUG", "[query MP]: "+uri);
		return mContext.getContentResolver().query(uri, projectionIn, selection, selectionArgs, sort);
    }

    /**
     * Goes through the ContentResolver to this provider's files URI, so the selection passes the
     * public query path instead of a database handle.
     */
    private Cursor query_MMP(String[] projectionIn, String selection, 
    		String[] selectionArgs, String sort){
    	Uri uri= MMPUtils.MY_FILE_URI;
		return mContext.getContentResolver().query(uri, projectionIn, selection, selectionArgs, sort);
    }
    
    /**
     * Queries the local files table directly; a null limit adds no LIMIT clause.
     */
    private Cursor query_MMP(SQLiteDatabase db, String[] projectionIn, 
    		String selection, String[] selectionArgs, String sort, String limit){
    	LOG.D("MMP_DEBUG", "[query MMP] selection:"+selection+" , limit:"+limit);
		return db.query("files", projectionIn, selection, selectionArgs, null, null, sort, limit);
    }

    private Cursor query_MMP(SQLiteDatabase db, String[] projectionIn, 
    		String selection, String[] selectionArgs, String sort){
    	return query_MMP(db, projectionIn, selection, selectionArgs, sort, null);
    }
    
	/**
	 * Same insertdata=false rule as insert.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		String insertparam= uri.getQueryParameter("insertdata");
		boolean bUpdateMMP= (null!=insertparam && ("false").equals(insertparam));
		return update(uri, values, where, whereArgs, bUpdateMMP);
	}

	private int update(Uri uri, ContentValues values, String where, String[] whereArgs, boolean bUpdateMMP) {
		int count= 0;
		boolean bNotify= true;

		// Three exclusive modes: TriggerMMPUpdate=1 resyncs matching rows from MediaStore, a
		// RenameHelper parameter runs a folder rename, and otherwise a normal update runs.
		String TriggerUpdateParam= uri.getQueryParameter("TriggerMMPUpdate");
		String renameHelper = uri.getQueryParameter("RenameHelper");
		if("1".equals(TriggerUpdateParam)){ //Trigger MMP reload from MP
			if(null==where || 0==where.length()){
				LOG.E(TAG, "Trigger Update without selection");
			}else{
				DatabaseHelper helper= getDatabase();
				if(null==helper){
					LOG.E(TAG, "No Database Support.");
					return count;
				}

				SQLiteDatabase db= helper.getWritableDatabase();
				if(null==db){
					LOG.E(TAG, "Update failed, Can not get valid database for uri: "+uri);
					return count;
				}
				Cursor cursor= null;
				Cursor cursor_MMP= null;
				long[] ids= null;
				long[] ids_mmp= null;
				String totalSelection= null;
				
				// Restricts the resync to images and videos; a where of "bucket_id=?" becomes
				// "(media_type = 1 OR media_type =3) AND (bucket_id=?)", run against both
				// MediaStore and the local table.
				totalSelection= "("+FileColumns.MEDIA_TYPE + " = "+FileColumns.MEDIA_TYPE_IMAGE + " OR "+FileColumns.MEDIA_TYPE + " =" +FileColumns.MEDIA_TYPE_VIDEO + ")";
				totalSelection += " AND (" + where +")";
				
				try{
					cursor = query_MP(MMPUtils.MP_FILE_URI, MMPConstants.ID_PROJECTION, totalSelection, whereArgs, null);
					ids = MMPUtils.cursorToLongArray(cursor, 0);
					
					cursor_MMP = query_MMP(MMPConstants.ID_PROJECTION, totalSelection, whereArgs, null);
					ids_mmp = MMPUtils.cursorToLongArray(cursor_MMP, 0);
					
					LOG.D("MMP_DEBUG", "[update][PARAM_TRIGGER_UPDATE] ids = "+ ids[0]);
				}catch(Exception e){
					LOG.D("MMP_DEBUG", "[update][PARAM_TRIGGER_UPDATE] error");
					e.printStackTrace();
				}finally{
					if(null!=cursor) cursor.close();
					if(null!=cursor_MMP) cursor_MMP.close();
				}

				if(null!=ids){
					// When the local query yields no id array, the MediaStore rows are inserted
					// locally; otherwise they are written over the local rows with the same ids.
					boolean bInsert= (null==ids_mmp);
					LOG.D("MMP_DEBUG", "[update][PARAM_TRIGGER_UPDATE] bInsert: "+bInsert);
					// Passing true runs HtcFormatDetector.getHtcType on each row's values before
					// they are written.
					count= syncFromMP(db, ids, bInsert, true);
					LOG.D("MMP_DEBUG", "[update][PARAM_TRIGGER_UPDATE] Sync from MP: "+count);
				}
				// Notified even when nothing matched, but not when the where clause is missing.
				notifyChange(MMPUtils.MMP_MEDIA_URI);
			}
		}else if(renameHelper!=null){
			// For renames the where argument carries the source folder, the RenameHelper value the
			// target folder, and whereArgs the columns to carry over.
			LOG.D("MMP_DEBUG", "Rename request from "+where+" to "+renameHelper);
			try{
				// requestResume sits in finally, so it is sent even when the rename throws.
				MMPUtils.requestStop(mContext);
				count= renameHelper(where, renameHelper, whereArgs, true);
			 }finally{
				MMPUtils.requestResume(mContext);
			}
			if(count>0)
				notifyChange(MMPUtils.MMP_MEDIA_URI);
    		
    	}else{
			synchronized (lock) {
	    		DatabaseHelper helper= getDatabase();
				if(null==helper){
					LOG.E(TAG, "No Database Support.");
					return 0;
				}
				SQLiteDatabase db= helper.getWritableDatabase();
				if(null==db){
					LOG.E(TAG, "Update failed!, Can not get valid database for uri: "+uri);
					return 0;
				}
				if(db.inTransaction()){
					bNotify = false;
				}

				String totalSelection= getSelectionForUri(uri, where);
				
		        // Two-phase: MediaStore columns are written to MediaStore for the local ids
		        // matching the selection and then copied back with syncFromMP; local-only columns
		        // are written afterwards with update_MMP.
		        if(!bUpdateMMP){
		        	//===TWO PHASE UPDATE===
		        	ContentValues sourceCV= new ContentValues(values);
		        	ContentValues customizedCV= new ContentValues();
					if(!mbIsProviderChecked){
						checkMediaProvider();
					}
					MMPUtils.seperateContentValues(sourceCV, customizedCV, MMPConstants.CustomizedColumns, MMPConstants.CustomizedColumnsType, mbIsNeedSyncMMPColumnToMP);
		        	if(sourceCV.size()>0){
		        		Cursor cursor = null;
		        		try{
		        			// Ids come from the local table, so only rows this provider already
		        			// mirrors are pushed to MediaStore.
		        			cursor= query_MMP(db, MMPConstants.ID_PROJECTION, totalSelection, whereArgs, null);
		                	long[] ids= MMPUtils.cursorToLongArray(cursor, 0);
							if(null!=cursor) cursor.close();
							cursor= null;
							if(null!=ids){
				                count= MMPUtils.upateMP(mContext.getContentResolver(), MMPUtils.convertURI_MMPtoMP(uri), sourceCV, ids);
					        	LOG.D("MMP_DEBUG", "[update] update to MP: "+count);
					        	count= syncFromMP(db, ids, false, false);
					        	LOG.D("MMP_DEBUG", "[update] sync from MP: "+count);
							}
		        		}finally{
							if(null!=cursor) cursor.close();
						}
		        	}
		        	// count is overwritten here, so when both parts run the result reflects only
		        	// the local column update.
		        	if(customizedCV.size()>0){
		        		count= update_MMP(db, customizedCV, totalSelection, whereArgs);
		        		LOG.D("MMP_DEBUG", "[update] update my column: "+count);
		        	}
				}else{
					count= update_MMP(db, values, totalSelection, whereArgs);
	        		LOG.D("MMP_DEBUG", "[update][bUpdateMMP] update: "+count);
				}
			}

			// Notifies only on actual changes outside a caller's transaction; notifyHelper picks
			// the URIs from the match code.
			if(count>0 && bNotify){
				notifyHelper(uri);
			}			

		}
		
		return count;
	}

	/**
	 * On a UNIQUE _data conflict, the other row holding that path is deleted and the update
	 * retried once; without _data in the values no retry happens and 0 is returned.
	 */
	private int update_MMP(SQLiteDatabase db, ContentValues sourceCV, String totalSelection, String[] whereArgs){
		int count = 0;
		try {
			count= db.update("files", sourceCV, totalSelection, whereArgs);
		} catch (SQLiteConstraintException e) {
			if(sourceCV.getAsString(MediaStore.Files.FileColumns.DATA) != null){
				int deleteCount= 0;
				deleteCount= db.delete("files", MediaStore.Files.FileColumns.DATA+" = ?", 
						new String[]{sourceCV.getAsString(MediaStore.Files.FileColumns.DATA)});
				LOG.D("MMP_DEBUG", "update_MMP deleteCount = "+deleteCount);
				// htc_filter is filled in only on this retry path, and only when the values lack
				// it.
				computeHtcFilter(sourceCV);
				count= db.update("files", sourceCV, totalSelection, whereArgs);
			}
		}
		LOG.D("MMP_DEBUG", "update_MMP Count = "+count);
		return count;
	}

	/**
	 * Copies MediaStore rows for the given ids into the local table in groups of 500 distinct ids,
	 * so 1200 ids run as 500, 500 and 200. Returns the rows inserted or updated; ids MediaStore no
	 * longer returns are deleted locally and not counted.
	 */
	private int syncFromMP(SQLiteDatabase db, long[] ids, boolean bUseInsert, boolean bDoHtcFormatDetect){
		int totalUpdateCount= 0;
		LOG.D("MMP_DEBUG", "[syncFromMP] +");
		
		if(db== null || ids== null || 0== ids.length){
			LOG.D("MMP_DEBUG", "[syncFromMP] return directly due to invalid parameter!!");
			return totalUpdateCount;
		}
		String whereClause= null;
		String[] whereArgs= new String[1];
		ContentValues cv= new ContentValues();
		
		HashSet<Long> idSet= new HashSet<Long>();
		for(int i= 0; i< ids.length; i++){
			idSet.add(ids[i]);
			// Because idSet is a set, duplicate ids do not count toward the 500.
			if(500== idSet.size() || i== ids.length-1){ //reach max prepared regulated parameters, or end
				// The filled set becomes processSet and a new set starts, so found ids can be
				// removed from processSet while the next group collects.
				HashSet<Long> processSet= idSet;
				idSet= new HashSet<Long>();
				whereClause= constructWhereById(processSet);
				LOG.D("MMP_DEBUG", "[syncFromMP] whereClause:"+whereClause);
							
				Cursor cursor= null;
				try{
					// The MediaStore query runs before taking the lock, so the lock is held only
					// for the local writes.
					cursor = query_MP(MMPUtils.MP_FILE_URI, MMPConstants.MediaProviderColumns, whereClause, null, null);
					synchronized(lock){
						db.beginTransaction();
						try{
							if(null!= cursor){
								while(cursor.moveToNext()){
									// cv and whereArgs are reused for every row; their contents
									// are valid only for the current iteration.
									cv.clear();
									MMPUtils.cursorRowToContentValues(cursor, cv);
									Long id= cv.getAsLong(MediaStore.MediaColumns._ID);
									// Whatever remains in processSet after the loop was not
									// returned by MediaStore.
									processSet.remove(id);
									if(bDoHtcFormatDetect) {
										LOG.D("MMP_DEBUG", "Force detect Htc format");
										HtcFormatDetector.getHtcType(cv);
									}

									int updateCount= 0;
									if(bUseInsert){
										// insert_MMP resolves id or path conflicts itself, so an
										// existing local row is overwritten rather than the insert
										// failing.
										long insertID= insert_MMP(db, cv, true);
										if( -1 != insertID){
											updateCount= 1;
											LOG.D("MMP_DEBUG", "insert From MP, insert id: "+ insertID);
										}
									}else{
										updateCount= update_MMP(db, cv, MediaColumns._ID+" = ?", setArrayValue(whereArgs, 0, 
												id.toString()));
									}
									LOG.D("MMP_DEBUG", "[syncFromMP] update_MMP updateCount:"+ updateCount);
									totalUpdateCount+= updateCount;
								}
							}
							
							// Remove unfound records
							for(Long deleteID: processSet){
								LOG.D("MMP_DEBUG", "[syncFromMP] found deleteID : "+deleteID);
								db.delete("files", MediaColumns._ID +" = ?", setArrayValue(whereArgs, 0, String.valueOf(deleteID)));
							}
				            db.setTransactionSuccessful();
						}catch(Exception e){
							LOG.D("MMP_DEBUG", "[syncFromMP] transaction failed !!!!!"+ e.getMessage());
						}finally{
							db.endTransaction();
						}
					}
				}catch(Exception e){
					LOG.D("MMP_DEBUG", "[syncFromMP] query failed !!!"+ e.getMessage());
				}finally{
					MMPUtils.close(cursor);
				}
			}
		}
		LOG.D("MMP_DEBUG", "[syncFromMP] - totalUpdateCount:"+totalUpdateCount);
		
		return totalUpdateCount;
	}

	/**
	 * With insertdata=false only local rows are deleted and MediaStore is left untouched.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String insertparam= uri.getQueryParameter("insertdata");
		boolean bUpdateMMP= (null!=insertparam && ("false").equals(insertparam));
		return delete(uri, where, whereArgs, bUpdateMMP);
	}
	
	/**
	 * Reads the matching local ids before deleting, so MediaStore receives exactly the rows this
	 * provider holds; the whole step runs under the lock and returns the local delete count.
	 */
	public int delete(Uri uri, String where, String[] whereArgs, boolean bUpdateMMP){
		boolean bNotify = true;
		int count= 0;
		long[] ids= null;

        synchronized (lock) {
        	DatabaseHelper helper= getDatabase();
            if(null==helper){
				LOG.E(TAG, "No Database Support.");
				return 0;
			}

        	SQLiteDatabase db= helper.getWritableDatabase();
			if(null== db){
				LOG.E(TAG, "Delete failed, Can not get valid database for uri: "+uri);
				return 0;
			}
			if(db.inTransaction()){
				bNotify = false;
			}
        	String totalSelection= getSelectionForUri(uri, where);
			Cursor cursor= null;
			try{
				//Query MMP
				cursor= query_MMP(db, MMPConstants.ID_HASH_PROJECTION, totalSelection, whereArgs, null);
				ids = MMPUtils.cursorToLongArray(cursor, 0);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!= null){
					cursor.close();
				}
			}
			
			// MediaStore is deleted first; the local delete below runs whether or not that bulk
			// delete removed anything.
			if(null!=ids){
				//Sync to MP
				if(!bUpdateMMP)
					MMPUtils.bulkDeleteHelper(mContext, mContext.getContentResolver(), MMPUtils.MP_FILE_URI, ids);
				
			}

			count= delete_MMP(db, totalSelection, whereArgs);
	        LOG.D("MMP_DEBUG", "[delete]["+"deleteMMP"+"] delete: "+count);
    	}
        
		if (count > 0) {
			if (bNotify){
				notifyHelper(uri);
			}
		}
		return count;
	}

	/**
	 * Deletes from the local table only; a null where deletes every row, as SQLiteDatabase.delete
	 * does.
	 */
	public int delete_MMP(SQLiteDatabase db, String where, String[] whereArgs){
		LOG.D("MMP_DEBUG", "[delete_MMP] userWhere:"+where);
		return db.delete("files", where, whereArgs);
	}
	
	/**
	 * Recursively collects every file under f into cacher as an INSERT entry keyed by its
	 * lower-cased path; folderCacher holds canonical paths already visited, so a folder reached
	 * twice, such as through a link, is scanned once.
	 */
	private void constructFileList(HashMap<String, BatchEntry> cacher, File f, ArrayList<String> folderCacher){
		File[] entryList = f.listFiles();
		
		try{
			if(folderCacher.contains(f.getCanonicalPath())){
				LOG.W(TAG, "Stop scan file -- duplicated folder.");
				return;
			}
			folderCacher.add(f.getCanonicalPath());
		}catch(IOException e){
			LOG.E(TAG, "Get canonical path fail.");
			e.printStackTrace();
		}
		
		for(int i= 0; null!=entryList && i< entryList.length; i++){
			File file= entryList[i];
			if(null!=file){
				if(file.isDirectory()){
					constructFileList(cacher, file, folderCacher);
				}else{
					String path= entryList[i].getPath();
					// Keys are lower-cased with Locale.US so lookups ignore case, in line with the
					// NOCASE _data column, and stay stable under locales with special case rules.
					String entryKey = path.toLowerCase(Locale.US);
					ContentValues cv= new ContentValues();
					cv.put(MediaStore.Files.FileColumns.DATA, path);

					cacher.put(entryKey, new BatchEntry((long)-1, cv, ActionMap.INSERT));
				}
			}
			
		}
	}

	/**
	 * Rebuilds rows after a folder's files moved from oriPath to targetPath; keepColumns lists
	 * local columns to carry over, and _data or _id among them rejects the call. Returns the count
	 * from bulkUpdateDeleteAndInsert, 0 on rejected input, -1 if the batch fails.
	 */
	private int renameHelper(String oriPath, String targetPath, String[] keepColumns, boolean bUpdateMMP){
		//Sanity check
		if(oriPath == null){
			LOG.D(TAG, "oriPath is null");
			return 0;
		}
		if(targetPath == null){
			LOG.D(TAG, "targetPath is null");
			return 0;
		}
		if(oriPath.equals(targetPath)){
			LOG.D(TAG, "target same as ori path?");
			return 0;
		}

		List<String> columnList= null;
		if(keepColumns!= null){
			columnList = new ArrayList<String>(Arrays.asList(keepColumns));
		}else{
			columnList = new ArrayList<String>();
		}

		if(columnList.contains(MediaStore.Files.FileColumns.DATA)){
			//Reject this situation
			LOG.D(TAG, "ERROR - Keep Data while Rename?");
			return 0;
		}
		if(columnList.contains(MediaStore.Files.FileColumns._ID)){
			//Reject this situation
			LOG.D(TAG, "ERROR - Keep ID while Rename?");
			return 0;
		}
		
		// These five columns are always carried over in addition to the caller's.
		if(!columnList.contains("is_drm")){
			columnList.add("is_drm");
		}
		if(!columnList.contains("c_album")){
			columnList.add("c_album");
		}
		if(!columnList.contains("v_folder")){
			columnList.add("v_folder");
		}
		if(!columnList.contains("longitude")){
			columnList.add("longitude");
		}
		if(!columnList.contains("latitude")){
			columnList.add("latitude");
		}

		File f= new File(targetPath);
		if(null == f){
			LOG.D(TAG, "Can't find target path");
			return 0;
		}

	    if(!f.isDirectory()){
	    	LOG.D(TAG, "Target is not directory");
	    	return 0;
	    }
	    
	    //Construct the target path Hashmap
		// KEY: lower case path. VALUE: BatchEntry
	    HashMap<String, BatchEntry> mFileCache = new HashMap<String, BatchEntry>();
	    ArrayList<String> mFolderCache = new ArrayList<String>();
		constructFileList(mFileCache, f, mFolderCache);

		// Inserting _id then _data at the front fixes them at positions 0 and 1, which the
		// keep-column loop relies on when reading c.getString(1).
		columnList.add(0, MediaStore.Files.FileColumns.DATA);
		columnList.add(0, MediaStore.Files.FileColumns._ID);

		//Keep Data
		HashMap<String, ContentValues> KeepColumnHash = new HashMap<String, ContentValues>();

		{ //Find Source
			Cursor c = null;
			final String where = MediaStore.Files.FileColumns.DATA + " LIKE ?";
			// LIKE with oriPath% selects every row under the old folder; with oriPath "/sdcard/A",
			// a row "/sdcard/A/x.jpg" maps to targetPath plus "/x.jpg".
			final String[] selectArg = new String[]{ new String(oriPath+"%") };
			try {
				c = mContext.getContentResolver().query(Files.getContentUri("external"), MMPConstants.MediaProviderColumns,
						where, selectArg, null);
				if (c != null) {
					while (c.moveToNext()) {
						long tmpID = c.getLong(0);
						String tmpPath = c.getString(1);
						if(tmpID>0 && tmpPath!=null){
							// Only rows whose old file is gone are treated as moved; files still
							// present at the old path keep their rows.
							if(!new File(tmpPath).exists()){
								String newPath= targetPath+ tmpPath.substring(oriPath.length());
								String newKeyPath = newPath.toLowerCase(Locale.US);
								BatchEntry target = mFileCache.get(newKeyPath);
								// A file found in the target folder becomes REPLACE, taking the
								// old row's values with the new _data; a moved row with no file at
								// the new path becomes REMOVE, keyed by the new path.
								if(null!= target){
									MMPUtils.cursorRowToContentValues(c, target.mCV);
									target.mCV.remove(MediaStore.Files.FileColumns._ID); //No need to update ID
									target.mCV.put(MediaStore.Files.FileColumns.DATA, newPath);
									target.mRowId= tmpID;
									target.mAction= ActionMap.REPLACE;
								}else{
									mFileCache.put(newKeyPath, new BatchEntry(tmpID, null, ActionMap.REMOVE));
								}
							}
						}
					}
				}
			}finally{
				if(c!=null){
					c.close();
					c= null;
				}
			}
			
			//Find Keep Column
			try {
				// Read through this provider's files URI, so the kept values come from the local
				// table; keyed by new path, they are written by _data match after the sync.
				c = mContext.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, columnList.toArray(new String[0]), where, selectArg, null);
				if (c != null) {
					while (c.moveToNext()) {
						String tmpPath = c.getString(1);
						String newPath= targetPath+ tmpPath.substring(oriPath.length());
						ContentValues CV = new ContentValues();
						MMPUtils.cursorRowToContentValues(c, CV);
						// _id, _data and date_added are dropped so applying kept values never
						// changes a row's identity, path or add time.
						CV.remove(MediaStore.MediaColumns._ID);
						CV.remove(MediaStore.MediaColumns.DATA);
						CV.remove(MediaStore.MediaColumns.DATE_ADDED);
						KeepColumnHash.put(newPath, CV);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(c!=null){
					c.close();
					c= null;
				}
			}
		
		}

		{
			//Find All replaced Case
			Cursor c= null;
			final String where = MediaStore.Files.FileColumns.DATA + " LIKE ?";
			// This second pass looks at rows MediaStore already holds under the target folder.
			final String[] selectArg = new String[]{ new String(targetPath+"%") };
			try {
				c = mContext.getContentResolver().query(Files.getContentUri("external"), MMPConstants.MediaProviderColumns,
						where, selectArg, null);

				if (c != null) {
					while (c.moveToNext()) {
						long tmpID = c.getLong(0);
						String tmpPath = c.getString(1);
						if(tmpID>0 && tmpPath!=null){
							String newKeyPath = tmpPath.toLowerCase(Locale.US);
							BatchEntry target = mFileCache.get(newKeyPath);
							if(null!= target){
								// An INSERT entry whose file MediaStore already indexes is
								// dropped; a REPLACE becomes an UPDATE of that existing row
								// (mNewId) without touching _data; REMOVE entries stay as they
								// are.
								if(target.mAction== ActionMap.INSERT){
									mFileCache.remove(newKeyPath); //Do not Update, keep action
								}else if(target.mAction!= ActionMap.REMOVE){
									target.mAction= ActionMap.UPDATE;
									target.mNewId= tmpID;
									target.mCV.remove(MediaStore.Files.FileColumns.DATA);
								}
							}
						}
					}
				}
			}finally{
				if (null != c){
					c.close();
				}
			}
		}
		
		return bulkUpdateDeleteAndInsert(mFileCache, KeepColumnHash, targetPath, bUpdateMMP);
	}

	/**
	 * Turns the entries into one MediaStore batch: REMOVE deletes the old row, REPLACE deletes it
	 * and inserts the new path, UPDATE deletes it and updates the existing target row, INSERT adds
	 * a row. The deletes run last, in finally, after the batch and the clone step.
	 */
	private int bulkUpdateDeleteAndInsert(HashMap<String, BatchEntry> hashContent, HashMap<String, ContentValues> KeepColumnHash, String targetPath, boolean bUpdateMMP){
		ArrayList<Long> batchDelete = new ArrayList<Long>();

		Long [] deleteIDs = null;
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		
		long [] updateIDList= new long[hashContent.size()];
		int updateListIndex= 0;
		
	    Iterator iterator = hashContent.entrySet().iterator();
		int recordCount= 0;
	    while(iterator.hasNext()){
	    	Map.Entry entry = (Map.Entry)iterator.next();
	    	BatchEntry information= (BatchEntry) entry.getValue();
	    	LOG.D(TAG, "[bulkUpdateDeleteAndInsert] ActionMap: " + information.mAction + ", mRowId: " + information.mRowId);
	    	if(information.mAction== ActionMap.REMOVE){
	    		batchDelete.add(information.mRowId);
	    	}else if(information.mAction== ActionMap.REPLACE){
	    		batchDelete.add(information.mRowId);
	    		batchOperations.add(ContentProviderOperation.newInsert(MediaStore.Files.getContentUri("external"))
                    .withValues(information.mCV).build());
	    	}else if(information.mAction== ActionMap.UPDATE){
	    		batchDelete.add(information.mRowId);
	    		//Only update if size > 0, otherwise we will relative move all data to NEW ID.
	    		if(information.mCV.size()!=0){
	    			batchOperations.add(ContentProviderOperation.newUpdate(MediaStore.Files.getContentUri("external"))
					.withValues(information.mCV)
					.withSelection(MediaStore.MediaColumns._ID+"=?", new String[] {Long.toString(information.mNewId)}).build());
	    			// Only ids of updates actually sent are recorded; updateListIndex marks the
	    			// used part of the array.
	    			updateIDList[updateListIndex++]= information.mNewId;
	    		}
	    	}else if(information.mAction== ActionMap.INSERT){
	    		batchOperations.add(ContentProviderOperation.newInsert(MediaStore.Files.getContentUri("external"))
                    .withValues(information.mCV).build());
	    	}
	    	
	    }
		// Sized for every operation but filled only for results that carry a URI, which are the
		// inserts; other slots stay 0.
		long [] insertIDList= new long[batchOperations.size()];
	    ContentProviderResult[] applyResults= null;
	    try {
	    	// Applied on the "media" authority in one call; recordCount counts results with a URI
	    	// and results with a nonzero count.
	    	applyResults= mContext.getContentResolver().applyBatch("media", batchOperations);
	    	int insertListindex= 0;
	    	for(int i=0; i<applyResults.length; i++){
	    		if(applyResults[i].uri!=null){
	    			LOG.D(TAG, "[ApplyBatch] applyBatch results uri: "+applyResults[i].uri);
	    			insertIDList[insertListindex++]= MMPUtils.parseId(applyResults[i].uri);
	    			recordCount++;
	    		}else if(null!= applyResults[i].count && 0!= applyResults[i].count){
	    			recordCount++;
	    		}
		    }
	    	
		    // With bUpdateMMP the local table is brought in line: updated rows are synced in
		    // place, inserted rows are inserted locally, then the kept columns are written by
		    // _data match.
		    if(bUpdateMMP){
		    	DatabaseHelper helper= getDatabase();
				if(null==helper){
					LOG.E(TAG, "[bulkUpdateDeleteAndInsert] No Database Support.");
					return 0;
				}
	
				SQLiteDatabase db= helper.getWritableDatabase();
				if(null== db){
					LOG.E(TAG, "[bulkUpdateDeleteAndInsert] Insert failed, Can not get valid database for uri");
					return 0;
				}
		    	
		    	//Sync from MP
		    	syncFromMP(db, Arrays.copyOf(updateIDList, updateListIndex), false, false);
		    	syncFromMP(db, insertIDList, true, false);
				
				if(KeepColumnHash!= null){
					synchronized(lock){ //Keep Data
						db.beginTransaction();
						try{			
							final String WHERE_UPDATE= MediaStore.Files.FileColumns.DATA+ " = ?";
							final String[] args = new String[1];
							Iterator KeepColumnHashIter = KeepColumnHash.entrySet().iterator();
							
							while(KeepColumnHashIter.hasNext()){
								Map.Entry HColumnPair = (Map.Entry)KeepColumnHashIter.next();
								args[0]= (String)HColumnPair.getKey();
								ContentValues CV= (ContentValues)HColumnPair.getValue();
								db.update("files", CV, WHERE_UPDATE, args);
							}
							db.setTransactionSuccessful();
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							db.endTransaction();
						}
					}
				}
			}
		    
		    // The clone step pairs old row ids with their new ids; the old rows are deleted only
		    // afterwards, in finally.
		    cloneSourceHelper(hashContent, targetPath);
	    	return recordCount;
		} catch (Exception e) {
			LOG.W(TAG, "[bulkUpdateDeleteAndInsert] ApplyBatch Fail");
			e.printStackTrace();
			// -1 reports a failed batch; update's count > 0 test then sends no notification.
			return -1;
		}finally{
			// Runs on every exit path, including the early returns and the failure above: the old
			// ids go first to MediaStore, then to this provider's own files URI.
			deleteIDs = batchDelete.toArray(new Long[0]);
			long[] deleteIDList = MMPUtils.LongArraytoPrimitives(deleteIDs);
			LOG.D("MMP_DEBUG", "[tryRemoteBulkDelete] Delete MP, size: "+batchDelete.size());
	    	int count_delete= tryRemoteBulkDelete(MediaStore.Files.getContentUri("external"), deleteIDList);
	    	LOG.D(TAG, "Delete: "+count_delete);
			LOG.D("MMP_DEBUG", "[tryRemoteBulkDelete] Delete MMP");
	    	count_delete= tryRemoteBulkDelete(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, deleteIDList);
	    	LOG.D(TAG, "Delete: "+count_delete);
		}
	}
	
	/**
	 * Pairs each REPLACE or UPDATE entry's old local row with the MediaStore row now at its new
	 * path and asks MediaManager.cloneSources to copy from old to new, with
	 * key_boolean_exclude_vfolder_calbum set; no call is made when there are no pairs.
	 */
	private void cloneSourceHelper(HashMap<String, BatchEntry> hashContent, String targetPath){

		Cursor c = null;
		final String where = MediaStore.Files.FileColumns.DATA + " LIKE ?";
		final String[] selectArg = new String[]{ new String(targetPath+"%") };
		ArrayList<Uri> sources = new ArrayList<Uri>();
		ArrayList<Uri> targetID = new ArrayList<Uri>();
		try {
			c = mContext.getContentResolver().query(Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
					where, selectArg, null);
			if (c != null) {
				while (c.moveToNext()) {
					long tmpID = c.getLong(0);
					String tmpPath = c.getString(1);
					if(tmpID>0 && tmpPath!=null){
						String newKeyPath = tmpPath.toLowerCase(Locale.US);
						BatchEntry target = hashContent.get(newKeyPath);
						if(null != target && (target.mAction==ActionMap.REPLACE || target.mAction ==ActionMap.UPDATE) && target.mRowId > 0){ 
							sources.add(Uri.parse(MediaManagerStore.Files.EXTERNAL_CONTENT_URI.toString()+"/"+target.mRowId));
							targetID.add(Uri.parse(MediaManagerStore.Files.EXTERNAL_CONTENT_URI.toString()+"/"+tmpID));
						}
					}
				}
			}
		}finally{
			if(c!=null){
				c.close();
				c= null;
			}
		}
		Bundle args = new Bundle();
		args.putBoolean("key_boolean_exclude_vfolder_calbum", true);
		if(sources.size()>0) MediaManager.cloneSources(mContext, sources, targetID, args);
	}
 
	
	/**
	 * Makes up to DELETE_RETRY_COUNT attempts and stops at the first positive count; with 2, a
	 * call that deletes nothing still runs twice and returns 0.
	 */
	private int tryRemoteBulkDelete(Uri uri, long[] ids){
		int retry= 0;
		int count= 0;
		while(DELETE_RETRY_COUNT > retry++){
			count= MMPUtils.bulkDeleteHelper(mContext, mContext.getContentResolver(), uri, ids);
			if(count> 0)
				break;
		}
		return count;
	}
	    
    /**
     * Only row-id URIs (101, 201, 301) can be opened; the descriptor comes from the matching
     * MediaStore URI, so file access follows MediaStore's own rules.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	switch(URI_MATCHER.match(uri)){
    		case 101: //TABLE ID
    		case 201: //IMAGE ID
    		case 301: //VIDEO ID
    			Uri convertUri= MMPUtils.convertURI_MMPtoMP(uri);
    	    	LOG.D("MMP_DEBUG", "[openFile] "+uri+" : "+ convertUri);
		        ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(convertUri, mode);
    			return pfd;
	    	default:
	    		throw new IllegalStateException("Unknown URL on openFile: "+uri.toString());
    	}
    }

	/**
	 * Handles only insertdata=false: all rows go into the local table in one transaction under the
	 * lock; otherwise nothing is inserted and 0 returned. MMP_MEDIA_URI is notified once in both
	 * cases.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		DatabaseHelper helper= getDatabase();
		if(null== helper){
			LOG.E(TAG, "[bulkInsert]" + "[UnsupportedOperationException]:" + uri);
			return 0;
		}
		
		SQLiteDatabase db= helper.getWritableDatabase();
		if(null== db){
			LOG.E(TAG, "[bulkInsert]"+ " + Couldn't open database for " + uri);
			return 0;
		}
		LOG.D(TAG, "[bulkInsert]"+ "[beginTransaction]+");
		int bulkSufficientCount= 0;
		
		String insertparam= uri.getQueryParameter("insertdata");
		boolean bUpdateMMP= (null!=insertparam && ("false").equals(insertparam));
		if(bUpdateMMP){
			synchronized(lock){
				db.beginTransaction();
				try{
					int start= 0;
					int end= values.length;
					int processed= 0;
					// insertInternalLoop returns the index where it stopped, and the loop resumes
					// one past it, skipping a failing row. Example: five values with index 2
					// failing add 2, resume at 3 and add 2 more, giving 4.
					while(start < end){
						processed = insertInternalLoop(uri, values, start, end, bUpdateMMP);	
						bulkSufficientCount+= (processed - start);
						start= processed+1;
					}
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					LOG.D(TAG, "[bulkInsert]"+ "[beginTransaction]-");
				}
			}
		}else{
			LOG.D(TAG, "[MMP_WARNING] Not Implement Yet.");
		}
		notifyChange(MMPUtils.MMP_MEDIA_URI);
		return bulkSufficientCount;
	}

	/**
	 * Inserts values from start up to end one by one; an IllegalStateException stops the run and
	 * its index is returned, otherwise the end of the range. Null entries are skipped but still
	 * counted as processed.
	 */
	private int insertInternalLoop(Uri uri, ContentValues[] values, int start, int end, boolean bUpdateMMP){
		if(uri== null || values== null)
			return start;

		int processed= start;		
		try{
			int maxLoop = values.length;
			// Stops at the failing index, or at the end of the range
			for(processed= start; processed< end && processed< maxLoop; processed++){
				if(null!= values[processed]){
					insert(uri, values[processed], bUpdateMMP);
				}
			}
		}catch(IllegalStateException e){
			if(null!=e)
				LOG.E(TAG, "insertInternalLoop.IllegalStateException():"+e);
		}
		return processed;
	}
	
	/**
	 * Files-table URIs notify both the MediaManagerStore images and video URIs; image and video
	 * URIs notify themselves; any other URI notifies nothing.
	 */
	private void notifyHelper(Uri uri){
		switch(URI_MATCHER.match(uri)){
			case 100: //Table Match
			case 101: //Table ID Match
	        	notifyChange(MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
	        	notifyChange(MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
				break;

			case 200: //Image
			case 201: //Image ID
			case 300: //Video
			case 301: //Video ID
				notifyChange(uri);
				break;
				
			default:
				break;
		}
	}

	/**
	 * A null observer excludes no one, so every registered observer is told.
	 */
	private void notifyChange(Uri uri){
		mContext.getContentResolver().notifyChange(uri, null);

		LOG.D("MMP_DEBUG", "[MMPImpl]NotifyChange: "+ uri.toString());
	}

	/**
	 * Runs the host's batch inside one local transaction under the lock, so its operations commit
	 * or roll back together; any exception returns null with nothing committed, and MMP_MEDIA_URI
	 * is notified once on success.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations){
        synchronized(lock){
        	DatabaseHelper helper= getDatabase();
			if(null==helper){
				LOG.E(TAG, "No Database Support.");
				return null;
			}

			SQLiteDatabase db= helper.getWritableDatabase();
	        if(null==db){
				LOG.E(TAG, "ApplyBatch fail, can't get database.");
	        	return null;
	        }
			ContentProviderResult[] applyResult=null;
			try{
				db.beginTransaction();
				applyResult= mHost.applyBatchHelper(operations);
				db.setTransactionSuccessful();
	        }catch(Exception e){
	        	e.printStackTrace();
	        	return null;
	        }finally{
	        	db.endTransaction();
	        }
        	notifyChange(MMPUtils.MMP_MEDIA_URI);
        	return applyResult;
        }
    }

    /**
     * Builds "_id IN ( ...)" from the set, e.g. {3, 7} gives "_id IN ( 3,7)" after the trailing
     * comma is trimmed; ids are numbers, so they are inlined without arguments, in HashSet
     * iteration order.
     */
    private final static String constructWhereById(HashSet<Long> IDSet){
    	StringBuilder sb = new StringBuilder(100);
    	sb.append(MediaColumns._ID + " IN ( ");
    	for(Long IDSet_Iter: IDSet){
    		sb.append(IDSet_Iter.toString()+",");
    	}
    	if(','== sb.charAt(sb.length()-1)){
			sb.setLength(sb.length()-1);
		}
    	sb.append(")");
    	return sb.toString();
    }
    
    /**
     * Writes value into arr in place and returns the same array, so syncFromMP reuses one
     * whereArgs for every delete or update.
     */
    private final static <T> T[] setArrayValue(T[] arr, int index, T value) {
        arr[index] = value;
        return arr;
    }

    /**
     * Runs once per process: on the one release string compared below it probes the customized
     * columns through this provider's query and turns the column sync flag on; on any other
     * release, or if the probe throws, the flag is off. The checked flag stays false only while
     * mContext is null.
     */
    private void checkMediaProvider(){	
		if(null==mContext)
		{
			LOG.D(TAG, "[checkMediaProvider] mContext is null");
		}else{
			Cursor cursor = null;
			try
			{   
				String target_os_version = Build.VERSION.RELEASE.toString(); 
				LOG.I(TAG, "[checkMediaProvider] Target OS version is"+target_os_version);	
				
				if(target_os_version.equals("4.4.2"))
				{
					// The cursor is closed unread; only whether the query throws matters, since an
					// exception lands in the catch and clears the flag.
					cursor = query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, MMPConstants.CustomizedColumns, "_id = 0", null, null);
					mbIsNeedSyncMMPColumnToMP = true;
					LOG.D(TAG, "[checkMediaProvider] Is HTCMP");
				}
				else
					mbIsNeedSyncMMPColumnToMP = false;
			}
			catch(Exception e)
			{
				LOG.D(TAG, "Query MP HTC column fail: NotHTCMP");
				mbIsNeedSyncMMPColumnToMP = false;
			}
			finally{
				if(cursor!= null){
					cursor.close();
				}
			}

			mbIsProviderChecked = true;
		}
	}

}
