/*
 * Browser activity that always hosts a FragmentMainExpandBrowser, plus a helper that replaces the
 * caller with the expandable DLNA list screen.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.htc.album.AlbumUtility.Log;

public class ActivityMainExpandBrowser extends ActivityMediaOutputBase {

    @Override
    public Fragment fragmentFactory(String tag) {
        return new FragmentMainExpandBrowser();
    }

    /**
     * Fires an implicit intent by action, logs any launch failure, and finishes the caller whether
     * or not the launch succeeded; a null activity is only logged.
     */
    public static void launchDMS(Activity act) {
        if (act == null) {
            Log.w("", "[ActivityMainExpandBrowser] activity is null");
            return;
        }
        
        Intent intent = new Intent();
        intent.setAction("com.htc.album.action.DLNA_ExpandableListview");
        try {
        	act.startActivity(intent);
        } catch (Exception e) {
        	Log.w("", "[launchDMS] exception: " + e);
        }
        
        act.finish();
        
    }
    
    
}
