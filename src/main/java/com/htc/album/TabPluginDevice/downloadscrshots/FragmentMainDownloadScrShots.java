/*
 * Tier-one tab fragment for the download-and-screenshot view. It names SceneDlScrShotError as its
 * error scene and SceneDlScrShotThumbnail2D as the scene to open first, and it returns null
 * instead of building its own collection manager.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.FragmentMainLocalBaseTierOne;
import com.htc.album.modules.collection.CollectionManager;

public class FragmentMainDownloadScrShots extends FragmentMainLocalBaseTierOne
{
    @Override
    protected String getErrorSceneIdentify() {
        return "SceneDlScrShotError";
    }

    @Override
    protected String onJumpToScene() {
        return "SceneDlScrShotThumbnail2D";
    }

    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
        return null;
    }
}
