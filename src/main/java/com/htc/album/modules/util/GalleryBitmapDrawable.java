/*
 * A bitmap drawable that is pooled through reference counts. Bound and held counts and a
 * processing flag are changed under a dedicated monitor. When all of them reach zero and the
 * drawable is neither corrupt nor token-expired, it resets its metadata and offers itself to the
 * listener's reuse pool. If the pool answers -1, the bitmap is recycled. A read-write lock keeps
 * drawing and recycled checks under the read lock and recycling under the write lock, so a draw
 * never sees a bitmap being recycled.
 */
package com.htc.album.modules.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.htc.album.AlbumUtility.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GalleryBitmapDrawable extends BitmapDrawable
{
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock  = rwl.readLock();       
    private final Lock writeLock = rwl.writeLock();
    /**
     * A separate monitor for the counts, so count changes never block drawing.
     */
    private final Object mReferenceCountLocker = new Object();
        
    // Marks this drawable as busy; it is not reused while set.
    private boolean mProcessing = false;
    
	private int mQuality = 0;
	/**
	 * -1 means unknown; the getters then fall back to the bitmap's own size.
	 */
	private int mSourceWidth = -1;
    private int mSourceHeight = -1;
    // This variable holds the bitmap's real dimension.
    private int mBitmapWidth = -1; 
    private int mBitmapHeight = -1; 
    /**
     * 16 for RGB_565, 32 for ARGB_8888, and -1 for any other config or a null bitmap.
     */
    private int mBitmapColorDepth = -1; 
    
    private boolean mCorrupt = false;
    private boolean mTokenExpired = false;
    
    private boolean mDrm = false;
    private boolean mDrmStateSuccess = true;

    private boolean mGifPlayable = false;
    
    private IBitmapDrawableManagerListener mBitmapDrawableManagerListener = null;
    /**
     * reuse skips a drawable whose ID is 0 or whose listener is null; reset puts the ID back to
     * -1.
     */
    private int mCacheSetID = -1;
    
    /**
     * Each true call adds one and each false call subtracts one; reuse is considered only when
     * both counts are at or below zero.
     */
    private int mBoundCount = 0;
    private int mHeldCount = 0;
    private boolean mAvailable = false;
    

    public GalleryBitmapDrawable(Bitmap bitmap)
    {
        super(null, bitmap);
        if (null != bitmap) {
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();
            if (Bitmap.Config.RGB_565 == config) {
                mBitmapColorDepth = 16;
            } else if (Bitmap.Config.ARGB_8888 == config) {
                mBitmapColorDepth = 32;
            } else {
                Log.w("GalleryBitmapDrawable", "Do not support bitmap config=" + config);
            }
        } else {
            Log.w("GalleryBitmapDrawable", "bitmap is null");
        }
    }
   
   public interface IBitmapDrawableManagerListener {
       int pushReusePool(GalleryBitmapDrawable drawable, int cacheSetID);
   }


    public void setBitmapDrawableManagerListener(IBitmapDrawableManagerListener listener, int cacheSetID) {
        mBitmapDrawableManagerListener = listener;
        mCacheSetID = cacheSetID;
    }
    
    public int getCacheSetID(){
        return mCacheSetID;
    }
    
    public IBitmapDrawableManagerListener getBitmapDrawableManagerListener() {
        return mBitmapDrawableManagerListener;
    }
    
	void setQuality(int quality)
	{
		mQuality = quality;
	}
	
	public int getQuality() 
	{
		return mQuality;
	}
	
	void setSourceDimention(int width, int height)
	{
		mSourceWidth = width;
		mSourceHeight = height;
	}
	
	public int getSourceWidth()
    {
        // A non-positive source size falls back to the bitmap size and stores it:
        // setSourceDimention(0, 0) on a 640x480 bitmap makes this return 640.
        if(mSourceWidth > 0)
        {
            return mSourceWidth;
        }
        else
        {
            mSourceWidth = mBitmapWidth;
            return mSourceWidth;
        }
    }
	
    public int getSourceHeight()
    {
        if(mSourceHeight > 0)
        {
            return mSourceHeight;
        }
        else
        {
            mSourceHeight = mBitmapHeight;
            return mSourceHeight;
        }
    }

    public int getBitmapWidth() {
        return mBitmapWidth;
    }

    public int getBitmapHeight() {
        return mBitmapHeight;
    }

    public int getBitmapColorDepth() {
        return mBitmapColorDepth;
    }
    
    public void setDrm(boolean drm) {
		this.mDrm = drm;
	}
	
	public boolean isDrm() {
		return mDrm;
	}
    
    public void setDrmStateSuccess(boolean drmStateSuccess) {
		this.mDrmStateSuccess = drmStateSuccess;
	}
    
    public boolean isDrmStateSuccess() {
		return mDrmStateSuccess;
	}

    public void setGifPlayable(boolean gifPlayable) {
        this.mGifPlayable = gifPlayable;
    }
    
    public boolean isGifPlayable() {
        return mGifPlayable;
    }
    
	public boolean isRecycled()
	{
		readLock.lock();
		try
		{
			Bitmap bmpd = getBitmap();
			// A missing bitmap counts as recycled, so callers treat it as unusable.
			return (null == bmpd || bmpd.isRecycled());
		}
		finally 
		{
			readLock.unlock();
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		readLock.lock();
		try
		{
			Bitmap bmpd = getBitmap();
            // Recycled bitmaps are skipped, and draw errors are logged rather than thrown.
            if(null != bmpd && false == bmpd.isRecycled())
            {
				super.draw(canvas);
			}
		}
		catch (Exception ex)
		{
            Log.w("GalleryBitmapDrawable", "[draw] Ex: ", ex);
        }
		finally 
		{
			readLock.unlock();
		}
	}
	
	public void draw(Canvas canvas, Rect desRect)
	{
		readLock.lock();
		try
		{
			Bitmap bmpd = getBitmap();
            if(null != bmpd && false == bmpd.isRecycled())
            {
				// The null source rect scales the whole bitmap into desRect.
				canvas.drawBitmap(bmpd, null, desRect, null);
			}
		}
		catch (Exception ex)
		{
            Log.w("GalleryBitmapDrawable", "[draw] Ex: ", ex);
        }
		finally 
		{
			readLock.unlock();
		}
	}
	
	public void setBound(boolean bBound) 
	{
		boolean bNeedReuse;
		synchronized (mReferenceCountLocker) 
		{
			if(bBound)
                mBoundCount++;
            else
                mBoundCount--;
			
            // The decision is made under the monitor and reuse runs outside it. For example, with
            // held at 0 and not processing, setBound(true) then setBound(false) brings bound back
            // to 0 and triggers reuse.
            bNeedReuse = checkNeedReuse();
		}
		
        if(bNeedReuse)
            reuse(true);
	}
	
	public void setHeld(boolean bHeld) 
	{
		boolean bNeedReuse;
		synchronized (mReferenceCountLocker) 
		{
			if(bHeld)
                mHeldCount++;
            else
                mHeldCount--;
			
			bNeedReuse = checkNeedReuse();
		}
		
        if(bNeedReuse)
            reuse(true);
	}
	
    public void setProcessing(boolean bProcessing) 
    {
    	boolean bNeedReuse;
        synchronized (mReferenceCountLocker) 
        {
            mProcessing = bProcessing;
            bNeedReuse = checkNeedReuse();
        }
        
        if(bNeedReuse)
            reuse(true);
    }
    
    private boolean checkNeedReuse()
    {
        // Corrupt or token-expired drawables are never pooled.
        return !mCorrupt && !mTokenExpired && mBoundCount <= 0 && mHeldCount <= 0 && !mProcessing;
    }

	public void reuse()
	{
		// Skips the count check and so forces pooling; the recycled, listener and ID checks still
		// apply.
		reuse(false);
	}

	private void reuse(boolean bCheckNeed)
	{
	    if(isRecycled())
        {
            // This case doesn't need to reuse since it had been recycled.
            Log.w("GalleryBitmapDrawable", "[reuse] bitmap is recycled!");
            return;
        }
        
		IBitmapDrawableManagerListener listener;
		int cacheSetID;
		synchronized (mReferenceCountLocker)
		{
			// Rechecks under the monitor, because counts may have changed since the caller
			// decided.
			if(bCheckNeed && !checkNeedReuse())
				return;
			listener = mBitmapDrawableManagerListener;
			cacheSetID = mCacheSetID;
			if(null == listener || 0 == cacheSetID)
				return;
			// Resetting under the monitor clears the listener, so a concurrent second reuse finds
			// it null and returns, and the pool gets this drawable once.
			reset();
		}
		// -1 means the pool refused the drawable, so its bitmap is recycled.
		if(-1 == listener.pushReusePool(this, cacheSetID))
            release();
	}
	
	void release()
	{
		releaseBitmap();
	}
	
	private void releaseBitmap()
	{
		// Corrupt or token-expired drawables keep their bitmap; release does nothing to them.
		if(!mCorrupt && !mTokenExpired)
		{
			writeLock.lock();
			try
			{
				Bitmap bmpd = getBitmap();
				if(null != bmpd && false == bmpd.isRecycled())
					bmpd.recycle();
				
				mAvailable = false;
			}
			finally 
			{
				writeLock.unlock();
			}
		}
	}
	
	private void reset()
	{
	    mProcessing = false;
	    
		mQuality = 0;
		mCorrupt = false;
		mTokenExpired = false;
		
	    mDrm = false;
	    mDrmStateSuccess = true;

	    mGifPlayable = false;
	    
        mBoundCount = 0;
        mHeldCount = 0;
        
        mCacheSetID = -1;
        mBitmapDrawableManagerListener = null;
        // Takes the write lock while reuse still holds the count monitor, so the order is monitor
        // first, then write lock.
        setAvailable(false);
	}

	public boolean isAvailable() 
    {
        readLock.lock();
        try
        {
    	    return mAvailable;
        }
        finally 
        {
            readLock.unlock();
        }
	}
	
    public void setAvailable(boolean available) 
    {
        writeLock.lock();
        try
        {
            mAvailable = available;
        }
        finally 
        {
            writeLock.unlock();
        }
    }

    public void setCorrupt(boolean bCorrupt)
    {
    	// Not synchronized; checkNeedReuse and releaseBitmap read it to keep corrupt drawables out
    	// of the pool.
    	mCorrupt = bCorrupt;
    }
    
    public boolean isCorrupt()
    {
    	return mCorrupt;
    }
    
    public void setTokenExpired(boolean tokenExpired) {
    	this.mTokenExpired = tokenExpired;
    }
    
    public boolean isTokenExpired() {
    	return mTokenExpired;
    }
}
