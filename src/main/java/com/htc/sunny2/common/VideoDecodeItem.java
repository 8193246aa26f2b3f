/*
 * Grabs one representative frame from a video, reading from a file path, a content URI or a parcel
 * file descriptor according to mSourceType, and scales it into mCacheBmp. decode() resets
 * isDecodeSuccess, opens a MediaMetadataRetriever and, for DRM URIs, registers a DRM client. It
 * releases both in a finally block, then records the frame's full size and hands it to
 * getScaledBitmap. setContext and setIsDrm must be called before decode for DRM registration to
 * happen.
 */
package com.htc.sunny2.common;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.opensense2.album.util.ImageUtils;

import java.io.IOException;

public class VideoDecodeItem extends MediaDecodeItem {
	/**
	 * Read only by the URI branch of decode for DRM registration; a null context silently skips
	 * registration.
	 */
	private Context mContext = null;
	private boolean mIsDrm = false;
	public VideoDecodeItem(CacheItem.IOTYPE loadingOrder,int set, String filePath, long modifiedTime , int fileSize, int position ){

		super(loadingOrder, set, filePath, modifiedTime, fileSize, position);
	}

	@Override
	public void decode() {
		// Cleared first so that every early return below leaves the item marked as failed.
		isDecodeSuccess = false;
		if(mFilePath == null && mParcelFileDescriptor == null && mUri == null) {
			Log.e(VideoDecodeItem.class.getSimpleName(), "[VideoDecodeItem][decode]- data source is null");
			return;
		}

		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		Bitmap tmp = null;
		boolean isRelParcelFileDescriptor = false;
		ParcelFileDescriptor pfd = null;
		// Non-null only when DRM registration ran in the URI branch; the finally block releases
		// it.
		DrmManagerClient mDrmClient = null;
		try{
			switch(mSourceType){
				// file path
				case 0:
					mediaMetadataRetriever.setDataSource(mFilePath);
					// A negative time asks the retriever for any frame it considers representative
					// rather than a specific timestamp.
					tmp = mediaMetadataRetriever.getFrameAtTime(-1);
					break;
				// uri
				case 3:
					if (true == mIsDrm)
					{
						if (null != mContext)
						{
							// Registration needs both the DRM flag and a context, and it is keyed
							// by mFilePath even though the data source is mUri.
							mDrmClient = DrmManagerHelper.registerInfoForDrmVideo(mContext, mFilePath);
						}
					}
					mediaMetadataRetriever.setDataSource(mUri);
					tmp = mediaMetadataRetriever.getFrameAtTime(-1);
					break;
				// parcel file descriptor
				case 1:
					if (mParcelFileDescriptor == null) {
						Log.e(VideoDecodeItem.class.getSimpleName(), "[VideoDecodeItem][decode] "
								+ "IMediaData.SOURCE_PARCEL_FILE_DESCRIPTOR - mParcelFileDescriptor is null");
						return;
					}
					// Marks that the finally block must close the descriptor, so the item's
					// descriptor is closed after this decode.
					isRelParcelFileDescriptor = true;
					pfd = mParcelFileDescriptor;
					mediaMetadataRetriever.setDataSource(pfd.getFileDescriptor());
					tmp = mediaMetadataRetriever.getFrameAtTime(-1);
					break;
				default:
					Log.e(VideoDecodeItem.class.getSimpleName(), "[VideoDecodeItem][decode]- Unknown Data Source");
					return;
			}
		} catch (IllegalArgumentException ex) {
		}
		catch(RuntimeException ex){
		}
		finally{
			// A finally block runs even after the returns inside the switch, so these releases
			// happen on every path out of the try.
			if(mDrmClient != null){
				mDrmClient.release();
			}
			// A failure while releasing is only logged, so it cannot replace the decode result.
			try {
				mediaMetadataRetriever.release();
			} catch (Exception ex) {
				Log.e(VideoDecodeItem.class.getSimpleName(), "[VideoDecodeItem][decode]- Release MediaMetadataRetriever failed.");
			}

			if(isRelParcelFileDescriptor){
				try{
					pfd.close();
				}catch(IOException ioException){
					ioException.printStackTrace();
				}
			}
		}
		// tmp stays null when setDataSource or getFrameAtTime threw, since those exceptions are
		// caught above.
		if(tmp == null){
			Log.e(VideoDecodeItem.class.getSimpleName(), "[VideoDecodeItem][decode] bmp is null, item file path  = " + mFilePath + ", uri = "+mUri);
			mCacheBmp = null;
		}
		else{
			isDecodeSuccess = true;
			final int width = tmp.getWidth();
			final int height = tmp.getHeight();
			// The unscaled frame size is kept separately from the cached bitmap's scaled size.
			mSourceWidth = width;
			mSourceHeight = height;
			mCacheBmp = getScaledBitmap(tmp, mimeType, width, height, mTargetWidth, mTargetHeight,
					enableCropCenter);
		}
	}

	/**
	 * With crop-center on, the larger scale factor makes the frame cover the target before
	 * cropping. For example, 1920x1080 to 200x200 uses max(0.104, 0.185), giving 356x200, which is
	 * then center-cropped. Otherwise the smaller factor, capped at 1, fits the frame inside the
	 * target without upscaling. If orientations differ, the target sides are swapped. For example,
	 * 1920x1080 into 300x400 uses min(400/1920, 300/1080) = 0.208, giving 400x225.
	 */
	public static Bitmap getScaledBitmap( Bitmap sourceBmp,String mimeType,
			int originalImageWidth, int originalImageHeight,
			int preTargetImageWidth, int preTargetImageHeight,boolean bEnableCropCenter) {
		Bitmap retBmp = null;

		if(bEnableCropCenter){

			final float fRatio = Math.max((float)preTargetImageWidth / originalImageWidth, (float)preTargetImageHeight / originalImageHeight);
			Bitmap resizeBitmap =  resizeBitmapByRatio(sourceBmp, fRatio);
			if(preTargetImageWidth == preTargetImageHeight){
				retBmp = ImageUtils.cropCenter(resizeBitmap);
			}
			else{
				retBmp = ImageUtils.cropCenterByWidthHeight(resizeBitmap, preTargetImageWidth, preTargetImageHeight);
			}
		}
		else{
			// A square frame counts as portrait here, and so does a square target.
			final boolean bIsProtrait = originalImageWidth > originalImageHeight ? false : true;
			final boolean bIsPreProtrait = preTargetImageWidth > preTargetImageHeight ? false : true;
			//the preview and the original differ in orientation, switch the target width/target height
			float fRatio = bIsProtrait^bIsPreProtrait ? Math.min(1f ,Math.min((float)preTargetImageHeight / originalImageWidth, (float)preTargetImageWidth / originalImageHeight)) :
					Math.min(1f ,Math.min((float)preTargetImageWidth / originalImageWidth, (float)preTargetImageHeight / originalImageHeight));
			retBmp =  resizeBitmapByRatio(sourceBmp, fRatio);	
		}
		return retBmp;
	}

	public static Bitmap resizeBitmapByRatio(Bitmap bmp,  float fRatio) {
		Bitmap retBmp = null;
		// Returns null for a null bitmap or a ratio of zero or less; sides are rounded to the
		// nearest pixel.
		if(bmp != null && Float.compare(fRatio,0f) > 0){
			int w = Math.round(bmp.getWidth() * fRatio);  
			int h = Math.round(bmp.getHeight() * fRatio); 
			retBmp = ImageUtils.resize(bmp,w,h);
		}
		return retBmp;
	}
	
	public void setContext(Context inContext) {
		// A null context is logged but still stored, which disables DRM registration in decode.
		if (null == inContext)
		{
			Log.e("VideoDecodeItem", "[VideoDecodeItem][setContext] Context is null");
		}
		mContext = inContext;
	}
	public void setIsDrm(boolean inIsDrm) {
		mIsDrm = inIsDrm;
	}
	
}
