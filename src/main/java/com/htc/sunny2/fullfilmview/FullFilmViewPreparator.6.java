package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.opensense2.album.sunny.IMediaDataQualityRank;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.ItrCacheEncodeTask;
import com.htc.sunny2.common.MediaDecodeItem;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.VideoDecodeItem;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {

	protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
	protected DecodeItem decodeItem;

	protected Texture failTextureHandle;

	protected TexturePool mTexturePool;
	protected TexturePool mTexturePoolHQ;

	protected boolean bStop;

	protected int mScreenLongDimension = 0;
	protected int mScreenShortDimension = 0;
	protected boolean mEnableQualityOptions = false;
	protected IMediaList mMediaList;

	protected int mImageWidth;
	protected int mImageHeight;
	protected int mScaleType;

	protected boolean isCacheEnabled;
	protected CacheItem cacheItem;
	protected int mTexturesCount;
	protected int mTexturesHQCount;
	protected ItemsAttributes mItemsAttributes;
	protected MediaDecoderManager mMediaDecoderManager;
	protected boolean bStopHQDecodeSincePurge;
	protected long mTaskWaitingTime;

	/**
	 * Queues one decode for the current decodeItem and always returns true. A missing media item
	 * shows the fail texture and resets the item.
	 */
	protected boolean decodeOriginalFile(long limitTime) {
		IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
		if (currentMediaData == null) {
			Log.e(GetName(), "MediaItem is null");
			setFailTextureToCache(true);
			decodeItem.reset();
		} else {

			currentMediaData.getDisplayImageFilePath();
			boolean isVideo = currentMediaData.isVideo();
			boolean isDrm = currentMediaData.isDrm();
			boolean isCloud = currentMediaData.isCloud();
			currentMediaData.getMediaMimeType();
			decodeItem.mIsScreenQuality = false;
			int colorDepth = 16;
			boolean isZOE = currentMediaData.isZoe();
			decodeItem.mIsZoe = isZOE;
			decodeItem.mIsVideo = isVideo;
			decodeItem.mIsCloud = isCloud;

			mScaleType = 1;
			int decodeFlag = 8706;
			mImageWidth = mScreenLongDimension;
			mImageHeight = mScreenShortDimension;

			// Quality 0 with quality options decodes at 256x256 in 16-bit. Without them, and for
			// quality 1, the screen size is used in 32-bit. Quality 2 decodes at 2048x2048 in
			// 32-bit.
			if (decodeItem.targetQuality == 0) {

				if (mEnableDecodeLQFromExif) {
					decodeFlag |= 0x1010;
				}

				if (mEnableQualityOptions) {
					mImageWidth = 256;
					mImageHeight = 256;

				} else {
					decodeItem.mIsScreenQuality = true;
					colorDepth = 32;
				}

			} else if (decodeItem.targetQuality == 1) {
				decodeItem.mIsScreenQuality = true;
				colorDepth = 32;

			} else if (decodeItem.targetQuality == 2) {
				mImageWidth = 2048;
				mImageHeight = 2048;
				colorDepth = 32;

				// Below full HD, HQ textures are purged before the 2048 decode, and the stop flag
				// is set so HQ decoding stays off after the purge.
				if (!LayoutConstants.isFULLHDOrHigher(mContext)) {
					bStopHQDecodeSincePurge = true;
					purgeTextureMapHQ(decodeItem.contentIndex);
				}
			}

			boolean isOnlineMedia = currentMediaData instanceof IMediaDataQualityRank;
			// Only plain local video goes to the media decoder thread. Zoe, online and cloud
			// items, including cloud videos, use the iteration decode task.
			if (isVideo && !isZOE && !isOnlineMedia && !isCloud) {
				setupCurrentTaskToMediaDecodeThread(currentMediaData);

			} else {

				decodeItem.contentIdentifier = currentMediaData.getDisplayImageIdentifier();

				/* Add decode task to thread */
				int type = -1; // default fallback image cache enum

				if (decodeItem.targetQuality == 0) {
					type = 11;
				} else if (decodeItem.targetQuality == 1) {
					type = 12;
				}

				// Any earlier temp item is released before the reference is replaced, so only one
				// is held at a time.
				if (tempItem != null) {
					tempItem.release();
					tempItem = null;
				}

				tempItem = new CacheItem(CacheItem.IOTYPE.PUSH, type, currentMediaData.getDisplayImageFilePath(),
						currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex, null);
				tempItem.mimeType = currentMediaData.getMediaMimeType();
				tempItem.mIsNeedGetDRMContentStream = isDrm;

				tempItem.mMediaItem = currentMediaData;
				tempItem.mUri = currentMediaData.getDisplayImageUri();
				tempItem.mSourceType = currentMediaData.getDecoderType();

				tempItem.mTargetQuality = decodeItem.targetQuality;
				tempItem.mTargetHeight = mImageHeight;
				tempItem.mTargetWidth = mImageWidth;
				tempItem.mIdentifier = decodeItem.contentIdentifier;

				if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
					tempItem.mFlag = mSpecificHQCacheFlag;
				}
				tempItem.mIsVideo = decodeItem.mIsVideo;
				tempItem.mIsZoe = decodeItem.mIsZoe;
				tempItem.mIsCloud = decodeItem.mIsCloud;

				IterationDecodeTask task = new IterationDecodeTask();

				if(currentMediaData.isCloud()) {
					task.setImageDownloadMgr(mImageDownloadMgr);
				}
				
				task.setTaskIndex(decodeItem.contentIndex);
				task.setCallbackListener(this.mCallbackListener);
				task.setCacheItem(tempItem);
				task.setColorDepth(colorDepth);
				task.setImageDecoderCallbackListener(mImageCallbackListener, decodeItem.contentIndex);
				task.setDecodeFlag(decodeFlag);

				// Set Redirect zoe data
				if (isVideo && isZOE && decodeItem.contentIndex == mRedirectDataIndex
						&& decodeItem.contentIdentifier != null && decodeItem.contentIdentifier.equals(mRedirectDataIdentifier)) {
					task.setZoeIndex(mRedirectZoeIndex);

				} else if (isVideo && isZOE && mIsSceneLocalPhotoZoeFrames) {
					// Appending the index gives each frame of one zoe its own cache identity, e.g.
					// identifier "x" at index 3 becomes "x3". tempItem.mIdentifier was already set
					// above, so it must be set again here.
					decodeItem.contentIdentifier = currentMediaData.getDisplayImageIdentifier() + decodeItem.contentIndex;
					tempItem.mIdentifier = decodeItem.contentIdentifier;
					task.setZoeIndex(decodeItem.contentIndex);
				}

				if (mIterationTaskThread != null && task != null) {
					mTask = task;
					mIterationTaskThread.addTask(mTask);
				}
			}
		}

		return true;
	}

	/**
	 * Only quality 0 is supported here, and only video produces a decode item. Any other input
	 * shows the fail texture without notifying. Every path ends with decodeItem reset.
	 */
	protected void setupCurrentTaskToMediaDecodeThread(IMediaDataGallery mediaItem) {
		if (decodeItem.targetQuality == 0) {
			MediaDecodeItem item = null;

			int type = 4097;
			if (mediaItem.isVideo()) {
				type = 8193;
			}

			switch (type) {
				case 8193:
					item = new VideoDecodeItem(CacheItem.IOTYPE.PULL, 11, mediaItem.getDisplayImageFilePath(),
							mediaItem.getDateModified(), (int) mediaItem.getSize(), decodeItem.contentIndex);
					((VideoDecodeItem) item).setContext(mContext);
					((VideoDecodeItem) item).setIsDrm(mediaItem.isDrm());
					break;

				default:
					break;
			}

			boolean bFail = false;
			if (item == null) {
				Log.w(GetName(), "setupCurrentTaskToMediaDecodeThread: MediaDecodeItem is null");
				setFailTextureToCache(false);
				decodeItem.reset();
				return;
			}

			int sourceType = mediaItem.getDecoderType();
			item.mSourceType = sourceType;
			if (sourceType == 1) // 1: file descriptor, 3: uri string, otherwise file path
			{
				if (mediaItem.getDisplayImageParcelFileDescriptor() != null) {
					item.mParcelFileDescriptor = mediaItem.getDisplayImageParcelFileDescriptor();
				} else {
					bFail = true;
					Log.e(GetName(), "setupCurrentTaskToMediaDecodeThread: AssetFileDescriptor is null");
				}
			} else if (sourceType == 3) {
				String uri = mediaItem.getDisplayImageUri();
				if (uri == null || uri.trim().length() == 0) {
					bFail = true;
					Log.e(GetName(), "setupCurrentTaskToMediaDecodeThread: Uri is null");
				} else {
					item.mUri = uri;
				}
			} else {
				// An empty or blank path fails without a log line.
				String filepath = mediaItem.getDisplayImageFilePath();
				if (filepath == null || filepath.trim().length() == 0) {
					bFail = true;
				}
			}

			item.mimeType = mediaItem.getMediaMimeType();
			item.mTargetWidth = mScreenLongDimension;
			item.mTargetHeight = mScreenShortDimension;
			item.mIdentifier = decodeItem.contentIdentifier;

			// On success the item is marked as decoded off-line and as sent. The fail texture is
			// set without a notice until the decoder delivers.
			if (!bFail) {
				if (decodeItem.targetQuality == 0) {
					mMediaDecoderManager.addTask(item);
				}

				mItemsAttributes.setOffLineDecode(item.mPosition, true);
				setFailTextureToCache(false);
				setVideoItemIsSent(item.mPosition);
			} else {
				// DRM failures are not reported as decode failures.
				boolean bNotifyFail = true;
				if (mediaItem != null) {
					if (mediaItem.isDrm()) {
						bNotifyFail = false;
					}
				}
				setFailTextureToCache(bNotifyFail);
			}

		} else {
			Log.d(GetName(), "setupCurrentTaskToMediaDecodeThread - Not supported Quality");
			setFailTextureToCache(false);
		}

		decodeItem.reset();
	}

	/**
	 * Returns false only when stopped. Time expiry, a missing task and pending work all return
	 * true so the caller keeps polling.
	 */
	protected boolean decodeIterator(long limitTime) {
		if (isTimeExpired(limitTime)) {
			return true;
		} else if (bStop) {
			return false;
		} else if (mTask == null) {
			Log.e(GetName(), "[decodeIterator] IteratorTask is null");
			return true;
		}

		// During a double-tap zoom, quality 2 results are left in the task and picked up on a
		// later poll.
		if (mIsDoubleTapZooming && decodeItem.targetQuality == 2) {
			return true;

		} else if (!mTask.isTaskFinished()) {

			if (IterationTask.TaskStatus.CANCEL == mTask.getTaskStatus()) {
				mTaskWaitingTime = 0;
				mTask.release();

				// A cancelled texture goes back to the pool for its quality. If the pool is full
				// or absent it is released and the live-texture count drops, keeping the count
				// equal to textures still alive. The fail texture is shared and never pooled or
				// released.
				if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
					if (decodeItem.targetQuality == 0) {
						if (mTexturePool != null) {
							if (!mTexturePool.put(decodeItem.textureHandle)) {
								Log.e(GetName(), "setTexture NG - mTexturePool is full");
								decodeItem.textureHandle.release();

								mTexturesCount--;
							}

						} else {
							decodeItem.textureHandle.release();
							mTexturesCount--;
						}

					} else if (decodeItem.targetQuality == 1) {
						if (mTexturePoolHQ != null) {
							if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
								Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
								decodeItem.textureHandle.release();

								mTexturesHQCount--;
							}

						} else {
							decodeItem.textureHandle.release();
							mTexturesHQCount--;
						}
					}

					decodeItem.textureHandle = null;
				}

				decodeItem.reset();

			} else {
				// Watchdog for a stalled worker. The first unfinished poll stamps the time, and a
				// wait over 2000 ms resumes the thread and restarts the timer. With no thread the
				// stamp is kept, so every later poll past the limit logs again.
				if (mTaskWaitingTime == 0) {
					mTaskWaitingTime = SystemClock.elapsedRealtime();
				} else {
					if (SystemClock.elapsedRealtime() > mTaskWaitingTime + 2000) {
						Log.e(TAG, "Task waiting time over time limit, request resume thread");
						if (mIterationTaskThread != null) {
							mIterationTaskThread.resumeThread();
							mTaskWaitingTime = 0;
						}
					}
				}
			}

			return true;

		} else {
			// Clears the watchdog so the next task starts with a fresh wait.
			mTaskWaitingTime = 0;
		}

		boolean bNativeMemory = false;
		// Tasks built by decodeOriginalFile always take the native path: their base flag 8706 is
		// 0x2202, so bit 0x2000 is always set. A finished cache-encode task is not an
		// IterationDecodeTask, so it is read as the Java bitmap path.
		if (mTask instanceof IterationDecodeTask && (((IterationDecodeTask) mTask).getDecodeFlag() & 0x2000) != 0) {
			bNativeMemory = true;
		}
		mTask.release();

		Bitmap bmp = null;
		int nativebmpHandler = 0;

		if (bNativeMemory) {
			nativebmpHandler = tempItem.getNativeBitmapHandleWithoutNew();

		} else {
			bmp = tempItem.mCacheBmp;
		}

		if (bNativeMemory) {
			if (nativebmpHandler != 0) {
				setTexture(nativebmpHandler);

				// Quality 2 results and the redirect index are shown but never cached. The Java
				// bitmap path below applies only the quality 2 exclusion.
				if (isCacheEnabled && decodeItem.targetQuality != 2 && decodeItem.contentIndex != mRedirectDataIndex) {
					if (mMediaList != null) {
						IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

						if (currentMediaData != null) {
							if (decodeItem.targetQuality == 0) {
								cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 11, currentMediaData.getDisplayImageFilePath(),
										currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex);

								// The new cache item and the temp item swap their native bitmaps,
								// so the decoded pixels go to the cache without a second decode.
								ImageLib.sInstance().swapNativeBitmap(cacheItem.getNativeBitmapHandle(), tempItem.getNativeBitmapHandle());
							} else {
								cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 12, currentMediaData.getDisplayImageFilePath(),
										currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex);

								ImageLib.sInstance().swapNativeBitmap(cacheItem.getNativeBitmapHandle(), tempItem.getNativeBitmapHandle());
							}

							if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
								cacheItem.mFlag = mSpecificHQCacheFlag;
							}
							cacheItem.mOrientation = currentMediaData.getDegreesRotated();

							int sourceType = 1;
							// non-DRM items use cache source type 17 when quality options are enabled
							if (!currentMediaData.isDrm() && mEnableQualityOptions) {
								sourceType = 17;
							}

							ItrCacheEncodeTask task = new ItrCacheEncodeTask();
							task.setTaskIndex(decodeItem.contentIndex);
							task.setCacheItem(cacheItem);
							task.setCacheSourceType(sourceType);
							task.setIteratorCacheManager(mIteratorCacheManager);

							if (mIterationTaskThread != null && task != null) {
								mTask = task;
								mIterationTaskThread.addTask(mTask);
							}
						} else {
							Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] Save cache failed, MediaItem is null");
							tempItem.release();
							decodeItem.reset();
						}

					} else {
						Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] Save cache failed, MediaList is null");
						tempItem.release();
						decodeItem.reset();
					}
				} else {
					tempItem.release();
					decodeItem.reset();

					if (Constants.DEBUG) {
						Log.i(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] No save cache or not EQ or RedirectItem, decode end");
					}
				}

			} else {
				// A zero native handle counts as a failed decode. For DRM items the failure is
				// shown but not reported.
				boolean bNotifyFail = true;
				IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
				if (currentMediaData != null) {
					if (currentMediaData.isDrm()) {
						bNotifyFail = false;
					}
				}
				setFailTextureToCache(bNotifyFail);
				decodeItem.reset();
			}

		} else {
			if (bmp != null) {
				setTexture(bmp);

			} else {
				boolean bNotifyFail = true;
				IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
				if (currentMediaData != null) {
					if (currentMediaData.isDrm()) {
						bNotifyFail = false;
					}
				}
				setFailTextureToCache(bNotifyFail);
				decodeItem.reset();
				return true;
			}

			// If the media list or item is missing, the texture is already set but the result is
			// neither cached nor reset here.
			if (isCacheEnabled && decodeItem.targetQuality != 2) {
				if (mMediaList != null) {
					IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

					if (currentMediaData != null) {
						if (decodeItem.targetQuality == 0) {
							cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 11, currentMediaData.getDisplayImageFilePath(),
									currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex, bmp);
						} else {
							cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 12,
									currentMediaData.getDisplayImageFilePath(), currentMediaData.getDateModified(), (int) currentMediaData.getSize(),
									decodeItem.contentIndex, bmp);
						}

						if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
							cacheItem.mFlag = mSpecificHQCacheFlag;
						}
						cacheItem.mOrientation = currentMediaData.getDegreesRotated();
						cacheItem.mIdentifier = decodeItem.contentIdentifier;

						int sourceType = 1;
						// non-DRM items use cache source type 17 when quality options are enabled
						if (!currentMediaData.isDrm() && mEnableQualityOptions) {
							sourceType = 17;
						}

						ItrCacheEncodeTask task = new ItrCacheEncodeTask();
						task.setTaskIndex(decodeItem.contentIndex);
						task.setCacheItem(cacheItem);
						task.setCacheSourceType(sourceType);
						task.setIteratorCacheManager(mIteratorCacheManager);

						if (mIterationTaskThread != null && task != null) {
							mTask = task;
							mIterationTaskThread.addTask(mTask);
						}
					} else {
						Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator]mediaItem is null");
					}
				} else {
					Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator]mediaItem is null");
				}
			} else {
				decodeItem.reset();
				// Recycled only when the bitmap is not being cached. When caching, it is passed to
				// the cache item and must stay valid.
				bmp.recycle();
			}
		}

		return true;
	}

	/**
	 * decodeItem.textureHandle must be non-null here. A source size of -1 by -1 means unknown and
	 * falls back to the bitmap's own size.
	 */
	protected void setTexture(Bitmap bmp) {
		if (bmp == null) {
			Log.e(GetName(), "bmp is null");
			setNullTexture();
		} else {
			Texture texture = decodeItem.textureHandle;

			Sunny.Texture_SetupByAndroidBitmapAndRealize(texture.getHandler(), bmp);
			texture.setWidth(bmp.getWidth());
			texture.setHeight(bmp.getHeight());

			int mSourceWidth = decodeItem.mSourceWidth;
			int mSourceHeight = decodeItem.mSourceHeight;

			if (mSourceWidth == -1 && mSourceHeight == -1) {
				mSourceWidth = bmp.getWidth();
				mSourceHeight = bmp.getHeight();
			}
			postSetTexture(texture, mSourceWidth, mSourceHeight);
		}
	}

	/**
	 * Only quality 0 and 1 textures are returned to a pool. A quality 2 handle is dropped without
	 * release. The update listener is always told, with a null result.
	 */
	private void setNullTexture() {
		if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
			if (decodeItem.targetQuality == 0) {
				if (mTexturePool != null) {
					if (!mTexturePool.put(decodeItem.textureHandle)) {
						Log.e(GetName(), "setTexture NG - mTexturePool is full");
						decodeItem.textureHandle.release();

						mTexturesCount--;
					}

				} else {
					decodeItem.textureHandle.release();
					mTexturesCount--;
				}

			} else if (decodeItem.targetQuality == 1) {
				if (mTexturePoolHQ != null) {
					if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
						Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
						decodeItem.textureHandle.release();

						mTexturesHQCount--;
					}

				} else {
					decodeItem.textureHandle.release();
					mTexturesHQCount--;
				}
			}

			decodeItem.textureHandle = null;
		}

		boolean bNotifyFail = true;
		IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

		if (currentMediaData != null) {
			if (currentMediaData.isDrm()) {
				bNotifyFail = false;
			}
		}

		if (bNotifyFail) {
			updateDecodeStatus(decodeItem.contentIndex, -1);
		}

		if (mUpdateListener != null) {
			mUpdateListener.onReady(0, decodeItem.contentIndex, null);
		}
	}

	private boolean mIsDoubleTapZooming;
	private int mRedirectDataIndex;
	private String mRedirectDataIdentifier;
	private int mRedirectZoeIndex;
	private IterationTaskThread mIterationTaskThread;
	private IterationTask mTask;
	private CallbackListener mCallbackListener;
	protected Context mContext;
	private IteratorCacheManager mIteratorCacheManager;
	protected int mSpecificHQCacheFlag;
	private IImageDownloadManager mImageDownloadMgr;
	private ImageCallbackListener mImageCallbackListener;
	private CacheItem tempItem;
	private boolean mEnableDecodeLQFromExif;
	protected boolean mIsSceneLocalPhotoZoeFrames;
}
