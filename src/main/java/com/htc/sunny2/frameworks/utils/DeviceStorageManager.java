/*
 * Resolves the device's storage volumes (the primary external storage plus phone, removable and
 * USB volumes from two helper libraries), reports whether they are mounted or writable, tells
 * which volume holds a path, and estimates whether a file fits. ENABLE_LIB1_STORAGE_HELPER picks
 * the library. On API 23 and later, removable roots are listed on each call through
 * HtcStorageHelper with a Context. Otherwise HtcEnvironment is probed once at class load and its
 * roots, flags and states are kept in static fields. Roots, states and bucket ids are set in
 * declaration order at class load, while derived folder paths are built lazily and then reused.
 */
package com.htc.sunny2.frameworks.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.lib1.htcstoragehelper.HtcStorageHelper;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib3.android.os.HtcEnvironment;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static state, so every caller in the process shares the cached paths, states,
 * free-block threshold and last full-storage result.
 */
public class DeviceStorageManager {

	/**
	 * Declared first so it is already set when the probe initialisers below log through it during
	 * class initialisation.
	 */
	private static String LOG_TAG = DeviceStorageManager.class.getSimpleName(); //$NON-NLS-1$
	/**
	 * True on API 23 (M) and later; then every _lib3 probe returns its default and the _lib1
	 * methods become usable, while below it the _lib1 methods return null. It must stay declared
	 * above the probe fields, which read it during class initialisation.
	 */
	public static final boolean ENABLE_LIB1_STORAGE_HELPER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/**
	 * Used only to name the volume in the warning that computeStorageBucketId logs for a null
	 * root.
	 */
	private enum DEVICE_STORAGE {
		UNKNOWN, EXTERNAL, REMOVABLE, PHONE, USB
	}
	
	/**
	 * Filled once at class load from HtcEnvironment and false whenever ENABLE_LIB1_STORAGE_HELPER
	 * is true or the probe throws, so the _lib3 branches elsewhere are skipped on newer builds
	 * even where they do not test the build flag.
	 */
	private static final boolean m_bSupportPhoneStorage_lib3 = hasPhoneStorage_lib3();
	private static final boolean m_bSupportRemovableStorage_lib3 = hasRemovableStorageSlot_lib3();
	private static final boolean m_bSupportUsbStorage_lib3 = hasUsbDeviceSlot_lib3();
	/**
	 * Platform roots read once; m_szExternalStoragePath is also the prefix that the DCIM and
	 * download getters cut from the public directories before lower-casing the rest.
	 */
	private final static String m_szDataDirectoryPath =  Environment.getDataDirectory().getPath();
	private static final String m_szExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Each _lib3 root becomes the fixed string "/pathnotsupported" when the helper is disabled or
	 * fails, so these are never null and derived folders such as /dcim are built on top of that
	 * string.
	 */
	private static final String m_szRemovableStoragePath_lib3 = getRemovableStorageDirectory_lib3();
	private static final String m_szPhoneStoragePath_lib3 = getPhoneStorageDirectoryPath_lib3();
	private static final String m_szUsbStoragePath_lib3 = getUSBDeviceDirectoryPath_lib3();
	

	/**
	 * Lazily built folder paths; null means not computed yet, and once set they are kept for the
	 * life of the process.
	 */
	private static String m_szExternalDownloadPath = null;
	private static String m_szExternalDownloadsPath = null;
	
	private static String m_szRemovableDownloadPath_lib3 = null;
	private static String m_szRemovableDownloadsPath_lib3 = null;
	private static String m_szPhoneDownloadPath_lib3 = null;
	private static String m_szPhoneDownloadsPath_lib3 = null;
	
	/**
	 * Relative thumbnail folder, chosen once in the static block below from
	 * ACCFlagManager.isSenseGP().
	 */
	public static String FOLDER_THUMBNAIL;
	static {
		if (ACCFlagManager.isSenseGP()) {
            FOLDER_THUMBNAIL = "/Android/data/com.htc.albumgp/.thumbnails/";
        } else {
        	FOLDER_THUMBNAIL = "/Android/data/com.htc.album/.thumbnails/";
        }
	};
	/**
	 * Free-block threshold shared by both full-storage checks; the negative start value tells
	 * checkDefaultStorageFullWithSize that it has not been computed yet.
	 */
	private static double SD_STORE_THUMB_THRES_IN_BLOCKS = -1;
	
	/**
	 * Result of the most recent full-storage check: true when free blocks exceeded the threshold;
	 * both check methods return its negation.
	 */
	static private boolean SAVE_CACHE_FILE;
	private static String m_szExternalCameraPath = null;
	private static String m_szRemovableCameraPath_lib3 = null;
	private static String m_szPhoneCameraPath_lib3 = null;
	private static String m_szUsbCameraPath_lib3 = null;
	/**
	 * Cached volume states seeded at class load; the getters that take bRefresh replace them when
	 * asked to or when null.
	 */
	private static String m_szExternalStorageState = Environment.getExternalStorageState();
	private static String m_szRemovableStorageState_lib3 = getRemovableStorageState_lib3();
	private static String m_szPhoneStorageState_lib3 = getPhoneStorageState_lib3();
	private static String m_szUsbStorageState_lib3 = getUsbDeviceState_lib3();
	
	/**
	 * These ids are computed from the roots above, so the declarations must stay after the path
	 * fields; placed earlier, the getters would still return null and every id would be the empty
	 * string.
	 */
	private static final String BUCKET_ID_EXTERNAL_STORAGE = computeStorageBucketId(DEVICE_STORAGE.EXTERNAL, getExternalStoragePath());
	private static final String BUCKET_ID_PHONE_STORAGE_LIB3 = computeStorageBucketId(DEVICE_STORAGE.PHONE, getPhoneStoragePath_lib3());
	private static final String BUCKET_ID_REMOVABLE_STORAGE_LIB3 = computeStorageBucketId(DEVICE_STORAGE.REMOVABLE, getRemovableStoragePath_lib3());
	private static final String BUCKET_ID_USB_STORAGE_LIB3 = computeStorageBucketId(DEVICE_STORAGE.USB, getUsbStoragePath_lib3());
	
	/**
	 * Public but filled only by the getters near the end of the class, so a direct read sees null
	 * until the matching getter has run once.
	 */
	public static String ANDROID_DIRECTORY_PICTURES_NAME = null;
	
	public static String PICTURES_PHONE_STORAGE_PATH = null;
	public static String PICTURES_EXTERNAL_STORAGE_PATH = null;
	public static String PICTURES_REMOVABLE_STORAGE_PATH_LIB3 = null;
	public static String PICTURES_USB_STORAGE_PATH_LIB3 = null;

	/**
	 * The id is the decimal text of the lower-cased path's String.hashCode(), so "/Storage/X" and
	 * "/storage/x" give the same id. A null path yields the empty string and, in debug builds, a
	 * warning naming the volume type. isStorageRootBucketID compares ids made this way.
	 */
	private static String computeStorageBucketId(DEVICE_STORAGE storageType, String StoragePath) {
		String id = "";
		if (StoragePath != null) {
			id = String.valueOf(StoragePath.toLowerCase().hashCode());
		} else {
			if (Constants.DEBUG) {
				Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][computeStorageBucketId]: " + storageType + " not available...");
			}
		}
		return id;
	}

	/**
	 * Each _lib3 support query answers false on API 23 and later, whatever the probe stored.
	 */
	public static boolean isSupportPhoneStorage_lib3() {
		return ENABLE_LIB1_STORAGE_HELPER ? false : m_bSupportPhoneStorage_lib3;
	}

	/**
	 * External storage is always treated as present; isStorageRootBucketID uses this to gate the
	 * external bucket id.
	 */
	private static boolean isSupportExternalStorage() {
		return true;
	}

	public static boolean isSupportRemovableStorage_lib3() {
		return ENABLE_LIB1_STORAGE_HELPER ? false : m_bSupportRemovableStorage_lib3;
	}

	private static boolean isSupportUsbStorage_lib3() {
		return ENABLE_LIB1_STORAGE_HELPER ? false : m_bSupportUsbStorage_lib3;
	}
	
	public static String getDataDirectoryPath() {
		return m_szDataDirectoryPath;
	}

	public static String getExternalStoragePath() {
		return m_szExternalStoragePath;
	}
	
	public static String getRemovableStoragePath_lib3() {
		return m_szRemovableStoragePath_lib3;
	}
	
	/**
	 * Walks the removable roots from HtcStorageHelper, skipping null entries, and returns the
	 * first whose path is a case-sensitive prefix of filepath ending at a '/' boundary (see
	 * isFileInRoot). It returns null below API 23, on a null argument, or when no root matches.
	 * checkStorageFullWithPathAndSize then measures external storage instead.
	 */
	public static String getRemovableStoragePathFromFilePath_lib1(Context context, String filepath) {
		String path = null;
		if (!ENABLE_LIB1_STORAGE_HELPER) {
			Log.w(LOG_TAG, "[getRemovableStoragePathFromFilePath_lib1]illegal build version: " + Build.VERSION.SDK_INT);
			return null;
		}
		if (context == null || filepath == null) {
			Log.w(LOG_TAG, "[getRemovableStoragePathFromFilePath_lib1]illegal params");
			return null;
		}
		File[] dirs = getRemovableStorageDirs_lib1(context);
		for (File dir : dirs) {
			if (dir == null) {
				Log.w(LOG_TAG, "[getRemovableStoragePathFromFilePath_lib1]dir is null!");
				continue;
			}
			path = dir.getPath();
			if (isFileInRoot(path, filepath, false)) {
				return path;
			}
		}
		path = null;
		Log.w(LOG_TAG, "[getRemovableStoragePathFromFilePath_lib1]can not find removable root path:" + filepath);
		return path;
	}
	
	public static String getPhoneStoragePath_lib3() {
		return m_szPhoneStoragePath_lib3;
	}

	public static String getUsbStoragePath_lib3() {
		return m_szUsbStoragePath_lib3;
	}
	
	/**
	 * Returns the cached removable state and asks HtcEnvironment again only when bRefresh is true
	 * or nothing is cached.
	 */
	private static String getRemovableStorageState_lib3(boolean bRefresh) {
	    if (m_szRemovableStorageState_lib3 == null || bRefresh) {
               m_szRemovableStorageState_lib3 = getRemovableStorageState_lib3();
           }
		return m_szRemovableStorageState_lib3;
	}
	
	public static String getPhoneStorageState_lib3(boolean bRefresh) {
		if (m_szPhoneStorageState_lib3 == null || bRefresh) {
			m_szPhoneStorageState_lib3 = getPhoneStorageState_lib3();
		}
		return m_szPhoneStorageState_lib3;
	}
	
	/**
	 * Check whether the media scanner is scanning.
	 *
	 * @param cr
	 *            -- ContentResolver used to query the scan state.
	 *
	 * @return true if the scan state query returns a cursor.
	 */
	public static final boolean isMediaScannerScanning(ContentResolver cr) {
		// Only whether the query returned a cursor counts; its rows are never read. Any exception
		// leaves the result false, and the cursor is closed in finally either way.
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaManagerStore.SCAN_STATE_URI, null, null, null, null);
			if (null != cursor) {
				result = true;
			}
		} catch (Exception e) {
			Log.d2(LOG_TAG, "[DeviceStorageManager][isMediaScannerScanning] e = " + e); //$NON-NLS-1$
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Passing false returns the value read at class load or at the last refresh; every caller in
	 * this class passes true.
	 */
	public static String getExternalStorageState(boolean bRefresh) {
		if (m_szExternalStorageState == null || bRefresh)
			m_szExternalStorageState = Environment.getExternalStorageState();
		return m_szExternalStorageState;

	}

	/**
	 * Yields one of two marker strings. Only the low-memory one is listed by isStorageStateError,
	 * so isInternalStorageStateError is true exactly when usable data-partition space is below
	 * 5,242,880 bytes.
	 */
	private static String getInternalStorageState() {
		String szInternalState = "com.htc.album.action.MEMORY_NOT_FILL"; //$NON-NLS-1$
		// less than 5MB usable on the data partition counts as low internal memory
		if (Environment.getDataDirectory().getUsableSpace() < 5 * 1024 * 1024) {
			szInternalState = "HtcMemoryChecker_LOW_INTERNAL_MEMORY"; //$NON-NLS-1$
		}
		return szInternalState;
	}
	
	private static String getUsbStorageState_lib3(boolean bRefresh) {
	    if (m_szUsbStorageState_lib3 == null || bRefresh) {
               m_szUsbStorageState_lib3 = getUsbDeviceState_lib3();
           }
		return m_szUsbStorageState_lib3;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY or a null state gives false.
	 */
	public static boolean isStorageMediaMounted(String State) {
		return Environment.MEDIA_MOUNTED.equals(State);
	}
	
	public static boolean isStorageMediaShared(String State) {
		return Environment.MEDIA_SHARED.equals(State);
	}
	
	private static boolean isExternalMediaMounted(boolean bRefresh) {
		String szExternalState = getExternalStorageState(bRefresh);
		return isStorageMediaMounted(szExternalState);
	}

	public static boolean isExternalMediaMounted() {
		return isExternalMediaMounted(true);
	}

	public static boolean isPhoneMediaMounted_lib3() {
		// False on API 23 and later or without a phone volume; otherwise the phone state is
		// refreshed before it is tested.
		return (ENABLE_LIB1_STORAGE_HELPER || !m_bSupportPhoneStorage_lib3) ? false : isStorageMediaMounted(getPhoneStorageState_lib3(true));
	}

	public static boolean isRemovableMediaMounted_lib3() {
		return isRemovableMediaMounted_lib3(true);
	}

	private static boolean isRemovableMediaMounted_lib3(boolean bRefresh) {
		// The build flag is not tested here because the support flag is already false on those
		// builds.
		return !m_bSupportRemovableStorage_lib3 ? false : isStorageMediaMounted(getRemovableStorageState_lib3(bRefresh));
	}

	private static boolean isUsbMediaMounted_lib3(boolean bRefresh) {
		return !m_bSupportUsbStorage_lib3 ? false : isStorageMediaMounted(getUsbStorageState_lib3(bRefresh));
	}
	public static boolean isUsbMediaMounted_lib3() {
		return isUsbMediaMounted_lib3(true);
	}

	/**
	 * Shared, bad removal, no filesystem, removed, unmountable, unmounted and the internal
	 * low-memory marker are errors. Any other state, including checking and mounted read-only, is
	 * not.
	 */
	private static boolean isStorageStateError(String State) {
		return Environment.MEDIA_SHARED.equals(State) ||
				Environment.MEDIA_BAD_REMOVAL.equals(State) ||
				Environment.MEDIA_NOFS.equals(State) ||
				Environment.MEDIA_REMOVED.equals(State) ||
				Environment.MEDIA_UNMOUNTABLE.equals(State) ||
				Environment.MEDIA_UNMOUNTED.equals(State) ||
				"HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(State)
				;
	}
	
	public static boolean isInternalStorageStateError() {
		return isStorageStateError(getInternalStorageState());
	}

	/**
	 * Mounted is required in every case. With requireWriteAccess the path must be a directory, or
	 * be creatable by mkdirs, and canWrite must report it writable, so missing folders are created
	 * as a side effect. A null path skips the write test and keeps the mounted result; without
	 * requireWriteAccess the path is ignored.
	 */
	private static boolean isStorageReady(String state, boolean requireWriteAccess, String path) {
		boolean bRet = isStorageMediaMounted(state);
		if (bRet && requireWriteAccess) {
			if (path == null) {
				bRet = true;
			} else {
				File directory = new File(path);
				if (directory.isDirectory() || directory.mkdirs()) {
					bRet = directory.canWrite();
				} else {
					bRet = false;
				}
			}
		}

		return bRet;
	}
	
	/**
	 * The public form checks readiness only, without requiring write access or creating folders.
	 */
	public static boolean isAllStorageReady(Context context){
		return isAllStorageReady(context, false);
	}
	
	/**
	 * Check the state of all storage is ready, but external storage only support Environment.MEDIA_MOUNTED state.
	 *
	 * @param requireWriteAccess
	 *
	 * @return true if all of the above device specific storage is correct status and also fulfill the requireWriteAccess
	 */
	private static boolean isAllStorageReady(Context context, boolean requireWriteAccess) {
	
		// Internal low memory fails at once with no fallback, and a ready external volume returns
		// true without looking further. Otherwise the first other ready volume rescues the result.
		// On API 23 and later that is any removable root. Below it, phone, removable and USB are
		// tried in that order, each only while no earlier one has succeeded.
		boolean bResult = true;
		if (true == isInternalStorageStateError()) {
			Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][isAllStorageReady]: internal error found...");
			bResult = false;
		} else if (!isExternalStorageReady(requireWriteAccess)) {
			Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][isAllStorageReady]: external error found...");
			bResult = false;
			// On this branch each removable root's own state comes from
			// Environment.getExternalStorageState(File), and the folder checked for writing is its
			// lower-case /dcim.
			if (ENABLE_LIB1_STORAGE_HELPER) {
				// Fall back to any ready removable storage
				if (context == null) {
					return bResult;
				}
				File[] dirs = getRemovableStorageDirs_lib1(context);
				for (File dir : dirs) {
					if (dir == null) {
						Log.w(LOG_TAG, "[isAllStorageReady]dir is null!");
						continue;
					}
					if (isStorageReady(Environment.getExternalStorageState(dir), requireWriteAccess, dir.getPath() + "/dcim")) {
						return true;
					}
				}
			} else {
				if (m_bSupportPhoneStorage_lib3 && isPhoneStorageReady_lib3(requireWriteAccess)) {
					bResult = true;
				}
				if (!bResult && m_bSupportRemovableStorage_lib3 && isRemovableStorageReady_lib3(requireWriteAccess)) {
					bResult = true;
				}
				if (!bResult && m_bSupportUsbStorage_lib3 && isUsbStorageReady_lib3(requireWriteAccess)) {
					bResult = true;
				}
			}
		}
		
		return bResult;
	}

	/**
	 * Null below API 23 or with a null context; otherwise the array is the one HtcStorageHelper
	 * returns and may hold null entries, which every loop in this class skips.
	 */
	public static File[] getRemovableStorageDirs_lib1(Context context){
		if (!ENABLE_LIB1_STORAGE_HELPER) {
			Log.w(LOG_TAG, "[getRemovableStorageDirs_lib1]illegal build version: " + Build.VERSION.SDK_INT);
			return null;
		}
		if (context == null) {
			Log.w(LOG_TAG, "[getRemovableStorageDirs_lib1]context is null.");
			return null;
		}
		return HtcStorageHelper.getRemovableStorageDirs(context);
	}

	/**
	 * Always refreshes the state and tests writability against the lower-cased external DCIM path,
	 * creating it when write access is required and it is absent.
	 */
	public static boolean isExternalStorageReady(boolean requireWriteAccess) {
		String szStorageState = getExternalStorageState(true);
		return isStorageReady(szStorageState, requireWriteAccess, getExternalStorageCameraPath());
	}
	
	public static boolean isPhoneStorageReady_lib3(boolean requireWriteAccess) {
		return (ENABLE_LIB1_STORAGE_HELPER || !m_bSupportPhoneStorage_lib3) ? false : isStorageReady(getPhoneStorageState_lib3(true), requireWriteAccess, getPhoneStorageCameraPath_lib3());
	}
	
	/**
	 * False on API 23 and later or without a removable slot; otherwise the state is refreshed and
	 * its /dcim folder checked.
	 */
	public static boolean isRemovableStorageReady_lib3(boolean requireWriteAccess) {
		boolean bRet = false;
		if (!ENABLE_LIB1_STORAGE_HELPER && m_bSupportRemovableStorage_lib3) {
			String szStorageState = getRemovableStorageState_lib3(true);
			bRet = isStorageReady(szStorageState, requireWriteAccess, getRemovableStorageCameraPath_lib3());
		}
		return bRet;
	}
	
	public static boolean isUsbStorageReady_lib3(boolean requireWriteAccess) {
		boolean bRet = false;
		if (!ENABLE_LIB1_STORAGE_HELPER && m_bSupportUsbStorage_lib3) {
			String szStorageState = getUsbStorageState_lib3(true);
			bRet = isStorageReady(szStorageState, requireWriteAccess, getUsbStorageCameraPath_lib3());
		}
		return bRet;
	}
	
	/**
	 * A null or empty path is on no volume; matching is case-sensitive and needs a '/' right after
	 * the root.
	 */
	public static boolean isFileOnPhoneStorage_lib3(String path) {
		boolean bRet = false;
		if(path != null && path.length() > 0) {
			if (ENABLE_LIB1_STORAGE_HELPER) {
				bRet = false;
			} else if (m_bSupportPhoneStorage_lib3) {
				bRet = isFileInRoot(getPhoneStoragePath_lib3(), path, false);
			}
		} 
		return bRet;
	}
	
	public static boolean isFileOnRemovableStorage_lib3(String path) {
		boolean bRet = false;
		if(path != null && path.length() > 0) {
			if (ENABLE_LIB1_STORAGE_HELPER) {
				bRet = false;
			} else if (m_bSupportRemovableStorage_lib3) {
				bRet = isFileInRoot(getRemovableStoragePath_lib3(), path, false);
			}
		} 
		return bRet;
	}
	
	/**
	 * Unlike the other isFileOn methods this has no build or support gate, since external storage
	 * is always considered present.
	 */
	public static boolean isFileOnExternalStorage(String path) {
		boolean bRet = false;
		if(path != null && path.length() > 0) {
			bRet = isFileInRoot(getExternalStoragePath(), path, false);
		} 
		return bRet;
	}
	
	/**
	 * Same test as the other isFileOn methods, with the build check made before the path check;
	 * the result is the same either way.
	 */
	public static boolean isFileOnUsbStorage_lib3(String path) {
		boolean bRet = false;
		if (ENABLE_LIB1_STORAGE_HELPER) {
			bRet = false;
		} else if (path != null && path.length() > 0) {
			if (m_bSupportUsbStorage_lib3) {
				bRet = isFileInRoot(getUsbStoragePath_lib3(), path, false);
			}
		}
		return bRet;
	}
	
	/**
	 * Missing or empty paths count as different, and two external paths as the same. On API 23+
	 * the paths are the same only when one removable root holds both, and a null context gives
	 * true. Below API 23, true is returned unless both lie on one supported phone, removable or
	 * USB volume, which falls through to false. For example, with removable root R, "R/dcim/1.jpg"
	 * and "R/music/2.mp3" give false, while one external and one removable path give true.
	 */
	public static boolean isFileOnDifferenceStorage(Context context, String path1, String path2) {
		boolean bRet = false;
		if(path1 == null || path1.length() <= 0 || path2 == null || path2.length() <= 0) {
			return true;
		}	
		if(isFileOnExternalStorage(path1) && isFileOnExternalStorage(path2)) {
			return false;
		} else {
			if (ENABLE_LIB1_STORAGE_HELPER) {
				if (context == null) {
					return true;
				}
				File[] dirs = getRemovableStorageDirs_lib1(context);
				String path = null;
				for (File dir : dirs) {
					if (dir == null) {
						Log.w(LOG_TAG, "[isFileOnDifferenceStorage]dir is null!");
						continue;
					}
					path = dir.getPath();
					if (isFileInRoot(path, path1, false) && isFileInRoot(path, path2, false)) {
						return false;
					}
				}
				return true;
			} else {
				if ((!m_bSupportRemovableStorage_lib3 || !(isFileOnRemovableStorage_lib3(path1) && isFileOnRemovableStorage_lib3(path2)))
						&& (!m_bSupportPhoneStorage_lib3 || !(isFileOnPhoneStorage_lib3(path1) && isFileOnPhoneStorage_lib3(path2)))
						&& (!m_bSupportUsbStorage_lib3 || !(isFileOnUsbStorage_lib3(path1) && isFileOnUsbStorage_lib3(path2)))) {
					return true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Keeps the stored external root as it is and lower-cases only the part after it. With root
	 * "/storage/emulated/0" and DCIM at "/storage/emulated/0/DCIM", the cached path is
	 * "/storage/emulated/0/dcim". The substring assumes the public DCIM directory lies under that
	 * root.
	 */
	public static String getExternalStorageCameraPath() {
		if (m_szExternalCameraPath == null) {
			String szAbsolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			String szCameraFolderPath = szAbsolutePath.substring(m_szExternalStoragePath.length());
			m_szExternalCameraPath = m_szExternalStoragePath + szCameraFolderPath.toLowerCase(Locale.US);// never translated

			if (Constants.DEBUG)
				Log.d(LOG_TAG, "[getExternalStorageCameraPath]m_szExternalCameraPath = " + m_szExternalCameraPath);
		}
		return m_szExternalCameraPath;
	}
	
	private static String getExternalStorageDownloadPath() {
		if (m_szExternalDownloadPath == null) {
			String  szAbsolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			String  szDownloadFolderPath = szAbsolutePath.substring(m_szExternalStoragePath.length());
			m_szExternalDownloadPath = m_szExternalStoragePath + szDownloadFolderPath.toLowerCase(Locale.US);// never translated
			if (Constants.DEBUG)
				Log.d(LOG_TAG, "[getExternalStorageDownloadPath]m_szExternalDownloadPath = " + m_szExternalDownloadPath);
		}
		return m_szExternalDownloadPath;
	}
	
	private static String getExternalStorageDownloadsPath() {
		if (m_szExternalDownloadsPath == null) {
			// Appends a single "s", so ".../download" becomes ".../downloads".
			m_szExternalDownloadsPath = getExternalStorageDownloadPath() + "s";
		}
		
		return m_szExternalDownloadsPath;
	}
	
	/**
	 * Built once from the stored removable root; with the fallback root the result is
	 * "/pathnotsupported/dcim".
	 */
	public static String getRemovableStorageCameraPath_lib3() {
		if (m_szRemovableCameraPath_lib3 == null) {
			m_szRemovableCameraPath_lib3 = getRemovableStoragePath_lib3() + "/dcim";
		}
		return m_szRemovableCameraPath_lib3;
	}
	
	private static String getRemovableStorageDownloadPath_lib3() {
		if (m_szRemovableDownloadPath_lib3 == null) {
			m_szRemovableDownloadPath_lib3 = getRemovableStoragePath_lib3() + "/download";
		}
		return m_szRemovableDownloadPath_lib3;
	}
	
	private static String getRemovableStorageDownloadsPath_lib3() {
		if (m_szRemovableDownloadsPath_lib3 == null) {
			m_szRemovableDownloadsPath_lib3 = getRemovableStoragePath_lib3() + "/downloads";
		}
		return m_szRemovableDownloadsPath_lib3;
	}
	
	public static String getPhoneStorageCameraPath_lib3() {
		if (m_szPhoneCameraPath_lib3 == null) {
			m_szPhoneCameraPath_lib3 = getPhoneStoragePath_lib3() + "/dcim";
		}
		return m_szPhoneCameraPath_lib3;
	}
	
	private static String getPhoneStorageDownloadPath_lib3() {
		if (m_szPhoneDownloadPath_lib3 == null) {
			m_szPhoneDownloadPath_lib3 = getPhoneStoragePath_lib3() + "/download";
		}
		return m_szPhoneDownloadPath_lib3;
	}
	
	private static String getPhoneStorageDownloadsPath_lib3() {
		if (m_szPhoneDownloadsPath_lib3 == null) {
			m_szPhoneDownloadsPath_lib3 = getPhoneStoragePath_lib3() + "/downloads";
		}
		return m_szPhoneDownloadsPath_lib3;
	}
	
	private static String getUsbStorageCameraPath_lib3() {
		if (m_szUsbCameraPath_lib3 == null) {
			m_szUsbCameraPath_lib3 = getUsbStoragePath_lib3() + "/dcim";
		}
		return m_szUsbCameraPath_lib3;
	}

	/**
	 * Determine if {@code file} shares common heritage with {@code checkRoot}.
	 *
	 * @param rootPath
	 *            The root path in comparison.
	 * @param filePath
	 *            The candidate subfolder.
	 * @param compareLowerCase
	 *            check path with Lower Case (case InSensitive)
	 *
	 * @return {@code true} if the {@code filePath} is a subfolder of the {@code rootPath}
	 */
	private static boolean isFileInRoot(String rootPath, String filePath, boolean compareLowerCase) {
		boolean bRet = false;
		// Both strings must be non-empty and the root strictly shorter, so a path equal to its
		// root is not counted as inside it.
		if(rootPath != null && rootPath.length() > 0 && filePath != null && filePath.length() > 0){
			int nLenRoot = rootPath.length();
			int nLenFile = filePath.length();
			if(nLenRoot < nLenFile) {
				// A trailing '/' on the root is stepped back over, so the boundary test reads the
				// same index either way. With root "/sdcard" or "/sdcard/" and file
				// "/sdcard/dcim/a.jpg", index 7 is '/' and the prefix test passes. With file
				// "/sdcard2/a.jpg", index 7 is '2' and the result is false.
				int nEndIndex = nLenRoot;
				char szLastRootChar = rootPath.charAt(nLenRoot - 1);
				if(szLastRootChar == '/') 
					nEndIndex--;
				if(nEndIndex < nLenFile) {
					char szEndChar = filePath.charAt(nEndIndex);
					if(szEndChar == '/') {
						// The isFileOn and storage-root lookups pass false for an exact prefix,
						// while isFileInAllDownloads passes true so folder case is ignored.
						if (compareLowerCase) {
							bRet = filePath.toLowerCase(Locale.US). // never translated
									startsWith(rootPath.toLowerCase(Locale.US)); // never translated
						} else {
							bRet = filePath.startsWith(rootPath);
						}
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * External download and downloads folders are tried first. On API 23+ those under each
	 * removable root come next; otherwise those on a supported removable or phone volume, and USB
	 * is not searched. All comparisons ignore case, so ".../Download/x.jpg" matches. A null or
	 * empty path gives false, as does a null context once external has not matched on API 23+.
	 */
	public static boolean isFileInAllDownloads(Context context, String filepath) {
		boolean bRet = true;

		if (filepath == null || filepath.length() <= 0) {
			bRet = false;
		} else {
			if (isFileInRoot(getExternalStorageDownloadPath(), filepath, true)
					|| isFileInRoot(getExternalStorageDownloadsPath(), filepath, true)) {
				return bRet;
			}

			// removable storage
			if (ENABLE_LIB1_STORAGE_HELPER) {
				String path = null;
				if (context == null) {
					return false;
				}
				File[] dirs = getRemovableStorageDirs_lib1(context);
				for (File dir : dirs) {
					if (dir == null) {
						Log.w(LOG_TAG, "[isFileInAllDownloads]dir is null!");
						continue;
					}
					path = dir.getPath();
					if (isFileInRoot(path + "/download", filepath, true) || isFileInRoot(path + "/downloads", filepath, true)) {
						return bRet;
					}
				}
			} else {
				if ((m_bSupportRemovableStorage_lib3 && (isFileInRoot(getRemovableStorageDownloadPath_lib3(), filepath, true) || isFileInRoot(getRemovableStorageDownloadsPath_lib3(), filepath, true)))
					|| (m_bSupportPhoneStorage_lib3 && (isFileInRoot(getPhoneStorageDownloadPath_lib3(), filepath, true) || isFileInRoot(getPhoneStorageDownloadsPath_lib3(), filepath, true)))) {
					return bRet;
				}
			}
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Checks whether disk is disconnected by action
	 *
	 * @param action
	 *            ACTION event of broadcast
	 *
	 * @return true if it's disconnect action.
	 *
	 */
	private static boolean isActionStorageDisconnect(String action) {
		// Recognises the same seven actions that addToMonitorMediaDisconnect registers.
		boolean bResult = false;
		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)
				|| action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_EJECT)
				|| action.equals(Intent.ACTION_MEDIA_NOFS) || action.equals(Intent.ACTION_MEDIA_REMOVED)
				|| action.equals(Intent.ACTION_MEDIA_SHARED)) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Checks whether disk is connected by action
	 *
	 * @param action
	 *            ACTION event of broadcast
	 *
	 * @return true if it's connect action.
	 *
	 */
	private static boolean isActionStorageConnect(String action) {
		boolean bResult = false;
		// Only ACTION_MEDIA_MOUNTED counts as a connect; it is the single action
		// addToMonitorMediaConnect adds.
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * check if scanner has started scanning by action
	 *
	 * @param action
	 *            ACTION event of broadcast
	 *
	 * @return true if it's scan action.
	 *
	 */
	private static boolean isActionScannerStart(String action) {
		boolean bResult = false;
		// A null action is treated as not matching.
		if(action == null) {
			return bResult;
		}
		if (action.equals("com.htc.intent.action.MMP_SCAN_STARTED")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * check if scanner has finish scanning by action
	 *
	 * @param action
	 *            ACTION event of broadcast
	 *
	 * @return true if it's scan finished action.
	 *
	 */
	private static boolean isActionScannerFinish(String action) {
		boolean bResult = false;
		if(action == null) {
			return bResult;
		}
		if (action.equals("com.htc.intent.action.MMP_SCAN_FINISHED")) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Checks whether disk is disconnect by intent
	 *
	 * @param intent
	 *            Intent of broadcast
	 *
	 * @return true if it's disconnect intent.
	 *
	 */
	public static boolean isStorageDisconnected(Intent intent) {
		// Pairs with addToMonitorMediaDisconnect, whose filter delivers exactly the actions tested
		// here.
		String action = intent.getAction();
		return isActionStorageDisconnect(action);
	}

	/**
	 * Checks whether disk is connect by intent
	 *
	 * @param intent
	 *            Intent of broadcast
	 *
	 * @return true if it's connect intent.
	 *
	 */
	public static boolean isStorageConnected(Intent intent) {
		String action = intent.getAction();
		return isActionStorageConnect(action);
	}
	
	public static boolean isScannerStart(Intent intent) {
		String action = intent.getAction();
		return isActionScannerStart(action);
	}

	public static boolean isScannerFinish(Intent intent) {
		String action = intent.getAction();
		return isActionScannerFinish(action);
	}

	/**
	 * add action about unmount storage
	 *
	 * @param intentFilter
	 *            Intent of broadcast
	 *
	 */
	public static void addToMonitorMediaDisconnect(IntentFilter intentFilter) {
		// A null filter is ignored.
		if (intentFilter != null) {
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		}
	}
	/**
	 * add action about mount storage
	 *
	 * @param intentFilter
	 *            Intent of broadcast
	 *
	 */
	public static void addToMonitorMediaConnect(IntentFilter intentFilter) {
		if (intentFilter != null) {
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		}
	}
	
	/**
	 * add action about media scanner
	 *
	 * @param intentFilter
	 *            Intent of broadcast
	 *
	 */
	public static void addToMonitorMediaScan(IntentFilter intentFilter) {
		if (intentFilter != null) {
			// These two actions are the ones isScannerStart and isScannerFinish test for.
			intentFilter.addAction("com.htc.intent.action.MMP_SCAN_STARTED");
			intentFilter.addAction("com.htc.intent.action.MMP_SCAN_FINISHED");
		}
	}
	
	/**
	 * Check if bucketID is storage root.
	 *
	 * @param bucketID
	 *            check if the bucket id is ROOT of the removable disk.
	 *        context
	 *            if lib1, send context to get removable storage path list
	 * @return {@code true} if the {@code bucketID} is Storage path and otherwise is not
	 */
	public static boolean isStorageRootBucketID(Context context, String bucketID) {
		// On API 23+ the external id is tried first, then an id is computed on each call for every
		// removable root, so with no context only the external root can match. Below API 23 the id
		// is compared with the four ids fixed at class load, each gated by its support query.
		// Removable ids are built with computeStorageBucketId the same way as the stored ones.
		boolean bRet = true;
		boolean bIsSupportExternalStorage = isSupportExternalStorage();
		if (ENABLE_LIB1_STORAGE_HELPER) {
			if (bIsSupportExternalStorage && BUCKET_ID_EXTERNAL_STORAGE.equals(bucketID)) {
				return bRet;
			} else {
				if (context == null) {
					Log.w(LOG_TAG, "[isStorageRootBucketID]context is null!");
					return false;
				}
				File[] fileRemovableStorageDirs = getRemovableStorageDirs_lib1(context);
				String mountpoint = null;
				for (File dir : fileRemovableStorageDirs) {
					if (dir == null) {
						Log.w(LOG_TAG, "[isStorageRootBucketID]dir is null!");
						continue;
					}
					mountpoint = dir.getPath();
					String computeRemovableStorageBucketId = computeStorageBucketId(DEVICE_STORAGE.REMOVABLE, mountpoint);
					if (computeRemovableStorageBucketId.equals(bucketID)) {
						return bRet;
					}
				}
			}
		} else {
			boolean bIsSupportRemovableStorage = isSupportRemovableStorage_lib3();
			boolean bIsSupportPhoneStorage = isSupportPhoneStorage_lib3();
			boolean bIsSupportUsbStorage = isSupportUsbStorage_lib3();
			if ((bIsSupportExternalStorage && BUCKET_ID_EXTERNAL_STORAGE.equals(bucketID))
					|| (bIsSupportPhoneStorage && BUCKET_ID_PHONE_STORAGE_LIB3.equals(bucketID))
					|| (bIsSupportRemovableStorage && BUCKET_ID_REMOVABLE_STORAGE_LIB3.equals(bucketID))
					|| (bIsSupportUsbStorage && BUCKET_ID_USB_STORAGE_LIB3.equals(bucketID))) {
				return bRet;
			}
		}
		return false;
	}
	
	/**
	 * Caches the last path component of the public Pictures directory, which each pictures-path
	 * getter below appends to its root after a '/'.
	 */
	public static String getAndroidDirectoryPicturesName() {
		if (ANDROID_DIRECTORY_PICTURES_NAME == null) {
			ANDROID_DIRECTORY_PICTURES_NAME = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
					getName();
		}
		return ANDROID_DIRECTORY_PICTURES_NAME;
	}
	
	public static String getPhoneStoragePicturesPath_lib3() {
		if (PICTURES_PHONE_STORAGE_PATH == null) {
			// Each pictures path is built once; on builds where the phone root fell back, it is
			// based on that fallback root.
			PICTURES_PHONE_STORAGE_PATH = getPhoneStoragePath_lib3() + "/" + getAndroidDirectoryPicturesName();
		}
		return PICTURES_PHONE_STORAGE_PATH;
	}
	
	public static String getExternalStoragePicturesPath() {
		if (PICTURES_EXTERNAL_STORAGE_PATH == null) {
			PICTURES_EXTERNAL_STORAGE_PATH = getExternalStoragePath() + "/" + getAndroidDirectoryPicturesName();
		}
		return PICTURES_EXTERNAL_STORAGE_PATH;
	}
	
	public static String getRemovableStoragePicturesPath_lib3() {
		if (PICTURES_REMOVABLE_STORAGE_PATH_LIB3 == null) {
			PICTURES_REMOVABLE_STORAGE_PATH_LIB3 = getRemovableStoragePath_lib3() + "/" + getAndroidDirectoryPicturesName();
		}
		return PICTURES_REMOVABLE_STORAGE_PATH_LIB3;
	}

	public static String getUsbStoragePicturesPath_lib3() {
		if (PICTURES_USB_STORAGE_PATH_LIB3 == null) {
			PICTURES_USB_STORAGE_PATH_LIB3 = getUsbStoragePath_lib3() + "/" + getAndroidDirectoryPicturesName();
		}
		return PICTURES_USB_STORAGE_PATH_LIB3;
	}
	
	/**
	 * A folder without a leading '/' gets one. The external root comes first, then each removable
	 * root on API 23+, or the supported phone, removable and USB roots in that order. For example,
	 * "DCIM/Camera" with external root E gives "E/DCIM/Camera" first. A null or empty folder, or a
	 * null context, gives an empty list, never null.
	 */
	public static ArrayList<String> getAllStoragePathByFolderPath(Context context, String folderPath) {
		ArrayList<String> storagePath = new ArrayList<String>();
		
		if (null != folderPath && !folderPath.isEmpty() && context != null) {
			if (folderPath.charAt(0) != '/') {
				folderPath = '/' + folderPath;
			}

			storagePath.add(m_szExternalStoragePath + folderPath);
			if (ENABLE_LIB1_STORAGE_HELPER) {
				File[] dirs = getRemovableStorageDirs_lib1(context);
				for (File dir : dirs) {
					if (dir == null) {
						Log.w(LOG_TAG, "[getAllStoragePathByFolderPath]dir is null!");
						continue;
					}
					storagePath.add(dir.getPath() + folderPath);
				}
			} else {
				if (m_bSupportPhoneStorage_lib3) {
					storagePath.add(m_szPhoneStoragePath_lib3 + folderPath);
				}
				if (m_bSupportRemovableStorage_lib3) {
					storagePath.add(m_szRemovableStoragePath_lib3 + folderPath);
				}
				if (m_bSupportUsbStorage_lib3) {
					storagePath.add(m_szUsbStoragePath_lib3 + folderPath);
				}
			}
		} else {
			Log.w(LOG_TAG, "[getAllStoragePathByFolderPath]return empty storage list");
		}
		
		return storagePath;
	}
	
	/**
	 * These probes run during class initialisation; catching Error as well as Exception lets any
	 * failure inside the helper library keep the false default instead of failing the class load.
	 */
	private static boolean hasPhoneStorage_lib3() {
	    boolean ret = false;
	    if (ENABLE_LIB1_STORAGE_HELPER) {
	        return ret;
	    }
	    try {
	        ret = HtcEnvironment.hasPhoneStorage();
	    } catch (Exception e) {
	       Log.w(LOG_TAG, "[hasPhoneStorage_lib3]: exception e ", e);
	    } catch (Error er) {
	       Log.w(LOG_TAG, "[hasPhoneStorage_lib3]: error er ", er);
	    }
	    return ret;
	}
	
	private static boolean hasRemovableStorageSlot_lib3() {
	    boolean ret = false;
	    if (ENABLE_LIB1_STORAGE_HELPER) {
	        return ret;
	    }
	    try {
	        ret = HtcEnvironment.hasRemovableStorageSlot();
	    } catch (Exception e) {
	       Log.w(LOG_TAG, "[hasRemovableStorageSlot_lib3]: exception e ", e);
	    } catch (Error er) {
	       Log.w(LOG_TAG, "[hasRemovableStorageSlot_lib3]: error er ", er);
	    }
	    return ret;
	}
	
	private static boolean hasUsbDeviceSlot_lib3() {
	    boolean ret = false;
	    if (ENABLE_LIB1_STORAGE_HELPER) {
	        return ret;
	    }
	    try {
	        ret = HtcEnvironment.hasUsbDeviceSlot();
	    } catch (Exception e) {
	       Log.w(LOG_TAG, "[hasUsbDeviceSlot_lib3]: exception e ", e);
	    } catch (Error er) {
	       Log.w(LOG_TAG, "[hasUsbDeviceSlot_lib3]: error er ", er);
	    }
	    return ret;
	}
	
	/**
	 * Returns "/pathnotsupported" when the helper is disabled or throws, so the stored roots and
	 * everything built from them are never null.
	 */
	private static String getRemovableStorageDirectory_lib3() {
	    String path = "/pathnotsupported";
	    if (!ENABLE_LIB1_STORAGE_HELPER) {
	        try {
	            path = HtcEnvironment.getRemovableStorageDirectory().getPath();
	        } catch (Exception e) {
	            Log.w(LOG_TAG, "[getRemovableStorageDirectory_lib3]: exception e ", e);
	        } catch (Error er) {
	            Log.w(LOG_TAG, "[getRemovableStorageDirectory_lib3]: error er ", er);
	        }
	    }
	    return path;
	}
	
	private static String getPhoneStorageDirectoryPath_lib3() {
	    String path = "/pathnotsupported";
	    if (!ENABLE_LIB1_STORAGE_HELPER) {
	        try {
	            path = HtcEnvironment.getPhoneStorageDirectory().getPath();
	        } catch (Exception e) {
	            Log.w(LOG_TAG, "[getPhoneStorageDirectoryPath_lib3]: exception e ", e);
	        } catch (Error er) {
	            Log.w(LOG_TAG, "[getPhoneStorageDirectoryPath_lib3]: error er ", er);
	        }
	    }
	    return path;
	}
	
	private static String getUSBDeviceDirectoryPath_lib3() {
	    String path = "/pathnotsupported";
	    if (!ENABLE_LIB1_STORAGE_HELPER) {
	        try {
	            path = HtcEnvironment.getUsbDeviceDirectory().getPath();
	        } catch (Exception e) {
	            Log.w(LOG_TAG, "[getUSBDeviceDirectoryPath_lib3]: exception e ", e);
	        } catch (Error er) {
	            Log.w(LOG_TAG, "[getUSBDeviceDirectoryPath_lib3]: error er ", er);
	        }
	    }
	    return path;
	}

	/**
	 * MEDIA_REMOVED is the default, so on API 23+ or after a failure the volume reads as not
	 * mounted and is never ready.
	 */
	private static String getRemovableStorageState_lib3() {
	    String state = Environment.MEDIA_REMOVED;
	    if (!ENABLE_LIB1_STORAGE_HELPER) {
	        try {
	            state = HtcEnvironment.getRemovableStorageState();
	        } catch (Exception e) {
	           Log.w(LOG_TAG, "[getRemovableStorageState_lib3]: exception e ", e);
	        } catch (Error er) {
	           Log.w(LOG_TAG, "[getRemovableStorageState_lib3]: error er ", er);
	        }
	    }
	    return state;
	}
	
	private static String getPhoneStorageState_lib3() {
		String state = Environment.MEDIA_REMOVED;
		if (!ENABLE_LIB1_STORAGE_HELPER) {
			try {
				state = HtcEnvironment.getPhoneStorageState();
			} catch (Exception e) {
				Log.w(LOG_TAG, "[getPhoneStorageState_lib3]: exception e ", e);
			} catch (Error er) {
				Log.w(LOG_TAG, "[getPhoneStorageState_lib3]: error er ", er);
			}
		}
		return state;
	}

	private static String getUsbDeviceState_lib3() {
		String state = Environment.MEDIA_REMOVED;
		if (!ENABLE_LIB1_STORAGE_HELPER) {
			try {
				state = HtcEnvironment.getUsbDeviceState();
			} catch (Exception e) {
				Log.w(LOG_TAG, "[getUsbDeviceState_lib3]: exception e ", e);
			} catch (Error er) {
				Log.w(LOG_TAG, "[getUsbDeviceState_lib3]: error er ", er);
			}
		}
		return state;
	}

	/**
	 * check if the default storage is full or not
	 *
	 * @return true if full, false otherwise.
	 */
	public static boolean checkDefaultStorageFullWithSize(long fileSize) {
		long nAvailableBlock;
		long nBlockSize;

		// Works in blocks of the external volume; the threshold is fileSize plus one MiB, divided
		// by the block size. For fileSize 3,145,728 with 4,096-byte blocks it is (3,145,728 +
		// 1,048,576) / 4,096 = 1,024. With exactly 1,024 free blocks the volume counts as full,
		// since free blocks must be strictly greater.
		try {
			StatFs stat = new StatFs(DeviceStorageManager.getExternalStoragePath());
			nAvailableBlock = stat.getAvailableBlocksLong();
			nBlockSize = stat.getBlockSizeLong();
			// The threshold is set only while still negative. Later calls reuse the first value
			// unless the phone fallback below or checkStorageFullWithPathAndSize has replaced it.
			if (SD_STORE_THUMB_THRES_IN_BLOCKS < 0) {
				// 2147483647 means full size of the storage
				SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? ((fileSize + (1 << 20)) / nBlockSize) : 2147483647L;
			}
			// When StatFs reports no free blocks or a zero block size, below API 23 the phone
			// volume is measured instead and the threshold recomputed for its block size. On API
			// 23+ only a warning is logged and the zero counts stand.
			if (0 == nAvailableBlock || 0 == nBlockSize) {
				if (ENABLE_LIB1_STORAGE_HELPER) {
					Log.w(LOG_TAG, "[checkDefaultStorageFullWithSize]external storage available block:" + nAvailableBlock + ",blockSize:" + nBlockSize);
				} else if (DeviceStorageManager.isSupportPhoneStorage_lib3()) {
					if (Constants.DEBUG) {
						Log.d(LOG_TAG, "[checkDefaultStorageFullWithSize]: check phone storage ");
					}
					stat = new StatFs(DeviceStorageManager.getPhoneStoragePath_lib3());
					nAvailableBlock = stat.getAvailableBlocksLong();
					nBlockSize = stat.getBlockSizeLong();
					SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? ((fileSize + (1 << 20)) / nBlockSize) : 2147483647L;
				}
			}

			// A zero block size leaves the threshold at 2147483647, so this comparison fails and
			// the volume reads as full.
			SAVE_CACHE_FILE = nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "[checkDefaultStorageFullWithSize] Exception: " + ex); //$NON-NLS-1$
			SAVE_CACHE_FILE = false;
		}
		return !SAVE_CACHE_FILE;
	}
	
	public static boolean checkStorageFullWithPathAndSize(Context context, String filePath, long fileSize, long remainSize) {
		// Measures the volume holding filePath, which must have room for fileSize plus remainSize.
		// With remainSize 10,485,760, fileSize 2,097,152 and 4,096-byte blocks, more than 3,072
		// free blocks are needed. A path on no known volume, or on API 23+ a removable path with
		// no matching root, is measured against external storage.
		try {
			StatFs stat;
			if (ENABLE_LIB1_STORAGE_HELPER) {
				if (DeviceStorageManager.isFileOnExternalStorage(filePath)) {
					stat = new StatFs(DeviceStorageManager.getExternalStoragePath());
				} else {
					String removableStorageRoot = DeviceStorageManager.getRemovableStoragePathFromFilePath_lib1(context, filePath);
					if (removableStorageRoot != null) {
						stat = new StatFs(removableStorageRoot);
					} else {
						Log.w(LOG_TAG, "[checkStorageFullWithPathAndSize] can not find removable storage path: " + filePath);
						stat = new StatFs(DeviceStorageManager.getExternalStoragePath());
					}
				}
			} else {
				if (DeviceStorageManager.isFileOnPhoneStorage_lib3(filePath)) {
					stat = new StatFs(DeviceStorageManager.getPhoneStoragePath_lib3());
				} else if (DeviceStorageManager.isFileOnRemovableStorage_lib3(filePath)) {
					stat = new StatFs(DeviceStorageManager.getRemovableStoragePath_lib3());
				} else if (DeviceStorageManager.isFileOnUsbStorage_lib3(filePath)) {
					stat = new StatFs(DeviceStorageManager.getUsbStoragePath_lib3());
				} else {
					stat = new StatFs(DeviceStorageManager.getExternalStoragePath());
				}
			}
			long nAvailableBlock = stat.getAvailableBlocksLong();
			long nBlockSize = stat.getBlockSizeLong();
			// Unlike checkDefaultStorageFullWithSize this always overwrites the shared threshold,
			// so a following default check reuses this value.
			SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? ((remainSize + fileSize) / nBlockSize) : 2147483647;
			SAVE_CACHE_FILE = nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS;
		} catch (Exception ex) {
			Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][checkStorageFullWithPathAndSize] Exception: " + ex); //$NON-NLS-1$
			// Any exception, such as StatFs failing on a missing root, records no room, so the
			// method reports full.
			SAVE_CACHE_FILE = false;
		}
		return !SAVE_CACHE_FILE;
	}
}
