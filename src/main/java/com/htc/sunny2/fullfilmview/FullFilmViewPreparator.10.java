package com.htc.sunny2.fullfilmview;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecodeItem;
import com.htc.sunny2.common.MediaDecoderManager;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {
	protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
	
	public interface AnimationGifTextureReadyListener{
		void onAnimationGifTextureReadyIRT(AnimationGifDecodeItem item);
	};
	
	public interface TileTextureReadyListener{
		void onTileTextureReadyIRT(TileDecodeItem item);
	}
	
	public interface DecodeStatusListener{
		public void onDecodeStatusUpdated(int index, int status);
	}
	
	public interface LoadingNotifyListener {
		void onLoadingStatusChange(int status);
	}
	
	protected int mBeginIndex = 0;
	protected int mTopIndex = 0;
	protected int mBottomIndex = 0;
	
	protected ConcurrentLinkedQueue<CacheItem> mTasks;
	protected TexturePool mTexturePool;
	
	protected IMediaList mMediaList;
	private SceneLocalPhotoFullscreen.ILoadingStatusCallback mDownloadStateCallback;
	private IImageDownloadCallback mImageDownloadCallback;
	private IImageDownloadManager mImageDownloadMgr;
	private int mScrollState;
	private boolean mIsPaused;
	protected Texture failTextureHandle;
	
	protected boolean bStop;
	
	private class CloudDispatcher extends HandlerThread {
		private Handler mThreadHandler = null;
		
		public CloudDispatcher(String name, int priority) {
			super(name, priority);
		}
		
		public void initHandler(){
			mThreadHandler = new Handler(getLooper()){
				@Override
				public void handleMessage(Message msg){
					if(!onMessage(msg))
						super.handleMessage(msg);
				}
			};
		}
		
		// 10000: pre-download request, 10001: retry request
		private boolean onMessage(Message msg) {
			// While paused or stopped the message counts as unhandled and goes on to the default
			// Handler, so queued requests are dropped rather than run later.
			if (mIsPaused || bStop)
				return false;
			boolean ret = true;
			switch (msg.what) {
			case 10000:
				preDownloadMedias();
				break;
			case 10001: {
				int index = msg.arg1;
				int quality = msg.arg2;
				String medias_token = (String) msg.obj;
				retryDownloadMedia(index, quality, medias_token);
				break;
			}
			default:
				ret = false;
				break;
			}
			return ret;
		}
		
		public void release() {
			// The handler field is cleared before its messages are removed, so posts racing with
			// release see null and skip instead of queuing onto a quitting looper.
			Handler handler = mThreadHandler;
			mThreadHandler = null;
			if (handler != null) {
				handler.removeMessages(10000);
				handler.removeMessages(10001);
			}
			quit();
		}
		
		public void postDownloadRequest() {
			Handler threadHandler = mThreadHandler;
			// Pre-download requests are coalesced: if one is already queued, a new post adds
			// nothing, since a single pass reads the current indexes anyway.
			if (threadHandler != null && !threadHandler.hasMessages(10000)) {
				threadHandler.sendEmptyMessage(10000);
			}
		}
		
		public void stopDownloadRequest() {
			Handler threadHandler = mThreadHandler;
			if (threadHandler != null) {
				threadHandler.removeMessages(10000);
				threadHandler.removeMessages(10001);
			}
		}
		
		public void postCancelAllRequest() {
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (mgr != null) mgr.cancelAll();
			if (mDownloadStateCallback != null) {
				mDownloadStateCallback.onDownloadCancel(mBeginIndex);
			}
		}
		
		private void retryDownloadMedia(int index, int quality, String medias_token) {
			IMediaList list = mMediaList;
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (list != null && mgr != null && medias_token != null) {
				Object obj = list.getItem(index);
				if (obj != null && obj instanceof GalleryMedia) {
					GalleryMedia media = (GalleryMedia) obj;
					if (!media.isTokenExpired() && !mgr.isDownloading(index)) {
						boolean dps_required = true;
						Uri cache_uri = media.getCacheThumbnailUri();
						Uri thumb_uri = (cache_uri != null) ? cache_uri : media.getThumbnailUri();
						// On a cache hit with no stored cache URI, success is reported straight
						// away without a network download. If a cache URI was already stored,
						// nothing is reported again.
						if (mgr.checkCacheExists(index, thumb_uri)) {
							if (cache_uri == null) {
								if (Constants.DEBUG)
									Log.d2(TAG, "[retryDownloadMedia] cloud cache exist, index: ", index, ", uri: ", thumb_uri);
								IImageDownloadCallback cb = mImageDownloadCallback;
								if (cb != null) cb.onDownloadSuccess(index, medias_token, quality, thumb_uri, null);
							}
							dps_required = false;
						} else {
							// If the media list was replaced while this ran, stop before changing
							// an item that belongs to the old list.
							if (list != mMediaList) return;
							if (Constants.DEBUG)
								Log.d2(TAG, "[retryDownloadMedia] no cloud cache, index: ", index, ", uri: ", thumb_uri);
							media.setCacheThumbnailUri(null);
						}
						if (dps_required) {
							int begin_index = mBeginIndex;
							// The retry window is mBeginIndex plus or minus one, clamped to
							// [mTopIndex, mBottomIndex]. For example, begin 0, top 0 and bottom 10
							// give indexes 0 to 1, so retries for pages that scrolled away are
							// dropped.
							int start_index = ((begin_index - 1) < (mTopIndex)) ? (mTopIndex) : (begin_index - 1);
							int end_index = ((begin_index + 1) > (mBottomIndex)) ? (mBottomIndex) : (begin_index + 1);
							if (start_index <= index && index <= end_index) {
								if (mScrollState == 0
									&& !mIsPaused && !bStop) {
									boolean ret = mImageDownloadMgr.download(index, medias_token, thumb_uri, quality, null);
									if (ret && mDownloadStateCallback != null) {
										mDownloadStateCallback.onDownloadStart(index, medias_token);
									}
								}
							}
						}
					}
				}
			}
		}
		
		private void preDownloadMedias() {
			IMediaList mediaList = mMediaList;
			if (mImageDownloadMgr == null || mediaList == null) return;
			// preload
			int start = mBeginIndex;
			int end = start + 1;
			int startIndex = (start - 1) < (mTopIndex)? (mTopIndex) : (start - 1);
			int endIndex = (start + 1) > (mBottomIndex)? (mBottomIndex) : (start + 1);
			// This walks outward from mBeginIndex, taking the current page first, then one step
			// after, then one step before. With begin 5, top 0 and bottom 9 the order is 5, 6, 4.
			// Scroll state, pause, stop and list identity are checked again before every step, so
			// a scroll or a list swap stops the walk midway.
			while(((start >= startIndex) || (end <= endIndex))
				&& mScrollState == 0 && !mIsPaused && !bStop
				&& mediaList == mMediaList) {
				if (start >= startIndex ) {
					Object obj = mediaList.getItem(start);
					if ( obj!= null && obj instanceof GalleryMedia) {
						requestDownload(start, 0, (GalleryMedia)obj);
					}
				}
				start--;
				
				if (end <= endIndex ) {
					Object obj = mediaList.getItem(end);
					if ( obj!= null && obj instanceof GalleryMedia) {
						requestDownload(end, 0, (GalleryMedia)obj);
					}
				}
				end++;
			}
		}
		
		private boolean requestDownload(int nIndex, int quality, GalleryMedia media) {
			boolean ret = false;
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (mgr == null || media == null || !media.isCloud())
				return ret;
			String medias_token = media.getThumbnailUrl();
			// A null or empty thumbnail URL cannot be used as a download token, so the item is
			// skipped with a warning.
			if (null == medias_token || medias_token.equals("")) {
				Log.w2(TAG, "[requestDownload]: invalid thumb url: ", nIndex);
				return ret;
			}
			
			if (mgr.isDownloading(nIndex))
				return ret;
			
			Texture LQTextureHandle = queryTexture(nIndex, 0);
			Texture HQTextureHandle = queryTexture(nIndex, 1);
			// Returns true when either texture for this index is missing or is the fail texture,
			// even if the cache check then avoids a download. A cache miss clears the stored cache
			// URI so the next lookup falls back to the thumbnail URI.
			if (		(LQTextureHandle == null || LQTextureHandle == failTextureHandle)
					|| (HQTextureHandle == null || HQTextureHandle == failTextureHandle)) {
				ret = true;
				boolean dps_required = true;
				Uri cache_uri = media.getCacheThumbnailUri();
				Uri thumb_uri = (cache_uri != null) ? cache_uri : media.getThumbnailUri();
				if (mgr.checkCacheExists(nIndex, thumb_uri)) {
					if (cache_uri == null) {
						if (Constants.DEBUG)
							Log.d2(TAG, "[requestDownload] cloud cache exist, index: ", nIndex, ", uri: ", thumb_uri);
						IImageDownloadCallback cb = mImageDownloadCallback;
						if (cb != null) cb.onDownloadSuccess(nIndex, medias_token, quality, thumb_uri, null);
					}
					dps_required = false;
				} else {
					media.setCacheThumbnailUri(null);
				}
				if (dps_required) {
					boolean rc = mImageDownloadMgr.download(nIndex, medias_token, thumb_uri, quality, null);
					if (rc && mDownloadStateCallback != null) {
						mDownloadStateCallback.onDownloadStart(nIndex, medias_token);
					}
				}
			}
			return ret;
		}
		
		public void postRetryRequest(int index, int quality, String medias_token) {
			Handler threadHandler = mThreadHandler;
			// A retry without a token is dropped. The token travels in msg.obj, and index and
			// quality travel in arg1 and arg2.
			if (threadHandler != null && medias_token != null) {
				Message msg = Message.obtain();
				msg.what = 10001;
				msg.arg1 = index;
				msg.arg2 = quality;
				msg.obj = medias_token;
				threadHandler.sendMessage(msg);
			}
		}
	}
	
	protected class UpdateMediaListener implements MediaDecoderManager.IMediaUpdateListener{
		@Override
		public void onMediaDecodeEnd(MediaDecodeItem item) {
			// This may be called from a decoder thread, which is why the item goes into the
			// concurrent task queue rather than being handled here.
			mTasks.add(item);
		}
	}
	
	protected class TexturePool {
		private Texture[] mTexturePool = null;
		private int textureCounts = 0;

		public TexturePool(int textureCacheSize) {
			mTexturePool = new Texture[textureCacheSize];
			for(int i=0; i<textureCacheSize; i++)
				mTexturePool[i] = null;
		}

		/**
		 * Takes the first filled slot and empties it. Returns null when the pool is empty.
		 */
		public Texture get(){
			Texture handle = null;
			
			for(int i=0; i<mTexturePool.length ; i++)
			{
				if (mTexturePool[i] != null)
				{
					handle = mTexturePool[i];
					mTexturePool[i] = null;
					textureCounts --;
					break;
				}
			}
			return handle;
		}

		/**
		 * Fills the first empty slot. Returns false when every slot is taken, and the caller then
		 * still owns the texture.
		 */
		public boolean put(Texture txHandle){
			for(int i=0; i<mTexturePool.length ; i++)
			{
				if (mTexturePool[i] == null)
				{
					mTexturePool[i] = txHandle;
					textureCounts ++;
					return true;
				}
			 }
			return false;
		}

		public int getPoolSize() {
			return mTexturePool.length;
		}
	}
	
	protected static class ItemsAttributes {

		private class ItemAttributes {
			public boolean textureDirty = false;
			public boolean offLineDecode = false;
			public boolean fileCacheNotSaved = false;
		}

		private String name = "FullFilmViewPreparator.ItemsAttributes";

		private int itemsCount = 0;

		private ItemAttributes[] itemsAttributes = null;

		public ItemsAttributes() {
		}

		/**
		 * Drops all earlier attributes. Entries are created lazily on the first set, so an unset
		 * index reads as false.
		 */
		public void reset(String debugName, int count) {
			clear();

			name = debugName;
			itemsCount = count;
			itemsAttributes = new ItemAttributes[itemsCount];
		}

		public void clear() {
			if (itemsAttributes != null) {
				for (int i = 0; i < itemsCount; ++i) {
					itemsAttributes[i] = null;
				}
			}
			itemsAttributes = null;
			itemsCount = 0;
		}
		
		public void setOffLineDecode(int index , boolean value)
		{
			// An out-of-range index, including any index before reset has been called, is logged
			// and ignored.
			if (index < 0 || index >= itemsCount) { 
				Log.e(name, "setOffLineDecode NG - error index " + index + "/" + itemsCount);
				return;
			}
			
			if (itemsAttributes[index] == null)
			{
				itemsAttributes[index] = new ItemAttributes();
			}
			itemsAttributes[index].offLineDecode = value; 
		}
		
		public boolean isOffLineDecode(int index)
		{
			if ((index < 0) || (index >= itemsCount))
			{
				Log.e(name, "isOffLineDecode NG - error index " + index + "/" + itemsCount);
				return false ;
			}
			
			if (itemsAttributes[index] != null)
				return itemsAttributes[index].offLineDecode ; 
			else
				return false; 
		}
		
	}
	
}
