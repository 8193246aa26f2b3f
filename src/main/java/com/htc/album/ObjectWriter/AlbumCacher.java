package com.htc.album.ObjectWriter;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.TagsCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>AlbumCacher</code>
 * <p>
 * Writes the various Object Structure into a file cache.
 */
public class AlbumCacher {
	/**
	 * Receives header values that readCache parses before the items; onMaxCount is called only for
	 * extension 7 caches.
	 */
	public static interface IFileCacheHeader{
		 void onMaxCount(int max_count);
	}
	/**
	 * Determine if a file cache already exists in local device.
	 * <p>
	 * Returns true when the parameters are invalid.
	 * 
	 * @param context
	 * @param szService
	 * @param szUID
	 * @param szExtension
	 * @return
	 */
	public static boolean isFileCacheExist(Context context, String szService, String szUID, final int szExtension) {
		// Starts true so a null context or UID reports the cache as present; only a
		// FileNotFoundException on open makes it false.
		boolean bResult = true;
		if (context != null && szUID != null) {
			/** Check file cache is exist or not. */
			final String szFileName = AlbumCacher.getFileCacheName(szService, szUID, szExtension);
			FileInputStream fileIS = null;
			try {
				fileIS = context.openFileInput(szFileName);
			} catch (FileNotFoundException exc) {
				bResult = false;
				if (Constants.DEBUG)
					Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][isFileCacheExist] FileNotFoundException: " + szFileName);
			}
			if (fileIS != null) {
				try {
					fileIS.close();
				} catch (IOException e) {
					if (Constants.DEBUG)
						Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][isFileCacheExist] IOException: " + e);
				}
			}
		}
		return bResult;
	} // e function isFileCacheExist

	/**
	 * Creates a file cache in local device.
	 * <p>
	 * Write the content of object structure to cache.
	 * 
	 * @param context
	 * @param szService
	 * @param szUID
	 * @param objList
	 * @param szExtension
	 * @param version
	 *            : to indicate this cache version, compare to the newer version will notify for upgrade
	 * @param limits
	 *            : to indicate max item count need to write in file cache
	 */
	public synchronized static void writeCache(Context context, String szService, String szUID, List<? extends ObjectFormatter> objList, final int szExtension, int version, int limits) {
		if (context != null && szUID != null && objList != null) {
			String szFileName = getFileCacheName(szService, szUID, szExtension);
			FileOutputStream fileOS = null;
			StringBuffer sb = null;
			boolean isFileCacheExist; 
			// Eviction runs only when this write creates a new file; overwriting an existing cache
			// leaves the file count unchanged.
			isFileCacheExist = isFileCacheExist(context, szService, szUID, szExtension);
			if (!isFileCacheExist) {
				checkCacheListCountStatus(context, szExtension);
			}
			try {
				fileOS = context.openFileOutput(szFileName, Context.MODE_PRIVATE);

				// The header has no leading newline and every item below is prefixed with one, so
				// the file never ends with a newline.
				sb = new StringBuffer("VERSION:").append(version); //set the file header containing version number
				fileOS.write(sb.toString().getBytes());
				
				int nCount = objList.size();
				// Only extension 7 stores MAXCOUNT, and it records the full list size before
				// limits trims nCount; e.g. 25 items with limits 10 give MAXCOUNT:25 and ten item
				// lines.
				if (7 == szExtension) {
					fileOS.write((int) '\n');
					sb = new StringBuffer("MAXCOUNT:").append(nCount);
					fileOS.write(sb.toString().getBytes());
				}
				// Zero or a negative limit, such as the -1 passed by the short overload, writes
				// every item.
				if(limits>0 && limits<nCount){
					nCount = limits;
				}
				for (int nIndex = 0; nCount > nIndex; nIndex++) {
					ObjectFormatter subObject = objList.get(nIndex);
					// Null entries are skipped, so the file can hold fewer item lines than nCount.
					if (subObject == null) {
						if (Constants.DEBUG) 
							Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache]: Null object");
					} else {
						fileOS.write((int) '\n');
						// Items are split on line breaks when read back, so a formatted string
						// containing a newline turns into several entries.
						String value = subObject.toFormatedString();
						fileOS.write(value.getBytes());
					}
				}
				// Cleared after a successful close so the cleanup below closes the stream only
				// when the write failed midway, which can leave a partly written file.
				fileOS.close();
				fileOS=null;
			} catch (Exception e) {
				if (Constants.DEBUG) 
					Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache] Exception: " + e);
			}
			if (fileOS != null) {
				try {
					fileOS.close();
				} catch (IOException e) {
					if (Constants.DEBUG) 
						Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache] IOException: " + e);
				}
			}
		} else {
			if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache]: invalid param");
		}
	}

	public synchronized static void writeCache(Context context, String szService, String szUID, List<? extends ObjectFormatter> objList, final int szExtension, int version) {
		writeCache(context, szService, szUID, objList, szExtension, version, -1);
	}
	
	/**
	 * Fetches a list of objects from cache of local device.
	 * <p>
	 * If cache is not exist will return null.
	 * 
	 * @param context
	 * @param szService
	 * @param szUID
	 * @param szExtension
	 * @return
	 */
	public synchronized static List<? extends ObjectFormatter> readCache(Context context, String szService, String szUID, final int szExtension, int version) {
		return readCache(context, szService, szUID, szExtension, version, false, null);
	}
	
	/**
	 * 
	 * @param context
	 * @param szService
	 * @param szUID
	 * @param szExtension
	 * @param version
	 * @param dropOldVersion: are u going to drop the file cache when found version change?
	 * @param cacheHeader: give back the header of the file cache
	 * @return
	 */
	public synchronized static List<? extends ObjectFormatter> readCache(Context context, String szService, String szUID, final int szExtension, int version, boolean dropOldVersion, IFileCacheHeader cacheHeader) {
		List outList = null;
		if (context == null || szUID == null) {
			if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: invalid param");
			return outList;
		} else {
			final String szFileName = getFileCacheName(szService, szUID, szExtension);
			FileInputStream fileIS = null;
			BufferedReader in = null;
			try {
				fileIS = context.openFileInput(szFileName);
				in = new BufferedReader(new InputStreamReader(fileIS));
				String temp = in.readLine();
				// A missing or malformed first line leaves outList null; a non-numeric version
				// throws and also yields null.
				if (temp != null && temp.startsWith("VERSION:")) {
					int fileVer = Integer.parseInt(temp.substring("VERSION:".length(),temp.length()));
					int currentVer = version;
					boolean isVersionChange = false;
					// Only an older file counts as a version change; a file newer than version is
					// read as current.
					if(fileVer < currentVer) {
						isVersionChange = true;
						if( Constants.DEBUG ) {
							Log.w2("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Version Change " + fileVer + ":" + currentVer);
						}
					}
					// Returns null and leaves the file in place, the same result a caller sees for
					// a missing cache.
					if(isVersionChange && dropOldVersion) {
						Log.w2("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Drop existing file cache, cause of upgrade from version: ", fileVer,
								" , to version: ", version, " , cache name: ", szFileName);
						in.close();
						fileIS.close();
						return null; // Drop current file cache, cause of version changed.
					}
					if(7 == szExtension){
						temp = in.readLine();
						// For extension 7 the second line is always consumed, so if it lacks the
						// MAXCOUNT prefix that line is lost rather than read as an item.
						if (temp != null && temp.startsWith("MAXCOUNT:")) {
							int maxCount = Integer.parseInt(temp.substring("MAXCOUNT:".length(),temp.length()));
							if(cacheHeader!=null) cacheHeader.onMaxCount(maxCount);
						}
					}
					/*
					 * File cache format:
					 * ---------------------------
					 * VERSION:1
					 * Item_formatted_string
					 * Item_formatted_string
					 * ...
					 * ---------------------------
					 * For some type of caches, will have the second line, containing extra info like:
					 * ---------------------------
					 * VERSION:1
					 * MAXCOUNT:10
					 * Item_formatted_string
					 * Item_formatted_string
					 * ...
					 * ---------------------------
					 */
					/*<<Read cached data from buffer>>*/
					List<String> listContent = new ArrayList<String>();
					do {
						temp = in.readLine();
						if (temp == null) {
							break;
						} else {
							listContent.add(temp);
						}
					} while (true);
					/*<<Fill cache to out list>>*/
					int size = listContent.size();
					// One fresh formatter per stored line; an extension other than 6 or 7 gives
					// null, which becomes the result.
					outList = getListObjectFormatterInstance(context, size, szService, szExtension);
					if (outList != null) {
						for (int i = 0; i < size; i++) {
							ObjectFormatter listMember = (ObjectFormatter) outList.get(i);
							// Any exception thrown here discards the whole list through the catch
							// below rather than returning partial data.
							listMember.readFrom(isVersionChange, currentVer, fileVer, listContent.get(i));
						}
					}
					in.close();
					fileIS.close();
					in = null;
					fileIS = null;
				} else {
					if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Wrong Header");
				}
			} catch (FileNotFoundException exc) {
				if (Constants.DEBUG) Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] FileNotFoundException: " + szFileName);
			} catch (Exception e) {
				if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] Exception: " + e);
				outList = null;
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] IOException 1: " + e);
				}
			}
			if (fileIS != null) {
				try {
					fileIS.close();
				} catch (IOException e) {
					if (Constants.DEBUG) Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] IOException 2: " + e);
				}
			}
		}
		return outList;
	}

	/**
	 * Create and allocate memory from the heap for ObjectFormatter list.
	 * 
	 * @param context
	 * @param size
	 * @param service
	 * @param szExtension
	 * @return
	 */
	private static List<ObjectFormatter> getListObjectFormatterInstance(Context context, int size, String service, final int szExtension) {
		List<ObjectFormatter> outList = new ArrayList<ObjectFormatter>(size);
		// Cases 6 and 7 share the service-based choice; a null or unrecognised service falls back
		// to AlbumCollection.
		switch (szExtension) {
			case 6:
			case 7:
				for (int i = 0; i < size; i++) {
					ObjectFormatter collection = null;
					if(service !=null && (service.equals("timeline") || service.equals("picker_timeline"))){
						collection = new TimelineCollection(context);
					}else if(service !=null && (service.equals("tag") || service.equals("picker_tag"))){
						collection = new TagsCollection(context);
					}else collection = new AlbumCollection(context);
					outList.add(collection);
				}
				break;
			default:
				if (Constants.DEBUG) Log.w("AlbumCacher", "[AlbumCacher][getListObjectFormatterInstance] Undefine type, can't get instance: " + szExtension);
				outList = null;
		}
		return outList;
	}

	/**
	 * Indexed by szExtension and appended directly as the file name suffix; values outside 0..7
	 * throw ArrayIndexOutOfBoundsException before the callers' try blocks.
	 */
	protected static String[] getCacheType = { 
		"local",
		"timeline",
		"tag",
		"picker_local",
		"picker_timeline",
		"picker_tag",
		".flist",
		".pflist"
	};

	/**
	 * Parallel to getCacheType: checkCacheListCountStatus keeps at most this many files per
	 * suffix.
	 */
	protected static int[] getCacheMaxSize = { 
		10,
		10,
		10,
		10,
		10,
		10,
		10,
		10
	};

	/**
	 * The name is service, underscore, UID, then the suffix, e.g. timeline, abc and 6 give
	 * timeline_abc.flist; a null service is appended as the text null.
	 */
	private static String getFileCacheName(String szService, String szUID, final int szExtension) {
		StringBuffer sb = new StringBuffer(24);
		sb.append(szService)
		.append('_')
		.append(szUID)
		.append(getCacheType[szExtension]);
		return sb.toString();
	}

	private static void checkCacheListCountStatus(Context context, final int szExtension) {
		if (context == null) {
			if (Constants.DEBUG) {
				Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] context is null...");
			}
			return;
		}
		File fileCacheDir = context.getFilesDir();
		if (fileCacheDir == null) {
			if (Constants.DEBUG) {
				Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] fileCacheDir is null...");
			}
			return;
		}
		if (Constants.DEBUG) {
			Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] fileCacheDir : " + fileCacheDir.getAbsolutePath());
		}
		final String rootPath = fileCacheDir.getAbsolutePath(); //root path 
		
		final String strExtension = getCacheType[szExtension];
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean result = false;
				if (filename == null) {
					return result;
				}
				// Matching is by suffix only, so files of every service sharing a suffix count
				// toward one limit, and local also matches names ending in picker_local.
				if (filename.endsWith(strExtension) == true) {
					result = true;
				}
				return result;
			}
		};
		int maxCacheSize = getCacheMaxSize[szExtension];
		String[] fileCacheList = fileCacheDir.list(filter);
		// With 10 existing files one is deleted so the new file brings the count back to 10; only
		// one is removed even when more exceed the limit.
		if (fileCacheList != null && fileCacheList.length >= maxCacheSize) {
			File oldestFile = null;
			for (String fileName : fileCacheList) {
				File tempFile = new File(rootPath + "/" + fileName);
				// Strict comparison keeps the first listed file when modification times tie.
				if (oldestFile == null || oldestFile.lastModified() > tempFile.lastModified()) {
					oldestFile = tempFile;
				}
			}
			if (oldestFile != null) {
				boolean result = oldestFile.delete();
				if (Constants.DEBUG) {
					Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] delete cache result : " + result);
				}
			} else {
				if (Constants.DEBUG) {
					Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] oldestFile not exist...");
				}
			}
		}
	}
} // e class AlbumCacher
