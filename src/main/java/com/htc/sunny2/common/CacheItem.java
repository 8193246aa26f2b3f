package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.frameworks.cache.CacheTask;

import java.io.InputStream;
import java.util.ArrayList;

public class CacheItem extends CacheTask {
	public enum IOTYPE {
		PUSH, PULL, REMOVE
	}
	/**
	 * Bitmaps here are shared by all items and touched only inside the static synchronized
	 * methods.
	 */
	private static final ArrayList<Bitmap> sBitmapPool =new ArrayList<Bitmap>();
	private boolean mIsAllowRecycleBitmap = true;/* When false, the caller recycles this bitmap by themselves*/ 
	public IOTYPE   mIOType = IOTYPE.PULL;
	public int      mTargetWidth = 0;
	public int      mTargetHeight = 0;
	
	public int      mCacheWidth = 0;  //Requested decode width (decode width to native width)
	public int      mCacheHeight = 0; //Requested decode height (decode height to native height)
    public int      mSourceWidth = 0;
    public int      mSourceHeight = 0;
    public int      mSourceType = 0;
   
	public ParcelFileDescriptor mParcelFileDescriptor = null;
	public String   mUri = null;
	public InputStream mInputStream = null;
	public boolean  enableCropCenter = false;
	public boolean  isDecodeSuccess = false;
	
	// skia decode
	public int mTargetQuality = 0;
	
	// status flag
	int mStatusFlag = 0;
	
	public String 	mimeType = null;
	// for subindex
	public int 	mSubIndex = 0;
	public boolean mIsLoadFromExif = false;
	// Associated media item
	public IMediaDataGallery mMediaItem = null;
	public boolean mIsNeedGetDRMContentStream = false;
	
	private final Object LOCK=new Object();
	protected boolean mIsRelease = false;
	/**
	 * Takes a pooled bitmap of the given size out of the pool
	 * @param width
	 * @param height
	 * @return the pooled bitmap, or null if none matches
	 */
	public static synchronized Bitmap getCacheBitmap(int width, int height){
		Bitmap bmp = null;
		int nSize =  sBitmapPool.size();
		for(int i=0;i<nSize;i++){
			Bitmap b = sBitmapPool.get(i);
			if(b != null && b.getWidth() == width && b.getHeight()==height){
				bmp = sBitmapPool.remove(i);
				break;
			}
		}
		return bmp;
	}
	
	public static synchronized void recycleBitmap(Bitmap bmp){
		if(bmp != null){
			// Once the pool holds more than 16 bitmaps, the oldest is recycled before the new one
			// is added. Starting from 17, that is 17 - 1 + 1 = 17 again, so it never grows past
			// 17.
			if(sBitmapPool.size() > 16){
				Bitmap preBmp = sBitmapPool.remove(0);
				preBmp.recycle();
			}
			sBitmapPool.add(bmp);
		}
	}
	/**
	 * determine whether recycle bitmap itself or not
	 * @param allow whether recycle bitmap itself or not
	 */
	public void setAllowRecycleBitmap(boolean allow){
		mIsAllowRecycleBitmap = allow;
	}

	public CacheItem(IOTYPE type, int nCacheGroupId, String strKey, long nCacheTime, int nCacheSize, int nCacheLimitSize) {
		this(type, nCacheGroupId, strKey, nCacheTime, nCacheSize, nCacheLimitSize, null);
	}

	public CacheItem(IOTYPE type, int nCacheGroupId, String strKey, long nCacheTime, int nCacheSize, int nCacheLimitSize, Bitmap bmp) {
		super(nCacheGroupId, strKey, nCacheTime, nCacheSize, nCacheLimitSize);
		mIOType  = type;
		mCacheBmp = bmp;
	}

	public void updateIOType(IOTYPE type) {
		mIOType = type;
	}

	private void reset() {
		mIsAllowRecycleBitmap= true;
		mTargetWidth = 0;
		mTargetHeight = 0;
		mCacheWidth = 0;
		mCacheHeight = 0;
		mSourceWidth = 0;
		mSourceHeight = 0;
		mTargetQuality = 0;
		mStatusFlag = 0;
		mimeType = null;
		mSubIndex = 0;
		mCacheBmp = null;
		mIOType = IOTYPE.PULL;
		mSourceType = 0;		
		mIsLoadFromExif = false;
		mIsNeedGetDRMContentStream = false;
		mMediaItem = null;
	}
	
	/**
	 * This returns true if any bit of flag is set.
	 */
	public boolean isStatus(int flag)
	{
		return (mStatusFlag & flag) != 0;
	}
	@Override
	public void release() {
		// Only the check-and-set is locked, so concurrent releases do the work once. The flag is
		// cleared at the end so the item can be reused and released again.
		synchronized (LOCK) {
			if(true == mIsRelease){
				return;
			}
			mIsRelease = true;
		}

		if(mCacheBmp != null) {
			/* Recycle only when allowed; otherwise the caller recycles the bitmap*/
			if(mIsAllowRecycleBitmap){
				// Skia-decoded bitmaps go back to the shared pool instead of being recycled.
				if(!mIsSkiaDecodeBitmap){
					mCacheBmp.recycle();
					mCacheBmp = null;
				}else{
					recycleBitmap(mCacheBmp);
					mIsSkiaDecodeBitmap = false;
					mCacheBmp = null;
				}
			}else{
			mCacheBmp = null;
			}
		}
		// reset() runs before super.release(). It restores recycling permission and the PULL type.
		reset();
		super.release();
		mIsRelease = false;
	}
}
