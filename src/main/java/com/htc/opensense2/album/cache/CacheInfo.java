/*
 * Tracks how many thumbnails sit in each named cache folder on internal and external storage, says
 * when the total reaches a limit, and asks the media cache service to delete thumbnails. The count
 * arrays are indexed like ARR_FOLDER. RecalculateFolder refills only the internal counts from
 * disk, and only when forced or after ResetCalculateAll(true). Between refills, addFolderCount
 * bumps one folder's count and IsCacheCountFull sums the array for the chosen storage.
 * CreateCacheFolder builds the internal folders and keeps trying on later calls until that
 * succeeds.
 */
package com.htc.opensense2.album.cache;

import android.content.Context;

import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.File;

public class CacheInfo {

	protected boolean mbResetCalculate = true; // if set, the folder counts are recalculated
	/**
	 * Becomes true only when CacheCountMgr.CreateThumbnailFolder reports success, so a failed
	 * creation is tried again on the next internal call.
	 */
	protected boolean mbInitInternalFolder = false;
	/**
	 * Set together with mbResetCalculate by ResetCalculateAll.
	 */
	protected boolean mbReSendDelIntent = true;

	protected String ACTION_DELETE_THUMBS = null;
	protected String LOG_TAG = null;

	protected String[] ARR_FOLDER = null;
	// [External]Storage1 DMC Thumbnail Folder Count
	protected long[] EXTERNAL_COUNT = null;
	// [Internal]Storage2 DMC Thumbnail Folder Count
	protected long[] INTERNAL_COUNT = null;
	// Max count of all thumbnail
	protected long MAX_THUMB_COUNT = 0;
	// Max count of delete thumbnail once
	protected int MAX_DEL_THUMB_COUNT = 0;
	
	protected int MSG_ID = 0;
	protected String THUMB_PREFIX = null;

	// set when the internal thumbnail folder did not exist yet
	protected boolean mIsNeedDeletethumb = false;
	
	int mCacheTaskCacheSet1 = 0;
	int mCacheTaskCacheSet2 = 0;
	
	/**
	 * Both count arrays are sized by folder_count, not by ARR_FOLDER.length; folders at positions
	 * at or past folder_count are never counted or incremented.
	 */
	CacheInfo(String action_thumbs, String thumb_prefix, String log_tag, String[] arr_folder, int folder_count, long max_count, int max_del_count, int msgid, int cacheTaskCacheSet1, int cacheTaskCacheSet2) {
		ACTION_DELETE_THUMBS = action_thumbs;
		THUMB_PREFIX = thumb_prefix;
		LOG_TAG = log_tag;
		ARR_FOLDER = arr_folder;
		EXTERNAL_COUNT = new long[folder_count];
		INTERNAL_COUNT = new long[folder_count];
		MAX_THUMB_COUNT = max_count;
		MAX_DEL_THUMB_COUNT = max_del_count;
		MSG_ID = msgid;
		mCacheTaskCacheSet1 = cacheTaskCacheSet1;
		mCacheTaskCacheSet2 = cacheTaskCacheSet2;
	}
	
	/**
	 * Leaves the second cache-set value at 0.
	 */
	CacheInfo(String action_thumbs, String thumb_prefix, String log_tag, String[] arr_folder, int folder_count, long max_count, int max_del_count, int msgid, int cacheTaskCacheSet1) {
		this(action_thumbs, thumb_prefix, log_tag, arr_folder, folder_count, max_count, max_del_count, msgid, cacheTaskCacheSet1, 0);
	}
	
	/**
	 * Leaves both cache-set values at 0.
	 */
	CacheInfo(String action_thumbs, String thumb_prefix, String log_tag, String[] arr_folder, int folder_count, long max_count, int max_del_count, int msgid) {
		this(action_thumbs, thumb_prefix, log_tag, arr_folder, folder_count, max_count, max_del_count, msgid, 0, 0);
	}
	/***
	 * Sets whether the cache counter has to be recalculated and the delete intent resent.
	 ***/
	public final void ResetCalculateAll(boolean b) {
		mbResetCalculate = b;
		mbReSendDelIntent = b;
	}

	/**
	 * Always returns true and acts only for INTERNAL storage. mIsNeedDeletethumb is set when the
	 * thumbnail path was missing before creation, and it stays set after a later success.
	 */
	public final boolean CreateCacheFolder(CacheStorage.Storage storage) {
		boolean b = true;
		String path = CacheStorage.GetCachThumbnailPath(storage);
		if (!mbInitInternalFolder && storage == CacheStorage.INTERNAL) {
			if (!isFolderExist(path)) {
				mIsNeedDeletethumb = true;
			}
			mbInitInternalFolder = CacheCountMgr.CreateThumbnailFolder(CacheStorage.getInternalThumbVersionPath(), ARR_FOLDER);
		}
		return b;
	}

	public static final boolean isFolderExist(String path) {
		File file = new File(path);
		return true == file.exists();
	}
	
	/**
	 * id is not read. The folder is chosen by |index| mod folder count: with 3 folders, index -7
	 * gives 7 % 3 = 1, so ARR_FOLDER[1]. An empty array yields "".
	 */
	public final String GetFolderName(long id, long index) {
		String s = "";
		if (ARR_FOLDER.length <= 0) {
		} else if (ARR_FOLDER.length == 1) {
			s = ARR_FOLDER[0];
		} else {
			long nFolder = (Math.abs(index) % (ARR_FOLDER.length));
			s = ARR_FOLDER[(int) nFolder];
		}
		return s;
	}
	
	public final boolean isRightCache(String sData) {
		return CacheInfoUtil.isRightCache(sData, ARR_FOLDER);
	}

	/*** Re-Calculate all thumbnail capacity ***/
	public final boolean RecalculateFolder(boolean bForce) {
		boolean b = false;
		// The flag is cleared before counting, so later unforced calls skip the disk scan until
		// ResetCalculateAll(true). External counts are only logged here, not recounted.
		if (bForce || mbResetCalculate) {
			mbResetCalculate = false;
			CacheInfoUtil.GetThumbnailCount(INTERNAL_COUNT, CacheStorage.GetCachThumbnailPath(CacheStorage.INTERNAL), ARR_FOLDER);
			CacheCountMgr.LogIt(INTERNAL_COUNT, "", "[INTERNAL_DMCTHUMBNAIL_COUNT]=");
			CacheCountMgr.LogIt(EXTERNAL_COUNT, "", "[EXTERNAL_DMCTHUMBNAIL_COUNT]=");
			b = true;
		}
		return b;
	}

	/***
	 * Increments the thumbnail count of the folder sData belongs to
	 * and returns the new count.
	 ***/
	public final long addFolderCount(String sData, CacheStorage.Storage storage) {
		long nRet = 0;
		long[] check_count;

		// Any storage other than INTERNAL uses the external counts.
		check_count = GetThumbnailCountArray(storage);

		if (check_count != null) {
			nRet = CacheInfoUtil.addFolderCount(check_count, sData, storage, ARR_FOLDER, LOG_TAG);
		}

		return nRet;
	}

	private long[] GetThumbnailCountArray(CacheStorage.Storage whichstorage) {
		long[] check_count;
		check_count = EXTERNAL_COUNT;
		if (whichstorage == CacheStorage.INTERNAL) {
			check_count = INTERNAL_COUNT;
		}
		return check_count;
	}

	/**
	 * Sums every folder count for the storage. For example, counts {300, 200} with MAX_THUMB_COUNT
	 * 500 give 500 >= 500, so the cache is full.
	 */
	public boolean IsCacheCountFull(CacheStorage.Storage storage) {
		long[] check_count = GetThumbnailCountArray(storage);
		long nCount = 0;
		for (int i = 0 ; i < check_count.length ; i++) {
			nCount += check_count[i];
		}

		if (Constants.DEBUG) {
			CacheCountMgr.LogIt(check_count, Long.toString(nCount), THUMB_PREFIX);
		}

		return (nCount >= MAX_THUMB_COUNT);
	}

	public void sendDelIntent(Context context, CacheStorage.Storage stRage) {
		CacheInfoUtil.sendDeleteIntent(context, stRage, THUMB_PREFIX, ACTION_DELETE_THUMBS, MAX_DEL_THUMB_COUNT, ARR_FOLDER, MSG_ID); 
	}
	
	/**
	 * Same request as sendDelIntent, but with a fixed msgid of 12000 in place of MSG_ID.
	 */
	public void sendDelUselessThumbIntent(Context context, CacheStorage.Storage stRage) {
		CacheInfoUtil.sendDeleteIntent(context, stRage, THUMB_PREFIX, ACTION_DELETE_THUMBS, MAX_DEL_THUMB_COUNT, ARR_FOLDER, 12000); 
	}
}
