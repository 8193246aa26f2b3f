/*
 * Decodes DRM-protected images from source. The DRM status is checked first, and the protected
 * content is read into memory only when that status is 0. The bytes are wrapped in a stream that
 * the parent decoder reads, and they are also handed to the GIF parser, so decodeFromSource has to
 * run before onInitGifParserData for the parser to get any data.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.lib1.GIFImageParser;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.sunny2.frameworks.cache.CacheTask;

import java.io.ByteArrayInputStream;

public class DrmBitmapRetriever extends NoCacheBitmapRetriever {

	private static Object mLocker = new Object();

	/**
	 * Filled by decodeFromSource and read later by onInitGifParserData; null until then.
	 */
	private byte[] mData = null;

	public DrmBitmapRetriever(Context context, CacheTask task) {
		super(context, task);
	}

	@Override
	protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo cacheSetInfo) {
		try {
			final Context context = mRefContext.get();
			if (context == null)
				return null;
			
			Uri contentUri = mTask.mUri;
			DrmManagerHelper drmHelper = new DrmManagerHelper(context, contentUri,
					mTask.mFilePath);
			// The status is read before the helper is released; any value other than 0 returns
			// null without fetching content.
			int drmState = drmHelper.getDrmStatus();
			if (drmHelper != null)
				drmHelper.release();
			boolean isSuccess = 0 == drmState;
			if (!isSuccess)
				return null;
			mTask.mIsDrmStateSuccess = true;
			
			mData = DrmManager.getDrmImageContent(context, contentUri,
					mTask.mFilePath);

			// The parent decodes from this in-memory stream; it is null when no content came back.
			mInputStream = mData != null ? new ByteArrayInputStream(mData) : null;
		} catch (Exception e) {

		}
		if (mInputStream == null) {
			return null;
		}
		return super.decodeFromSource(cacheSetInfo);
	}

	@Override
	protected void onInitGifParserData(GIFImageParser parser) {
		// Errors from setRawData, including running out of memory, are logged and leave the parser
		// without data instead of ending the worker.
		if (parser != null && mData != null) {
			try {
				parser.setRawData(mData);
			} catch (IllegalArgumentException e) {
				Log.w("DrmBitmapRetriever", "[onInitGifParserData] setRawData " + e.getMessage());
			} catch (IllegalStateException e) {
				Log.w("DrmBitmapRetriever", "[onInitGifParserData] setRawData " + e.getMessage());
			} catch (OutOfMemoryError e) {
				Log.w("DrmBitmapRetriever", "[onInitGifParserData] setRawData " + e.getMessage());
			}
		}
	}
}
