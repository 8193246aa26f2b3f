package com.htc.album.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageManager.IImageList;
import com.htc.opensense2.album.util.MediaList;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The execute parameters are ignored; progress values are KB amounts already processed, and the
 * result is one of the status codes 427360, 427361, 427362 or 427365 that onPostExecute and
 * onCancelled route to the listener and callback.
 */
public class FileOperationTask extends AsyncTask<Integer, Integer, Integer> {

	/** COMMON VARIABLE **/
	private static String[] KEEPCOLUMN = {
		"_display_name", 
		"_size",		
		
		"mime_type",
		"width", 
		"height",
		"orientation", 
		"date_added", 
		"datetaken",
		"latitude",		
		"longitude",

		"favorite",	
		"media_type",
		"htc_filter",	
		"htc_type",
	};

	/**
	 * Columns removed from ImageManager.ALL_MEDIA_PROJECTION before a source row is copied, so an
	 * inserted row does not carry the source's id, path, these timestamps or the DRM flag.
	 */
	private static final String[] EXCLUDE_INSERT_PROJECTION = {
			"_id",
			"date_modified",
            "_data",
            "date_added",
            "is_drm",
	};
    /**
     * Columns appended to the insert projection when ALL_MEDIA_PROJECTION lacks them, so copied
     * rows keep their dimensions.
     */
    private static final String[] INCLUDE_INSERT_PROJECTION = {
            "width",
            "height"
    };
	/**
	 * Projection used by insertDataToDB to read the source row; built once in the static block
	 * below and kept in the order of ALL_MEDIA_PROJECTION.
	 */
	private static final String[] INSERT_PROJECTION;
	static {
		// Filters ALL_MEDIA_PROJECTION against the exclude list; the identity test is a shortcut
		// before equals, and a match drops the key.
		ArrayList<String> project = new ArrayList<String>();
		for(String key : ImageManager.ALL_MEDIA_PROJECTION) {
			boolean add = true;
			for(String exKey : EXCLUDE_INSERT_PROJECTION) {
				if (key == exKey || key.equals(exKey)) {
					add = false;
					break;
				}				
			}
			if (add) project.add(key);
		}
		// The contains check keeps a column from appearing twice when ALL_MEDIA_PROJECTION already
		// holds it.
		for(String key : INCLUDE_INSERT_PROJECTION) {
            if (!project.contains(key)) project.add(key);
		}
		INSERT_PROJECTION = project.toArray(new String[project.size()]);
	}
	/**
	 * Gates only the timing logs, separately from Constants.DEBUG.
	 */
	public static boolean DEBUG = false;

	/**
	 * Selects the branch doOperation runs and which recovery, naming and favorite rules apply.
	 */
	protected FileOperationManager.PROCESS_TYPE mTaskType = FileOperationManager.PROCESS_TYPE.TYPE_UNKNOWN;
	private FileOperationManager.IFileOperationManagerCallBack mFileOPCallBack = null;
	/**
	 * Source URIs picked by the user; the parallel index list is only used for TYPE_SAVE_FRAME and
	 * is ignored otherwise.
	 */
	protected ArrayList<Uri> mSourceUriList = null;
	protected ArrayList<Integer> mSourceIndexList = null;
	protected GalleryCollection mSourceAlbumCollection = null;
	/**
	 * Member lists of grouped media keyed by the group item's id; release closes their cursors and
	 * clears both caches.
	 */
	protected LongSparseArray<IImageList> mCacheGroupFileList = null;
	/**
	 * Total member size in KB per group id, filled by getMediaGroupListSizeInKB.
	 */
	protected LongSparseArray<Integer> mCacheGroupFileSize = null;
	protected String mTargetPath = null;
	private Fragment mFragment = null;
	protected Context mContext = null;
	/**
	 * Monitor that notifyWaitLock notifies while holding it, as Object.notify requires.
	 */
	private Object mLocker = new Object();
	/**
	 * Set by setStorageProblemState and reset in onPreExecute; onCancelled reads it to report
	 * 427361 instead of 427365.
	 */
	private boolean mIsStorageProblem = false;
	/**
	 * Content URI of the most recently inserted item, set by addImageToDB and
	 * setMediaContentUriForSaveFrame and read by getSelectItemUri.
	 */
	private String mSelectedUri = null;
	/**
	 * Frame index for save-frame extraction; -1 means unset, in which case extraction uses the
	 * file's cover index.
	 */
	private int mZoeSeekIndex = -1;
	private boolean mZoeIsMP4V2 = false;
	private int mNotificationColor = 0;
	private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
	/**
	 * Collects the "key_scan_folder_data_path" and "key_scan_folder_mime_type" lists of files
	 * whose rows could not be written; handed to scanErrorFile and to the callback.
	 */
	private Bundle mErrorData = new Bundle();
	/**
	 * Sizes below are in KB; the block count of 50 makes the UI refresh about once per fiftieth of
	 * the total.
	 */
	private int mTotalDataSize = 0;
	private int mBlockCountForProgressUpdate = 50;
	private int mCompeletDataSize = 0;
	private boolean mNeedShowToastWhenStorageIsFull = false;
	/**
	 * Counts items that ended in failure; copyFiles and moveFiles compare it with the list size to
	 * decide on 427361.
	 */
	private int mCopyMoveFileFailCount = 0;
	/**
	 * When true, doInBackground rebuilds the job from the preferences instead of clearing them,
	 * and target names and group member states are read back.
	 */
	private boolean mIsRecoverCopyMoveTask = false;
	private SharedPreferences mUpdateRecoverSP = null;
	/**
	 * Maps each source URI to its preference key "URI"+index so updateRecoverPreference can remove
	 * the right entry.
	 */
	HashMap<Uri, String> mRecoverHashMap = new HashMap<Uri, String>();
	/**
	 * Per group member URI, whether its file step is already done; copyMediaGroups skips file work
	 * for members marked true.
	 */
	HashMap<Uri, Boolean> mRecoverBurstHashMap = new HashMap<Uri, Boolean>();
	/**
	 * On low-memory devices the screen is kept on from onPreExecute until onPostExecute or
	 * onCancelled.
	 */
	private boolean mIsDeviceWithLowMemory = false;
	/**
	 * KB reported since the last UI refresh, compared with mUpdateFileSizeBlock in
	 * onProgressUpdate.
	 */
	private int mUpdateFileSizeAccumulation = 0;
	private int mUpdateFileSizeBlock = 0;
	IUIUpdateListener mUIUpdateListener = null;

	/**
	 * Context-based constructor: the caller supplies the notification color and mFragment stays
	 * null, so onPreExecute only calls cleanUI and addImageToDB returns 427361; save-frame
	 * extraction therefore needs the fragment constructor.
	 */
	public FileOperationTask(Context context, CollectionManager<? extends AlbumCollection> collectionManager, GalleryCollection albumCollection, ArrayList<Uri> sourceUriList, ArrayList<Integer> sourceIndexList, String targetPath, FileOperationManager.IFileOperationManagerCallBack fileOPCallBack, FileOperationManager.PROCESS_TYPE mCurrentProcessType, int notificationColor){
		mContext = context;
		mCollectionManager = collectionManager;
		mFileOPCallBack = fileOPCallBack;
		mSourceAlbumCollection = albumCollection;
		mTaskType = mCurrentProcessType;
		mSourceUriList = sourceUriList;
		mSourceIndexList = sourceIndexList;
		mTargetPath = targetPath;
		mZoeSeekIndex = -1;
		mZoeIsMP4V2 = false;
		mNotificationColor = notificationColor;
		// Group caches start empty for each task and are emptied again by release.
		mCacheGroupFileList = new LongSparseArray<IImageList>();
		mCacheGroupFileSize = new LongSparseArray<Integer>();
		mIsDeviceWithLowMemory = FileOperationHelper.isDeviceWithLowMemory(mContext);
	}

	/**
	 * Fragment-based constructor: the context is the fragment's activity, and the notification
	 * color comes from that activity when it implements IDynamicThemeSupport, otherwise it stays
	 * 0.
	 */
	public FileOperationTask(Fragment fragment, CollectionManager<? extends AlbumCollection> collectionManager, GalleryCollection albumCollection, ArrayList<Uri> sourceUriList, ArrayList<Integer> sourceIndexList, String targetPath, FileOperationManager.IFileOperationManagerCallBack fileOPCallBack, FileOperationManager.PROCESS_TYPE mCurrentProcessType) {
		mFragment = fragment;
		mContext = mFragment.getActivity();
		mCollectionManager = collectionManager;
		mFileOPCallBack = fileOPCallBack;
		mSourceAlbumCollection = albumCollection;
		mTaskType = mCurrentProcessType;
		mSourceUriList = sourceUriList;
		mSourceIndexList = sourceIndexList;
		mTargetPath = targetPath;
		mSelectedUri = null;
		mZoeSeekIndex = -1;
		mZoeIsMP4V2 = false;
		if (mContext instanceof IDynamicThemeSupport) {
        	mNotificationColor = ((IDynamicThemeSupport)mContext).getColorForMultiply();
        } else {
        	Log.w("FileOperationTask","[HTCAlbum][FileOperationTask]No IDynamicThemeSupport");
        }
		mCacheGroupFileList = new LongSparseArray<IImageList>();
		mCacheGroupFileSize = new LongSparseArray<Integer>();
		mIsDeviceWithLowMemory = FileOperationHelper.isDeviceWithLowMemory(mContext);
	}

	/**
	 * Runs on the UI thread before doInBackground.
	 */
	@Override
    protected void onPreExecute() {
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][onPreExecute]");
		// Without a fragment there is no activity to keep awake, so only the listener's cleanUI
		// runs; with one, the keep-screen-on flag is set here and cleared in onPostExecute or
		// onCancelled.
		if (null == mFragment) {
		    Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][onPreExecute] mFragment is null");
            if (null != mUIUpdateListener) {
                mUIUpdateListener.cleanUI();
            }
		} else {
		    Activity activity = mFragment.getActivity();
		    if (mIsDeviceWithLowMemory) {
		        WindowHelper.keepScreenOn(activity, true);
		    }
		}
		// Cleared so a storage problem from an earlier run cannot change how this run's
		// cancellation is reported.
		mIsStorageProblem = false;

		super.onPreExecute();
    }

	@Override
	protected Integer doInBackground(Integer... arg0) {

		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] +++");
		// Starts at 427361, which is what comes back when the collection or target path is null.
		int result = 427361;
		long start = SystemClock.elapsedRealtime();
		
        // Writes the source collection to the "FileOperationCache" cache before any file work
        // starts.
        List<GalleryCollection> objList = new ArrayList<GalleryCollection>();
        objList.add(mSourceAlbumCollection);
        AlbumCacher.writeCache(mContext, "FileOperationCache", "1", objList, 6, 13, -1);
        
		if (mSourceAlbumCollection != null && mTargetPath != null) {
			ArrayList<GalleryMedia> imageList = null;	
			// Mode 0 opens the recovery preferences privately; the same file is reopened lazily by
			// getFileName and doMediaGroupOperation if this is still null.
			mUpdateRecoverSP = mContext.getSharedPreferences("com.htc.file_operation_preference_recover", 0);
            SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
            if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] mIsRecoverCopyMoveTask = " + mIsRecoverCopyMoveTask);
            if (null != editor) {
                // A fresh task wipes any earlier recovery record and then stores each source URI
                // under "URI"+index, skipping null entries, so indices can have gaps: for [a,
                // null, b] the keys are URI0 and URI2 and image_size is 2.
                if (!mIsRecoverCopyMoveTask) {
                    editor.clear();
                    imageList = prepareImageList();
                    if (imageList != null) {
                        int imagesize = imageList.size();
                        if (Constants.DEBUG) Log.d("FileOperationTask", "[FileOperationTask] General media count = " + imagesize);
                        for (int i = 0; i < imagesize; i++) {
                            if (null == imageList.get(i) || null == imageList.get(i).getUri()) {
                                continue;
                            }
                            mRecoverHashMap.put(imageList.get(i).getUri(), "URI" + i);
                            editor.putString("URI" + i, imageList.get(i).getUri().toString());
                        }
                       // image_size is the number of distinct URIs recorded, so duplicates count
                       // once.
                       editor.putInt("image_size", mRecoverHashMap.size());
                       // Task type is stored as 1 for move and 2 for copy; other types write no
                       // task-type key.
                       if (mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_MOVE) {
                           editor.putInt("FileOperationTask", 1);
                       } else if (mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_COPY) {
                           editor.putInt("FileOperationTask", 2);
                       }
                       // Target path, frame index, frame format flag and color are stored with the
                       // URIs so a later recovery task can be built with the same settings.
                       editor.putString("FileOperationTask_TargetPath", mTargetPath);
                       editor.putInt("Zoe_Seek_Index", mZoeSeekIndex);
                       editor.putBoolean("Zoe_is_mp4v2", mZoeIsMP4V2);
                       editor.putInt("notification_color", mNotificationColor);
                       editor.apply();
                    } else {
                        if (Constants.DEBUG)Log.d("FileOperationTask", "[FileOperationTask][doInBackground] imageList is null");
                    }
                } else {
                    // Recovery keeps the existing preferences (no clear), so the stored task type
                    // and target path survive; only the remaining URIs and image_size are
                    // rewritten.
                    imageList = prepareRecoverImageList(mContext, mCollectionManager, mSourceAlbumCollection, mSourceUriList);
                    // A single URI that no longer resolves ends the task at once with 427360,
                    // skipping the storage check and MediaProviderHelper.notifyChange.
                    if ((mSourceUriList.size() == 1) && (null != imageList) && (imageList.size() == 0)) {
                        result = 427360;
                        return result;
                    }
                    if (imageList != null) {
                        if (Constants.DEBUG) Log.d("FileOperationTask", "[FileOperationTask] Recover media count = " + imageList.size());
                        int imagesize = imageList.size();
                        for (int i = 0; i < imagesize; i++) {
                            if (null == imageList.get(i) || null == imageList.get(i).getUri()) {
                                continue;
                            }
                            mRecoverHashMap.put(imageList.get(i).getUri(), "URI" + i);
                            editor.putString("URI" + i, imageList.get(i).getUri().toString());
                        }
                        
                        editor.putInt("image_size", mRecoverHashMap.size());
                        editor.apply();
                    } else {
                        if (Constants.DEBUG)Log.d("FileOperationTask", "[FileOperationTask][doInBackground] imageList is null");
                    }
                }
            }
			// With a null imageList this returns false, getTotalDataSize returns -1 and
			// doOperation leaves 427361 for copy, move and save-frame.
			boolean isStorageFull = checkStorageStatusBeforeFileOperation(imageList);
			// When the storage is full, no need to perform the file operation.
			if (!isStorageFull) {
				// The field is read once so the null check and the call use the same reference
				// even if the listener is unregistered meanwhile.
				IUIUpdateListener UIUpdateListener = mUIUpdateListener;
				if ((mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_COPY || mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_MOVE) && UIUpdateListener != null) {
					UIUpdateListener.onUpdateUIWhenStartFileOperation(mTaskType);
				}
				mTotalDataSize = getTotalDataSize(imageList);
				// Integer division: 10000 KB gives a block of 200 KB, while totals under 50 KB
				// give 0, so every progress report refreshes the UI.
				mUpdateFileSizeBlock = mTotalDataSize / mBlockCountForProgressUpdate;
				if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] +++  mTotalDataSize = " + mTotalDataSize);

				// Start File Operation
				result = doOperation(imageList);
			} else {
				// Makes the listener show the storage-full toast in onPostExecute.
				mNeedShowToastWhenStorageIsFull = true;
				result = 427362;
			}
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] illegal parameters");
		}
		// Notifies provider observers on every path that reaches here, including the
		// illegal-parameter path.
		MediaProviderHelper.notifyChange(mContext);
		long end = SystemClock.elapsedRealtime();
		if (DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] process time: "+  (end - start));
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] ---");
		return result;
	}

	/**
	 * Overridable hook for building the item list of a fresh task.
	 */
	protected ArrayList<GalleryMedia> prepareImageList() {
        return convertUriListToIImageList(mContext, mCollectionManager, mSourceAlbumCollection, mSourceUriList, mSourceIndexList);
    }
	
	/**
	 * Rebuilds the item list of a recovery task from the stored URIs; URIs no longer in the
	 * collection are logged and dropped, so the result may be shorter than uriList, and null comes
	 * back on bad parameters or when the collection cannot be loaded.
	 */
	private ArrayList<GalleryMedia> prepareRecoverImageList(Context context, CollectionManager<? extends AlbumCollection> collectionManager, GalleryCollection collection, ArrayList<Uri> uriList) {
        ArrayList<GalleryMedia> resultList = null;
		if (context != null && collection != null && uriList != null) {
			// An unloaded collection is loaded on this thread with service type 1 before lookup.
			IImageList list = collection.getImageList();
	        if (list == null) {
	            collection.setSupportedServiceType(1);
	            list = collection.doLoadData(context, collectionManager, null);
	            if (list == null) {
	                Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][prepareRecoverImageList] the image list is null");
	                return resultList;
	            }
	        }
			Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][prepareRecoverImageList] image list size " + list.getCount());
			int uriListCount = uriList.size();
			resultList = new ArrayList<GalleryMedia>(uriListCount);
			for (int i=0; i<uriListCount; i++) {
		        GalleryMedia image = list.getImageForUri(uriList.get(i));
	            if (image != null) {
	                resultList.add(image);
	            } else {
	                Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][prepareRecoverImageList] image is null i" + i);
	            }
			}
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][prepareRecoverImageList] illegal input parameters");
		}
		return resultList;
	}

	/**
	 * Returns 427361 when the list is null or the type is unknown; each branch otherwise returns
	 * the status of the method it calls.
	 */
	protected int doOperation(ArrayList<GalleryMedia> imageList){
		int result = 427361;
		switch (mTaskType) {
            case TYPE_MOVE:
                if (imageList != null) {
                    result = moveFiles(mContext, imageList, mTargetPath);
                }
                break;

            case TYPE_COPY:
                if (imageList != null) {
                    result = copyFiles(mContext, imageList, mTargetPath);
                }
                break;

            // Save-frame either extracts one frame when the source is flagged as MP4 v2 by
            // setZoeSeekIndexAndIsMP4V2, or copies the picked item under a save-frame name.
            case TYPE_SAVE_FRAME:
                if (imageList != null) {
                    if(mZoeIsMP4V2) {
                        result = extractOnePhotoFromZoeMP4(imageList, mTargetPath);
                    } else {
                        result = copyFiles(mContext, imageList, mTargetPath);
                    }
                }
                break;

            // The folder is found through the cover's file path; if isPureFolder says the folder
            // can be renamed directly the filesystem rename plus provider update is used,
            // otherwise every item is moved to the target path. A null cover leaves 427361.
            case TYPE_RENAME_FOLDER: {
                CoverMedia cover = mSourceAlbumCollection.getCover();
                if (cover != null) {
                    String sourcePath = cover.getDataPath();
                    String sourceFolderPath = FileOperationHelper.getFileParent(sourcePath);
                    boolean isDirectRename = FileOperationHelper.isPureFolder(mContext, sourceFolderPath);
                    Log.d("FileOperationTask", "[doOperation]direct rename " + isDirectRename);
                    if (isDirectRename) {
                        result = renameFolderContents(mContext, sourceFolderPath, mTargetPath);
                    } else {
                        result = renameFolderByMove(mContext);
                    }
                }
                break;
            }

            default:
                Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][doInBackground] unknown task type.");
                result = 427361;
                break;
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		mCompeletDataSize = mCompeletDataSize + progress[0];
		mUpdateFileSizeAccumulation = mUpdateFileSizeAccumulation + progress[0];
		if (!isCancelled()) {
            //  force to wake up UI when it meets 
            //    1. The accumulation exceeds the block size  or 
            //    2. The task completes
            if (mUpdateFileSizeAccumulation >= mUpdateFileSizeBlock && mCompeletDataSize < mTotalDataSize) {
                if (mUIUpdateListener != null) {
                    mUIUpdateListener.onUpdateUIWhenDoingFileOperation(mTaskType, mTotalDataSize, mCompeletDataSize);
                }
            
                mUpdateFileSizeAccumulation = 0;
            } else if (mCompeletDataSize == mTotalDataSize) {
                if (mUIUpdateListener != null) {
                    mUIUpdateListener.onUpdateUIWhenDoingFileOperation(mTaskType, 100, 99);
                }
                mUpdateFileSizeAccumulation = 0;
            }
        }
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][onPostExecute] result = "+result);
		if (mFragment != null) {
		    Activity activity = mFragment.getActivity();
		    if (mIsDeviceWithLowMemory) {
		        WindowHelper.keepScreenOn(activity, false);
		    }
		}
		// Lets the source collection apply changes gathered during the operation.
		if(mSourceAlbumCollection != null){
			mSourceAlbumCollection.checkCommitChange();

		}

		super.onPostExecute(result);
		// 427360 ends the UI normally, 427361 and 427362 show the failure or storage-full UI, and
		// other values make no listener call but still reach the callback.
		switch (result) {
		    case 427360: {
		        if (mUIUpdateListener != null) {
		            mUIUpdateListener.onUpdateUIWhenEndFileOperation(mTaskType);
		        }
		        break;
		    }

		    case 427361:
		    case 427362: {
		        if (mUIUpdateListener != null) {
		            mUIUpdateListener.onUpdateUIWhenStorageFullorOperationFail(mTaskType, result, mNeedShowToastWhenStorageIsFull);
		        }
		        break;
		    }
		}

		// Scan runs before the callback so files with failed rows are queued before the caller
		// reacts; release comes last because the callback may still use the task.
		scanErrorFile(mTaskType, mErrorData);
		if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(mTaskType, result, mErrorData);

		release();
	}

	/**
	 * Closes the cursors of all cached group lists and empties both caches; called at the end of
	 * both onPostExecute and onCancelled, so the caches live for one run.
	 */
	protected void release() {
		// Close cursor for burst cover.
	    int size = mCacheGroupFileList.size();
	    for (int i = 0; i < size; i++) {
	        IImageList list = mCacheGroupFileList.valueAt(i);
	        if (list != null) {
	            list.closeCursor();
	        }
	    }
	    mCacheGroupFileList.clear();
	    mCacheGroupFileSize.clear();
	}

	@Override
	protected void onCancelled() {
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][onCancelled] mIsStorageProblem = "+mIsStorageProblem);
		if (mFragment != null) {
		    Activity activity = mFragment.getActivity();
		    if (mIsDeviceWithLowMemory) {
		        WindowHelper.keepScreenOn(activity, false);
		    }
		}
		
		if(mSourceAlbumCollection != null){
			mSourceAlbumCollection.checkCommitChange();
		}
		if (mUIUpdateListener != null) {
			mUIUpdateListener.onUpdateUIWhenCancelTask();
		}
		scanErrorFile(mTaskType, mErrorData);
		// Dealing the storage full callback by cancel
		if(mIsStorageProblem){
		    mIsStorageProblem = false;
		    if (mFileOPCallBack != null) {
		        if (mUIUpdateListener != null) {
		            mUIUpdateListener.onUpdateUIWhenStorageFullorOperationFail(mTaskType, 427361, mNeedShowToastWhenStorageIsFull);
		        }
		        mFileOPCallBack.onFileOperationEnd(mTaskType, 427361, mErrorData);
	        }
		} else {
			if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(mTaskType, 427365, mErrorData);
		}

		release();
	}
	
	/**
	 * Only copy and move put scan lists; the bundle is non-empty once copyFiles or moveFiles
	 * reached their end, even if both lists are empty.
	 */
	private void scanErrorFile(FileOperationManager.PROCESS_TYPE type, Bundle errorDate) {
		if (mContext != null && (type == FileOperationManager.PROCESS_TYPE.TYPE_COPY || type == FileOperationManager.PROCESS_TYPE.TYPE_MOVE) && errorDate != null && !errorDate.isEmpty()) {
			FileOperationHelper.scanErrorFiles(mContext, errorDate, null);
		}
	}

	/**
	 * Wakes one thread waiting on mLocker.
	 */
	public void notifyWaitLock(){
		synchronized (mLocker) {
			mLocker.notify();
		}
	}

	/**
	 * Marks that the task is being cancelled because of storage; consumed and reset by
	 * onCancelled.
	 */
	public void setStorageProblemState(){
		mIsStorageProblem = true;
	}
	
    /**
     * Returns the destination file for an item, or null when the item or its URI is null. A fresh
     * run picks a non-colliding name with checkFileExist and saves it under the source URI; a
     * recovery run reads that stored path back, so it targets the same file instead of choosing a
     * new free name because a partly written file now exists.
     */
    private File getFileName(File originalFile, GalleryMedia media, String targetFolderPath) {
        File newFile = null;
        if (null == mUpdateRecoverSP) {
            mUpdateRecoverSP = mContext.getSharedPreferences("com.htc.file_operation_preference_recover", 0);
        }
        if (null != media && null != media.getUri()) {
            if (!mIsRecoverCopyMoveTask) {
                newFile = checkFileExist(originalFile, targetFolderPath);
                SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
                if (null != editor) {
                    editor.putString(media.getUri().toString(), newFile.getPath());
                    editor.apply();
                }
            } else {
                String targetFileNamePath = mUpdateRecoverSP.getString(media.getUri().toString(), "");
                if (TextUtils.isEmpty(targetFileNamePath)){
                    newFile = checkFileExist(originalFile, targetFolderPath);
                    SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
                    if (null != editor) {
                        editor.putString(media.getUri().toString(), newFile.getPath());
                        editor.apply();
                    }
                } else {
                    newFile = new File(targetFileNamePath);
                }
            }
        }
        
        return newFile;
    }
	
	/**
	 * Copies each item into targetFolderPath and inserts a provider row for it; returns 427361 on
	 * bad input, when the folder cannot be created or when every item failed, 427362 when space
	 * runs out, 427365 when cancelled, else 427360.
	 */
	private int copyFiles(Context context, ArrayList<GalleryMedia> sourceImageList, String targetFolderPath){
		int result = 427361;
		if (sourceImageList == null || sourceImageList.size() <= 0 || targetFolderPath == null || context == null) {
			Log.w("FileOperationTask", "[copyFiles] illegal input parameters");
			return result;
		}
		if (Constants.DEBUG)Log.d("FileOperationTask", "[copyFiles]");
		long start = SystemClock.elapsedRealtime();
		boolean bRes = true;
		result = 427360;
		// The first item's file size only sizes the free-space check for creating the folder.
		String mediaPath = sourceImageList.get(0).getDataPath();

		if (Constants.DEBUG) Log.d("FileOperationTask", "[copyFiles] sourceImagePath = " +  mediaPath);
		File targetFile = new File(targetFolderPath);
		if (!targetFile.exists()) {
			// If the storage is full, don't create a new folder. And then, don't do the move operation.
			long remainFreeSpace = new File(mediaPath).length() + 1048576L;
			if (FileOperationHelper.isStorageFull(context, targetFolderPath, remainFreeSpace))  {
				Log.w("FileOperationTask", "[copyFiles] create new folder failed, the storage is full. path:" + targetFolderPath);
				result = 427362;
				return result;
			}
			
			bRes = FileOperationHelper.createNewFolder(targetFile.getPath(), null);
			if (!bRes) {
				Log.w("FileOperationTask", "[copyFiles] create new folder failed." + "path:" + targetFile.getPath());
				result = 427361;
				return result;
			}
		}
		int dataSizeInKB = 0;
		ArrayList<String> scanPathList = new ArrayList<String>();
		ArrayList<String> scanMimeList = new ArrayList<String>();
		// Reused for every item's destination path, emptied at the start of each round.
		StringBuffer dataPath = new StringBuffer("");
		for (GalleryMedia media : sourceImageList) {

			// Cancellation is checked between items, so the current file finishes first.
			if (isCancelled()) {
				Log.w("FileOperationTask", "[copyFiles] Copy file failed, the task is cancelling.");
				result = 427365;
				bRes = false;
				break;
			}
			if (media == null) {
				Log.w("FileOperationTask", "[copyFiles] media is null in current round");
				continue;
			}

	        // Bytes shifted right by 10 give KB: 5000 bytes become 4 KB.
	        dataSizeInKB = (int) (media.getSize() >> 10);
	        mediaPath = media.getDataPath();
		    if (Constants.DEBUG) Log.d("FileOperationTask", "[copyFiles] mediaPath = " +  mediaPath + " , sizeInKB = " + dataSizeInKB);
			File sourceFile = new File(mediaPath);
			// A vanished source still advances progress so the bar can reach the total; it clears
			// bRes but does not raise the fail count.
			if (!sourceFile.exists()) {
				//file may be removed or rename by user.
				Log.w2("FileOperationTask", "[copyFiles] The source file not exist then keep to copy next file");
				bRes = false;
				updateProgress(dataSizeInKB);
				continue;
			}
			if (dataPath.length() != 0) {
				dataPath.delete(0, dataPath.length());
			}
			
			// save frame use its own naming scheme
			String fileName = media.getDisplayName();
			// Returns the name unchanged for every type other than save-frame.
			fileName = getNewFileNameForSaveFrame(targetFolderPath, fileName);
			
			String newFilePath = dataPath.append(targetFile.getPath()).append( "/" ).append( fileName ).toString();
			File newFile = new File(newFilePath);

			// if the same path, don't do anything.
			if (sourceFile.getPath().equals(newFile.getPath())) {
				updateProgress(dataSizeInKB);
				continue;
			}

			if (Constants.DEBUG) Log.w("FileOperationTask", "[copyFiles] isZoe = " + media.isZoeCover() + " ,isNewZoe = " + (media.isZoe() && media.isVideo()) + " ,isSelfie = " + (media.isSelfie()));

			// Groups other than save-frame go through doMediaGroupOperation; 427360 and 427361
			// move on to the next item after removing its recovery key, 427365 and 427362 stop the
			// loop, and a cancelled group's KB is still reported.
			if (media.isMediaGroup() && mTaskType != FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
				int groupSize = getMediaGroupListSizeInKB(media);
				if (Constants.DEBUG) Log.d("FileOperationTask", "[copyFiles] groupSize = " + groupSize);
				int operationResult = doMediaGroupOperation(context, media, newFilePath, false, scanPathList, scanMimeList);
				if (Constants.DEBUG)Log.w("FileOperationTask", "[copyFiles] operationResult = " + operationResult);
				if (operationResult == 427360) {
					updateRecoverPreference(media.getUri());
					continue;
				} else if (operationResult == 427365) {
					result = operationResult;
					bRes = false;
					updateProgress(groupSize);
					break;
				} else if (operationResult == 427362) {
					result = operationResult;
					bRes = false;
					break;
				} else if (operationResult == 427361) {
					updateRecoverPreference(media.getUri());
					mCopyMoveFileFailCount++;
					continue;
				}
			}

			// Replaces the candidate with the recovery-aware, non-colliding destination.
			newFile = getFileName(newFile, media, targetFolderPath);
            if (newFile == null) {
                mCopyMoveFileFailCount++;
                continue;
            }
			// Each file needs its own size plus 5242880 bytes (5 MiB) free at the target.
			long remainFreeSpace = sourceFile.length() + 5242880L;
			if (FileOperationHelper.isStorageFull(context, targetFolderPath, remainFreeSpace)) {
				result = 427362;
				bRes = false;
				break;
			}
			
			// A failed copy is counted and its recovery key removed, so a recovery run will not
			// retry it.
			if (!FileOperationHelper.copy(context, sourceFile, newFile, this)) {
				Log.w("FileOperationTask", "[copyFiles] Copy file failed");
				mCopyMoveFileFailCount++;
				updateRecoverPreference(media.getUri());
				
                continue;
			}
			
		    String newfilePath = null;
		    if (newFile != null) {
		        newfilePath = newFile.getPath();
		    }
            // The source's modification date is multiplied by 1000 to give the millisecond value
            // setLastModified takes.
            FileOperationHelper.setLastModified(newfilePath, media.getDateModified() * 1000L);

            // A file whose row could not be inserted is queued for a media scan through
            // mErrorData; the recovery key is removed either way.
            if (!insertDataToDB(mContext, media, newfilePath, false)) {
				Log.w("FileOperationTask", "[copyFiles]insert DB failed");
				mCopyMoveFileFailCount++;
				updateRecoverPreference(media.getUri());
				scanPathList.add(newFilePath);
				scanMimeList.add(media.getMimeType());
			} else {
				updateRecoverPreference(media.getUri());
			}
		}

		if (Constants.DEBUG) Log.d("FileOperationTask", "[copyFiles] total file fail count = " + mCopyMoveFileFailCount);
		// If every item failed the result is 427361; otherwise 427360 is forced only when bRes
		// stayed true. With one missing source among three, bRes is false yet result still holds
		// the 427360 set before the loop, while a break leaves 427365 or 427362.
		if ((sourceImageList != null) && (mCopyMoveFileFailCount == sourceImageList.size())) {
			result = 427361;
		} else {
			if (bRes) {
			    if (Constants.DEBUG) Log.d("FileOperationTask", "[copyFiles] File Copied success.");
				result = 427360;
			}
		}
		mErrorData.putStringArrayList("key_scan_folder_data_path", scanPathList);
		mErrorData.putStringArrayList("key_scan_folder_mime_type", scanMimeList);
		if (DEBUG) {
		long end = SystemClock.elapsedRealtime();
		Log.d("FileOperationTask", "[copyFiles] process time = " +  (end - start));
		}
		return result;
	}
	
	/**
	 * Removes the "URI"+index entry of a processed item, whether it succeeded or failed, so a
	 * recovery run only sees items not yet handled.
	 */
	private void updateRecoverPreference(Uri imageUri) {
	    if (null != imageUri) {
	        String URIIndex = mRecoverHashMap.get(imageUri);
	        if (Constants.DEBUG) Log.i("FileOperationTask", "[HTCAlbum][FileOperationTask][updateRecoverPreference] URI = " + imageUri.toString() + " , UriIndex = " + URIIndex);
	        if (null != mUpdateRecoverSP) {
	            SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
	            editor.remove(URIIndex);
	            editor.apply();
	        }
	    }
	}
	
	/**
	 * Marks a group member done in memory and removes its preference flag; because recovery reads
	 * the flag with default true, a removed flag counts as done.
	 */
	private void updateRecoverGroupImagePreference(Uri imageUri) {
	    if (null != imageUri) {
	        mRecoverBurstHashMap.put(imageUri, true);
	        if (Constants.DEBUG) Log.i("FileOperationTask", "[HTCAlbum][FileOperationTask][updateRecoverGroupImagePreference] URI " + imageUri.toString());
	        if (null != mUpdateRecoverSP) {
                SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
                if (null != editor) {
                    editor.remove(imageUri.toString());
                    editor.apply();
                }
            }
	    }
	}

	/**
	 * URI of the last inserted item, or null if none was inserted or parsing its id failed.
	 */
	public String getSelectItemUri() {
		return mSelectedUri;
	}

	/**
	 * Must be set before execute: getNewFileNameForSaveFrame and doOperation read both values, and
	 * doInBackground stores them for recovery.
	 */
	public void setZoeSeekIndexAndIsMP4V2(int index, boolean isMP4V2) {
		mZoeSeekIndex = index;
		mZoeIsMP4V2 = isMP4V2;
	}

	/**
	 * Extracts one frame from the first item into targetFolderPath and registers it as a new
	 * image; only the first item is used. Returns 427360 when extraction and the provider insert
	 * succeed, 427361 otherwise.
	 */
	private int extractOnePhotoFromZoeMP4(ArrayList<GalleryMedia> sourceImageList, String targetFolderPath) {
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4]");
		long start = SystemClock.elapsedRealtime();
		ZoeInfoRetriever zir = null;
		int result = 427360;
		if (sourceImageList != null && sourceImageList.size() > 0 && targetFolderPath != null) {
			// When this feature is on, the target folder must be creatable on ready external
			// storage, else the call fails at once.
			if (CustFeatureItem.enableSaveFrameToSpecificFolder(mContext)) {
				boolean bRet = false;
				if (DeviceStorageManager.isExternalStorageReady(true)) {
					bRet = true;
					File targetFile = new File(targetFolderPath);
					if (!targetFile.exists()) {
						bRet = FileOperationHelper.createNewFolder(targetFile.getPath(), null);
					}
				} 
				if (!bRet) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] fail for non-HTC device");
					result = 427361;
					return result;
				}
			}

			GalleryMedia image = sourceImageList.get(0);
			if (image == null) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] image is null");
				result = 427361;
			} else {
				String fileName = image.getDisplayName();
				if (fileName == null) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] fileName is null.");
					result = 427361;
				} else {
					zir = new ZoeInfoRetriever();
					zir.setDataSource(image.getDataPath());
					// With no index set, the file's cover index is used and kept in the field.
					if (mZoeSeekIndex == -1) {
						mZoeSeekIndex = zir.getCoverIndex();
					}
					fileName = getNewFileNameForSaveFrame(targetFolderPath, fileName);
					if (fileName == null) {
						Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] getNewFileNameForSaveFrame is null.");
						result = 427361;
					} else {
						// The name is appended without a separator, so targetFolderPath must
						// already end with a slash.
						String dstFilePath = targetFolderPath + fileName;
						boolean bRetValue = zir.extractPhotoByPhotoIndex(mZoeSeekIndex, dstFilePath);
						if (!bRetValue) {
							Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] Copy file failed.");
							result = 427361;
						} else {
						    FileOperationHelper.setLastModified(dstFilePath, image.getDateModified() * 1000L);
							result = addImageToDB(targetFolderPath, image, fileName);
							if(result != 427360) {
								Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] add image and insert image fail");
								result = 427361;
							} else {
								// Copies extra data from the source item to the new image, using
								// the URI addImageToDB just stored.
								if (mSelectedUri != null) {
									ArrayList<Uri> cloneTarget = new ArrayList<Uri>(1);
									cloneTarget.add(Uri.parse(mSelectedUri));
									CollectionManager.cloneSources(mContext, image.getUri(), cloneTarget, null);
								}
								if (DEBUG) {
									long end = SystemClock.elapsedRealtime();
									Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] process time = " + (end - start));
								}
							}
						}
					}
				}
			}
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] illegal input parameters");
			result = 427361;
		}
		// Releases the retriever on every path once it was created.
		if (zir != null) {
			zir.release();
		}
		return result;
	}

	/**
	 * Inserts the extracted frame through ImageManager.addImage and stores its URI in
	 * mSelectedUri; needs a fragment with an attached activity, otherwise returns 427361.
	 */
	private int addImageToDB(String targetFolderPath, GalleryMedia image, String fileName) {
		int result = 427360;
		if (targetFolderPath != null && image != null && fileName != null && mFragment != null) {
			Activity activity = mFragment.getActivity();
			if (activity == null) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][addImage] activity is null");
				result = 427361;
			} else {
				Location loc = null;
				double latitute= image.getLatitude();
				double longitude= image.getLongitude();
				// Location is attached only when ImageManager accepts the latitude and longitude
				// pair.
				if (ImageManager.isValidateLatLng(latitute, longitude)) {
					loc = new Location("");
					loc.setLatitude(latitute);
					loc.setLongitude(longitude);
				} else {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][addImage] location is invalid." + " latitute = " + latitute + " longitude = " + longitude);
				}
				long dateTaken = image.getDateTaken();
				long dateModified = image.getDateModified() * 1000L;
				// Taken time wins when positive; with dateTaken 0 and a modified date of 1500 the
				// time becomes 1500000.
				long time = dateTaken > 0 ? dateTaken : dateModified;
				String path = FileOperationHelper.getFolderPathWithoutLastSlash(targetFolderPath);
				if ( path == null ) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][addImage] getFolderPathWithoutLastSlash path is null");
					result = 427361;
				} else {
					Uri uri = ImageManager.instance().addImage(activity,
							activity.getContentResolver(),
							FileOperationHelper.getFileNameWithoutExtension(fileName), time,
							loc, 
							0,
							path, 
							fileName,
							image.getUri());
					if (uri == null) {
						Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][extractZoeMP4] insert db fail");
						result = 427361;
					} else {
						mSelectedUri = uri.toString();
					}
				}
			}
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][addImage] illegal input parameters");
			result = 427361;
		}
		return result;
	}

	/**
	 * For save-frame, returns a new frame file name, or null when none is found or it equals the
	 * source name ignoring case; other types get the name back unchanged, and null arguments are
	 * logged and returned as given.
	 */
	private String getNewFileNameForSaveFrame(String targetFolderPath, String fileName) {
		String resultName = fileName;
		if(targetFolderPath != null && fileName != null) {
			if( mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
				// An explicit frame index on an MP4 v2 source uses getSaveFrameName; everything
				// else uses getSaveFrameCandidateName.
				if (mZoeIsMP4V2 && mZoeSeekIndex > -1) {
					resultName = FileOperationHelper.getSaveFrameName(targetFolderPath, fileName);
				} else {
					resultName = FileOperationHelper.getSaveFrameCandidateName(targetFolderPath, fileName);
				}
				if (resultName == null || resultName.equalsIgnoreCase(fileName)) {
					resultName = null;
				}
			}
		} else {
			Log.e("FileOperationTask", "[HTCAlbum][FileOperationTask][getNewFileNameForSaveFrame] illegal parameter.");
		}
		return resultName;
	}
	
	/**
	 * Moves each item into targetFolderPath and replaces its provider row; same status codes as
	 * copyFiles, and the fast camera preview information is refreshed afterwards even if the loop
	 * throws.
	 */
	protected int moveFiles(Context context, ArrayList<GalleryMedia> sourceImageList, String targetFolderPath){

		int result = 427361;
		if (sourceImageList == null || sourceImageList.size() <= 0 || targetFolderPath == null || context == null) {
			Log.w2("FileOperationTask", "[moveFiles] move failed. sourceImageList = ", sourceImageList, ", targetFolderPath = ", targetFolderPath, ",context =", context);
			return result;
		}
		result = 427360;
		long start = SystemClock.elapsedRealtime();
		boolean bRes = true;
		String mediaPath = sourceImageList.get(0).getDataPath();
		if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] sourceImagePath = " +  mediaPath);

		File targetFile = new File(targetFolderPath);
		if (!targetFile.exists()) {
			// If the storage is full, don't create a new folder. And then, don't do the move operation.
			long remainFreeSpace = new File(mediaPath).length() + 1048576L;
			if (FileOperationHelper.isStorageFull(context, targetFolderPath, remainFreeSpace))  {
				Log.w2("FileOperationTask", "[moveFiles] create new folder failed, the storage is full.");
				result = 427362;
				return result;
			}

			bRes = FileOperationHelper.createNewFolder(targetFile.getPath(), null);
			if (!bRes) {
				Log.w2("FileOperationTask", "[moveFiles] create new folder failed.");
				result = 427361;
				return result;
			}
		} else {
			if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] target file is exist");
		}
		int dataSizeInKB = 0;
		ArrayList<String> scanPathList = new ArrayList<String>();
		ArrayList<String> scanMimeList = new ArrayList<String>();
		try {
			StringBuilder dataPath = new StringBuilder(256);
			for (GalleryMedia media : sourceImageList) {
				if (isCancelled()) {
					Log.w2("FileOperationTask", "[moveFiles] Move file failed, the task is cancelling.");
					result = 427365;
					bRes = false;
					break;
				}
				if (media == null) {
					Log.w("FileOperationTask", "[moveFiles] media is null in current round");
					continue;
				}
				mediaPath = media.getDataPath();
				if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] mediaPath = " +  mediaPath);
				File sourceFile = new File(mediaPath);
				// Size comes from the file on disk and is read before the existence check;
				// File.length gives 0 for a missing file.
				dataSizeInKB = (int) (sourceFile.length() >> 10);
				if (!sourceFile.exists()) {
					Log.w2("FileOperationTask", "[moveFiles] The source file not exists but keep to move next file");
					bRes = false;
					updateProgress(dataSizeInKB);
					continue;
				}

				if (dataPath.length() != 0) dataPath.delete(0, dataPath.length());
				String fileName = media.getDisplayName();
				String newFilePath = dataPath.append(targetFile.getPath()).append( "/" ).append( fileName ).toString();
				File newFile = new File(newFilePath);

				// if the same path, don't do anything.
				if (newFile.getAbsoluteFile().equals(sourceFile.getAbsoluteFile())) {
					updateProgress(dataSizeInKB);
					continue;
				}
				
				if (media.isZoe() && media.isVideo()) {

				}
				
				// Groups go through doMediaGroupOperation with the move flag; the status handling
				// matches copyFiles.
				if (media.isMediaGroup()) {
					if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] media.isContinuousPhotoCover() = " + media.isContinuousPhotoCover() + " selfie =" + media.isSelfie());
					int groupSize = getMediaGroupListSizeInKB(media);
					int operationResult = doMediaGroupOperation(context, media, newFilePath, true, scanPathList, scanMimeList);	
					if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] operationResult = " + operationResult);
					if (operationResult == 427360) {
						updateRecoverPreference(media.getUri());
						continue;
					} else if (operationResult == 427365) {
						result = operationResult;
						bRes = false;
						updateProgress(groupSize);
						break;
					} else if (operationResult == 427362) {
						result = operationResult;
						bRes = false;
						break;
					} else if (operationResult == 427361) {
						mCopyMoveFileFailCount++;
						updateRecoverPreference(media.getUri());
						continue;
					}

				}
	            
				newFile = getFileName(newFile, media, targetFolderPath);
				if (null == newFile) {
				    mCopyMoveFileFailCount++;
                    continue;
                }

				// Free space is only a stopping reason when the move crosses storages, since both
				// conditions must hold before the loop breaks.
				long remainFreeSpace = sourceFile.length() + 5242880L;
				boolean isStorageFull = FileOperationHelper.isStorageFull(context, targetFolderPath, remainFreeSpace);
				String newfilePath = null;
				if (newFile != null) {
				    newfilePath = newFile.getPath();
                }
				boolean isDifStorage = DeviceStorageManager.isFileOnDifferenceStorage(context, sourceFile.getPath(), newfilePath);
				if (isDifStorage && isStorageFull) {
					Log.w2("FileOperationTask", "[moveFiles]target storage full " + targetFolderPath);
					result = 427362;
					bRes = false;
					break;
				}
				if (!FileOperationHelper.move(mContext, sourceFile, newFile, this)) {
					Log.w("FileOperationTask", "[moveFiles]Move file failed." );
					mCopyMoveFileFailCount++;
					updateRecoverPreference(media.getUri());
					
					continue;
				}
				
				// The modification time is restored only for a cross-storage move.
				if (isDifStorage) {
				    FileOperationHelper.setLastModified(newfilePath, media.getDateModified() * 1000L);
                }
				
				// updateDataToDB inserts a row for the new path and deletes the source row; on
				// failure the new file is queued for a scan.
				if (!updateDataToDB(mContext, media, newfilePath)) {
					Log.w("FileOperationTask", "[moveFiles] update DB failed");
					scanPathList.add(newfilePath);
					scanMimeList.add(media.getMimeType());
					mCopyMoveFileFailCount++;
					updateRecoverPreference(media.getUri());
					continue;
				} else {
					updateRecoverPreference(media.getUri());
				}

			}
		} finally {
			// Runs whether the loop ends normally, breaks or throws.
			FastCameraImagePreviewHelper.instance().updateLastestInformation(mContext);
		}
		if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] total file fail count = " + mCopyMoveFileFailCount);
		if ((sourceImageList != null) && (mCopyMoveFileFailCount == sourceImageList.size())) {
			result = 427361;
		} else {
			if (bRes) {
			    if (Constants.DEBUG) Log.d("FileOperationTask", "[moveFiles] move success.");
				result = 427360;
			}
		}
		mErrorData.putStringArrayList("key_scan_folder_data_path", scanPathList);
		mErrorData.putStringArrayList("key_scan_folder_mime_type", scanMimeList);
		if (DEBUG) {
			long end = SystemClock.elapsedRealtime();
			Log.d("FileOperationTask", "[moveFiles] process time = " +  (end - start));
		}
		return result;
	}

	/**
	 * Handles one grouped item: prepares per-member recovery state, checks space for the whole
	 * group, derives the group name from the item's kind and delegates the file and provider work
	 * to copyMediaGroups. Returns 427361 when the member list or target list cannot be built,
	 * 427362 when space is short, else copyMediaGroups' result.
	 */
	private int doMediaGroupOperation(Context context, GalleryMedia sourceMedia, String targetFilePath, boolean moveFile, ArrayList<String> scanPaths, ArrayList<String> scanMimes)  {
		if (Constants.DEBUG) Log.d("FileOperationTask", "[doMediaGroupOperation]");
		int result = 427361;
		if (sourceMedia == null || targetFilePath == null || context == null) {
			Log.w2("FileOperationTask", "[doMediaGroupOperation] sourceMedia = ", sourceMedia, ", targetFilePath = ", targetFilePath, ",context = ", context);
			return result;
		}
		// Members go into the folder of the candidate target path.
		String newFolderPath = FileOperationHelper.getFileParent(targetFilePath);
		String path = sourceMedia.getDataPath();
		IImageList sourceList = getMediaGroupList(sourceMedia);
		if (sourceList == null) {
			Log.w2("FileOperationTask", "[doMediaGroupOperation]can't get expanded list " + path);
			result = 427361;
		} else {
		    if (Constants.DEBUG) Log.d("FileOperationTask", "[doBurstZoeImageOperation] getGroupList count "+sourceList.getCount());
		    if (null == mUpdateRecoverSP) {
                mUpdateRecoverSP = mContext.getSharedPreferences("com.htc.file_operation_preference_recover", 0);
            }
            SharedPreferences.Editor editor = mUpdateRecoverSP.edit();
            String recoverGroupName = mUpdateRecoverSP.getString(path, "");
            // A recovery run with a non-empty string stored under the group's data path loads each
            // member's done flag; a missing flag reads as true, meaning done.
            if (!TextUtils.isEmpty(recoverGroupName) && mIsRecoverCopyMoveTask) {
                int sourceListCount = sourceList.getCount();
                for (int i = 0; i < sourceListCount; i++) {
                    GalleryMedia image = sourceList.getMediaAt(i);
                    if (null != image && null != image.getUri()) {
                        boolean isDone = mUpdateRecoverSP.getBoolean(image.getUri().toString(), true);
                        mRecoverBurstHashMap.put(image.getUri(), isDone);
                    } else {
                        Log.w("FileOperationTask", "[doBurstZoeImageOperation] mIsRecoverCopyMoveTask image is null");
                    }
                }
            } else {
				// Otherwise every member starts as not done, both in memory and in the
				// preferences, and group_image_size records the member count.
				int sourceListCount = sourceList.getCount();
                for (int i = 0; i < sourceListCount; i++) {
                	GalleryMedia image = sourceList.getMediaAt(i);
                	if (null != image && null != image.getUri()) {
                		mRecoverBurstHashMap.put(image.getUri(), false);
                		if (null != editor) {
                        	editor.putBoolean(image.getUri().toString(), false);
                    	}
                	} else {
                        Log.w("FileOperationTask", "[doBurstZoeImageOperation] image is null");
                	}
                }
				if (null != editor) {
					editor.putInt("group_image_size", mRecoverBurstHashMap.size());
					editor.apply();
				}
            }
			// KB shifted left by 10 gives bytes; the whole group plus 5 MiB must fit.
			long fileSize = getMediaGroupListSizeInKB(sourceMedia)<<10;
			final long remainFreeSpace = fileSize + 5242880L;
			final boolean isStorageFull  = FileOperationHelper.isStorageFull(context, targetFilePath, remainFreeSpace);	
			if (isStorageFull) {
				Log.w2("FileOperationTask", "[HTCAlbum][FileOperationTask][doMediaGroupOperation] isStorageFull = ", isStorageFull);
				result = 427362;
			} else {
			    boolean isNewZoe = false;
                if (sourceMedia.isZoe() && sourceMedia.isVideo()) {
                    isNewZoe = true;
                }
                boolean isZoe = sourceMedia.isZoeCover();
                boolean isNewBurst = false;
                // A burst item counts as a new burst only when isNewBurstImage returns true for
                // its path.
                if (sourceMedia.isBurstPhoto()) {
                    boolean isOldFormatBurst = FileOperationHelper.isNewBurstImage(sourceMedia.getDataPath(), true);
                    if (isOldFormatBurst) {
                        isNewBurst = true;
                    } 
                }
                boolean isSelfie = sourceMedia.isSelfie();
                boolean isRaw = sourceMedia.isRawShot();

                boolean isMediaGroupWithoutOldBurst = false;
                if (isZoe || isNewBurst || isSelfie || isRaw) {
                    isMediaGroupWithoutOldBurst = true;
                }
                if (Constants.DEBUG) Log.d("FileOperationTask", "[doMediaGroupOperation] isMediaGroupWithoutOldBurst = " + isMediaGroupWithoutOldBurst);
                
                // The checks run in this order, so an item that is both a video and flagged by
                // isZoe takes the first branch; groups matching none of the kinds keep an empty
                // name.
                String groupName = "";
                if (isMediaGroupWithoutOldBurst) {
                    if (isNewZoe) {
                        groupName = FileOperationHelper.getGroupNameForNewZoeOrRawFormat(sourceMedia.getDataPath());
                    } else if (isZoe) {
                        groupName = FileOperationHelper.getMediaGroupName(sourceMedia.getDataPath(), "_zoe");
                    } else if (isNewBurst) {
                        groupName = FileOperationHelper.getMediaGroupName(sourceMedia.getDataPath(), "_burst");
                    } else if (isSelfie) {
                        groupName = FileOperationHelper.getMediaGroupName(sourceMedia.getDataPath(), "_selfie");
                    } else if (isRaw) {
                        groupName = FileOperationHelper.getGroupNameForNewZoeOrRawFormat(sourceMedia.getDataPath());
                    }
                    if (Constants.DEBUG) Log.d("FileOperationTask", "[doMediaGroupOperation] current groupName = " + groupName);
                }

				// The returned target paths must line up by index with the members of sourceList,
				// since copyMediaGroups pairs them by position.
				ArrayList<String> targetGroupList = FileOperationHelper.convertToTargetMediaGroupList(mContext, sourceList, sourceMedia, newFolderPath, groupName, mUpdateRecoverSP);
				if (targetGroupList == null) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][doMediaGroupOperation] problem with convert to target burst list.");
					result = 427361;
				} else {
					result = copyMediaGroups(mContext, sourceList, targetGroupList, moveFile, scanPaths, scanMimes);
					// The group's entry under its data path is removed once copyMediaGroups
					// returns, whatever its status.
					if (null != editor) {
						editor.remove(path);
						editor.apply();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Processes the group in two phases: every member's file is copied or moved first, and
	 * provider rows are written only if no step aborted; an abort undoes the file phase instead.
	 * Returns 427361 for an empty list or failed row writes, 427362 on storage full, 427365 on
	 * cancellation, else 427360.
	 */
	public int copyMediaGroups(Context context, IImageList imageList, ArrayList<String> targetBurstList, boolean moveFile, ArrayList<String> scanPaths, ArrayList<String> scanMimes) {
		
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups]+");

		int result = 427360;
		if (imageList == null || imageList.getCount() == 0) {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] problem with the input parameters.");
			result = 427361;
			return result;
		}
		
		boolean isCancelled = false;
		ArrayList<File> rollBackList = new ArrayList<File>();
		ArrayList<GalleryMedia> sourceList = new ArrayList<GalleryMedia>();
		ArrayList<File> rollBackToSrcList = new ArrayList<File>();
		ArrayList<File> rollBackFromDesList = new ArrayList<File>();
		int i = 0;
		int count = imageList.getCount();
		if (Constants.DEBUG) Log.d("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] Source image count = " + count + " , target image count = " + targetBurstList.size());
		int iCover = -1;
		// Null members and members with an empty target path are skipped without being recorded
		// for rollback.
		for (i = 0; i < count; i++) {
			if (isCancelled()) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copy burst or Zoe images task cancelled.");
				isCancelled = true;
				result = 427365;
				break;
			}
			GalleryMedia image = imageList.getMediaAt(i);
			if (image == null) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copy burst or Zoe images failed, the " + i + " image is null");
				continue;
			}
			String sourceDataPath = image.getDataPath();
			String targetDataPath = targetBurstList.get(i);
			if (targetDataPath.length() == 0) {
				if (Constants.DEBUG) Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] targetDataPath is empty");
				continue;
			}
			File srcFile = new File(sourceDataPath);
			File dstFile = new File(targetDataPath);
			// A fresh run deletes any provider row at an existing destination before overwriting;
			// a recovery run leaves it.
			if (dstFile.exists() && !mIsRecoverCopyMoveTask) {
				FileOperationHelper.deleteDataFromDB(mContext, dstFile.getPath());
				if (Constants.DEBUG) Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] dstFile exists and not recovercase.");
			}

			// Every member needs its own size plus 5 MiB free; a shortfall aborts and rolls back.
			final long remainFreeSpace = srcFile.length() + 5242880L;
			final boolean isStorageFull  = FileOperationHelper.isStorageFull(context, targetDataPath, remainFreeSpace);
			if (isStorageFull) {
				Log.w2("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] isStorageFull = ", isStorageFull);
				result = 427362;
				isCancelled = true;
				break;
			} 

			// In move mode the first cover, either a continuous-photo cover or a non-video cover
			// flagged by isZoeCover, is copied rather than moved and its index kept in iCover; a
			// failed cover copy aborts the group, while a failed move of another member is marked
			// done and skipped.
			if (moveFile) {
				boolean isV1ZoeCover = false;
				if (image.isZoeCover() && !image.isVideo()) {
					isV1ZoeCover = true;
				}
				Boolean isDone = mRecoverBurstHashMap.get(image.getUri());
				boolean bIsDone = false;
				if (null != isDone) {
					bIsDone = isDone;
				}
				if (Constants.DEBUG) Log.i("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] moveFile Uri = " + image.getUri() + " isDone = " + bIsDone);
				if ((iCover < 0) && ((true == image.isContinuousPhotoCover()) || (true == isV1ZoeCover))) {
					iCover = i;
					Log.w2("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] iCover = ", iCover);
					if (!bIsDone) {
						if (!FileOperationHelper.copy(context, srcFile, dstFile, this)) {
							Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copy burst or Zoe cover images failed.");
							isCancelled = true;
							break;
						}
						updateRecoverGroupImagePreference(image.getUri());
						FileOperationHelper.setLastModified(targetDataPath, image.getDateModified() * 1000L);
					}
				} else {
					// Moved members are recorded in the two parallel rollback lists, and members
					// already done in an earlier run are recorded without redoing the move.
					if (!bIsDone) {
						if (!FileOperationHelper.move(mContext, srcFile, dstFile, this)) {
							Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] move burst or Zoe images failed.");
							updateRecoverGroupImagePreference(image.getUri());
							continue;
						}
						updateRecoverGroupImagePreference(image.getUri());
						if(true == DeviceStorageManager.isFileOnDifferenceStorage(context, sourceDataPath, targetDataPath)){
                            FileOperationHelper.setLastModified(targetDataPath, image.getDateModified() * 1000L);
                        }
					}
					rollBackToSrcList.add(srcFile);
					rollBackFromDesList.add(dstFile);
				}
			} else {
				// In copy mode each member not yet done is copied; a failing cover aborts the
				// group, any other failure is marked done and skipped.
				boolean isV1ZoeCover = false;
				Boolean isDone = mRecoverBurstHashMap.get(image.getUri());
				boolean bIsDone = false;
				if (null != isDone) {
					bIsDone = isDone;
				}
				if (Constants.DEBUG) Log.i("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copyFile Uri = " + image.getUri() + " isDone = " + bIsDone);
				if (image.isZoeCover() && !image.isVideo()) {
					isV1ZoeCover = true;
				}
				if (!bIsDone) {
					if (!FileOperationHelper.copy(context, srcFile, dstFile, this)) {
						if ((iCover < 0) && ((true == image.isContinuousPhotoCover()) || (true == isV1ZoeCover))) {
							Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] cover or shot copy fail");
							iCover = i;
							isCancelled = true;
							break;
						} else {
							Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copy burst or Zoe images failed.");
							updateRecoverGroupImagePreference(image.getUri());
							continue;
						}
					}
					updateRecoverGroupImagePreference(image.getUri());
					FileOperationHelper.setLastModified(targetDataPath, image.getDateModified() * 1000L);
				}
			}
			// Members that got here are listed in matching positions for the provider phase and
			// for rollback.
			rollBackList.add(dstFile);
			sourceList.add(image);
		}
		// Catches a cancel that arrived after the last loop check.
		if (isCancelled()) {
			isCancelled = true;
			result = 427365;
			
		}
		Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] isCancelled = " + isCancelled);
		// Rollback only touches files: moved members are moved back in order and the copied cover
		// is deleted, or in copy mode every copied file is deleted.
		if (isCancelled) {
			if (moveFile) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] move burst or Zoe images not complete.");
				try {
					if (rollBackToSrcList.size() == rollBackFromDesList.size()) {
						for (i = 0; i < rollBackToSrcList.size(); i++) {
							File f1 = rollBackFromDesList.get(i);
							File f2 = rollBackToSrcList.get(i);
							if (!FileOperationHelper.move(mContext, f1, f2, null)) {
								Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] move current file fail then move next.");
							}
						}
					}
					if (iCover >= 0 && rollBackList.size() > iCover) {
						File f = rollBackList.get(iCover);
						if (f.exists()) {
							f.delete();
						}
					}
				} catch (Exception e){
					Log.e("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups][isCancelled]" + e);
				}
			} else {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] copy burst or Zoe images not complete.");
				for (File file : rollBackList) {
					if (file.exists()) {
						file.delete();
					}
				}
			}
		} else {
			// Builds an identity order with the cover swapped to the front; for four entries and
			// iCover 2 the order is [2, 1, 0, 3], so the cover's row is written first.
			int order[] = null;
			int length = rollBackList.size();
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] length = " + length);
			if( length > 0 ) {
				order = new int[length];
				for (i = 0; i < length; i++) {
					order[i] = i;
				}
				if (iCover >= 0 && iCover < length) {
					order[iCover] = 0;
					order[0] = iCover;
				}
			}

			String keyTargetPath = null; // make lint happiness. not use now.
			ArrayList<GalleryMedia> keyMediaList = new ArrayList<GalleryMedia>();
			for( int k=0 ; k<length; k++) {
				i = k;
				if(order != null) {
					i = order[k];
				}
				GalleryMedia media = sourceList.get(i);
				if (media == null) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] the " + i + " image is null");
					continue;
				}
				String newPath = rollBackList.get(i).getPath();
				if (moveFile) {
					boolean bRes;
					// In move mode the cover gets a new row keeping its favorite bits and its
					// source row is deleted after the loop; other members have any leftover source
					// file deleted before their row is moved to the new path.
					if (media.isContinuousPhotoCover() || media.isZoeCover()) {
						bRes = insertDataToDB(mContext, media, newPath, true);
						keyMediaList.add(media);
					} else {
						File file = new File(media.getDataPath());
						if (file.exists()) {
							file.delete();
						}
						bRes = updateDataToDB(mContext, media, newPath);
					}
					if (!bRes) {
						Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] update data to DB failed.");
						scanPaths.add(newPath);
						scanMimes.add(media.getMimeType());
						result = 427361;
					}
				} else {
					// In copy mode each member gets a new row with the favorite bit cleared;
					// failures are queued for a scan and turn the result into 427361 without
					// stopping the loop.
					if (!insertDataToDB(mContext, media, newPath, false)) {
						Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][copyMediaGroups] insert data to DB failed.");
						scanPaths.add(newPath);
						scanMimes.add(media.getMimeType());
						result = 427361;
					}
				}
			}
			
			int keyMediaSize = keyMediaList.size();
			// Source rows of the covers are deleted only after all new rows were written.
			if (moveFile && (keyMediaSize > 0)) {
				for (i = 0; i < keyMediaSize; i++) {
					deleteDataDB(mContext, keyMediaList.get(i), keyTargetPath);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the member list of a group, fetching it once per id through FileOperationHelper; an
	 * id of -1 yields null, and a null fetch result is stored too, so the next call fetches again
	 * because get returns null.
	 */
	private IImageList getMediaGroupList(GalleryMedia mediaGroup) {
		IImageList groupList = null;
		if (mediaGroup == null) {
			Log.w("FileOperationTask", "[getMediaGroupList]mediaGroup is null");
		} else {
			final long id = mediaGroup.Id();
			if (id == -1) {
				Log.w("FileOperationTask", "[getMediaGroupList]can't get list");
			} else {
				groupList = mCacheGroupFileList.get(id);
				if (groupList == null) {
					groupList = FileOperationHelper.getMediaGroupImageList(mContext, mCollectionManager, mediaGroup);
			        mCacheGroupFileList.put(id, groupList);
				}
			}
		}
		return groupList;
	}

	/**
	 * Sums member sizes in KB, counting each member as at least 1 KB, and caches the total per id;
	 * members of 500 and 3000 bytes give 1 + 2 = 3. Returns -1, uncached, when the member list
	 * cannot be obtained.
	 */
	private int getMediaGroupListSizeInKB(GalleryMedia mediaGroup) {
		int groupSize = -1;
		if (mediaGroup == null) {
			Log.w("FileOperationTask", "[getMediaGroupListSizeInKB]illegal parameters");
		} else {
			final long id = mediaGroup.Id();
			Integer cachedSize = mCacheGroupFileSize.get(id);
            if (cachedSize != null) {
                groupSize = cachedSize;
            } else {
                groupSize = 0;
                IImageList groupList = getMediaGroupList(mediaGroup);
                if (groupList == null) {
                	Log.w("FileOperationTask", "[getMediaGroupListSizeInKB]can't get list size");
                	groupSize = -1;
                } else {
                	int count = groupList.getCount();
                	int dataSizeInKB = 0;
                	for (int i = 0; i < count; i++) {
                		GalleryMedia sub = groupList.getMediaAt(i);
                		if(sub == null) {
                			Log.w("FileOperationTask", "[getMediaGroupListSizeInKB]can't get image " + i);
                		} else {
                			dataSizeInKB = (int) (sub.getSize() >> 10);
                			if (dataSizeInKB <= 0) dataSizeInKB = 1;
                			groupSize += dataSizeInKB;
                		}
                	}
                	mCacheGroupFileSize.put(id, groupSize);
                }
            }
		}
		return groupSize;
	}

	/**
	 * Renames the folder on disk and then updates provider paths with MediaManager.renameFolder;
	 * returns 427361 if the disk rename fails or the number of renamed rows differs from the
	 * number of rows in the old bucket.
	 */
	private int renameFolderContents(Context context, String oldPath, String newPath) {
		int result = 427361;
		if (context == null || oldPath == null || newPath == null) {
			Log.w("FileOperationTask", "[renameFolderContents] illegal input parameter");
			return result;
		} 
		if (Constants.DEBUG) Log.d("FileOperationTask", "[renameFolderContents]"+ oldPath + " -> " + newPath);

		// make sure the path format
		if (oldPath.endsWith("/")) oldPath = oldPath.substring(0, oldPath.length() - 1);
		if (newPath.endsWith("/")) newPath = newPath.substring(0, newPath.length() - 1);

		File oldFolder = new File(oldPath);
		File newFolder = new File(newPath);
		try {
			if (oldFolder.renameTo(newFolder)) {
				result = 427360;
			}
		} catch (Exception e) {
			Log.w("FileOperationTask", "[renameFolderContents]"+e, e);
		}
		if (result != 427360) {
			Log.w("FileOperationTask", "[renameFolderContents]file system rename fail");
		} else {
			Log.d("FileOperationTask", "[renameFolderContents]file system rename success");
			
			// now update the content provider
            Cursor cursor = null;
            result = 427360;
            try {
                // Counts the rows whose bucket id is derived from the old folder path, to compare
                // with the number of rows MediaManager reports as renamed.
                long bucketID = FileOperationHelper.genBucketID(oldPath);
                String[] projection = new String[] {
                        "COUNT (_id)"
                };
                String[] selectionArgs = new String[] {
                    String.valueOf(bucketID)
                };
                cursor = MediaProviderHelper.getFileCursor(context, projection, "bucket_id = ?", selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {

                    int renameCount = MediaManager.renameFolder(context, oldPath, newPath, KEEPCOLUMN);
                    if (renameCount != cursor.getInt(0)) {
                        Log.w("FileOperationTask", "[renameFolderContents] update DB failed.");
                        result = 427361;
                    }

                } else {
                    Log.w("FileOperationTask", "[renameFolderContents]can't get file cursor");
                    result = 427361;
                }
            } catch (Exception e) {
                Log.w("FileOperationTask", "[renameFolderContents]"+e, e);
                result = 427361;
            } finally {
            	if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
    		}
			
            // If the provider update failed, the folder stays renamed on disk and every row whose
            // path starts with the old folder path is mapped to its new path and queued for a
            // scan.
            if (result != 427360) {
            	ArrayList<String> paths = new ArrayList<String>();
            	ArrayList<String> mimes = new ArrayList<String>();
                try {
                    String[] projection = new String[] {
                    // Image.Media.DATA = _data
                            "_data", "mime_type"
                    };
                    String[] selectionArgs = new String[] {
                        oldPath + "%"
                    };
                    cursor = MediaProviderHelper.getFileCursor(context, projection, "_data LIKE ?", selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(0);
                            String mime = cursor.getString(1);
                            // Quoting keeps regex characters in folder names literal;
                            // "/a/Old/x.jpg" becomes "/a/New/x.jpg".
                            path = path.replaceFirst(Pattern.quote(oldPath), Matcher.quoteReplacement(newPath));
                            paths.add(path);
                            mimes.add(mime);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Log.w("FileOperationTask", "[renameFolderContents]"+e, e);
                } finally {
                	if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
            	}
                mErrorData.putStringArrayList("key_scan_folder_data_path", paths);
                mErrorData.putStringArrayList("key_scan_folder_mime_type", mimes);
            }
		}
		return result;
	}
	
	/**
	 * Fallback rename: loads the collection if needed with service type 1, then moves every
	 * non-null item into the target folder, returning moveFiles' status.
	 */
	private int renameFolderByMove(Context context) {
		IImageList list = mSourceAlbumCollection.getImageList();
        if (list == null) {
            mSourceAlbumCollection.setSupportedServiceType(1);
            list = mSourceAlbumCollection.doLoadData(context, mCollectionManager, null);
            if (list == null) {
                Log.w("FileOperationTask", "[renameFolderByMove] the image list is null");
                return 427361;
            }
        }
        int count = list.getCount();
        ArrayList<GalleryMedia> sourceImageList = new ArrayList<GalleryMedia>();
        for (int i = 0; i < count; i++) {
			GalleryMedia image = list.getMediaAt(i);
			if (image != null) {
				sourceImageList.add(image);
			}
        }
        int moveFiles = moveFiles(mContext, sourceImageList, mTargetPath);
        return moveFiles;
	}

	/**
	 * Creates a provider row for a copied file by copying the source row's columns, then clones
	 * the source's extra data onto it. Items flagged by isFile are only handed to the media
	 * scanner and count as success at once; otherwise the result is true only when insertFile
	 * returned a URI.
	 */
	public boolean insertDataToDB(Context context, GalleryMedia sourceMedia, String newPath, boolean keepFavorite) {
		boolean bRes = false;
		if (context == null || sourceMedia == null || newPath == null) {
			Log.w("FileOperationTask", "[insertDataToDB] illegal input parameter");
			return bRes;
		} else if (sourceMedia.isFile()) {
			MediaScannerConnection.scanFile(context, new String[] { newPath }, null, null );
			bRes = true;
		} else {
			long imageId = sourceMedia.Id();
			Cursor cursor = null;
			Uri result = null;
			String[] wheres = new String[] {String.valueOf(imageId)};
			try {
				cursor = MediaProviderHelper.getFileCursor(context, INSERT_PROJECTION, "_id = ?", wheres, null);
				if (cursor != null && cursor.moveToFirst()) {
					ContentValues values = new ContentValues();
					// cursorRowToContentValues stores non-blob columns as strings, so latitude and
					// longitude are put again as doubles; if that fails, for example when a column
					// is missing, both are stored as null.
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					try {
						int idxLat = ImageManager.indexOf(INSERT_PROJECTION, "latitude");
						values.put("latitude", cursor.getDouble(idxLat));
						int idxLng = ImageManager.indexOf(INSERT_PROJECTION, "longitude");
						values.put("longitude", cursor.getDouble(idxLng));
					} catch (Exception e) {
						values.putNull("latitude");
						values.putNull("longitude");
						Log.w("FileOperationTask", "[insertDataToDB] Fail to update lat/lng.");
					}

					// Unless favorites are kept, bit 1 is cleared, and for save-frame bits 0x40
					// and 0x80 too: 0xC1 becomes 0x00 for save-frame and 0xC0 for a copy.
					Integer favorite = values.getAsInteger("favorite");
					if (null != favorite && !keepFavorite) {
						favorite = favorite & ~1;
						favorite = removeZoeForSaveFrame(favorite);
						values.put("favorite", favorite);
					}

					String mineType = values.getAsString("mime_type");
					if (mineType != null) {
						// Locale.US keeps the lower-casing independent of the device locale.
						mineType = mineType.toLowerCase(Locale.US);
						values.put("mime_type", mineType);
					}
					result = MediaProviderHelper.insertFile(context, newPath, values);
					if (result != null) {
						Uri sourceUri = sourceMedia.getUri();
						ArrayList<Uri> targetUris = new ArrayList<Uri>(1);
						targetUris.add(result);
						Bundle cloneExtras = new Bundle();
						String sourcePath = sourceMedia.getDataPath();
						boolean isSourceInAllDownloads = DeviceStorageManager.isFileInAllDownloads(context, sourcePath);
						cloneExtras.putBoolean("key_boolean_exclude_vfolder_only", isSourceInAllDownloads);
						// Without keepFavorite the clone also excludes album-only, image-tag and
						// cloud-tag data; the vfolder-only flag follows whether the source lies in
						// the downloads area.
						if (!keepFavorite) {
							cloneExtras.putBoolean("key_boolean_exclude_calbum_only", true);
							cloneExtras.putBoolean("key_boolean_exclude_imagetag", true);
							cloneExtras.putBoolean("key_boolean_exclude_cloudtag", true);
						}
						if (sourceUri != null) {
							boolean cloneResult = MediaManager.cloneSources(context, sourceUri, targetUris, cloneExtras);
							if (DEBUG) Log.d2("FileOperationTask", "[insertDataToDB]clone source:", cloneResult);
						}
						// Runs for every successful insert, so mSelectedUri ends up naming the
						// last inserted item.
						setMediaContentUriForSaveFrame(result);
						bRes = true;
					}
				} else {
					Log.w("FileOperationTask", "[insertDataToDB]can't get cursor data");
				}
			} catch (Exception e) {
				Log.w("FileOperationTask", "[insertDataToDB]"+e, e);
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return bRes;
	}

	/**
	 * Rebuilds the inserted row's URI under MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI using
	 * its id; a last segment that is not a number throws in parseId and leaves mSelectedUri null.
	 */
	private void setMediaContentUriForSaveFrame(Uri result) {
		if( result == null ) {
			Log.e("FileOperationTask", "[setMediaContentUriForSaveFrame]result uri is null");
			mSelectedUri = null;
		} else {
			try {
				Uri contentUri = ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, ContentUris.parseId(result));
				mSelectedUri = contentUri.toString();
			} catch (Exception e) {
				Log.e("FileOperationTask", "[setMediaContentUriForSaveFrame] e = " + e);
				mSelectedUri = null;
			}
		}
	}
	
	/**
	 * Clears bits 0x40 and 0x80 of the favorite value for save-frame tasks only.
	 */
	private Integer removeZoeForSaveFrame(Integer favorite) {
		if( mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
			favorite = favorite & ~0x40 & ~0x80;
		}
		return favorite;
	}

	/**
	 * Moves a row: inserts one for newPath keeping favorite bits, then deletes the source row
	 * whatever the insert result; the return value is the insert result only.
	 */
	public boolean updateDataToDB(Context context, GalleryMedia sourceMedia, String newPath) {
		boolean bRes = false;
		if (context == null || sourceMedia == null || newPath == null) {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][updateDataToDB] illegal input parameters");
			return bRes;
		} else {
			bRes = insertDataToDB(context, sourceMedia, newPath, true);
			try {
			    Uri sourceUri = sourceMedia.getUri();
				// now delete the original image
                if (sourceUri != null) {
                    int delete = context.getContentResolver().delete(sourceUri, null, null);
                    if (delete == 0) {
                        Log.w("FileOperationTask", "[updateDataToDB]can't delete original file " + sourceMedia.getDataPath() + "," + sourceUri);
                    }
                }
			} catch (Exception e) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][updateDataToDB]"+e, e);
			}
		}
		return bRes;
	}

	/**
	 * Deletes the source row of an item; newPath is not read.
	 */
	private void deleteDataDB(Context context, GalleryMedia sourceMedia, String newPath) {
		if (context == null || sourceMedia == null) {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][updateDataToDB] illegal input parameters");
			return;
		} else {
			try {
			    Uri sourceUri = sourceMedia.getUri();
				// now delete the original image
				if (sourceUri != null) {
				    int delete = context.getContentResolver().delete(sourceUri, null, null);
				    if (delete == 0) {
					    Log.w("FileOperationTask", "[updateDataToDB]can't delete original file " + sourceMedia.getDataPath() + "," + sourceUri);
					}
				}
			} catch (Exception e) {
				Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][updateDataToDB]"+e, e);
			}
		}
	}

	/**
	 * Sums item sizes in KB, counting each plain item as at least 1 KB and each group as its
	 * cached member total; groups without a data path are skipped, and a null list gives -1.
	 */
	protected int getTotalDataSize(ArrayList<GalleryMedia> dataList) {
		int totalSizeInKB = 0;
		if (dataList == null) {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][getTotalDataCount] dataList is null");
			totalSizeInKB = -1;
		} else {
			int dataSizeInKB = 0;
			for (GalleryMedia data : dataList) {
				if (data != null) {
				    if (data.isMediaGroup()) {
						String path = data.getDataPath();
						if (path == null) {
							Log.w("FileOperationTask", "[getTotalDataSize]can't get data path " + data);
							continue;
						}
						int groupSize = getMediaGroupListSizeInKB(data);
						totalSizeInKB = totalSizeInKB+groupSize;
					} else {
	                    dataSizeInKB = (int) (data.getSize() >> 10);
	                    if (dataSizeInKB <= 0) dataSizeInKB = 1;
	                    totalSizeInKB = totalSizeInKB+dataSizeInKB;
					}
				}
			}
		}
		return totalSizeInKB;
	}

	/**
	 * Maps picked URIs to collection items. Outside save-frame the index list is ignored and each
	 * URI's id is looked up in the collection's MediaList, returning null when the list is not a
	 * MediaList; save-frame requires the index list and returns null without it. A null uriList
	 * also gives null.
	 */
	protected ArrayList<GalleryMedia> convertUriListToIImageList(Context context, CollectionManager<? extends AlbumCollection> collectionManager, GalleryCollection collection, ArrayList<Uri> uriList, ArrayList<Integer> indexList) {
		ArrayList<GalleryMedia> resultList = null;
		if (context != null && collection != null) {
			ArrayList<Integer> finalIndexList = indexList;
			if (mTaskType == FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
				if (finalIndexList == null) {
					Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][convertUriListToIImageList] the indexList is null");
					return resultList;
				}
			} else {
				Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][convertUriListToIImageList] ignore indexList");
				finalIndexList = null;
			}
			resultList = new ArrayList<GalleryMedia>();
			MediaList mediaList = null;
			IImageList list = collection.getImageList();
	        if (list == null) {
	            collection.setSupportedServiceType(1);
	            list = collection.doLoadData(context, collectionManager, null);
	            if (list == null) {
	                Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][convertUriListToIImageList] the image list is null");
	                return null;
	            }
	        }
			if (uriList != null) {
				int pickUriSize = uriList.size();
				if (list instanceof MediaList) {
					mediaList = (MediaList) list;
				}
				for (int idx=0; idx<pickUriSize; idx++) {
					Uri dataUri = uriList.get(idx);
					if (finalIndexList == null) {
						if (mediaList != null) {
							long id = MediaProviderHelper.parseId(dataUri);
							if (id >= 0) {
								GalleryMedia media = mediaList.getMediaById(id, 1);
								if(media != null) {
									resultList.add(media);
								}
							}
						} else {
							return null;
						}
					} else {
						// The picker index is tried first; if that item's URI differs, the search
						// runs forward from the index to the end and then backward to 0, so for
						// index 5 an item now at 3 is found on the backward pass. A URI found
						// nowhere is dropped.
						int indexFromPicker = finalIndexList.get(idx);

						GalleryMedia image = list.getMediaAt(indexFromPicker);
						if (image != null && dataUri.toString().equals(image.getUri().toString())) {
							resultList.add(image);
						} else {

							int listSize = -1;
							boolean find = false;
							listSize = list.getCount();
							for (int i=indexFromPicker; i<listSize; i++) {
								image = list.getMediaAt(i);
								if (image != null && dataUri.equals(image.getUri())) {
									resultList.add(image);
									find = true;
									break;
								}
							}
							if (!find) {
								for (int i=indexFromPicker; i>=0; i--) {
									image = list.getMediaAt(i);
									if (image != null && dataUri.equals(image.getUri())) {
										resultList.add(image);
										break;
									}
								}
							}
						}
					}
				}
			} else {
				resultList = null;
			}
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOPTask][convertUriListToIImageList] illegal input parameters");
		}
		return resultList;
	}

	//////////////////////////////////////////////////
	// UI Update Listener For FileOperation Manager.
	//////////////////////////////////////////////////

	interface IUIUpdateListener {
		/**
		 * Called from doInBackground, off the UI thread, when a copy or move starts after the
		 * storage pre-check passed.
		 */
		void onUpdateUIWhenStartFileOperation(FileOperationManager.PROCESS_TYPE processType);

		/**
		 * Sizes are in KB, except on completion, when the fixed pair 100 and 99 is sent.
		 */
		void onUpdateUIWhenDoingFileOperation(FileOperationManager.PROCESS_TYPE processType, int totalSize, int completeSize);

		/**
		 * Called from onPostExecute for result 427360.
		 */
		void onUpdateUIWhenEndFileOperation(FileOperationManager.PROCESS_TYPE processType);

		/**
		 * Result is 427361 or 427362; showToast is true only when the storage pre-check in
		 * doInBackground found the target full.
		 */
		void onUpdateUIWhenStorageFullorOperationFail(FileOperationManager.PROCESS_TYPE processType, Integer result, Boolean showToast);

		/**
		 * Called from onCancelled before the callback.
		 */
		void onUpdateUIWhenCancelTask();
		
		/**
		 * Called from onPreExecute when the task has no fragment.
		 */
		void cleanUI();
	}

	/**
	 * A null listener is ignored; use unregisterUIUpdateListener to clear it.
	 */
	void registerUIUpdateListener(IUIUpdateListener l) {
		if (l != null) {
			mUIUpdateListener =  l;
		}
	}

	void unregisterUIUpdateListener() {
		if (mUIUpdateListener != null) {
			mUIUpdateListener = null;
		}
	}

	/**
	 * Public wrapper around the protected publishProgress; the value is KB just processed and is
	 * added up in onProgressUpdate.
	 */
	public void updateProgress(int completeFileSize) {
		publishProgress(completeFileSize);
	}
	
	/**
	 * Returns the file itself when no file in targetFolder matches its name, else the same path
	 * with "(n)" before the extension, using the number from getUnusedNumber; returns null when
	 * the pattern cannot be built. With IMG.jpg and IMG(1).jpg present the result is IMG(2).jpg,
	 * while with only IMG(1).jpg present the original name is kept.
	 */
	private File checkFileExist(File originalFile, String targetFolder ) {
		String path = originalFile.getPath();
		String fileName = path.substring( path.lastIndexOf( "/" ) + 1, path.length() );
		if (Constants.DEBUG) Log.i("FileOperationTask", "[checkFileExist] Get fileName = " + fileName);

		DuplicateFileNameFilter duplicateFileNameFilter = new DuplicateFileNameFilter();
		if( ! duplicateFileNameFilter.makePattern( fileName ) )
		{
			Log.w("FileOperationTask", "[HTCAlbun][FileOperationTask][checkFileExist] make pattern fail: " + fileName);
			originalFile = null;
		}
		else
		{
			File file = new File( targetFolder );
			// list is called only so the filter sees every name in the folder; the returned array
			// is not used.
			file.list(duplicateFileNameFilter);
			int number = duplicateFileNameFilter.getUnusedNumber();

			if( number > 0 )
			{
				String newPath;
				int lastIndex = path.lastIndexOf( "." );
				if( lastIndex >= 0 )
				{
					String compareIndexStart = path.substring( 0, lastIndex );
					String compareIndexEnd = path.substring( lastIndex + 1 );
					newPath = compareIndexStart + "(" + number + ")." + compareIndexEnd;
				}
				else
				{
					String compareIndexStart = path;
					newPath = compareIndexStart + "(" + number + ")";
				}
				if (Constants.DEBUG) Log.i("FileOperationTask", "[checkFileExist] Unused number = " + number + " ,newPath = " + newPath );

				originalFile = new File( newPath );
			}
			else
			{

				if (Constants.DEBUG) Log.i("FileOperationTask", "[checkFileExist] return original file");
			}
		}
		return originalFile;
	}

	/**
	 * Single-use filter: makePattern sets the name to look for, accept collects the "(n)" numbers
	 * of matching names, and getUnusedNumber picks the number to use.
	 */
	class DuplicateFileNameFilter implements FilenameFilter {
		private Pattern mPattern = null;
		private ArrayList<Integer> mNumberList = new ArrayList<Integer>();
		/**
		 * 0 stands for the bare name without a number.
		 */
		private int mCurrentNumber = 0;

		public DuplicateFileNameFilter()
		{
		}

		/**
		 * Builds a pattern for the name with an optional "(digits)" before the last dot, or at the
		 * end when there is no dot; quoting keeps dots and other characters in the name literal,
		 * and the result is false only if compiling throws.
		 */
		public boolean makePattern(String targetFileName)
		{
			boolean bRet = true;
			String fileName = targetFileName;
			int indexOfDot = fileName.lastIndexOf( "." );
			if( indexOfDot >= 0 )
			{
				String fileExtension = fileName.substring( indexOfDot + 1, fileName.length() );
				String fileNameWithoutExt = fileName.substring( 0, indexOfDot );
				String quoteFileNameWithoutExt = Pattern.quote( fileNameWithoutExt );
				String quoteFileExtension = Pattern.quote( "." + fileExtension );
				try {
					mPattern = Pattern.compile( quoteFileNameWithoutExt + "((\\(\\d+\\))?)" + quoteFileExtension );
				} catch (PatternSyntaxException e) {
					Log.w2("FileOperationTask", "[HTCAlbum][DuplicateFileNameFilter]1: ", fileNameWithoutExt, ", PatternSyntaxException: ", e);
					bRet = false;
				}

				if (Constants.DEBUG) Log.i("FileOperationTask", "[DuplicateFileNameFilter] Pattern " + quoteFileNameWithoutExt  + "((\\(\\d+\\))?)" + quoteFileExtension);
			}
			else
			{
				String quoteFileNameWithoutExt = Pattern.quote( fileName );
				try {
					mPattern = Pattern.compile( quoteFileNameWithoutExt + "((\\(\\d+\\))?)" );
				} catch (PatternSyntaxException e) {
					Log.w2("FileOperationTask", "[HTCAlbum][DuplicateFileNameFilter]2: ", fileName, ", PatternSyntaxException: ", e);
					bRet = false;
				}

				if (Constants.DEBUG) Log.i("FileOperationTask", "[DuplicateFileNameFilter] Pattern "+ quoteFileNameWithoutExt  + "((\\(\\d+\\))?)");
			}

			return bRet;
		}

		/**
		 * Returns -1 when nothing matched and 0 when the bare name is free; otherwise the first
		 * gap after the lowest number in the sorted list, so [0, 1, 3] gives 2 and [0, 0] gives 1.
		 */
		public int getUnusedNumber()
		{
			if( mNumberList.size() <= 0 )
			{
				return -1;
			}
			int firstNumber;
			Collections.sort(mNumberList);
			if( mNumberList.contains( mCurrentNumber ) )
			{
				firstNumber = mNumberList.get( 0 );
				for( int i = 1; i < mNumberList.size(); i++ )
				{
					if( firstNumber + 1 < mNumberList.get( i ) )
					{
						return firstNumber + 1;
					}
					firstNumber = mNumberList.get( i );
				}
				return firstNumber + 1;

			}
			else
			{
				return mCurrentNumber;
			}
		}

		@Override
		public boolean accept(File dir, String filename) {
			boolean bRet = false;
			if( mPattern == null )
			{
				return bRet;
			}
			int number = 0;
			Matcher matcher = mPattern.matcher( filename );
			if( matcher.matches() )
			{
				String duplicateNumber = matcher.group( 1 );
				if (duplicateNumber != null && duplicateNumber.length() > 0) {
	                int startIndex = duplicateNumber.indexOf( "(" );
	                if( startIndex >= 0 )
	                {
	                    int endIndex = duplicateNumber.indexOf( ")" );
	                    if( endIndex > 0 )
	                    {
	                        String strNumber = duplicateNumber.substring( startIndex + 1, endIndex );
	                        try {
	                            number = Integer.parseInt( strNumber );
	                        } catch (NumberFormatException ex) {
	                            ex.printStackTrace();
	                        }

	                    }
	                }
	                mNumberList.add( number );
	            } else {
	                mNumberList.add( number );
	            }
				if (Constants.DEBUG) Log.i("FileOperationTask", "[DuplicateFileNameFilter] accept filename = " + filename + " , number = " + number );
				bRet = true;
			}
			return bRet;
		}

	};

	/**
	 * Checks space for the first usable item only: a plain item's byte size, at least 1, or a
	 * group's KB total times 1024, plus 5 MiB. A null list reports not full, and an empty list
	 * checks for 5 MiB alone.
	 */
	private boolean checkStorageStatusBeforeFileOperation(ArrayList<GalleryMedia> dataList) {
		if (dataList != null) {
			long firstFileSize = 0;
			for (GalleryMedia data : dataList) {
				if (data == null) {
					continue;
				} else if (!data.isMediaGroup()) {
                    long dataSize = data.getSize();
                    if (dataSize <= 0) dataSize = 1;

					firstFileSize += dataSize;
                    Log.w("FileOperationTask", "[checkStrorageStatueBeforeFileOperation] firstFileSize " + firstFileSize);
					break;
				} else {
					String path = data.getDataPath();
					if (path == null) {
						Log.w("FileOperationTask", "[checkStrorageStatueBeforeFileOperation]can't get data path " + data);
						continue;
					} else {
						firstFileSize = getMediaGroupListSizeInKB(data) * 1024L;
						break;
					}
				}
			}
			final long remainFreeSpace = firstFileSize + 5242880L;
			final boolean isStorageFull  = FileOperationHelper.isStorageFull(mContext, mTargetPath, remainFreeSpace);
			Log.w("FileOperationTask", "[checkStrorageStatueBeforeFileOperation] isStorageFull " + isStorageFull);
			return isStorageFull;
		} else {
			Log.w("FileOperationTask", "[HTCAlbum][FileOperationTask][checkStrorageStatueBeforeFileOperation] dataList is null");
			return false;
		}
	}

	/**
	 * Must be called before execute; it switches doInBackground to rebuilding from the preferences
	 * and makes getFileName, doMediaGroupOperation and copyMediaGroups reuse stored progress.
	 */
	public void setIsRecoverCopyMoveTask(boolean isRecoverCopyMoveTask) {
        mIsRecoverCopyMoveTask = isRecoverCopyMoveTask;
    }
}
