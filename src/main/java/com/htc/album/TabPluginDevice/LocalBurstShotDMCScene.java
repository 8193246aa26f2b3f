/*
 * A DMC scene for a burst-shot collection that, on back navigation, returns to the camera-shots
 * photo scene instead of closing. Back and action-bar back both call launchCameraShots, which
 * either pops to an existing LocalPhotoDMCScene or loads the camera-shots collection into the
 * activity intent's extras before switching scenes. On bind, rendering is force-disabled for 500
 * ms, and message 5021, posted with the same delay, cancels that and resumes the render thread.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.RenderThread;

public class LocalBurstShotDMCScene extends LocalDMCScene<LocalBurstShotDMCAdapter>
{
    public LocalBurstShotDMCScene(Context context)
    {
        super(context);
    }

    @Override
    public String sceneIdentity()
    {
        return "LocalBurstShotDMCScene";
    }

    @Override
    public String adapterIdentity()
    {
        return "LocalBurstShotDMCAdapter";
    }

    @Override
    protected String getLaunchAction()
    {
        // LocalDMCFragment.onCreateScene matches this action to start this scene.
        return "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC";
    }

    @Override
    protected Intent getBackIntent()
    {
        // Browse intent for the camera-shots collection with the current renderer ID and a
        // wildcard type on an empty Uri.
        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL");
        intent.setDataAndType(Uri.EMPTY, "*/*");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("Render", mRendererID);
        intent.putExtra("collection_source", 0);
        intent.putExtra("key_bucket_id", "collection_camera_shots");
        intent.putExtra("key_folder_name", "collection_camera_shots");
        intent.putExtra("folder_type", "collection_camera_shots");
        intent.putExtra("browse_mode", true);
        return intent;
    }

    @Override
    protected LocalBurstShotDMCAdapter createAdapter(GalleryCollection newCollection, Bundle bundle)
    {
        Activity activity = mSceneControl.activityReference();
        LocalBurstShotDMCAdapter photoAdapter = new LocalBurstShotDMCAdapter(activity, getHandler(), newCollection);
        return photoAdapter;
    }

    @Override
    public boolean onBackPressed()
    {
        launchCameraShots();
        return true;
    }

    @Override
    public boolean onActionBackPressedOverride()
    {
        launchCameraShots();
        return true;
    }

    private void launchCameraShots()
    {
        // The activity's own intent is rewritten, and its action changes in both branches, so the
        // photo scene later reads photoId and itemIndex from it.
        Intent intent = mSceneControl.activityIntent();
        intent.setAction("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC");
        // Popping back only happens when the scene was reached from the gallery and the photo
        // scene is still present; otherwise that scene is rebuilt from these extras.
        if (mFromGallery && mSceneControl.isSceneExist("LocalPhotoDMCScene")) {
            mSceneControl.gotoPreviousScene();
        } else {
            Bundle b = new Bundle();
            b.putBoolean("from_gallery", true);
            b.putString("Render", mRendererID);
            b.putInt("collection_source", 0);
            b.putString("key_bucket_id", "collection_camera_shots");
            b.putString("folder_type", "collection_camera_shots");
            b.putString("key_folder_name", "collection_camera_shots");
            // The camera-shots collection is built fresh, passed as a parcel and saved to
            // preferences.
            AlbumCollection camerashotsCollection = CollectionMaker.makeSmartCollection(mSceneControl.activityReference()
                    .getApplicationContext(), "collection_camera_shots");

            b.putParcelable("collection_info", camerashotsCollection);
            camerashotsCollection.saveToPerference();

            // The cast assumes the adapter holds a BurstShotCollection; any other type throws
            // ClassCastException. The cover's ID becomes photoId, which LocalDMCScene.onLoadData
            // reads as the startup photo when fromGallery is true.
            BurstShotCollection burstShotCollection = (BurstShotCollection) mAdapter.getCollection();
            GalleryMedia cameraCover = burstShotCollection.getCoverImage();
            if(cameraCover != null)
            {
                b.putInt("photoId", (int) cameraCover.Id());
            }
            // Overwrites any itemIndex left in the intent, so getStartupIndex yields -1 instead of
            // a stale position when the adapter has no startup index.
            b.putInt("itemIndex", -1);
            intent.putExtras(b);
            mSceneControl.gotoScene(null, "LocalPhotoDMCScene", true);
        }
    }

    @Override
    public void onBindAdapter()
    {
        super.onBindAdapter();
        // Without a render thread neither the pause nor the 5021 message is scheduled.
        RenderThread mRenderThread = mMainView.getRenderThread();
        if (mRenderThread != null)
        {
            mRenderThread.requestForceDisableRenderingBeforeTimeMillis(500);
            // resume rendering once the forced pause has passed
            this.onPostMessage(5021, null, 500);
        }
    }

    @Override
    public boolean onMessage(Message msg)
    {
        boolean bResult = false;
        
        // While sent to the background securely, every message is reported unhandled, and none
        // reach super.onMessage.
        if (isSecureSendToBackground())
        {
            return bResult;
        }

        switch (msg.what)
        {
            case 5021:
                RenderThread mRenderThread = mMainView.getRenderThread();
                // If the thread is not ready the message is still consumed, and nothing reposts
                // it.
                if (mRenderThread != null && mRenderThread.isRenderThreadReady())
                {
                    mRenderThread.cancelForceDisableRenderingBeforeTimeMillis();
                    mRenderThread.resumeThread();
                }
                bResult = true;
                break;
            default:
                bResult = super.onMessage(msg);
        }
        return bResult;
    }

}
