/*
 * Moves from a gallery activity into DLNA browsing. navigateTo packs the server's exported
 * directories into a bundle. If a medium is given, it adds the medium's ID and opens the
 * fullscreen viewer for a result. Otherwise it goes to the thumbnail list, either by starting the
 * media-list activity or, when called from the gallery, by returning a result to the caller.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.ActivityMainDLNAFullscreen;
import com.htc.album.TabPluginDLNA.ActivityMainMediaList;
import com.htc.album.TabPluginDLNA.DLNADirectoryInfo;
import com.htc.album.TabPluginDLNA.DLNAMediumInfo;
import com.htc.album.TabPluginDLNA.DLNAServiceDirectory;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.scene.GalleryBaseScene;

import java.util.ArrayList;

// / start dlna action in gallery
public class GalleryActivityDlnaCaller {

    /**
     * Always returns true, even when a helper skips because the activity is null. A non-null desc
     * is changed in place, and a null sDir stores a null list under "directory_info".
     */
    public static boolean navigateTo(Activity v, Bundle desc, DLNAServiceDirectory sDir, DLNADirectoryInfo dir, DLNAMediumInfo medium, boolean fromGallery) {
        Bundle bundle = desc!= null ? desc : new Bundle();

        ArrayList<Object> arrFolders = sDir != null ? sDir.exportDirectories() : null;
        // Raw cast, because exportDirectories yields ArrayList<Object>; the bundle can be parceled
        // only if those elements are Parcelable.
        bundle.putParcelableArrayList("directory_info", (ArrayList) arrFolders);
        
        if (medium != null) {
            bundle.putString("DLNA_CONTENT", medium.mID);
            GalleryActivityDlnaCaller.navigateToFullscreen(v, bundle, fromGallery);
        } else {
            GalleryActivityDlnaCaller.navigateToThumbnail(v, bundle, fromGallery);
        }

        return true;
    }

    private static void navigateToThumbnail(Activity v, Bundle desc, boolean fromGallery) {
        if (v == null || desc == null) {
            if (Constants.DEBUG) Log.w("GalleryActivityDlnaCaller", "[HTCAlbum][GalleryActivityDlnaCaller][navigateToThumbnail]: skip...");
            return;
        }

        // Outside the gallery, the list activity is started with CLEAR_TOP. From the gallery, the
        // current activity instead returns a synced result intent to whoever started it.
        if(!fromGallery) {
        	Intent i = new Intent();
            i.putExtra("dlna_bundle", desc);
            i.putExtra("goto_scene", "SceneDlnaGridview2D");
            i.setClass(v.getApplicationContext(), ActivityMainMediaList.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                v.startActivity(i);
            } catch (Exception e) {
                Log.w("GalleryActivityDlnaCaller", "[navigateToThumbnail] exception: " + e);
            }
        } else {
        	Intent fromIntent = v.getIntent();
        	if(fromIntent != null) {
        		Intent resultIntent = new Intent();
                GalleryBaseScene.onLastViewItemSyncIntent(fromIntent,resultIntent);
                v.setResult(Activity.RESULT_OK, resultIntent);
        	}
        }
        // The calling activity finishes in both branches. It sets no result when it has no intent.
        v.finish();

        if (Constants.DEBUG) Log.d("GalleryActivityDlnaCaller", "[HTCAlbum][GalleryActivityDlnaCaller][navigateToThumbnail]:... ");
        return;
    }

    private static void navigateToFullscreen(Activity v, Bundle desc, boolean fromGallery) {
        if (v == null || desc == null) {
            if (Constants.DEBUG) Log.w("GalleryActivityDlnaCaller", "[HTCAlbum][GalleryActivityDlnaCaller][navigateToFullscreen]: skip...");
            return;
        }

        Intent i = new Intent();
        i.putExtra("dlna_bundle", desc);
        i.putExtra("goto_scene", "SceneDlnaFullscreen");
        i.putExtra("from_gallery", fromGallery);
        i.setClass(v.getApplicationContext(), ActivityMainDLNAFullscreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // Request code 5037 lets the caller pick out this result in onActivityResult. Unlike
            // navigateToThumbnail, the calling activity stays open.
            v.startActivityForResult(i,5037);
        } catch (Exception e) {
            Log.w("GalleryActivityDlnaCaller", "[navigateToFullscreen] exception: " + e);
        }

        if (Constants.DEBUG) Log.d("GalleryActivityDlnaCaller", "[HTCAlbum][GalleryActivityDlnaCaller][navigateToFullscreen]:... ");
        return;
    }
}
