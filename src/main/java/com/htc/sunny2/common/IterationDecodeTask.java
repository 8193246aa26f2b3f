/*
 * Decodes one cache item's image into a bitmap step by step, driven by the base task lifecycle.
 * onSetup picks a source from the item's source type (a local or downloaded cloud file, an
 * InputStream or a ParcelFileDescriptor) and starts the shared ImageDecoder. onIterate advances
 * the decoder until it reports it is done. onEnd moves a successful result into the item, either
 * as a Bitmap or into the item's native bitmap handle when flag 0x2000 is set. Zoe videos are
 * decoded from a cover image first and fall back to the photo stored inside the video file. Flags,
 * color depth and Zoe index are read when decoding starts, and release resets them so the task can
 * be reused.
 */
package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.album.modules.download.IImageDownloadManager;

import java.io.InputStream;

public class IterationDecodeTask extends IterationTaskGallery {

	/**
	 * A single decoder is kept for the task's whole life; release() frees its current work but
	 * keeps the instance for reuse.
	 */
	private ImageDecoder mImageDecoder = new ImageDecoder();
	private int mDecodeFlags = 0;
	/**
	 * -1 is the default; it is passed unchanged to every decoder load call and restored by
	 * release().
	 */
	private int mColorDepth = -1;
	/**
	 * Set in onSetup and read only by the debug timing log in onEnd.
	 */
	private long mStartTime = 0;
	private ImageDecoder.ImageDecoderCallbackListener mListener = null;
	private int mItemIndex4ImageDecoderCallbackListener = -1;

	/**
	 * -1 means decode the photo at the cover index reported by ZoeInfoRetriever.
	 */
	private int mZoeIndex = -1;
	/**
	 * True only while the current decode reads the separate cover image file; onIterate uses it to
	 * decide whether a fallback decode is allowed.
	 */
	private boolean mIsDecodeByCoverImage = false;

	public IterationDecodeTask() {
		mID = 0;
	}

	@Override
	public boolean onIterate() {
		boolean iterating = false;
		if (mCacheItem == null) {
			Log.e("IterationDecodeTask", "[IterationDecodeTask][onIterate] CacheItem is null");
		} else {
			iterating = mImageDecoder.iterate(200L);
			// When a cover-image decode finishes without success, decoding restarts from the video
			// file and true keeps the loop running. doDecodeZoePhoto(..., false) clears
			// mIsDecodeByCoverImage, so this fallback happens at most once per setup.
			if (!iterating && true == mIsDecodeByCoverImage && !mImageDecoder.succeeded() &&
				mCacheItem.mIsVideo && mCacheItem.mIsZoe) {
				if (DEBUG) Log.d("IterationDecodeTask", "[onIterate] Decode by Zoe cover image failed. Decode by video.");
				iterating = true;
				doDecodeZoePhoto(mCacheItem.mFilePath, false);
			}
		}
		
		return iterating;
	}

	@Override
	public void onSetup() {
		if (mCacheItem == null) {
			Log.e("IterationDecodeTask", "[IterationDecodeTask][onSetup] CacheItem is null");
		} else {
			mStartTime = SystemClock.elapsedRealtime();
			switch (mCacheItem.mSourceType) {
				// decode from a file path
				case 0:
				case 5:
				case 6: {
					String filePath = mCacheItem.mFilePath;
					String mimeType = mCacheItem.mimeType;
		
					// A null or whitespace-only path leaves the decoder unstarted.
					if (filePath == null || filePath.trim().length() == 0) {
						Log.w("IterationDecodeTask", "[IterationDecodeTask][onSetup] FilePath is empty");
						break;
					}

					// Zoe videos try the cover image first; their own file is not decoded directly
					// here.
					if (mCacheItem.mIsVideo && mCacheItem.mIsZoe) {
						doDecodeZoePhoto(filePath, true);
					} else {
						if (mCacheItem.mIsCloud) {
							// For cloud items the local path comes from the download manager,
							// keyed by the item's position and the cached thumbnail URI (or the
							// thumbnail URI when no cached one exists); the item's own file path
							// is discarded.
							Uri cloudCacheUri = mCacheItem.mMediaItem.getCacheThumbnailUri();
							if (cloudCacheUri == null) {
								cloudCacheUri = mCacheItem.mMediaItem.getThumbnailUri();
							}
							filePath = null;
							IImageDownloadManager downloadMgr = mDownloadMgr;
							if (downloadMgr != null) {
								filePath = downloadMgr.getFilePath(mCacheItem.getPosition(), cloudCacheUri);
							}
		
							// Decoding is skipped when there is no download manager or it has no
							// file for that URI.
							if (filePath == null) {
								Log.w("IterationDecodeTask", "[IterationDecodeTask][onSetup] cloud cache is null");
								break;
							}
						}
						mImageDecoder.loadFromFilePathToBitmap(
								filePath,
								mCacheItem.mBitmapDrawable,
								mimeType,
								mCacheItem.mOrientation,
								mCacheItem.mTargetWidth,
								mCacheItem.mTargetHeight,
								mColorDepth,
								mDecodeFlags);
					}
					} break;
				// decode from an InputStream
				case 2:
				{
					InputStream inputStream = mCacheItem.mInputStream;
					// The DRM stream is fetched once and stored on the item; the flag and
					// mMediaItem are cleared so the fetch is not repeated, which also skips the
					// fallback fetch below.
					if (mCacheItem.mIsNeedGetDRMContentStream) {
						try {
							inputStream = mCacheItem.mInputStream = mCacheItem.mMediaItem.getDisplayImageInputStream();
						} catch (Exception e) {
							Log.w("IterationDecodeTask", "[IterationDecodeTask][decodeWebp]getDisplayImageInputStream fail"+e.getMessage());
						}
						mCacheItem.mIsNeedGetDRMContentStream = false;
						mCacheItem.mMediaItem = null;
					}
					
					// Unlike the DRM branch, a stream fetched here is not stored back on the item.
					if (inputStream == null && mCacheItem.mMediaItem != null) {
						inputStream = mCacheItem.mMediaItem.getDisplayImageInputStream();
					}
					
					if (inputStream != null) {
						mImageDecoder.loadFromInputStreamToBitmap(inputStream, mCacheItem.mBitmapDrawable, 
							mCacheItem.mOrientation,
							mCacheItem.mTargetWidth,
							mCacheItem.mTargetHeight,
							mColorDepth,
							mDecodeFlags);
					} else {
						Log.w("IterationDecodeTask", "[IterationDecodeTask][onSetup] MediaData InputStream is null");
					}
				}
				break;
				// decode from a ParcelFileDescriptor
				case 1:
				case 3:
				{
					ParcelFileDescriptor pfd = mCacheItem.mParcelFileDescriptor;
					// The descriptor is fetched lazily and cached on the item so a later setup
					// reuses it.
					if (pfd == null && mCacheItem.mMediaItem != null) {
						pfd = mCacheItem.mMediaItem.getDisplayImageParcelFileDescriptor();
						mCacheItem.mParcelFileDescriptor = pfd;
					}
					
					String mimeType = mCacheItem.mimeType;
					
					if (pfd != null) {
						mImageDecoder.loadFromParcelFileDescriptorToBitmap(
								pfd,
								mCacheItem.mBitmapDrawable,
								mimeType,
								mCacheItem.mOrientation,
								mCacheItem.mTargetWidth,
								mCacheItem.mTargetHeight,
								mColorDepth,
								mDecodeFlags);
					} else {
						Log.w("IterationDecodeTask", "[IterationDecodeTask][onSetup] ParcelFileDescriptor is null");
					}
					} break;
				default: {
					Log.w("IterationDecodeTask", "[IterationDecodeTask][onSetup] Unknown source type");
					}
				break;
			}
		}
	}

	@Override
	public void onCancel() {
		mImageDecoder.release();
	}

	@Override
	public void onEnd() {

		// On failure the item's bitmap fields are left as they were; only a successful decode
		// updates them.
		if (mImageDecoder.succeeded()) {
			// 0x2000: the result goes into the item's native bitmap handle
			if ((mDecodeFlags & 0x2000) != 0) {
				if (mCacheItem != null) {
					int nativeBitmapHandle = 0;
					// The handle is read and filled while holding the item's lock, so the transfer
					// cannot interleave with other code locking on it. A handle of 0 means there
					// is no target, and the result is dropped.
					synchronized (mCacheItem.getLOCK()) {
						nativeBitmapHandle = mCacheItem.getNativeBitmapHandle();
						if (DEBUG) Log.d("IterationDecodeTask", "[IterationDecodeTask][onEnd] FilePath " + mCacheItem.mFilePath + ", nativeBitmapHandle " + nativeBitmapHandle);
						if (nativeBitmapHandle != 0) {
							mImageDecoder.takeOutNativeBitmapHandle(nativeBitmapHandle);
						}
					}
					mCacheItem.mSourceHeight = mImageDecoder.getFullPhotoHeight();
					mCacheItem.mSourceWidth = mImageDecoder.getFullPhotoWidth();
					mCacheItem.mIsLoadFromExif = mImageDecoder.isLoadFromExif();
				}
			} else {
				Bitmap bmp = mImageDecoder.takeOutBitmap();
				if (mCacheItem != null) {
					if (DEBUG) Log.d("IterationDecodeTask", "[IterationDecodeTask][onEnd] FilePath " + mCacheItem.mFilePath);
					mCacheItem.mCacheBmp = bmp;
					mCacheItem.mSourceHeight = mImageDecoder.getFullPhotoHeight();
					mCacheItem.mSourceWidth = mImageDecoder.getFullPhotoWidth();
					mCacheItem.mIsLoadFromExif = mImageDecoder.isLoadFromExif();
				}
			}
		}

		// Runs on both success and failure, after any result has been taken out of the decoder.
		mImageDecoder.release();

		if (DEBUG) Log.d("IterationDecodeTask", "[IterationDecodeTask][onEnd] Total spent "+(SystemClock.elapsedRealtime() - mStartTime));
	}

	@Override
	public void release() {
		// Every decode setting goes back to its construction default before the base classes
		// detach the cache item.
		mImageDecoder.release();
		mListener = null;
		mItemIndex4ImageDecoderCallbackListener = -1;
		mDecodeFlags = 0;
		mColorDepth = -1;
		mStartTime = 0;
		mZoeIndex = -1;
		mIsDecodeByCoverImage = false;
		super.release();
	}

	public void setDecodeFlag(int decodeFlag) {
		mDecodeFlags = decodeFlag;
	}

	public int getDecodeFlag() {
		return mDecodeFlags;
	}

	public void setColorDepth(int requiredColorDepth) {
		mColorDepth = requiredColorDepth;
	}
	
	public void setImageDecoderCallbackListener(ImageDecoder.ImageDecoderCallbackListener imageDecoderCallbackListener, int index) {
		mListener = imageDecoderCallbackListener;
		mItemIndex4ImageDecoderCallbackListener = index;
		mImageDecoder.setImageDecoderCallbackListener(mListener, mItemIndex4ImageDecoderCallbackListener);
	}

	// Only valid for Zoe video type (CacheItem.mIsVideo && CacheItem.mIsZoe)
	public void setZoeIndex(int index) {
		mZoeIndex = index;
	}

	// Zoe video photo
	private void doDecodeZoePhoto(String filePath, boolean isDecodeFromCoverImage) {
		// A null path starts no decode.
		if (filePath != null) {
			if (DEBUG) Log.d2("IterationDecodeTask", "[doDecodeZoePhoto] Zoe index=",mZoeIndex,", filePath=",filePath, ", isDecodeFromCoverImage=",isDecodeFromCoverImage);

			String path = null;
			int targetPhotoIndex = mZoeIndex;
			// A new retriever is created for each call and released once the decode has been
			// started.
			ZoeInfoRetriever zoeInfoRetriever = new ZoeInfoRetriever();
			zoeInfoRetriever.setDataSource(filePath);

			int coverIndex = zoeInfoRetriever.getCoverIndex();
			if (targetPhotoIndex == -1) {
				targetPhotoIndex = coverIndex;
			}

			// The cover image is used only when allowed and the target is the cover photo; any
			// other index is always read from the video.
			if (true == isDecodeFromCoverImage && targetPhotoIndex == coverIndex) {
				// Decode from cover image
				path = ZoeInfoRetriever.getExistedZoeCoverImagePath(filePath);
				if (DEBUG) Log.d2("IterationDecodeTask", "[doDecodeZoePhoto] Redirect to Zoe cover image, index=",targetPhotoIndex, ", filePath=",path);
			}

			// No path here means the cover was not requested, was not the target, or the lookup
			// returned none.
			if (path == null) {
				// Decode from Zoe video
				try {
					// The decoder is limited to the target photo's byte range inside the video,
					// with a checksum of 0. If the offset does not fit in an int or the index is
					// out of range, the failure is logged and decoding still starts on the video
					// file without an offset being set.
					int decodeOffset = ZoeInfoRetriever.safeLongToInt(zoeInfoRetriever.getBufferOffsetByPhotoIndex(targetPhotoIndex));
					int decodeSize = zoeInfoRetriever.getBufferLengthByPhotoIndex(targetPhotoIndex);
					if (DEBUG) Log.d2("IterationDecodeTask", "[doDecodeZoePhoto] Decode by Zoe video, offset=",decodeOffset,", size=",decodeSize);

					mImageDecoder.setDecodeOffsetSizeCheckSum(decodeOffset, decodeSize, 0);
				} catch (IllegalArgumentException e) {
					Log.w("IterationDecodeTask", "[doDecodeZoePhoto] Long convert to Int failed. "+e.getMessage());
				} catch (IndexOutOfBoundsException e) {
					Log.w("IterationDecodeTask", "[doDecodeZoePhoto] Index out of bounds. "+e.getMessage());
				}
				path = filePath;
				mIsDecodeByCoverImage = false;
			} else {
				mIsDecodeByCoverImage = true;
				if (DEBUG) Log.d("IterationDecodeTask", "[doDecodeZoePhoto] Decode by Zoe cover image path");
			}

			mImageDecoder.loadFromFilePathToBitmap(
					path,
					mCacheItem.mBitmapDrawable,
					mCacheItem.mimeType,
					mCacheItem.mOrientation,
					mCacheItem.mTargetWidth,
					mCacheItem.mTargetHeight,
					mColorDepth,
					mDecodeFlags);

			zoeInfoRetriever.release();
		}
	}
}
