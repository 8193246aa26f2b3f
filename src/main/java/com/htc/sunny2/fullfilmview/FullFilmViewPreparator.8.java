package com.htc.sunny2.fullfilmview;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps textures for the items around the visible range. It holds an LQ map, an HQ map when
 * quality options are on, and one extreme-quality (EQ) texture. Texture counts go down by one for
 * each texture released, and the shared fail texture is never released or counted.
 */
public class FullFilmViewPreparator extends Preparator implements
		IterationTaskThread.PostReleaseListener

{
	protected final static String TAG = FullFilmViewPreparator.class
			.getSimpleName();

	protected int					mBeginIndex								= 0;			// visible range mBeginIndex
	protected int					mEndIndex								= 0;			// visible range mEndIndex
	protected int					mTopIndex								= 0;			// top of the textures range
	protected int					mBottomIndex							= 0;			// bottom of the textures range
	protected boolean				mEnableQualityOptions					= false;
	protected int					mHQTextureCount							= 3;
	protected int					mTopIndexHQ								= 0;
	protected int					mBottomIndexHQ							= 0;
	protected int					mTextureMaxCount;				// max number of textures to decode
	protected int					mTextureMaxCount_backup;		// backup max number of textures to decode
	protected IMediaList			mMediaList;					// bind to medialist
	protected TextureMap			mTextureMap;					// mapping between medialist index and texture
	protected TextureMap			mTextureMapHQ;
	protected DecodeItem			decodeItem;
	protected Texture				failTextureHandle;				// fail texture
	protected Texture				extremeTextureHandle;
	protected int						extremeQualityDecodedItemIndex;
	protected String				extremeQualityDecodedItemID;
	protected int					extremeQualityToDecodeItemIndex;
	protected TexturePool			mTexturePool;
	protected TexturePool			mTexturePoolHQ;

	protected boolean isCacheEnabled;
	protected CacheItem cacheItem;

	/**
	 * whether medialist exists. if not, refresh() binds the preparator to the
	 * given medialist.
	 */
	protected boolean				bMediaListExist;
	protected int					mTexturesCount;					// total available textures
	protected int					mTexturesHQCount;

	protected ItemsAttributes	mItemsAttributes;
	protected ItemsAttributes	mItemsAttributesHQ;

	protected ConcurrentLinkedQueue<CacheItem>		mTasks;

	protected Texture				mAnimationGifTextureHandle;
	protected String					mAnimationGifDecodedItemID;

	protected MediaDecoderManager mMediaDecoderManager;

	private int						mRedirectDataIndex;
	private String					mRedirectDataIdentifier;
	private Texture				mRedirectDataTextureHQ;
	
	private IterationTaskThread mIterationTaskThread;
	
	protected SunnyContext mSunnyContext;
	private IteratorCacheManager mIteratorCacheManager;
	private CloudDispatcher mCloudDispatcher;
	
	private boolean mIsPaused;
	private final Object LOCK_PAUSE;
	
	private boolean mEnableDecodeLQFromExif;
	
	protected boolean mIsSceneLocalPhotoZoeFrames;
	
	/**
	 * The handle is replaced with a fresh empty texture, not null, so it stays non-null. Clearing
	 * the ID means no item matches the old decode.
	 */
	public void purgeTextureAnimationGif() {

		if (Constants.DEBUG)
			Log.d(TAG, "[purgeTextureAnimationGif]id =" + mAnimationGifDecodedItemID + ",textuer=" + mAnimationGifTextureHandle);

		if (mAnimationGifTextureHandle != null)
			mAnimationGifTextureHandle.release();

		mAnimationGifTextureHandle = Texture.createTexture(mSunnyContext);	
		mAnimationGifDecodedItemID = null;

	}

	public void resetFailTexture(int currentIndex, int targetIndex) {
		boolean resetFailLQ = false;
		boolean resetFailHQ = false;
		boolean resetFailEQ = false;
		
		if (null != mTextureMap) {
			Texture textureLQHandle = mTextureMap.get(targetIndex);
			// Identity check against the shared fail texture. Removing the entry lets the index be
			// decoded again without releasing the shared texture.
			if (textureLQHandle == failTextureHandle) {
				mTextureMap.remove(targetIndex);
				resetFailLQ = true;
			}
		}
		
		if (null != mTextureMapHQ) {
			Texture textureHQHandle = mTextureMapHQ.get(targetIndex);
			if (textureHQHandle == failTextureHandle) {
				mTextureMapHQ.remove(targetIndex);
				resetFailHQ = true;
			}
		}
		
		// EQ is re-queued only for the current item, and only when no EQ decode is already pending
		// (-1).
		if (currentIndex == targetIndex && -1 == extremeQualityToDecodeItemIndex) {
			setExtremeQualityItemIndex(targetIndex);
			resetFailEQ = true;
		}
		
		if (Constants.DEBUG && (resetFailLQ || resetFailHQ || resetFailEQ)) {
			Log.d2(TAG, "[resetFailTexture] ", targetIndex, ", LQ: ", resetFailLQ, ", HQ: ", resetFailHQ, ", EQ: ", resetFailEQ);
		}
	}

	@Override
	public List<Texture> refresh(int mediaListIdx, IMediaList medialist,
			int priority, boolean isAutoReleaseTexture)

	{
		// Plain refresh means no redirect, no recover, redirect index -1, and keeping the visible
		// range.
		return refresh(mediaListIdx, medialist, priority, isAutoReleaseTexture, false, false, -1, null);
	}

	public List<Texture> refresh(int mediaListIdx, IMediaList medialist,	
			int priority, boolean isAutoReleaseTexture, boolean isRedirect, 
			boolean isRecover, int redirectDataIndex, String redirectDataIdentifier) {
		return refresh(mediaListIdx, medialist, priority, isAutoReleaseTexture, 
				isRedirect, isRecover, redirectDataIndex, redirectDataIdentifier, -1);
	}
	
	/**
	 * Maps the items around the visible range in the texturemap.
	 */
	public List<Texture> refresh(int mediaListIdx, IMediaList medialist, 
			int priority, boolean isAutoReleaseTexture, boolean isRedirect, 
			boolean isRecover, int redirectDataIndex, String redirectDataIdentifier, int refreshIndex) {
		
		// Bind to a medialist firstly
		
		if (mMediaList == null || medialist == null || bMediaListExist == false) {
			Log.e(TAG, "refresh() - null mediaList " + (mMediaList != null) + " "
					+ (medialist != null) + " " + bMediaListExist);
		}

		// The list is bound only while bMediaListExist is false; a bound preparator is not rebound
		// here.
		if (medialist != null && !bMediaListExist) {
			bind(0, medialist, 0);
		}

		int itemCounts;

		// Nothing exists in the new medialist
		if (medialist != null && medialist.getCount() == 0) {
			Log.w(TAG, "refresh() - new media list count is 0");
			return null;
		}

		/**
		 * Release the previous visible item whose texture is decoded and not fail.
		 */
		
		if (null == decodeItem) 
			Log.w(GetName(), "decodeItem is null");
		else if (decodeItem.contentIndex != -1) {
			// let's remove all tasks
			if (mIterationTaskThread != null) {
				// Pending tasks are cancelled before the last decode item's texture goes back to a
				// pool.
				mIterationTaskThread.cancelAllTask();
			}

			// A pool that is missing or full makes the texture be released and uncounted.
			// targetQuality 0 returns it to the LQ pool and 1 to the HQ pool.
			if ( decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle	) {
				if (mEnableQualityOptions) {
					if (decodeItem.targetQuality == 0) {
						// To mTexturePool
						if (mTexturePool == null || ! mTexturePool.put( decodeItem.textureHandle ) ) {
							Log.w(GetName(), "refresh NG - EnableQualityOptions, mTexturePool is null or full, null? " + (mTexturePool == null) );
							decodeItem.textureHandle.release();
							mTexturesCount--;
						}
					}
	
					if (decodeItem.targetQuality == 1) {
						if (mTexturePoolHQ == null || !mTexturePoolHQ.put( decodeItem.textureHandle)) {
							Log.w(GetName(), "refresh NG - EnableQualityOptions, mTexturePoolHQ is null or full, null? " + (mTexturePoolHQ == null) );
							decodeItem.textureHandle.release();
							mTexturesHQCount--;
						}
					}
				} else {
					// To texture pool
					if (mTexturePool == null || ! mTexturePool.put( decodeItem.textureHandle) ) {
						Log.w(GetName(), "refresh NG - mTexturePool is null or full, null? " + (mTexturePool == null) );
						decodeItem.textureHandle.release();
						mTexturesCount--;
					}
				}
			}
			decodeItem.reset();
		}

		if (mMediaDecoderManager != null) {
			mMediaDecoderManager.remvoeAllTask();
			clearVideoItemIsSentArray();
		}

		if (mIteratorCacheManager != null)
			mIteratorCacheManager.freeInvisibleRange();
		
		if (!mTasks.isEmpty()) {
			mTasks.clear();
		}

		if (null != cacheItem) {
			cacheItem.release();
			cacheItem = null ;
		}
		
		// -1 keeps the current visible range; any other value is passed as both ends of the range.
		if (refreshIndex != -1)
			setVisibleRange(0, refreshIndex, refreshIndex);

		int intervalCount = mEndIndex - mBeginIndex + 1;

		// dimension is 0
		if (intervalCount < 0) {
			Log.e(GetName(), "visible range is 0");
			return null;
		}

		// medialist is null
		if (medialist == null) {
			Log.w(GetName(), "[]FullFilmViewPreparator][refresh]medialist is null");
			return null;
		}

		itemCounts = medialist.getCount();

		// The media list is non-null and non-empty here, so clamping to itemCounts - 1 keeps both
		// ends at 0 or above.
		if (mBeginIndex > itemCounts - 1)
			mBeginIndex = itemCounts - 1;

		if (mEndIndex > itemCounts - 1)
			mEndIndex = itemCounts - 1;

		// textures count is more than medialist count
		if (mTextureMaxCount > itemCounts) {
			mTopIndex = 0;
			mBottomIndex = itemCounts - 1;
		}

		// Centres the texture window on the visible range. Example: max 7, begin = end = 10, 20
		// items gives difference 6, top 7, bottom 13. With 12 items, bottom clamps to 11 and top
		// becomes 5.
		int difference = mTextureMaxCount - intervalCount;

		if (difference >= 0) {
			// textures are in the middle
			mTopIndex = mBeginIndex - difference / 2;

			if (mTopIndex < 0)
				mTopIndex = 0;
			else if (mTopIndex > itemCounts - 1)
				mTopIndex = itemCounts - mTextureMaxCount + 1;

			mBottomIndex = mTopIndex + mTextureMaxCount - 1;

			if (mBottomIndex > itemCounts - 1) {
				mBottomIndex = itemCounts - 1;
				mTopIndex = mBottomIndex - mTextureMaxCount + 1;
			}
		} else {
			// If the visible range is wider than the texture window, the window collapses to item
			// 0.
			mTopIndex = mBottomIndex = 0;
			Log.e(GetName(), "top = bottom = 0");
		}

		if (mEnableQualityOptions) {

			if (mHQTextureCount > itemCounts) {
				mTopIndexHQ = 0;
				mBottomIndexHQ = itemCounts - 1;
			}

			// Same centring for the HQ window. Example: 3 HQ textures with begin = end = 5 gives
			// top 4, bottom 6.
			if (mHQTextureCount - intervalCount >= 0) {
				mTopIndexHQ = mBeginIndex - (mHQTextureCount - intervalCount)
						/ 2;

				if (mTopIndexHQ < 0)
					mTopIndexHQ = 0;
				else if (mTopIndexHQ > itemCounts - 1)
					mTopIndexHQ = itemCounts - mHQTextureCount + 1;

				mBottomIndexHQ = mTopIndexHQ + mHQTextureCount - 1;

				if (mBottomIndexHQ > itemCounts - 1) {
					mBottomIndexHQ = itemCounts - 1;
					mTopIndexHQ = mBottomIndexHQ - mHQTextureCount + 1;
				}
			} else {
				mTopIndexHQ = mBottomIndexHQ = 0;
				Log.e(GetName(), "top = bottom = 0");
			}
		}

		// save the redirect data
		if (isRedirect) {
			mRedirectDataIdentifier = redirectDataIdentifier;
			mRedirectDataIndex = redirectDataIndex;
			if (Constants.DEBUG)
				Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRedirect, " +
						"set mRedirectDataIdentifier = "+mRedirectDataIdentifier+", mRedirectDataIndex = "+mRedirectDataIndex);
		}
		
		/**
		 * Create the media list mapping
		 */
		TextureMap oldMap = mTextureMap;
		int count = 0;
		mTextureMap = new TextureMap(itemCounts);

		// Uses IMediaData identifiers to map to the textures

		if (oldMap != null) {
			Texture texture;
			int size = oldMap.size();

			// put the old textures into the new textureMap
			for (int i = mTopIndex; i <= mBottomIndex; i++) {

				IMediaData mediaData = (IMediaData) medialist.getItem(i);

				if (null == mediaData) {
					Log.e(GetName(), "refresh NG - null media data");
					continue;
				}

				String uri = mediaData.getDisplayImageIdentifier();

				// Zoe frames of one scene folder may share the same display identifier,
				// so the index is appended to keep them apart
				if (mediaData.isVideo() && mediaData.isZoe() && mIsSceneLocalPhotoZoeFrames)
					uri = uri + i;
				
				texture = oldMap.remove(uri);

				if (texture != null) {
					mTextureMap.put(i, texture, uri);
					count++;
				}
			}

			size = oldMap.getContentListItemsCount();

			// Dispose unused textures
			for (int i = 0; i < size; i++) {
				texture = oldMap.get(i);

				if (texture != null && texture != failTextureHandle) {
					texture.release();
					if (mUpdateListener != null) {
						mUpdateListener.onExpired(0, i, null);
						mUpdateListener.onReady(0, i, null);
					}

					mTexturesCount--;
				}
			}
		}

		if (mEnableQualityOptions) {
			TextureMap oldMapHQ = mTextureMapHQ;
			mTextureMapHQ = new TextureMap(itemCounts);
			count = 0;

			// Uses IMediaData identifiers to map to the textures

			if (oldMapHQ != null) {
				Texture texture;
				
				// The redirect item's HQ texture is taken out before the window loop so the
				// disposal loop cannot release it. It is held outside any map, so it is not
				// counted until it is restored below.
				if (isRedirect && mRedirectDataIdentifier != null) {
					texture = oldMapHQ.remove(mRedirectDataIdentifier);
					if (texture != null) {
						mRedirectDataTextureHQ = texture;
						if (Constants.DEBUG)
							Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRedirect, found texture for mRedirectDataIdentifier = "
									+mRedirectDataIdentifier+", texture = "+texture);
						mTexturesHQCount--;
					}
				}

				int size = oldMapHQ.size();
				
				// put the old textures into the new textureMap
				for (int i = mTopIndex; i <= mBottomIndex; i++) 
				{
					IMediaData mediaData = (IMediaData) medialist.getItem(i);

					if (null == mediaData) {
						Log.e(GetName(), "refresh NG - null media data");
						continue;
					}
					// Redirect, might have the same data index from different source,
					// so make sure clean the floating old data
					if (isRecover && i == mRedirectDataIndex) {
						texture = oldMapHQ.remove(mRedirectDataIdentifier);
						if (texture != null) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRecover, releasing "+i+"th texture = "+texture+" in oldMapHQ.");
							texture.release();
							mTexturesHQCount--;
							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}
						}
					}
					
					String uri = mediaData.getDisplayImageIdentifier();
					
					// Zoe frames of one scene folder may share the same display identifier,
					// so the index is appended to keep them apart
					if (mediaData.isVideo() && mediaData.isZoe() && mIsSceneLocalPhotoZoeFrames)
						uri = uri + i;

					texture = oldMapHQ.remove(uri);

					if (texture != null) {
						// A texture found at the redirect index is released rather than kept. The
						// slot is refilled from mRedirectDataTextureHQ on recover.
						if (i == mRedirectDataIndex) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]is mRedirectDataIndex, releasing "+i+"th texture = "+texture+" in oldMapHQ.");
							texture.release();
							mTexturesHQCount--;
							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}
						} else {
							mTextureMapHQ.put(i, texture, uri);
							count++;
						}
					}
					else {
						// The held texture is restored only if the item now at the redirect index
						// has the same identifier. The redirect state is then cleared, so it is
						// restored at most once.
						if (isRecover && i == mRedirectDataIndex && 
								mediaData.getDisplayImageIdentifier().equals(mRedirectDataIdentifier)) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRecover, mRedirectDataIdentifier = "+mRedirectDataIdentifier
										+", mRedirectDataIndex = "+mRedirectDataIndex+", mRedirectDataTextureHQ = "+mRedirectDataTextureHQ);
							mTextureMapHQ.put(mRedirectDataIndex, mRedirectDataTextureHQ, mediaData.getDisplayImageIdentifier());
							mTexturesHQCount++;
							count++;

							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}

							mRedirectDataIndex = -1;
							mRedirectDataTextureHQ = null;
							mRedirectDataIdentifier = null;
						}
					}
				}
				
				size = oldMapHQ.getContentListItemsCount();

				// Dispose unused textures
				for (int i = 0; i < size; i++) {
					texture = oldMapHQ.get(i);

					if (texture != null && texture != failTextureHandle) {
						if (Constants.DEBUG)
							Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]releasing "+i+"th texture = "+texture+" in oldMapHQ.");
						
						texture.release();
						if (mUpdateListener != null) {
							mUpdateListener.onExpired(0, i, null);
							mUpdateListener.onReady(0, i, null);
						}

						mTexturesHQCount--;
					}
				}
			}

			// to clear the EQ before create new one
			int indexToNotify = -1;

			// The EQ texture stays if the item at mBeginIndex still has the decoded identifier;
			// only its index is updated. Otherwise it is released, replaced with an empty texture
			// and marked dirty with index -1.
			if (-1 != extremeQualityDecodedItemIndex) {

				IMediaData mediaData = (IMediaData) medialist
						.getItem(mBeginIndex);
				if (null == mediaData) {
					Log.w(TAG,
							"[HtcAlbum][FullFilmViewPreparator][refresh]null mediaData on = "
									+ mBeginIndex);

				} else {

					String extremeQualityItemID = mediaData.getDisplayImageIdentifier();

					// if the extreme quality item is changed,then purge the texture
					if (extremeQualityItemID != null && extremeQualityItemID.equals(extremeQualityDecodedItemID)) {
						if (extremeQualityDecodedItemIndex != mBeginIndex) {
							if (Constants.DEBUG)
								Log.d(TAG,
										"[HtcAlbum][FullFilmViewPreparator][refresh]"
												+ "EQ decoded index update from "
												+ extremeQualityDecodedItemIndex
												+ " to " + mBeginIndex);
							extremeQualityDecodedItemIndex = mBeginIndex;
						}
					} else {

						if (Constants.DEBUG) {
							Log.d(TAG,
									"[HtcAlbum][FullFilmViewPreparator][refresh]"
											+ "releasing EQ on "
											+ extremeQualityDecodedItemIndex
											+ ", current item id = "
											+ extremeQualityItemID
											+ ", decoded item id = "
											+ extremeQualityDecodedItemID);
						}
						
						indexToNotify = extremeQualityDecodedItemIndex;

						// onExpired runs before the release and onReady after the new empty
						// texture exists.
						if (mUpdateListener != null) {
							mUpdateListener.onExpired(0, indexToNotify, null);
						}

						if (extremeTextureHandle != null) {
							extremeTextureHandle.release();
						}

						extremeTextureHandle = Texture.createTexture(mSunnyContext);
						
						// mark the extreme quality item is dirty
						setExtremeQualityItemIndex(-1);

						if (mUpdateListener != null) {
							mUpdateListener.onReady(0, indexToNotify ,null);
						}
					}
				}
			}
		}

		mMediaList = medialist;

		// restore the configured max texture count
		mTextureMaxCount = mTextureMaxCount_backup;

		// no more textures than items
		if (mTextureMaxCount > itemCounts)
			mTextureMaxCount = itemCounts;

		if (mTexturePool != null) {
			// enlarges the texture pool
			if (mTexturePool.getPoolSize() < mTextureMaxCount) {
				TexturePool oldPool = mTexturePool;
				mTexturePool = new TexturePool(mTextureMaxCount);
				Texture newTexture;

				// copy old textures
				while (true) {
					newTexture = oldPool.get();
					if (newTexture == null) {
						break;
					} else {
						mTexturePool.put(newTexture);
					}
				}
			}
		} else {
			Log.w(GetName(), "[refresh] TexturePool is null.");
		}
		// Both attribute sets are resized to the new item count under the same name.
		mItemsAttributes.reset(GetName() + ".ItemsAttributes", itemCounts);
		mItemsAttributesHQ.reset(GetName() + ".ItemsAttributes", itemCounts);

		if (Constants.DEBUG)
			Log.i(GetName(), "refresh-");
		// Every path returns null; textures are reached through the maps and listener callbacks.
		return null;
	}

	@Override
	public void pausePreparator() {
		// Only the flag is set under the lock; the decoder and downloads are paused outside it.
		synchronized (LOCK_PAUSE) {
			mIsPaused = true;
		}

		if (mMediaDecoderManager != null)
			mMediaDecoderManager.requestResumeTask(false);
		pauseDownload();
	}

	@Override
	public void resumePreparator() {
		
		synchronized (LOCK_PAUSE) {
			mIsPaused = false;
		}
		
		if (mMediaDecoderManager != null)
			mMediaDecoderManager.requestResumeTask(true);
		resumeDownload();
	}
	
	private void resumeDownload() {
		startPreDownload();
	}

	/**
	 * The current download is stopped first, then all queued requests are cancelled.
	 */
	private void pauseDownload() {
		if (mCloudDispatcher != null) {
			mCloudDispatcher.stopDownloadRequest();
			mCloudDispatcher.postCancelAllRequest();
		}
	}
	
	// set true to decode the LQ texture from exif
	public void enableDecodeLQFromExif(boolean enabled)
	{
		mEnableDecodeLQFromExif = enabled;
	}
	
	public void setIsSceneLocalPhotoZoeFrames(boolean isSceneLocalPhotoZoeFrames) {
		mIsSceneLocalPhotoZoeFrames = isSceneLocalPhotoZoeFrames;
	}
	
	public void setCacheEnabled(boolean enable)
	{
		isCacheEnabled = enable;
		
	}
}
