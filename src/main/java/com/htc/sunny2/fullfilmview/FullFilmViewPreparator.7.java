package com.htc.sunny2.fullfilmview;

import android.os.Bundle;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.album.imagelib.ImageLib;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

/**
 * Preparator for the full film view. It keeps decoded textures in a normal-quality map and, when
 * quality options are on, an HQ map. It also holds one extreme-quality texture and one animated
 * GIF texture, each matched by display identifier.
 */
public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {

	protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
    protected boolean bInitial = false;
    protected IMediaList mMediaList;
    protected TextureMap mTextureMap;
    protected TextureMap mTextureMapHQ; // HQ
    protected DecodeItem decodeItem;
    protected Texture failTextureHandle;
    protected Texture extremeTextureHandle; // Extreme quality
    protected int extremeQualityDecodedItemIndex;
    protected String extremeQualityDecodedItemID;
    protected int extremeQualityToDecodeItemIndex;
    protected TexturePool mTexturePool;
    protected TexturePool mTexturePoolHQ; // HQ
    protected boolean isCacheEnabled;
    protected CacheItem cacheItem;
    protected boolean bMediaListExist=false;

    protected int mTexturesCount;
    protected int mTexturesHQCount; // HQ 
    protected Texture mAnimationGifTextureHandle; // Animation Gif support
    protected String mAnimationGifDecodedItemID; // Animation Gif support

	protected MediaDecoderManager mMediaDecoderManager;
	protected int mDirection;

    protected int mBeginIndex = 0;
    protected int mEndIndex = 0;
    protected int mTopIndex = 0;
    protected int mBottomIndex = 0;
    protected int mOffLineTop = 0;
    protected int mOffLineBottom = 0;
    private IterationTaskThread mIterationTaskThread;
    private IterationTask mTask;

    protected boolean mEnableQualityOptions = false;//HQ
    protected int mHQTextureCount = 3;
    protected int mTopIndexHQ = 0;
    protected int mBottomIndexHQ = 0;

    protected SunnyContext mSunnyContext;
    protected int mTextureMaxCount;
    private boolean mRaisePriorityOnce = false;
    private IteratorCacheManager mIteratorCacheManager;

	/**
	 * Stores decodeItem's finished texture by targetQuality: 0 goes to mTextureMap, 1 to
	 * mTextureMapHQ, 2 to the extreme slot. It then marks the index decoded (status 1) and
	 * notifies the listener.
	 */
	private void postSetTexture(Texture pTexture, int nWidth, int nHeight) {
		pTexture.setSourceWidth(nWidth);
		pTexture.setSourceHeight(nHeight);
		pTexture.setIdentifier(decodeItem.contentIdentifier);
		Texture oriTextureHandle = null;

		int previousDecodedItemIndex = -1;
		
		if (mTextureMap != null && decodeItem.targetQuality == 0){	
			oriTextureHandle = mTextureMap.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) {
                mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else if (oriTextureHandle == decodeItem.textureHandle) {
                mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
			} else {
				if (mTexturePool != null) {
					// A different texture already sits at this index. It goes back to the pool, or
					// is released when the pool refuses it.
					Texture removeTexture = mTextureMap.remove(decodeItem.contentIndex);
					if (removeTexture != null) {
						if (!mTexturePool.put(removeTexture)) {
							Log.e(GetName(), "setTexture NG - mTexturePool is full");
							removeTexture.release();
							mTexturesCount--;
						}
					}

					mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
				}
			}
        } else if (mTextureMapHQ != null && decodeItem.targetQuality == 1) { // HQ
            oriTextureHandle = mTextureMapHQ.get(decodeItem.contentIndex);
            if (oriTextureHandle == null) {
                mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else if (oriTextureHandle == decodeItem.textureHandle) {
                mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else {
                if (mTexturePoolHQ != null) {
                    Texture removeTexture = mTextureMapHQ.remove(decodeItem.contentIndex);
                    if (removeTexture != null) {
                        if (!mTexturePoolHQ.put(removeTexture)) {
                            Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
                            removeTexture.release();
                            mTexturesCount--;
                        }
                    }
                    mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
                }
            }
        } else if (decodeItem.targetQuality == 2) {
            // Keep the previous extreme index so it can be reset to status 0 and redrawn once the
            // new item takes the slot.
            previousDecodedItemIndex = extremeQualityDecodedItemIndex;
            extremeQualityDecodedItemIndex = decodeItem.contentIndex;
            extremeQualityDecodedItemID = decodeItem.contentIdentifier;

            // The pending extreme request is now satisfied.
            extremeQualityToDecodeItemIndex = -1;

            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][FullFilmViewPreparator][setTexture]EQ, extremeQualityDecodedItemIndex = " + extremeQualityDecodedItemIndex);
            }

            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][FullFilmViewPreparator][setTexture]width = " + nWidth + ", height = " + nHeight);
            }
		}else if (decodeItem.targetQuality == 0){
			Log.e(GetName(), "Add decodeItem to mTextureMap is Error");
			decodeItem.textureHandle.release();
            mTexturesCount--;
        }else if(decodeItem.targetQuality == 1){
        	Log.e(GetName(), "Add decodeItem to mTextureMapHQ is Error");
        	decodeItem.textureHandle.release();
            mTexturesHQCount--;
        }
		updateDecodeStatus(decodeItem.contentIndex,1);

        if (decodeItem.targetQuality == 2 && previousDecodedItemIndex != -1) {
            updateDecodeStatus(previousDecodedItemIndex, 0);
        }

        if (mUpdateListener != null) {
            mUpdateListener.onReady(0, decodeItem.contentIndex, null);
            if (decodeItem.targetQuality == 2 && previousDecodedItemIndex != -1) {
                // If the same index was decoded again, the onReady above covers it. Otherwise the
                // old index is expired and readied so it redraws from its lower-quality texture.
                if (previousDecodedItemIndex != decodeItem.contentIndex) {
                    mUpdateListener.onExpired(0, previousDecodedItemIndex, null);
                    mUpdateListener.onReady(0, previousDecodedItemIndex, null);
                }
            }
        }
		// The map or slot now owns the texture. Clearing it keeps setFailTextureToCache from
		// pooling or releasing it later.
		decodeItem.textureHandle = null;
	}

	/**
	 * A native handle of 0 means the decode produced no bitmap and is handled by setNullTexture.
	 */
	protected void setTexture(int nativeBitmapHandle) {
		if (0 != nativeBitmapHandle) {
			Texture textureHandle = decodeItem.textureHandle;
			Sunny.Texture_SetupByNativeBitmapAndRealize(textureHandle.getHandler(), nativeBitmapHandle);

			int width = ImageLib.sInstance().getNativeBitmapWidth(nativeBitmapHandle);
			int height = ImageLib.sInstance().getNativeBitmapHeight(nativeBitmapHandle);
			textureHandle.setWidth(width);
			textureHandle.setHeight(height);

            // fall back to the bitmap size when the source size is unknown
            int sourceWidth = decodeItem.mSourceWidth;
            int sourceHeight = decodeItem.mSourceHeight;
            // Only when both are -1. A single known dimension is passed through as is.
            if( sourceWidth == -1 && sourceHeight == -1) {
                sourceWidth = width;
                sourceHeight = height;
            }

			postSetTexture(textureHandle, sourceWidth, sourceHeight);
		} else {
			Log.e(GetName(), "nativeBitmapHandle is 0");
			setNullTexture();
		}
	}

	/**
	 * Records a failed decode. The shared failTextureHandle is put only where no texture exists
	 * yet, so a good texture is never overwritten. Status -1 and onFailed are raised only when
	 * bReleaseTexture is true.
	 */
	protected void setFailTextureToCache(boolean bReleaseTexture) {
        if ((true == bReleaseTexture) && (mUpdateListener != null)) {
            removeTextureCache(decodeItem.contentIndex);
        }

        if (decodeItem.targetQuality == 0 && mTextureMap != null) {
			Texture oriTextureHandle = mTextureMap.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) {
                if (bReleaseTexture) {
                    updateDecodeStatus(decodeItem.contentIndex,-1);
                    if (mUpdateListener != null) {
                        mUpdateListener.onFailed(0, decodeItem.contentIndex, null);
                    }
                }
				mTextureMap.put(decodeItem.contentIndex, failTextureHandle, "TextureForFail");
            }
        }
        
        if (decodeItem.targetQuality == 1 && mTextureMapHQ != null){
			Texture oriTextureHandle = mTextureMapHQ.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) { 
                if (bReleaseTexture) {
                    updateDecodeStatus(decodeItem.contentIndex,-1);
                    if (mUpdateListener != null) {
                        mUpdateListener.onFailed(0, decodeItem.contentIndex, null);
                    }
                }
				mTextureMapHQ.put(decodeItem.contentIndex, failTextureHandle, "TextureForFail");
            }
        }

        // The unused decode texture goes back to its pool, or is released when the pool is full.
        // The shared fail texture is never pooled or released here. For extreme quality there is
        // no pool, so only the pending request is cleared.
        if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
            if (mTexturePool != null && decodeItem.targetQuality == 0) {
				if (!mTexturePool.put(decodeItem.textureHandle)) {
                	decodeItem.textureHandle.release();
                    mTexturesCount--;
				}
            } else if (mTexturePoolHQ != null && decodeItem.targetQuality == 1) {
                if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
                    decodeItem.textureHandle.release();
                    mTexturesCount--;
                }
            } else {
            	if(decodeItem.targetQuality == 0){
                	decodeItem.textureHandle.release();
                    mTexturesCount--;
            	} else if(decodeItem.targetQuality == 1){
            		decodeItem.textureHandle.release();
            		mTexturesHQCount--;
            	} else {
            		extremeQualityToDecodeItemIndex = -1;
            	}
            }
			decodeItem.textureHandle = null;
        }

        verifyCloudCache();
    }
	
	@Override
	public void setVisibleRange(int client, int beginIndex, int endIndex) {
		Log.d(GetName(), "range i="+client+",f="+beginIndex+",l="+endIndex);
		if (bInitial == false){
			Log.e(GetName(), "Not initialize");
            return;
		}
		if(beginIndex > endIndex || beginIndex < 0 || endIndex<0){
			Log.e(GetName(), "Visible range setting error. beginIndex = " + beginIndex + ", endIndex = " + endIndex);
			return;
		}
		
		int oldBeginIndex = mBeginIndex;

		mBeginIndex = beginIndex;
		mEndIndex = endIndex;

		// Counted before the clamp to the list size below.
		int visibleCount = mEndIndex - mBeginIndex + 1;
		if(visibleCount < 0){
			Log.e(GetName(), "visible range is 0");
			return;
		}

		if(mMediaList != null){
			int totalCount = mMediaList.getCount();
			// With an empty list both indices become -1.
			if(mBeginIndex > totalCount - 1){
				Log.w(GetName(), "beginIndex bigger than content list count, old index = " + mBeginIndex);
				mBeginIndex = totalCount - 1;
			}
			if(mEndIndex > totalCount -1){
				Log.w(GetName(), "endIndex bigger than content list count, old index = " + mEndIndex);
				mEndIndex = totalCount - 1;
			}
            
            IMediaData mediaItem = (IMediaData)mMediaList.getItem(mEndIndex);
            if (mMediaDecoderManager != null && mRaisePriorityOnce == true) {
                 if (mediaItem != null && mediaItem.isVideo()) {
                     mMediaDecoderManager.raisePriorityOnce();
                 }
            }

            // The one-shot flag is consumed on every call, whether or not priority was raised.
            mRaisePriorityOnce = false;

            // Overwritten below whenever the visible count fits within mTextureMaxCount.
            if (mTextureMaxCount > totalCount) { // item number smaller than target cnt
                mTopIndex = 0;
                mBottomIndex = totalCount - 1;
            }
			
			// Negative when more items are visible than there are textures. The window then
			// collapses to 0..0.
			int handleTargetCount = mTextureMaxCount - visibleCount;
			if(handleTargetCount >= 0){
				mTopIndex = mBeginIndex - handleTargetCount / 2;
				if (mTopIndex < 0) {
					mTopIndex = 0;
				} else if (mTopIndex > totalCount - 1) {
					mTopIndex = totalCount - mTextureMaxCount + 1;
				}

				mBottomIndex = mTopIndex + mTextureMaxCount - 1;
				if (mBottomIndex > totalCount - 1) {
					mBottomIndex = totalCount - 1;
					mTopIndex = mBottomIndex - mTextureMaxCount + 1;
				}
			}else{
				mBottomIndex = 0;
				mTopIndex = 0;
				Log.e(GetName(), "top = bottom = 0");
			}

			if(mEnableQualityOptions){// HQ
				if (mHQTextureCount > totalCount) { // item number smaller than target cnt
	                mTopIndexHQ = 0;
	                mBottomIndexHQ = totalCount - 1;
	            }

				// Same window logic for HQ, by default with 3 textures. Visible 10..10 gives top 9
				// and bottom 11.
				int handleTargetCountHQ = mHQTextureCount - visibleCount;
				if(handleTargetCountHQ >= 0){
					mTopIndexHQ = mBeginIndex - handleTargetCountHQ / 2;
					if (mTopIndexHQ < 0) {
						mTopIndexHQ = 0;
					} else if (mTopIndexHQ > totalCount - 1) {
						mTopIndexHQ = totalCount - mHQTextureCount + 1;
					}

					mBottomIndexHQ = mTopIndexHQ + mHQTextureCount - 1;
					if (mBottomIndexHQ > totalCount - 1) {
						mBottomIndexHQ = totalCount - 1;
						mTopIndexHQ = mBottomIndexHQ - mHQTextureCount + 1;
					}
				}else{
					mBottomIndexHQ = 0;
					mTopIndexHQ = 0;
					Log.e(GetName(), "top = bottom = 0");
				}
			}
            if(null != mIteratorCacheManager){
                mIteratorCacheManager.setVisibleRange(mBeginIndex, mEndIndex);
            }

            // decode window: visible range extended by 6 items, clamped to the texture range
            if (mMediaDecoderManager != null) {
                // Visible 20..22 inside a texture window of 15..30 gives a decode range of 15..28.
                mOffLineTop = mBeginIndex - 6;
               if (mOffLineTop < mTopIndex) {
                    mOffLineTop = mTopIndex;
                }
                mOffLineBottom = mEndIndex + 6;
                if (mOffLineBottom > mBottomIndex) {
                    mOffLineBottom = mBottomIndex;
                }
                mMediaDecoderManager.setVisibleRange(mOffLineTop, mOffLineBottom);
            }

            {
                // Failed videos are retried only when the first visible index has moved.
                if (oldBeginIndex != mBeginIndex) {
                    retryCurrentFailVideo();
                }
            }

            startPreDownload();
		}else{
			Log.e(GetName(), "mMediaList is null, contentCount is 0");
		}
	}

	@Override
	public void setDecodeDirection(int nDirection){
		if(mDirection != nDirection)
		{
			mDirection = nDirection;
		}
	}

	protected boolean bIsFullScreenViewInSpeedyFu = false;
    public void setFullScreenViewSpeedyFuFlag(boolean isSpeedyFu) {
        bIsFullScreenViewInSpeedyFu = isSpeedyFu;
    }

	/**
	 * Quality comes from the "QUALITY" key, defaulting to 0. The fail texture is returned as null,
	 * so callers treat it as missing.
	 */
	public Texture get(int client, int index, Bundle pref){	
        int extremeQuality = 0;
        if ( pref != null ) {
            extremeQuality = pref.getInt("QUALITY", 0);
        }

        Texture p = queryTexture(index, extremeQuality);
        if (p == failTextureHandle) {
            p = null;
        }
        return p;
	}
	
	/**
	 * Quality 5 is the animated GIF, 2 is extreme, 1 is HQ and 0 is normal. GIF and extreme
	 * textures are returned only when the item's display identifier matches the decoded one.
	 * Without quality options the normal map is used for any quality.
	 */
	protected Texture queryTexture(int index, int quality) {
		Texture result = null;
		if (bInitial == false || bMediaListExist == false) {
			Log.e(GetName(),"Preparator not initialize or no MediaList");
			return result;
		}
        
        if(mEnableQualityOptions){
            if ( quality == 5){// Animation Gif support
                String displayItemId = getDisplayImageId(index);
                if (displayItemId != null && displayItemId.equals(mAnimationGifDecodedItemID)) {
                    if (mAnimationGifTextureHandle != null) {
                        if(mAnimationGifTextureHandle.getHandler() !=0){
                            if (Constants.DEBUG) {
                                Log.d(TAG, "[queryTexture]Animation Gif,index = " + index +",id=" + displayItemId);
                            }
                            result = mAnimationGifTextureHandle;
                        }
                    }   
                }
            }else if(quality == 2){
                String displayItemId = getDisplayImageId(index);
                if (null != displayItemId && displayItemId.equals(extremeQualityDecodedItemID)) {
                    result = extremeTextureHandle;
                }
            }else if(quality == 1 && mTextureMapHQ != null){
                result = mTextureMapHQ.get(index);
			}else if (quality == 0 && mTextureMap != null) {
				result = mTextureMap.get(index);
			}
        }else{
            if(mTextureMap != null)
			    result = mTextureMap.get(index);
        }
        return result;
	}


    /**
     * -1 clears both the pending and the decoded extreme index. Any other index is accepted only
     * for a non-video item, or for a video where isZoe or isCloud is true. Returns false when
     * rejected or when there is no list.
     */
    public boolean setExtremeQualityItemIndex(int index) {
        synchronized (this) {
            if (index == -1) {
                extremeQualityToDecodeItemIndex = index;
                extremeQualityDecodedItemIndex = index;
                extremeQualityDecodedItemID = null;
                return true;
            }else if (mMediaList != null){
                IMediaData mediaItem = (IMediaData)mMediaList.getItem(index);
                if(mediaItem != null && (!mediaItem.isVideo() ||
                                         (mediaItem.isVideo() && (mediaItem.isZoe() || mediaItem.isCloud())))) {
                    
                    extremeQualityToDecodeItemIndex = index;

                    if (Constants.DEBUG) {
                        Log.d(TAG, "[HtcAlbum][FullFilmViewPreparator][setExtremeQualityItemIndex]extremeQualityToDecodeItemIndex = " + extremeQualityToDecodeItemIndex);
                    }
                    
                    return true;
                }
            }
        }
        
        return false;
    }

	/**
	 * Releases every normal texture in the map's valid range except currentIdx and the shared fail
	 * texture, firing onExpired for each.
	 */
	public void purgeTextureMap(int currentIdx) {
		
        if (mTextureMap != null) {
			StringBuffer bStr = new StringBuffer(200);
            bStr.append("[HtcAlbum][FullFilmViewPreparator][purgeTextureMap]current idx=").append(currentIdx);
			bStr.append(", mTextureMap remove idx=");
            
			int totalCount = mTextureMap.getContentListItemsCount();
			int minValidIndex = mTextureMap.getMinValidIndex();
			int maxValidIndex = mTextureMap.getMaxValidIndex();
			// Clamp the map's valid range to the content list bounds.
			if (minValidIndex < 0) minValidIndex = 0;
			if (maxValidIndex >= totalCount) maxValidIndex = totalCount - 1;
            
			for (int i = minValidIndex; i <= maxValidIndex; i++) {
                if (currentIdx != i) {
                    Texture t = mTextureMap.get(i);
					if (t != null && t!= failTextureHandle) {
                        mTextureMap.remove(i);
                        t.release();
                        mTexturesCount--;

                        if(mUpdateListener != null) {
                            mUpdateListener.onExpired(0, i, null);
                        }

						bStr.append(i).append(",");
                    }
                }
			}
		}
	}

	// HQ
	public void purgeTextureMapHQ(int currentIdx) {
		
        // Same as purgeTextureMap for the HQ map. onReady also fires so each index redraws from
        // its normal texture.
        if (mTextureMapHQ != null) {
			StringBuffer bStr = new StringBuffer(200);
            bStr.append("[HtcAlbum][FullFilmViewPreparator][purgeTextureMapHQ]current idx=").append(currentIdx);
			bStr.append(", mTextureMapHQ remove idx=");
            
			int totalCount = mTextureMapHQ.getContentListItemsCount();
			int minValidIndex = mTextureMapHQ.getMinValidIndex();
			int maxValidIndex = mTextureMapHQ.getMaxValidIndex();
			if (minValidIndex < 0) minValidIndex = 0;
			if (maxValidIndex >= totalCount) maxValidIndex = totalCount - 1;
            
			for (int i = minValidIndex; i <= maxValidIndex; i++) {
                if (currentIdx != i) {
                    Texture t = mTextureMapHQ.get(i);
					if (t != null && t!= failTextureHandle) {
                        mTextureMapHQ.remove(i);
                        t.release();
                        mTexturesHQCount--;

                        if(mUpdateListener != null) {
                            mUpdateListener.onExpired(0, i, null);
                            mUpdateListener.onReady(0, i, null);
                        }

						bStr.append(i).append(",");
                    }
                }
			}
		}
	}

    /**
     * Cancels an in-flight extreme decode and frees its cache item. It then replaces the extreme
     * texture and clears the extreme index, expiring and readying the old index.
     */
    public void purgeTextureEQ() {
        if (decodeItem != null && decodeItem.contentIndex != -1 && decodeItem.targetQuality == 2) {
            if (mIterationTaskThread != null && mTask != null) {
                mIterationTaskThread.cancelTask(mTask);
            }
            
            if (isCacheEnabled && cacheItem != null) {
                cacheItem.release();
                cacheItem = null;
            }
            decodeItem.reset();
        }

        if (extremeTextureHandle != null) {
            extremeTextureHandle.release();
        }
        // A fresh empty texture, so extremeTextureHandle is never null after this.
        extremeTextureHandle = Texture.createTexture(mSunnyContext);

        // Read before setExtremeQualityItemIndex(-1) resets it.
        int originalIndex = extremeQualityDecodedItemIndex;
        setExtremeQualityItemIndex(-1);
        if(mUpdateListener != null && -1 != originalIndex) {
            mUpdateListener.onExpired(0, originalIndex, null);
            mUpdateListener.onReady(0, originalIndex, null);
        } else {
            Log.w(TAG, "[HtcAlbum][FullFilmViewPreparator][purgeTextureEQ]mUpdateListener = " + mUpdateListener +
                ", extremeQualityDecodedItemIndex = " + extremeQualityDecodedItemIndex
            );
        }
    }

    /**
     * Null when there is no list or no item at index.
     */
    private String getDisplayImageId(int index){
        String displayItemId = null;
        IMediaData mediaItem = null;
        if (mMediaList != null) {
            mediaItem = (IMediaData) mMediaList.getItem(index);
            if (mediaItem != null) {
                displayItemId = mediaItem.getDisplayImageIdentifier();
            }
        }
        return displayItemId;
    }
}
