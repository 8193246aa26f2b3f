/*
 * Decodes frames from DRM-protected videos with the file cache switched off for both reading and
 * writing. A status of 0 from the DRM helper allows decoding; the code then registers DRM info for
 * the file, runs the parent video decode, and releases the returned client afterwards.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;

import com.htc.album.drm.DrmManagerHelper;
import com.htc.sunny2.frameworks.cache.CacheTask;

public class DrmVideoBitmapRetriever extends VideoBitmapRetriever {

	public DrmVideoBitmapRetriever(Context context, CacheTask task) {
		super(context, task);

		// Because runTaskInBackground ANDs these with the set's switches, this worker never reads
		// from or writes to the file cache.
		mReadFromCache = false;
		mWriteToCache = false;
	}

	@Override
	protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo cacheSetInfo) {
		Bitmap bmp = null;
		DrmManagerHelper drmHelper = null;
		DrmManagerClient client = null;
		try {
			Context context = mRefContext.get();
			if (context == null)
				return bmp;

			drmHelper = new DrmManagerHelper(context, mTask.mFilePath);
			int drmState = drmHelper.getDrmStatus();
			if (drmHelper != null)
				drmHelper.release();
			boolean isSuccess = 0 == drmState;
			if (!isSuccess)
				return bmp;
			mTask.mIsDrmStateSuccess = true;

			// An exception in these steps is swallowed and the parent decode still runs, with no
			// client to release.
			client = DrmManagerHelper.registerInfoForDrmVideo(
					context, mTask.mFilePath);
		} catch (Exception e) {

		}

		bmp = super.decodeFromSource(cacheSetInfo);

		if (client != null)
			client.release();
		return bmp;
	}
}
