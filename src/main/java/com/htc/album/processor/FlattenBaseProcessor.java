package com.htc.album.processor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.sunny2.common.FilePerformanceUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The result is a fresh, empty Intent from obtainResult. Subclasses fill mFileList and override
 * processSingleFile.
 */
public abstract class FlattenBaseProcessor extends BaseProcessor<Intent>{
	
	protected Intent mSourceIntent = null;
	
	protected ArrayList<FileInfo> mFileList = null;
	protected Bitmap mConvertedInkBitmap = null;
	
	/**
     * result code - success
     */
    public static final int RESULT_SUCCESS = 0;
    
    /**
     * result code - failed
     */
    public static final int RESULT_FAILED = 6;
    
    /**
     * result code - storage is full
     */
    public static final int RESULT_STORAGE_FULL = 2;
    
    /**
     * result code - cancel
     */
    public static final int RESULT_CANCEL = 4;
    
	/**@brief
	* Get cursor of cached media files (images and videos) in the given folders
	* that were last modified more than one day ago. Only _id is fetched.
	*
	* WARNING: always remember to close the cursor
	* @param caller	the context for content resolver
	* @param pathArray the folder paths that given according to each processors
	* @return the cursor of the cache files, or null on failure
	*/
	public static Cursor getCacheCursor(Context caller, String[] pathArray) {
		// Selection becomes "(media_type=1 OR media_type=3) AND <folders> AND date_modified < ?".
		// The cursor is ordered oldest first, so the oldest files are deleted first.
		Cursor resultcursor = null;
		
		if (null != caller && null != pathArray) {
			Uri uri = MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI;

			final String prefix = " AND ";

			StringBuilder selection = new StringBuilder(128);
			String[] paths = null;
			String wherefolders = null;
			String wheremediatype = "(media_type=1 OR media_type=3)";
			
			ArrayList<String> includePathList = new ArrayList<String>();
            for(String path : pathArray) {
				// Each folder is expanded to its path on every storage volume.
				ArrayList<String> tmpPathList = DeviceStorageManager.getAllStoragePathByFolderPath(caller, path);
				includePathList.addAll(tmpPathList);
            }
            wherefolders = AlbumObjectManager.getIncludeFolderWhere(includePathList);
            selection.append(wherefolders);
            selection.append(prefix);
            selection.append("date_modified").append(" < ? ");
			// Prepends the media-type clause, so it ends up ahead of the folder clause.
			selection.insert(0, wheremediatype+prefix);

			String sortorder = "date_modified ASC";
			ContentResolver resolver = caller.getContentResolver();
			
			try {
				// The bound value is in seconds, one day ago. For example, 1,700,000,000 s now
				// gives 1,699,913,600.
				paths = new String[] {
					String.valueOf(System.currentTimeMillis()/1000 - 86400L)
				};
				resultcursor = resolver.query(uri, new String[]{"_id"}, selection.toString(), paths, sortorder);
			}catch(Exception e){
				Log.w("FlattenBaseProcessor", "[getCacheCursor]"+e.getMessage(), e);		
				resultcursor = null;				
			}
		} else {		
			Log.w("FlattenBaseProcessor", "[getCacheCursor]parameters null");
		}
		return resultcursor;
	}
	
	/**@brief
	* Check cache files. Any cache file older than one day will be deleted from media provider.
	* The time spent on clearing is limited unless the storage is still full.
	*
	* @return void
	*/
	protected void clearCacheFiles(){
		Activity activity = mActivity;
		if(null != activity && !mStop){
			Cursor cachecursor = getCacheCursor(activity, getFolderPaths());
			if (null != cachecursor) {
				//initial expected spending time to delete
				long expectedspending = 1500;
				//record the time when start deleting
				final long starttime = SystemClock.elapsedRealtime();
				//keep current time for efficiency
				long limittime = starttime;
				ContentResolver resolver = activity.getContentResolver();
				
				while(cachecursor.moveToNext() && !mStop){
					// limittime is refreshed only after a delete, so at least one file is always
					// deleted before the first check.
					if(expectedspending>0 && limittime-starttime>expectedspending) {
				        if(!DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize())){
				            // enough space, stop deleting
				        	break;
				        }
				        // storage still full, keep deleting without time limit
		                expectedspending = -1;
					}
					Uri delete = ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, cachecursor.getInt(0));
					try {
						resolver.delete(delete, null, null);
					} catch(Exception e) {
						// A failed delete is logged and the loop moves on to the next row.
						Log.d2("FlattenBaseProcessor", "[clearCacheFiles] e = " + e);
					}
					limittime = SystemClock.elapsedRealtime();
				}
				cachecursor.close();
				return;
			}
		}
		return;
	}
	
	/**@brief
	* Look for the processed file in cache. If it exists, update its date_modified.
	* 
	* @param fi fileinfo
	* @return always false
	*/
	protected boolean findFileFromCache(Activity activity, FileInfo fi){
		if (activity != null && fi != null && fi.mProcessedPath != null) {
			String processedPath = fi.mProcessedPath;
			File temp = new File(processedPath);
			boolean isFileExists  = FilePerformanceUtil.exists(temp, "FlattenBaseProcessor[findFileFromCache]");
	
			if (isFileExists) {
				fi.mProcessedUri = MediaScannerRes.QueryUri(mActivity, processedPath, fi.mSourceType);
				if (fi.mProcessedUri != null) {
					ContentValues value = new ContentValues();
					value.put("date_modified", System.currentTimeMillis() / 1000);
					
					try {
						activity.getContentResolver().update(fi.mProcessedUri, value,null,null);
					} catch(Exception e) {
						Log.d2("FlattenBaseProcessor", "[findFileFromCache] e = " + e);
					}
				}
				Log.d("FlattenBaseProcessor", "[findFileFromCache]path "+processedPath+", uri "+fi.mProcessedUri);
			} else {
				Log.d("FlattenBaseProcessor", "[findFileFromCache]cache not found: "+processedPath);
			}
		} else {
			Log.w("FlattenBaseProcessor", "[findFileFromCache]input param illegal");
		}
		
		return false;
	}
	
	/**@brief
	* Base check for processing a single file.
	* @param fi file info
	* @return RESULT_STORAGE_FULL if the storage is full, otherwise RESULT_FAILED
	*/
	protected int processSingleFile(FileInfo fi) {
	    if(fi == null || fi.mNotSupported)
               return RESULT_FAILED;
           else if(DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize()))
               return RESULT_STORAGE_FULL;
		return RESULT_FAILED;
	}
	
	
	public FlattenBaseProcessor(Activity activity, Handler handler, Intent sourceintent) {
		super(activity, handler);
		mSourceIntent = sourceintent;
	}

	@Override
	protected Intent obtainResult() {
		return new Intent();
	}

	@Override
	protected int onPreProcess(){		
		// The base result is ignored. That call only lowers priority, posts MSG_PROCESS_BEGIN and
		// keeps the screen on.
		super.onPreProcess();
		
		// Cache is cleared before the storage check, so freed space counts toward it.
		clearCacheFiles();
		
		int result = RESULT_SUCCESS;
		
		if(DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize())){
			result = RESULT_STORAGE_FULL;
			Log.w("FlattenBaseProcessor", "[onPreProcess]storage full");
		} else {
			// Created only when storage is not full. On RESULT_STORAGE_FULL it stays null, and
			// onProcessing is not run.
			mFileList = new ArrayList<FileInfo>();
		}
		
		return result;
	}

	@Override
	protected int onProcessing(){
	    int result = RESULT_SUCCESS;
		Activity activity = mActivity;
		// An empty list yields RESULT_SUCCESS with no progress messages.
		for (FileInfo fi: mFileList) {
                  // Checked before each file, so cancel() takes effect between files with
                  // RESULT_CANCEL.
                  if(mStop) {
                      Log.w("FlattenBaseProcessor", "[onProcessing]stop processing");
                      result = RESULT_CANCEL;
                      break;
                  } else {			
			if (!findFileFromCache(activity, fi)){		    
				result = processSingleFile(fi);
			    }
                     
			    if (result != RESULT_SUCCESS) {
				    break;
			    } else {
			        updateProgress();
			    }
			}
        }
        
        return result;
	}
	
	protected void updateProgress(){
        Handler handler = mHandler;
        if (null!=handler){
			Message msg = new Message();
			msg.what = ImageProcessorManager.MSG_UPDATE_PROGRESS;
			// One message per finished file. arg1 is the step count passed to
			// handleProcessUpdateMessage.
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}
	
	String[] getFolderPaths() {
		return new String[]{"/_tmp_cvt", AlbumObjectManager.TEMP_CONVERSION_FOLDER_PATH};
	}
	
	long getMinStorageSize() {
		// 5242880 bytes = 5 × 1024 × 1024, the free space needed before processing starts.
		return 5242880L;
	}

    @Override
    public void release() {
        if(null != mFileList)
            mFileList.clear();
        mFileList = null;
        mSourceIntent = null;
        super.release();
    }
}
