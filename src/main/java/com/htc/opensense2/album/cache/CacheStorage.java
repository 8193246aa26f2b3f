/*
 * Works out and caches the directory paths where thumbnail caches live on internal, external,
 * removable, USB and phone storage. Each root getter builds its path once, and each version getter
 * adds a "250" segment and a trailing slash to that root. Every getter uses one shared lock with a
 * lock-free fast path. The internal paths come from CacheCountDef.INTERNAL_THUMB_ROOT, which
 * initInternalStoragePath fills from the app cache directory, so that call must come before the
 * first internal path is requested. Storage values are matched by reference against INTERNAL.
 */
package com.htc.opensense2.album.cache;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class CacheStorage {
    /**
     * Only INTERNAL's id, 5, is recognised. Any other id, such as 0 or 7, returns UNKNOW.
     */
    public static final Storage WhichStorage(int storageid) {
        Storage ret = UNKNOW;
        if (INTERNAL.id == storageid)
            ret = INTERNAL;
        return ret;
    }
    /**
     * This compares references, so a separately built Storage with id 5 is not INTERNAL and gets
     * the external path.
     */
    public static final String GetCachThumbnailPath(Storage obj) {
        return  INTERNAL== obj ? getInternalThumbVersionPath() : getExternalVersionPath();
    }
    /**
     * This is true only for the INTERNAL instance. UNKNOW and any other Storage report false.
     */
    public static boolean isSotrageMounted(Storage storage) {
        if (INTERNAL == storage)
            return true;
        else
            return false;
    }
    /**
     * Sets the shared root only while it is still null. A null context, cache dir or path leaves
     * it null, so a later call can try again.
     */
    public static final void initInternalStoragePath(Context context) {
        if (CacheCountDef.INTERNAL_THUMB_ROOT == null) {
            if (null != context) {
                long t1 = System.currentTimeMillis();
                File dir = context.getCacheDir();
                if ( null != dir) {
                    String path = dir.getAbsolutePath();
                    if ( null != path) {
                        // The trailing slash lets getInternalThumbRoot append "thumbnails/" as a
                        // subdirectory. For example, "/x/cache" becomes "/x/cache/", then
                        // "/x/cache/thumbnails/".
                        if (!path.endsWith("/"))
                            path += "/";
                        CacheCountDef.INTERNAL_THUMB_ROOT = path;
                    }
                }
                if (Constants.DEBUG)
                    Log.d2("CacheStorage", "[initInternalStoragePath] cost: ", System.currentTimeMillis() - t1, 
                            ", root: " + CacheCountDef.INTERNAL_THUMB_ROOT);
            }
        }
    }
    /**
     * Returns without locking once the value is set. The null check is repeated under the lock so
     * that concurrent first callers store a single value. The storage path and folder name are
     * joined without adding a separator.
     */
    private static final String getExternalThumbRoot() {
        if (null != m_szExternalThumbRoot)
            return m_szExternalThumbRoot;
        mLocker .lock();
        try {
            if (null == m_szExternalThumbRoot)
                m_szExternalThumbRoot = DeviceStorageManager.getExternalStoragePath() + CacheCountDef.FOLDER_THUMBNAIL .toLowerCase(Locale.US);
        } finally {
            mLocker .unlock();
        }
        return m_szExternalThumbRoot;
    }
    private static final String getRemovableThumbRoot_lib3() {
        if (null != m_szRemovealbeThumbRoot_lib3)
            return m_szRemovealbeThumbRoot_lib3;
        mLocker.lock();
        try {
            if (null == m_szRemovealbeThumbRoot_lib3)
                m_szRemovealbeThumbRoot_lib3 = DeviceStorageManager.getRemovableStoragePath_lib3() + CacheCountDef.FOLDER_THUMBNAIL .toLowerCase(Locale.US);
        } finally {
            mLocker.unlock();
        }
        return m_szRemovealbeThumbRoot_lib3;
    }
    private static final String getUsbThumbRoot_lib3() {
        if (null != m_szUsbThumbRoot_lib3)
            return m_szUsbThumbRoot_lib3;
        mLocker.lock();
        try {
            if (null == m_szUsbThumbRoot_lib3)
                m_szUsbThumbRoot_lib3 = DeviceStorageManager.getUsbStoragePath_lib3() + CacheCountDef.FOLDER_THUMBNAIL .toLowerCase(Locale.US);
        } finally {
            mLocker.unlock();
        }
        return m_szUsbThumbRoot_lib3;
    }
    private static final String getPhoneThumbRoot_lib3() {
        if (null != m_szPhoneThumbRoot_lib3)
            return m_szPhoneThumbRoot_lib3;
        mLocker.lock();
        try {
            if (null == m_szPhoneThumbRoot_lib3)
                m_szPhoneThumbRoot_lib3 = DeviceStorageManager.getPhoneStoragePath_lib3() + CacheCountDef.FOLDER_THUMBNAIL .toLowerCase(Locale.US);
        } finally {
            mLocker.unlock();
        }
        return m_szPhoneThumbRoot_lib3;
    }
    /**
     * INTERNAL_THUMB_ROOT is read only on the first call. Whatever it holds then is kept for the
     * life of the process.
     */
    private static final String getInternalThumbRoot() {
        if (null != m_szInternalThumbRoot)
            return m_szInternalThumbRoot;
        mLocker.lock();
        try {
            if (null == m_szInternalThumbRoot)
                m_szInternalThumbRoot = CacheCountDef.INTERNAL_THUMB_ROOT + "thumbnails/";
        } finally {
            mLocker.unlock();
        }
        return m_szInternalThumbRoot;
    }
    /**
     * The lock is reentrant, so this getter can call getExternalThumbRoot while it already holds
     * mLocker without deadlocking.
     */
    public static final String getExternalVersionPath() {
        if (null != m_szExternalThumbVersionPath)
            return m_szExternalThumbVersionPath;
        mLocker.lock();
        try {
            if (null == m_szExternalThumbVersionPath) {
                String path = getExternalThumbRoot() + "250";
                // "250" ends in a digit, so the slash is always added. For example, root
                // "/x/cache/thumbnails/" gives "/x/cache/thumbnails/250/".
                if (!path.endsWith("/")) {
                    path += "/";
                }
                m_szExternalThumbVersionPath = path;
            }
        } finally {
            mLocker.unlock();
        }
        return m_szExternalThumbVersionPath;
    }
    public static final String getRemovableVersionPath_lib3() {
        if (null != m_szRemovealbeThumbVersionPath_lib3)
            return m_szRemovealbeThumbVersionPath_lib3;
        mLocker.lock();
        try {
            if (null == m_szRemovealbeThumbVersionPath_lib3) {
                String path = getRemovableThumbRoot_lib3() + "250";
                if (!path.endsWith("/"))
                    path += "/";
                m_szRemovealbeThumbVersionPath_lib3 = path;
            }
        } finally {
            mLocker.unlock();
        }
        return m_szRemovealbeThumbVersionPath_lib3;
    }
    /**
     * Unlike the other getters, this one has no lock-free fast path. It locks on every call and
     * re-runs the trailing-slash check on the stored value each time.
     */
    public static final String getUSBThumbVersionPath_lib3() {
        mLocker.lock();
        try {
            if (null == m_szUsbThumblVersionPath_lib3)
                m_szUsbThumblVersionPath_lib3 = getUsbThumbRoot_lib3() + "250";
            if (!m_szUsbThumblVersionPath_lib3.endsWith("/"))
                m_szUsbThumblVersionPath_lib3 += "/";
        } finally {
            mLocker.unlock();
        }
        return m_szUsbThumblVersionPath_lib3;
    }
    public static final String getPhoneThumbVersionPath_lib3() {
        if (null != m_szPhoneThumbVersionPath_lib3)
            return m_szPhoneThumbVersionPath_lib3;
        mLocker.lock();
        try {
            if (null == m_szPhoneThumbVersionPath_lib3) {
                String path = getPhoneThumbRoot_lib3() + "250";
                if (!path.endsWith("/"))
                    path += "/";
                m_szPhoneThumbVersionPath_lib3 = path;
            }
        } finally {
            mLocker.unlock();
        }
        return m_szPhoneThumbVersionPath_lib3;
    }
    public static final String getInternalThumbVersionPath() {
        if (null != m_szInternalThumbVersionPath)
            return m_szInternalThumbVersionPath;
        mLocker.lock();
        try {
            if (null == m_szInternalThumbVersionPath) {
                String path = getInternalThumbRoot() + "250";
                if (!path.endsWith("/"))
                    path += "/";
                m_szInternalThumbVersionPath = path;
            }
        } finally {
            mLocker.unlock();
        }
        return m_szInternalThumbVersionPath;
    }
    /**
     * Storage ids: INTERNAL is 5 and UNKNOW is 0. WhichStorage falls back to UNKNOW for any id it
     * does not match.
     */
    public final static Storage INTERNAL = new Storage(0x5);
    public final static Storage UNKNOW = new Storage(0x0);
    /**
     * A single lock guards every lazily built path field below, including nested root lookups made
     * by the version getters.
     */
    private static ReentrantLock mLocker = new ReentrantLock();
    private static String m_szExternalThumbRoot = null;
    private static String m_szRemovealbeThumbRoot_lib3 = null;
    private static String m_szUsbThumbRoot_lib3 = null;
    private static String m_szPhoneThumbRoot_lib3 = null;
    private static String m_szInternalThumbRoot = null;
    private static String m_szExternalThumbVersionPath = null;
    private static String m_szRemovealbeThumbVersionPath_lib3 = null;
    private static String m_szUsbThumblVersionPath_lib3 = null;
    private static String m_szPhoneThumbVersionPath_lib3 = null;
    private static String m_szInternalThumbVersionPath = null;

    /**
     * There is no equals override, so two Storage objects are only equal by reference, not by id.
     */
    public static class Storage {
        public int id = 0;
        public Storage(int id) {
            this.id = id;
        }
    }
}
