/*
 * Starts the video highlights player for a collection once a context is present and the
 * zero-editing feature is enabled. The orientation chooses the launch mode. The collection reaches
 * the player as its exported bundle.
 */
package com.htc.album.addons.zeroediting;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;

public class ZeroEditingPreviewPlayerHelper {
	
	public static void launchVideoHighlightActivity(Context context, int orientation, GalleryCollection collection) {
		if (null == context) {
			Log.w("ZeroEditingPreviewPlayerHelper", "[launchVideoHighlightActivity] context is null");
			return;
		}
		
		if (!CustFeatureItem.enableZeroEditing(context)) {
			Log.w("ZeroEditingPreviewPlayerHelper", "[launchVideoHighlightActivity] VH not supported");
			return;
		}
		
		Bundle extras = new Bundle();
		// Landscape maps to fullscreen and portrait to editing. Any other orientation value adds
		// no launch_mode extra.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			extras.putString("launch_mode","fullscreen");
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			extras.putString("launch_mode","editing");
		} 

		extras.putBundle("key_bundle_collection", collection.getExportedBundle());
		
		// A failed launch is logged and not rethrown, so callers get no signal that it failed.
		try {
			VideoHighlightsPlayerLoader.launchVideoHighlightActivity(context, extras);
		} catch (Exception e) {
			Log.w("ZeroEditingPreviewPlayerHelper", "[launchVideoHighlightActivity] launchVideoHighlightActivity exception: " + e);
		}
	}
}
