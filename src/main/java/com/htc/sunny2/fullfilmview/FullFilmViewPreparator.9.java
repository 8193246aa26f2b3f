package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.ImageDecoder;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskGallery;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {
	protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
	
	protected boolean bStop;
	private boolean mIsDoubleTapZooming;
	protected DecodeItem decodeItem;
	private boolean mIsEnableHalfPreferSize;

	// ZOE
	private long mTimerForRetryFailVideo;
    private int mRetryCountForFailVideo;
	private SparseArray<Boolean> mRetryDecodeVideoArray;

	protected class DecodeItem {
		private int contentIndex = -1;
		private String contentIdentifier = null;
		private Texture textureHandle = null;
		private int iteratorHandle = 0;
		private int sourceType = -1;
		private int targetQuality = 0;
		
		private int mWidth = -1;
		private int mHeight = -1;
		private int mSourceWidth = -1;
        private int mSourceHeight = -1;
		private boolean mIsScreenQuality = false;
		private boolean mIsVideo = false;
		private boolean mIsZoe = false;
		private boolean mIsCloud = false;
		
		/**
		 * -1 and null mark fields as unset. This matches the initial values, so a reset item is
		 * the same as a new one.
		 */
		public void reset() {
			contentIndex = -1;
			contentIdentifier = null;
			textureHandle = null;
			iteratorHandle = 0;
			sourceType = -1;
			targetQuality = 0;
			
			mWidth = -1;
			mHeight = -1;
			mSourceWidth = -1;
			mSourceHeight = -1;
			mIsScreenQuality = false;
			mIsVideo = false;
			mIsZoe = false;
			mIsCloud = false;
		}
	}

	protected Context mContext;
	
	protected IMediaList mMediaList;
	
	protected int mBeginIndex = 0;
	protected int mScreenLongDimension = 0;
	protected int mScreenShortDimension = 0;
	protected SSurfaceViewInitBackgroundCallback mSSurfaceViewInitBackgroundCallback;

	protected int mImageWidth;
	protected int mImageHeight;
	
	protected Texture failTextureHandle;
	protected TextureMap mTextureMap;
	
	protected int mTexturesCount;

	// Tiling
	protected ConcurrentLinkedQueue<TileDecodeItem> mTileTasks;
	// playback'Animation gif
    protected ConcurrentLinkedQueue<AnimationGifDecodeItem> mAnimationGifTasks;

	// the stop flag to trigger stop HQ decode feature after zoom in GP
	protected boolean bStopHQDecodeSincePurge;
	// the beginIndex(index) change flag to trigger remove and reset stop HQ decode sign variable
	protected boolean bIndexChangeFlag;

	private class CallbackListener implements IterationTask.TaskCallbackListener {
		@Override
		public void onTaskStart(IterationTask task) {
		}
		
		@Override
		public void onTaskEnd(Bundle bundle, IterationTask task) {
		}
		
		@Override
		public void onTaskCancel(IterationTask task) {
			if(null == task) {
				Log.e("FullFilmViewPreparator_CallbackListener", "[HtcAlbum][FullFilmViewPreparator][CallbackListener][onTaskCancel]null task");
				return;
			}
			CacheItem item = null;
			// Only gallery tasks carry a cache item. For other tasks the item stays null and
			// nothing is released.
			if (task instanceof IterationTaskGallery)
				item = ((IterationTaskGallery)task).getCacheItem();
			
			if(null == item) {
				Log.e("FullFilmViewPreparator_CallbackListener", "[HtcAlbum][FullFilmViewPreparator][CallbackListener][onTaskCancel]null item");
				return;
			}
			item.release();
		}
	}

	/**
	 * Reuses the background texture passed in at startup as the low-quality texture of one item,
	 * so that item can appear before its own decode finishes. The texture is released on every
	 * path that does not store it in the map.
	 */
	private void useBackgroundImageTextureAsLastImageLQ()
	{
        int lastItemIndex = mSSurfaceViewInitBackgroundCallback.getInitBkgTextureIndex_IRT();
        // -1 means no index was given, so the last item is assumed.
        if (lastItemIndex == -1) {
            lastItemIndex = mMediaList.getCount() - 1; //we do fake image for the last one
        }

		String pathFromCamera = mSSurfaceViewInitBackgroundCallback.getInitBkgSourceFilePath_IRT();

		Texture texture = mSSurfaceViewInitBackgroundCallback.getInitBackgroundTexture_IRT();
		
		if (texture == null)
		{
			Log.w(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Texture is null");
			return;
		}

		IMediaData mediaData = ((IMediaData) mMediaList.getItem(lastItemIndex));
		final String textureIdentifier = texture.getIdentifier();
		if (mTextureMap != null && mediaData != null && textureIdentifier != null)
		{
			String identifier = mediaData.getDisplayImageIdentifier();
			// If the identifiers differ, the item is looked up by the camera file path instead. If
			// it is not found, the texture is dropped rather than shown on the wrong item.
			if (!textureIdentifier.equals(identifier)) {
                int pos = -1;
                if (null != pathFromCamera && mMediaList instanceof MediaListAdapter) {
                    Uri uri = Uri.parse("file://" + pathFromCamera);
                    Log.d(GetName(), "[useBackgroundImageTextureAsLastImageLQ]start query");
                    long startTime = SystemClock.elapsedRealtime();
                    pos = ((MediaListAdapter) mMediaList).queryPosByUri(uri);
                    Log.d(GetName(), "[useBackgroundImageTextureAsLastImageLQ]find pos= " + pos
                            + ",query time =" + (SystemClock.elapsedRealtime() - startTime));
                }

                if (pos > -1) {
                   lastItemIndex = pos;
                } else {
                    Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Identifier not the same");
                    texture.release();
                    return;
                }
			}

			Texture oriTextureHandle = mTextureMap.get(lastItemIndex);

			// An existing texture takes precedence, and the background copy is discarded.
			if (oriTextureHandle != null)
			{
				Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Original LQ has texture");
				texture.release();
			}
			else
			{
				notifyLoadingStatus(1);
				mTextureMap.put(lastItemIndex, texture, textureIdentifier);
				
				// The count is raised only when a texture is actually added to the map.
				mTexturesCount++;
				
				updateDecodeStatus(lastItemIndex, 1);
                if (mUpdateListener != null) {
                        Bundle data = new Bundle();
                        data.putBoolean("key_set_fullfilm_view_visible_for_fake_image", true);
                        mUpdateListener.onReady(0, lastItemIndex, data);
                }
			}
			
		}
		else
		{
			Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] MediaData or TextureMap or Texture Identifier is null");
			texture.release();
			return;
		}
	}

	// Tiling
	public void addTileTask(TileDecodeItem item) 
	{
		mTileTasks.add(item);
	}

    public void addAnimationGifTask(AnimationGifDecodeItem item)
    {
        mAnimationGifTasks.add(item);
    }
	
    public void resetStopHQDecodeSincePurge() {
    	// This applies only below full HD, and only after the index changes, so HQ decode is
    	// re-enabled only after the user moves to another item.
    	if(!LayoutConstants.isFULLHDOrHigher(mContext) && bIndexChangeFlag) {
    		bStopHQDecodeSincePurge = false;
    	}
    }

    public void setPreparatorIndexChangeFlag(boolean bFlag) {
    	if(!LayoutConstants.isFULLHDOrHigher(mContext)) {
    		bIndexChangeFlag = bFlag;
    	}
    }

    public void setIsDoubleTapZooming(boolean bFlag) {
    	mIsDoubleTapZooming = bFlag;
    }

    public void retryCurrentFailVideo() {
    	removeCurrentVideoFailTexture();
    	clearRetryVideoTimerAndCounter();
	}
	
	private void removeCurrentVideoFailTexture() {
		TextureMap textureMapLQ = mTextureMap;
		int currentIndex = mBeginIndex;
		if(null == textureMapLQ) {
			return;
		}
		// This is a reference comparison against the shared fail texture, so only the placeholder
		// is removed. Removing it lets the current item be decoded again.
		if(textureMapLQ.get(currentIndex) == failTextureHandle) {
			// Items already marked as sent are not retried.
			if(true == getVideoItemIsSent(currentIndex)) {
				Log.i(TAG, "[removeCurrentVideoFailTexture] index =" + currentIndex + " is sent ");
				return;
			}
			if(null == mMediaList) {
				return;
			}
			IMediaData mediaData = (IMediaData) mMediaList.getItem(currentIndex);
			if(null == mediaData) {
				return;
			}
			// ZOE/CLOUD does not support retry
			if(null != mediaData && (mediaData.isVideo() && (!mediaData.isZoe()) && (!mediaData.isCloud()))) {
				textureMapLQ.remove(currentIndex);
				Log.i(TAG, "[removeCurrentVideoFailTexture] index =" + currentIndex);
			}
		}
	}
	
	private void clearRetryVideoTimerAndCounter() {
		// -1 marks the timer as cleared, which isTimerForRetryDecodeVideoStop treats as stopped.
		mTimerForRetryFailVideo = -1;
    	mRetryCountForFailVideo = 0;
	}

	// the retry is over when the timer is cleared or retried more than 3 times
	private boolean isTimerForRetryDecodeVideoStop() {
		return mTimerForRetryFailVideo <= -1 || mRetryCountForFailVideo > 3;
	}

    private void setVideoItemIsSent(int key) {
		mRetryDecodeVideoArray.put(key, true);
		Log.d(TAG, "[setVideoItemIsSent] key = " + key);
	}
	
	private boolean getVideoItemIsSent(int key) {
		// Keys that were never marked read as false.
		Boolean ret = mRetryDecodeVideoArray.get(key, false);
		return ret.booleanValue();
	}
	
	private void removeVideoItemIsSent(int key) {
		mRetryDecodeVideoArray.delete(key);
		Log.d(TAG, "[removeVideoItemIsSent] key = " + key);
	}
	
	private void clearVideoItemIsSentArray() {
		mRetryDecodeVideoArray.clear();
		Log.d(TAG, "[clearVideoItemIsSentArray]");
	}
	
	private class ImageCallbackListener implements ImageDecoder.ImageDecoderCallbackListener {
		@Override
		public void onLoadComplete(ImageDecoder imageDecoder, int index, int width, int height) {
			// Results that arrive after the preparator is stopped are ignored and decodeItem is
			// left untouched.
			if(!bStop) {
				// The reported size is kept as both the source size and the initial target size
				// before a prefer size is chosen.
				decodeItem.mWidth  = decodeItem.mSourceWidth  = width;
				decodeItem.mHeight = decodeItem.mSourceHeight = height;
				if (decodeItem.mIsScreenQuality) {
	                // The screen dimensions are oriented to match the image, and square images
	                // count as landscape.
	                if (width >= height) {
	                	if (mIsEnableHalfPreferSize) {
	                		imageDecoder.setPreferSize(mScreenLongDimension / 2, mScreenShortDimension / 2);
	                	} else {
	                		imageDecoder.setPreferSize(mScreenLongDimension, mScreenShortDimension);
	                	}
	                } else {
	                	if (mIsEnableHalfPreferSize) {
	                		imageDecoder.setPreferSize(mScreenShortDimension / 2, mScreenLongDimension / 2);
	                	} else {
	                		imageDecoder.setPreferSize(mScreenShortDimension, mScreenLongDimension);
	                	}
	                }
                } else if (decodeItem.targetQuality == 2) {
					// A panorama here needs a short side over 250 and one side more than four
					// times the other, in either orientation.
					boolean isHugeEnoughForPanorama = Math.min(width, height) > 250; // use min dimension
					boolean isLandscapePanoramaFuzzy = width > height && width > height * 4;
					boolean isPortraitPanoramaFuzzy = height > width && height > width * 4;
					boolean isPanoramaFuzzy = isLandscapePanoramaFuzzy || isPortraitPanoramaFuzzy;
					if (isHugeEnoughForPanorama && isPanoramaFuzzy) {
						// do not limit image size by preference screen size + 4K alignment
						float max_texture_size = Sunny.getMaxTextureSize();
						if (Constants.DEBUG) Log.d(TAG, "[FullFilmViewPreparator][onLoadComplete] getMaxTextureSize:" + max_texture_size);
						float max_image_width = 2048;
						float max_image_height = 2048;
						// A max texture size of zero or less falls back to the 2048 limits set
						// above.
						if (max_texture_size > 0) {
							if (max_texture_size > 4096) {
								max_texture_size = 4096;
							}
							max_image_width = max_texture_size;
							max_image_height = max_texture_size;
						}
						// Worked example: 8000x1000 with a max texture size of 8192 (capped to
						// 4096) gives a fit scale of min(4096/8000, 4096/1000) = 0.512 and an area
						// scale of sqrt(2048*2048/8000000) ≈ 0.724, so 0.512 wins and the result
						// is 4096x512.
						float max_scale_to_fit_texture = Math.min(max_image_width / width, max_image_height / height);
						float max_scale_to_limit_area = (float)Math.sqrt(2048.0 * 2048.0 / ((double) height * width));
						float max_scale_to_limit_area_and_texture  = Math.min(max_scale_to_fit_texture, max_scale_to_limit_area);
						// Clamping to at least 1 keeps an extreme aspect ratio from rounding one
						// side down to zero.
						mImageWidth  = (int)Math.min(Math.max(width  * max_scale_to_limit_area_and_texture, 1), max_image_width);
						mImageHeight = (int)Math.min(Math.max(height * max_scale_to_limit_area_and_texture, 1), max_image_height);
					} else { // limit image size to preference screen size
		                // When half prefer size is off, mImageWidth and mImageHeight keep their
		                // earlier values and are passed on unchanged.
		                if (mIsEnableHalfPreferSize) {
		                	if (width >= height) {
		                		mImageWidth = mScreenLongDimension;
		                		mImageHeight = mScreenShortDimension;
		                	} else {
		                		mImageWidth = mScreenShortDimension;
		                		mImageHeight = mScreenLongDimension;
		                	}
		                }
		        	}
					imageDecoder.setPreferSize(mImageWidth, mImageHeight);
				} else {
                    if (decodeItem.targetQuality == 0) {
                        // Only landscape images wider than about 16:9 with a height over 250 get
                        // screen-sized decoding at quality 0; all others use the stored image
                        // size.
                        boolean bIsPanoramic = (width >= height) && 
                                               (height > 250) && 
                                               (width > height * 1.78);
                        if (!bIsPanoramic) {
                            imageDecoder.setPreferSize(mImageWidth, mImageHeight);
                        } else if (mIsEnableHalfPreferSize) {
                            imageDecoder.setPreferSize(mScreenLongDimension / 2, mScreenShortDimension / 2);
                        } else {
                            imageDecoder.setPreferSize(mScreenLongDimension, mScreenShortDimension);
                        }
                    } else {
                        imageDecoder.setPreferSize(mImageWidth, mImageHeight);
                    }
                } 
			}
		}
	}
}
