/*
 * Static helpers for related photo packages. One reads a display string out of another installed
 * package's resources. One checks whether a package and class pair names the photo enhancer. One
 * picks which package hosts the photo enhancer for the current build flavor.
 */
package com.htc.album.UIPlugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;

public class PhotoSuitPluginHelper {

	/**
	 * Returns null when the activity is null, the package is not installed or the string resource
	 * is absent; otherwise it returns the text in the current locale.
	 */
	public static String getPrintStudioEntryText(Activity context)
    {
        String entryText = null;
        final PackageManager packageMgr = (null != context) ? context.getPackageManager() : null;
		if(packageMgr == null) {						
			Log.w("PhotoSuitPluginHelper", "[getPrintStudioEntryText]: isNull(packageMgr) = " + (packageMgr == null) + ", isNull(activity) = " + (context == null));
        }
		else {
            Resources res = null;
            try {
                res = packageMgr.getResourcesForApplication("com.htc.printstudio");
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("PhotoSuitPluginHelper", "[getPrintStudioEntryText]: package not exist: " + "com.htc.printstudio");
                return entryText;
            }
            // getIdentifier returns 0 for an unknown name, so only a positive id is used.
            int resId = (null == res) ? -1 : res.getIdentifier("plugin_primary_text", "string", "com.htc.printstudio");
            if(resId > 0) {
				entryText = res.getString(resId);
            } else {
                Log.w("PhotoSuitPluginHelper", "[getPrintStudioEntryText]: illegal res id: " + resId + ", isNull(res) = " + (res == null));
            }
        }

        return entryText;
    }
	
	
	public static boolean isPhotoEhancer(String pkg, String cls) {
		boolean isPhotoEnhancer = false;

		// In the album package, a match needs cls to be a leading part of the full enhancer class
		// name, so both "com.htc.photoenhancer.PhotoEnhancer" and "com.htc.photoenhancer" count.
		if("com.htc.photoenhancer".equals(pkg)) {
			isPhotoEnhancer = true;
		} else if("com.htc.album".equals(pkg) &&
		          "com.htc.photoenhancer.PhotoEnhancer".startsWith(cls)) {
			isPhotoEnhancer = true;
		}

		return isPhotoEnhancer;
	}
	
	public static String getPhotoEnhancerPackageName() {
		// On the SenseGP build the enhancer is its own package; otherwise it lives inside the
		// album package.
		return ACCFlagManager.isSenseGP() ? "com.htc.photoenhancer" : "com.htc.album";
	}
}
