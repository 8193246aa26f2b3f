/*
 * Hosts the item picker by always creating a PickerItemFragment, whatever fragment name is asked
 * for, and turns on the file-operation, image-rotated and reload listener hooks. A launch with the
 * external thumbnail multi-pick action is rewritten to the internal multi-item picker action, and
 * key_exclude_raw_info is set, before the base onCreate reads the intent.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumUtility.Log;

public class PickerItemActivity extends ActivityMainHostBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = (null == intent) ? null : intent.getAction();
        if ("com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM".equals(action)) {
            intent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
            intent.putExtra("key_exclude_raw_info", true);
            Log.d2("PickerItemActivity", "[PickerItemActivity] launch from external. Replace action.");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment fragmentFactory(String name) {
        return new PickerItemFragment();
    }

    protected boolean requestRegisterFileOperationListener() { return true; }
    protected boolean enableRegisterImageRotatedListener() { return true; }
    protected boolean enableRegisterReloadListener() { return true; }
}
