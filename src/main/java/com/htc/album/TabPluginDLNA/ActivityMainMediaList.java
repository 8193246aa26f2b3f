/*
 * Media-list activity that hosts a FragmentMainMediaList for every tag and hands it the intent it
 * was launched with.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;

public class ActivityMainMediaList extends ActivityMediaOutputBase {
    private final String LOG_TAG = "ActivityMainMediaList";

    @Override
    public Bundle createFragmentBundle() {

        Intent intent = this.getIntent();
        Bundle bundle = new Bundle();
        // The whole launching intent goes to the fragment under the key dlna_intent, so the
        // fragment can read the launch extras and data.
        bundle.putParcelable("dlna_intent", intent);

        return bundle;
    }

    @Override
    public Fragment fragmentFactory(String tag) {
        Log.d(LOG_TAG, "[HTCAlbum][ActivityMainMediaList][tabFragmentFactory]: " + tag);
        return new FragmentMainMediaList();
    }

    private final int DLNA_GRIDVIEW = 0;
    private final int DLNA_FULLSCREENVIEW = 1;
    private final int DLNA_DMC_PHOTO = 2;
    private final int DLNA_DMC_VIDEO = 3;

    private boolean bUpdateDMR = false;
}
