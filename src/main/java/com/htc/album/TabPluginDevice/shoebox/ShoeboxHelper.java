/*
 * Static helpers for sharing into the memory feature: one fills a share intent with the media and
 * the collection's exported bundle, and the others decide whether to show an introduction screen
 * and then show it. Whether the introduction activity exists is resolved once and cached in a
 * static tri-state. showShareIntroduction launches only when that cache is 1, so
 * checkShareIntroductionExist must run first. The global setting read by isShowShareIntroduction
 * records whether the introduction is skipped.
 */
package com.htc.album.TabPluginDevice.shoebox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.List;

public class ShoeboxHelper {

    /**
     * Cached result: -1 means not yet checked, 0 means no matching activity, 1 means one was
     * found. It is kept for the life of the process, whatever intent is passed on later calls.
     */
    private static int mCanShowIntroduction = -1;
   
    public static void fillShareToMemoryIntent(Intent intent, GalleryMedia image, GalleryCollection collection, int cover_id){
        if (intent == null || collection == null)
            return;

        // The share-to key is removed, the data and type are set only when an image is given, and
        // the collection's exported bundle is always added.
        intent.removeExtra("SharedAdapter.KEY_SHARE_TO");
        if (image != null)
            intent.setDataAndType(image.getUri(), image.getMimeType());
        
        intent.putExtra("key_bundle_collection", collection.getExportedBundle());
    }
    
    public static boolean isShowShareIntroduction(Context context){
        if (context == null) {
            Log.w("ShoeboxHelper","[ShoeboxHelper][isShowShareIntroduction]Illegal parameter");
            return false;
        }
        
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.w("ShoeboxHelper","[ShoeboxHelper][isShowShareIntroduction]can't get resolver");
            return false; 
        }

        boolean isSkipped = false;
        // A setting value of 1 means skip the introduction; when the setting is absent it reads as
        // 0, so the introduction is shown.
        int ret = Settings.Global.getInt(resolver, "com.htc.zero.LAUNCH_INTRODUCTION", 0);
        if (ret == 1) isSkipped = true;
        Log.d("ShoeboxHelper","[ShoeboxHelper][isShowShareIntroduction] ret = " + ret);

        return !isSkipped;
    }
    
    public static boolean checkShareIntroductionExist(Context context, Intent introductionIntent){
        if (context == null || introductionIntent == null) {
            Log.w("ShoeboxHelper","[ShoeboxHelper][checkShareIntroductionExist]Illegal parameter");
            return false;
        }
        // Only the first call queries the package manager; later calls reuse its result even when
        // they pass a different intent.
        if (mCanShowIntroduction == -1){
            List<ResolveInfo> resolve = context.getPackageManager().queryIntentActivities(introductionIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolve.isEmpty()) {
                Log.w("ShoeboxHelper","[ShoeboxHelper][checkShareIntroductionExist]Can't find match activity:" + introductionIntent.getAction() +", " + introductionIntent.getType());
                mCanShowIntroduction = 0;
            } else {
                mCanShowIntroduction = 1;
            }
        }

        return mCanShowIntroduction == 1;
    }

    public static boolean showShareIntroduction(Activity activity, Intent introductionIntent, int requestCode){
        if (activity == null || introductionIntent == null) {
            Log.w("ShoeboxHelper","[ShoeboxHelper][showShareIntroduction]Illegal parameter");
            return false;
        }

        // If no check has been made yet, the cache is still -1 and nothing is launched.
        if (mCanShowIntroduction == 1) {
            try {
                activity.startActivityForResult(introductionIntent, requestCode);
                return true;
            } catch (Exception ex) {
                // A failed launch is logged and reported as false.
                Log.w("ShoeboxHelper", "[ShoeboxHelper] Exception: can't start activity intent = " + introductionIntent + " requestCode = " + requestCode);
                return false;
            }
        }
        
        return false;
    }
}
