/*
 * Carries one cache request: the source file's path, modify time, size, position and cache set,
 * plus decode options and the resulting Bitmap or native bitmap handle. Constructors that take
 * arguments stamp the creation time and go through updateContent, which lets the installed cache
 * client fill extra fields before the flag is cleared. The native bitmap is created lazily by
 * getNativeBitmapHandle and destroyed by release under a per-task lock.
 */
package com.htc.sunny2.frameworks.cache;

import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class CacheTask {
	private static final String TAG = CacheTask.class.getSimpleName();
	
	/**
	 * Counts native bitmaps created minus destroyed. It is only changed inside the debug log
	 * statements, so it stays 0 unless Constants.DEBUG is set.
	 */
	public static int NATIVE_BITMAP_COUNT = 0;

	public int mCacheSet = -1;
	public int mFileCacheSize = -1;
	public boolean mIsSkiaDecodeBitmap = false;
	public Bitmap mCacheBmp = null;
	
	//Whether a native bitmap is used instead of mCacheBmp
	public boolean mUseNativeBitmap = false;
	/**
	 * Zero means no native bitmap has been created yet, or it has been released.
	 */
	private int mNativeBitmapHandle = 0;	//Use getNativeBitmapHandle to create  
	
	//File info
	public String mFilePath = "";
	public Uri mThumbUri = null;
	public String mIdentifier = "";
	public long mModifyTime = 0; 
	public long mFileSize = 0;
	public int mFactor = 0;
	public int mPosition = 0;
	public Object mExtra = null;
	
	//Bitmap options
	public int mColorDepth = 16;
	public int mCacheType = 2;
	public String mCacheOutputPath = null;
	public String mCacheOutputFolder = null;
	public String mCacheOutputName = null;
	public int mOrientation = 0;
	public boolean mUseCacheService = false;
	public int mFlag = 0;
	public long mCreateTime = 0;
	public String mMimeType = null;
	public int mSourceType = 0;
	public int mQuality = 0;
	public int mCustomCacheSetID = 0;
	public boolean mLoadFromExif = false;
	public String mCacheKey = null;
	
	public int mSourceWidth = -1;
	public int mSourceHeight = -1;
	public boolean mIsZoe = false;
	public boolean mIsVideo = false;
	public boolean mIsDrm = false;
	public boolean mIsDrmStateSuccess = false;
	public Uri mUri = null;
	public boolean mUpdateGifPlayable = false;
	public int mGifFrameCount = -1;
	public boolean mIsCloud = false;
	
	public GalleryBitmapDrawable mBitmapDrawable = null;
	
	//check if bitmap can be reuse
	public boolean mBitmapCanReuse = false;
	
	public int getPosition(){
		return mPosition;
	}
	
	public CacheTask(){
	}
	
	/**
	 * The other argument constructors chain here, so every task built with arguments gets a
	 * creation timestamp. The no-argument constructor leaves mCreateTime at 0.
	 */
	public CacheTask(int tpye, String path, long modifyTime, long fileSize, int pos, boolean useCacheService) {
		mCreateTime = System.currentTimeMillis();
		updateContent(tpye, path, modifyTime, fileSize, pos, useCacheService);
	}
	
	public CacheTask(int tpye, String path, long modifyTime, long fileSize, int pos) {
		this(tpye, path,modifyTime, fileSize, pos, false);
	}
	
	/**
	 * Uses -1 as the cache set, which IteratorCacheManager also uses as the key of its default
	 * memory cache set.
	 */
	public CacheTask(String path, long modifyTime, long fileSize, int pos) {
		this(-1, path, modifyTime, fileSize, pos);
	}
	
	/**
	 * sourceType, mimeType and orientation are assigned after updateContent has already called the
	 * client, so updateExtraContent sees their default values.
	 */
	public CacheTask(int type, int sourceType, String path, String mimeType, long modifyTime,
			long fileSize, int pos, int orientation) {
		this(type, path, modifyTime, fileSize, pos, false);
		this.mSourceType = sourceType;
		this.mMimeType = mimeType;
		this.mOrientation = orientation;
	}

	public Object getLOCK(){
		return mLOCK;
	}
	
	/**
	 * Calls the client's updateExtraContent after the core fields are set and then resets mFlag to
	 * 0. Any flag the client set during that call is therefore lost.
	 */
	public void updateContent(int tpye, String path, long modifyTime, long fileSize, int pos, boolean useCacheService) {
		mCacheSet = tpye;
		mFilePath = path;
		mModifyTime = modifyTime;
		mFileSize = fileSize;
		mPosition = pos;
		mUseCacheService = useCacheService;
		
		CacheClientMgr.GetMgr().updateExtraContent(this);
		mFlag = 0;  //clear flag
	}

	/**
	 * Delegates to the cache client, so it returns an empty string when no client is installed.
	 */
	public String toString() {
		return CacheClientMgr.GetMgr().GetCacheName(this);
	}
	
	/**
	 * It will release the resource like NativeBitmap
	 */
	public void release(){
		// Destroys the native bitmap under mLOCK and zeroes the handle, so a second release does
		// nothing. mCacheBmp and the file fields are left unchanged.
		synchronized (mLOCK) {
			if(mNativeBitmapHandle!=0){
				ImageLib.sInstance().destroyNativeBitmap(mNativeBitmapHandle);
				if(Constants.DEBUG)
					Log.d(TAG, "--NATIVE_BMP[release]"+ (--NATIVE_BITMAP_COUNT)+","+mNativeBitmapHandle); 
				mNativeBitmapHandle = 0;
			}
		}
		mIsVideo = false;
		mIsZoe = false;
		mOrientation = 0;
		mBitmapDrawable = null;
	}
	
	public int getNativeBitmapHandleWithoutNew(){
		return mNativeBitmapHandle;
	}
	
	/**
	 * Creates the native bitmap on the first call and returns the same handle afterwards. If
	 * creation yields 0, it logs an error and returns 0, and the next call tries again.
	 */
	public int getNativeBitmapHandle(){
		if(mNativeBitmapHandle == 0){
			mNativeBitmapHandle = ImageLib.sInstance().createNativeBitmap();
			if(Constants.DEBUG)
				Log.d(TAG, "++NATIVE_BMP[getNativeBitmapHandle]"+(++NATIVE_BITMAP_COUNT)+","+mNativeBitmapHandle);
		}
		
		if(mNativeBitmapHandle==0){
			Log.e(TAG,"[HTCAlbum]["+TAG+"][getNativeBitmapHandle]mNativeBitmapHandle is still 0");
		}
		
		return mNativeBitmapHandle;
	}
	
	/**
	 * Hands the Bitmap to the caller and clears the field, so the task no longer references it.
	 */
	public Bitmap takeOutBitmap(){
		Bitmap b = mCacheBmp;
		mCacheBmp = null;
		return b;
	}
	
	/**
	 * Guards the native bitmap handle in release. It is exposed through getLOCK.
	 */
	private final Object mLOCK = new Object();
}
