/*
 * Static helpers that identify a thumbnail's cache folder by the second-to-last segment of its
 * path, count the files in each folder, and send a delete request intent to MediaCacheService.
 * CacheInfo calls them with its own folder list and count arrays, which are changed in place.
 */
package com.htc.opensense2.album.cache;

import android.content.Context;
import android.content.Intent;

import com.htc.MediaCacheService.MediaCacheService;
import com.htc.album.AlbumUtility.Log;

import java.io.File;
import java.util.Arrays;

public class CacheInfoUtil {
	/**
	 * Matches on the second-to-last '/' segment: "/a/f1/x.jpg" splits to ["", "a", "f1", "x.jpg"],
	 * and index 2 gives "f1". Because this requires nLength > 0, a two-segment "f1/x.jpg" is not
	 * matched here, whereas GetFolderIndex accepts it.
	 */
	public static final boolean isRightCache(String sData, String[] ARR_FOLDER) {
		boolean bRet = false;
		String[] arrTemp = null;
		arrTemp = sData.split("/");
		if (arrTemp != null) {
			int nLength = arrTemp.length - 2;
			if (nLength > 0) {
				for (int n = 0; n < ARR_FOLDER.length; n++) {
					if (ARR_FOLDER[n].equals(arrTemp[nLength])) {
						bRet = true;
						break;
					}
				}
			}
		}
		
		return bRet;
	}

	/**
	 * Each slot becomes the number of entries dir.list() reports, subdirectories included, or 0
	 * when the folder is missing or listing fails. sRootPath is joined to the folder name with no
	 * separator, so it must end with one.
	 */
	public static final void GetThumbnailCount(long[] THUMBNAIL_COUNT, String sRootPath, String[] ARR_FOLDER) {
		File dir = null;
		String[] files = null;
		String sPath = null;
		int nThumbnailCountSize = THUMBNAIL_COUNT.length;
		// init THUMBNAIL_COUNT
		for (int i = 0; i < ARR_FOLDER.length && i < nThumbnailCountSize; i++) {
			sPath = sRootPath + ARR_FOLDER[i];
			THUMBNAIL_COUNT[i] = 0;
			dir = new File(sPath);
			if (dir.exists()) {
				files = dir.list();
				if (files != null) {
					THUMBNAIL_COUNT[i] = files.length;
				}
			}
		}
	}

	/**
	 * Returns the new count, or 0 when the path's folder is not in the list or lies past the
	 * array's end.
	 */
	public static final long addFolderCount(long[] THUMBNAIL_COUNT, String sData, CacheStorage.Storage storage, String[] mARR_FOLDER, String LOG_TAG) {
		long nRet = 0;
		if (THUMBNAIL_COUNT != null) {
			int nFolder = GetFolderIndex(sData, mARR_FOLDER);
			if (nFolder >= 0 && nFolder < THUMBNAIL_COUNT.length) {
				THUMBNAIL_COUNT[nFolder]++;
				nRet = THUMBNAIL_COUNT[nFolder];
			}
		}
		return nRet;
	}

	private static final int GetFolderIndex(String sData, String[] arr_DMCFOLDER) {
		String[] arrTemp = null;
		int nFolder = -1;
		String sFolder = "";

		arrTemp = sData.split("/");
		// nLength >= 0 lets "f1/x.jpg" resolve to index 0; a path with no '/' gives -1 and so no
		// match.
		int nLength = arrTemp.length - 2;

		if (nLength >= 0) {
			sFolder = arrTemp[nLength];
			for (int n = 0; n < arr_DMCFOLDER.length; n++) {
				if (arr_DMCFOLDER[n].equals(sFolder)) {
					nFolder = n;
					break;
				}
			}
		}
		return nFolder;
	}

	/**
	 * Does nothing for a null context. A failure to start the service is logged and swallowed, so
	 * the caller gets no signal.
	 */
	public static final void sendDeleteIntent(Context context, CacheStorage.Storage storage, String thumbprefix, String sAction, int max, String[] folders, int msgid) {
		if (context != null) {
			String f = GetArrayString(folders);
			// Ask the media cache service to delete thumbnails of the given folders.
			Intent i = new Intent(sAction);
			i.setClass(context, MediaCacheService.class);
			i.putExtra("storage", storage.id);
			i.putExtra("thumbnail", thumbprefix);
			i.putExtra("max", max);
			i.putExtra("folders", f);
			i.putExtra("msgid", msgid);
			try {
				context.startService(i);
			} catch (Exception e) {
				Log.d("CacheInfoUtil", "[sendDeleteIntent] Can't start service, e="+e);
			}
		}
	}
	
	/**
	 * Produces a comma-separated list: ["a", "b c"] becomes "[a, b c]" and then "a,bc". Spaces and
	 * brackets inside folder names are stripped as well.
	 */
	public static final String GetArrayString(String[] array) {
		String s = Arrays.toString(array);
		s = s.replace("[", "");
		s = s.replace("]", "");
		s = s.replace(" ", "");
		return s;
	}
}
