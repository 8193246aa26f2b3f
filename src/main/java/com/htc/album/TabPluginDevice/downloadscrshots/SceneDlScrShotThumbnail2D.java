/*
 * Thumbnail grid scene for the download-and-screenshot view, layered on the local photo thumbnail
 * scene. Its collection comes from a smart collection keyed
 * collection_album_download_and_screenshots, and its full-screen scene id is
 * SceneDlScrShotFullscreen. It turns off the header view, the back button and the folder scene,
 * and it turns on search, VZW cloud and the media server menu entry.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;

public class SceneDlScrShotThumbnail2D extends SceneLocalPhotoThumbnail2D {
    @Override
    public String sceneIdentity() {
        return "SceneDlScrShotThumbnail2D";
    }

    @Override
    protected boolean isShowHeaderView() {return false;}

    @Override
    public boolean onEnableActionBarBackButton() {
        return false;
    }

    @Override
    protected GalleryCollection onCreateCollection(){
        // The collection is built from the scene control's activity, so mSceneControl must be set
        // before the collection is created.
        return CollectionMaker.makeSmartCollection(mSceneControl.activityReference(), "collection_album_download_and_screenshots");
    }

    @Override
    protected String getFullscreenSceneId(){
        return "SceneDlScrShotFullscreen";
    }

    @Override
    protected int getEnablePlayerMode(int index)
    {
        // Returns 0 for every index.
        return 0;
    }

    @Override
    protected String getFolderSceneId() {
        return null;
    }

    @Override
    protected boolean enableActionBarVZWCloud(){
        return true;
    }

    @Override
    protected boolean enableActionBarSearch() {
        return true;
    }

    @Override
    protected boolean enableMeidaServerInMoreMenu() {
        return true;
    }

    @Override
    protected boolean hasPrintStudioEntry() {
        return false;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        return null;
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        // Runs after super.onBindAdapter, so the parent's binding is done first; the call is
        // skipped when there is no main view.
        if (mMainView != null)
            mMainView.enableGridViewAnimation(4, false);
    }
}
