package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

/**
 * Fullscreen scene for local photos: zoom, pan and animation callbacks, file operation
 * results, download loading state and deletion.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    private final boolean DEBUG;
    private ImageGetterPreparatorImpl mFullFilmViewPreparator;
	private boolean mDrmDecoded;
	private boolean mOrientationHasChanged;
	private int mZoomActionFocusIndex;
    private ImageAnimateDispatcher mAnimateDispatcher;
    protected FileOperationManager mFileOPMgr;
    private boolean mIsSaveFrameForEdit;
	private int mLockAdapterPurpose;
	
    private class LoadingController extends LoadingControl implements ILoadingStatusCallback,
        SunnyContainerView.OnMoveEventListener {
        boolean mMonitorMoveEvent = false;

        public LoadingController(Context context, String appLaunchAction) {
            super(context);
            // Only these two launch actions enable move-event monitoring. Any other action,
            // including null, leaves it off, and register and unregister then do nothing.
            if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(appLaunchAction)
                || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(appLaunchAction)) {
                mMonitorMoveEvent = true; 
            }
        }   
        
        public void registerMoveEvent() {
            if (mSceneControl != null) { 
                if(mMonitorMoveEvent) {
                    mSceneControl.setOnMoveEventListener(this);
                }
            }   
        }   
        
        public void unregisterMoveEvent() {
            if (mSceneControl != null) { 
                if(mMonitorMoveEvent) {
                    mSceneControl.setOnMoveEventListener(null);
                }
            }   
        }   
        
        /**
         * Changes view visibility, so it must run on the UI thread; callers go through
         * updateDownloadStateOnUiThread. The visibility checks make repeat calls no-ops, so
         * showControlView is not called twice for the same state. index and resourceIdentifier are
         * used only for logging.
         */
        private void updateDownloadState(int index, String resourceIdentifier, boolean showLoading) {
            if(showLoading) {
                if(getVisibility() != View.VISIBLE) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] show: " + index);
                    setVisibility(View.VISIBLE);
                    showControlView(true);
                }
            } else {
                if(getVisibility() != View.GONE) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] hide: " + index);
                    setVisibility(View.GONE); 
                    // On hide, the control view is hidden only if the control bars are not showing
                    // and the scene asks to hide it with them.
                    if(!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()) {
                        showControlView(false);
                    }
               }
            }   
        }   
        
        @Override
        public boolean onActionMoveEvent() {
            boolean handled = false;
            
            // For a secure bound adapter the move event is left unhandled. Otherwise the indicator
            // is shown and the event is consumed.
            if(false == isSecureBindAdapter()) {
                if(getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                handled = true;
            }
            return handled;
        }   
        
        @Override
        public void onDownloadSuccess(int index, String resourceIdentifier, int error, Uri uri, Bundle data) {
            if (mMainView != null) {
                mMainView.pushResetFailTextureIHT(index);
                if(mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, resourceIdentifier, false);
                }
            }
        }   
        
        @Override
        public void onDownloadError(int index, String resourceIdentifier, int error, Bundle data) {
            if (mMainView != null) {
                // Only an expired token marks the texture as corrupt. Any other error just hides
                // the indicator.
                if(PPDownloadUtil.isTokenExpired(data)) {
                    mMainView.pushDisplayCorruptTextureEventIHT(index);
                }
                if(mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, resourceIdentifier, false);
                }
            }
        }   

        @Override
        public void onDownloadStart(int index, String resourceIdentifier) {
            // Shows loading only for the selected item and only while its frame is not ready, so
            // an already decoded frame never brings up the indicator.
            if (mMainView != null && mMainView.getSelectedItemPosition() == index
                && !mMainView.isCurrentFrameReady()) {
                updateDownloadStateOnUiThread(index, resourceIdentifier, true);
            }
        }

        @Override
        public void onDownloadCancel(int index) {
            // A cancel hides the indicator whichever index was cancelled.
            updateDownloadStateOnUiThread(index, null, false);
        }

        /**
         * Download callbacks may arrive on any thread. On the main looper the update runs
         * directly, otherwise it is posted. With no scene control or activity the update is
         * dropped.
         */
        public void updateDownloadStateOnUiThread(final int index, final String resourceIdentifier,
            final boolean showLoading) {
            if (mSceneControl != null) {
                Activity activity = mSceneControl.activityReference();
                if (activity != null) {
                    if(Looper.getMainLooper() == Looper.myLooper()) {
                        updateDownloadState(index, resourceIdentifier, showLoading);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDownloadState(index, resourceIdentifier, showLoading);
                            }
                        });
                    }
                }
            }
        }
    }

    public interface ILoadingStatusCallback extends IImageDownloadCallback {
        public void onDownloadCancel(int index);
        public void onDownloadStart(int index, String resourceIdentifier);
    }

    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        private int mImgID = -1;
        private boolean mIsVideo = false;
        private boolean mIsDeleting = false;

        @Override
        public void onDismissDeleteAll() {
        }

        @Override
        public boolean requestReloadAdapter() {
            return true;
        }

        @Override
        public void onDeleteCancel() {
            // adapter was locked for deletion
            if(1 == mLockAdapterPurpose){
                unlockAdapterIHT();
            }
            // A cancel with no preceding start only logs. After a start, the adapter is refreshed
            // and the deleting flag cleared.
            if (!mIsDeleting) {
                Log.w("SceneLocalPhotoFullscreen", "[onDeleteCancel] mIsDeleting = false , return");
            } else {
                if(mAdapter != null)
                    ((MediaListAdapter) mAdapter).notifyDataSetChanged();
                mIsDeleting = false;
            }
        }

        @Override
        public void onDeleteEnd() {
            mDrmDecoded = false;
            doShowDrmFileNameBar(false, true); //hide DRM file name bar
            // Unlocks unconditionally, unlike onDeleteCancel, which checks the lock purpose first.
            unlockAdapterIHT();
            GalleryCollection collection = null;
            if (null != mAdapter) {
                collection = ((MediaListAdapter) mAdapter).getCollection();
                ((MediaListAdapter) mAdapter).notifyDataSetChanged();
            }
            // The weight action is pushed once per delete. Resetting mImgID to -1 keeps a later
            // delete of a non-highlight item from repeating it.
            if (mImgID != -1) {
                MediaWeightHandler.pushAction(mImgID, 8, mIsVideo, 0, false);
                mImgID = -1;
            }
            postDataToShoeboxIfNeed(collection);
            mIsDeleting = false;
        }

        @Override
        public void onDeleteStart()  {
            mIsDeleting = true;

            // Only a highlight item records its id and video flag. Otherwise mImgID stays -1 and
            // onDeleteEnd pushes nothing.
            if (mMainView != null && mAdapter != null) {
                int position = mMainView.getSelectedItemPosition();
                GalleryMedia img = (GalleryMedia) ((MediaListAdapter) mAdapter).getItem(position);
                if (img != null && img.isHighlight()) {
                    mImgID = (int) img.Id();
                    mIsVideo = img.isVideo();
                }
            }
        }

        public boolean isDeleting() {
            return mIsDeleting;
        }
    }

    /**
     * Pan, zoom, align and fling callbacks arrive off the UI thread. View work is posted with
     * runOnUiThread, and posting failures are only logged.
     */
    private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
        private int mItemIndex = -1;
        private int mLeft = 0;
        private int mTop = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private float mZoomFactor = 0.0f;
        private int mIndex = -1;

        /**
         * -1 means no image has been entered, and the next enter passes -1 as the previous index.
         */
        public void resetCurrentIndex() {
            mIndex = -1;
        }
        
        @Override
        public void onEnterImageIRT(final int itemIndex) {
            if(mSceneControl != null){
                Activity act = (Activity) mSceneControl.activityReference();
                if(act != null && !act.isFinishing()) {
                    final int nIndex = itemIndex;
                    boolean isCrashHappen = false;
                    try {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                // mIndex is read and written only inside the posted runnable, so
                                // the previous and next index pair handed to onEnterImageIHT is
                                // updated in UI-thread order.
                                mIndex = onEnterImageIHT(mIndex, nIndex);
                            }
                        });
                        if (LayoutConstants.isFULLHDOrHigher(act.getApplicationContext())) {
                            // posts the entered index on full HD or higher screens
                            onPostMessage(20045, Integer.valueOf(itemIndex), 0);
                        }
                    } catch (Exception e) {
                        isCrashHappen = true;
                        Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIRT]e = " + e);
                    }
                    // The HQ decode reset runs only if posting did not throw, and only when the
                    // preparator is a FullFilmViewPreparator.
                    if(!isCrashHappen && mFullFilmViewPreparator != null) {
                        if(mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
                            ((FullFilmViewPreparator)mFullFilmViewPreparator).resetStopHQDecodeSincePurge();
                        }
                    }
                }
            }
        }

        @Override
        public void onLeaveImageIRT(final int leaveIndex, final int nextIndex) {
            boolean isCrashHappen = false;
            try {
                // This return exits the method, so with no main view or activity the DRM name bar
                // and type indicator are not hidden either.
                if(mMainView == null || mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    public void run() {
                        onLeaveImageIHT(leaveIndex, nextIndex);
                    }
                });
            } catch (Exception e) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onLeaveImageIRT]e = " + e);
            }
            // Indicators are hidden only after the leave work was posted without an exception.
            if(!isCrashHappen) {
                showDrmFileNameBar(false, true);
                showContentTypeIndicator(false);
            }
        }

        @Override
        public void onZoomBeginIRT(final boolean isRecover) {
            // A recovery zoom skips hiding the bars and the animation begin. onZoomEndIRT applies
            // the same check, so begin and end dispatches stay paired.
            if(true != isRecover) {
                showContentTypeIndicator(false);
                hideControlBars();
                // Posted to the handler rather than run inline. mZoomActionFocusIndex makes the
                // weight action fire once per focused image, so zooming the same image again
                // pushes nothing.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showDrmFileNameBar(false, false);
                        int curIndex = mMainView.getSelectedItemPosition();
                        if(mZoomActionFocusIndex != curIndex) {
                            mZoomActionFocusIndex = curIndex;
                            if(mAdapter != null) {
                                GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(curIndex);
                                // corrupted media get no weight action
                                if(img != null && !img.isCorrupted()) {
                                    MediaWeightHandler.pushAction((int)img.Id(),
                                            6, img.isVideo(),
                                            1, img.isCorrupted());
                                }
                            }
                        }
                    }
                });
                mMainView.hideDRMIndicator();
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
                onAnimationBeginIRT();
            }
        }
    
        @Override
        public void onZoomEndIRT(final boolean isRecover) {
            if(true != isRecover) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomEndIRT]:  ");
                onAnimationEndIRT();
            }
        }
    
        @Override
        public void onPanBeginIRT() {
            onAnimationBeginIRT();
        }
    
        @Override
        public void onPanEndIRT() {
            onAnimationEndIRT();
        }
    
        @Override
        public void onAlignBeginIRT() {
            onAnimationBeginIRT();
        }
    
        @Override
        public void onAlignEndIRT() {
            onAnimationEndIRT();
        }

        @Override
        public void onImageBoundsUpdateIRT(int itemIndex, int left, int top, int width, int height, float zoomFactor) {
            if(!mOrientationHasChanged && mItemIndex == itemIndex && mLeft == left && mTop == top && mWidth == width && mHeight == height && mZoomFactor == zoomFactor){
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
                return;
            }
            mOrientationHasChanged = false;
            mItemIndex = itemIndex;
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mZoomFactor = zoomFactor;
        }
    
        @Override
        public void onFlingBeginIRT() {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingBeginIRT]:  ");
            onAnimationBeginIRT();
        }

        @Override
        public void onFlingEndIRT() {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingEndIRT]:  ");
            onAnimationEndIRT();
        }
    
        /**
         * Every begin callback funnels here. The dispatcher is null-checked inside the runnable
         * because it is read only when the post runs.
         */
        public void onAnimationBeginIRT(){
            try {
                if (mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(mAnimateDispatcher != null) {
                            mAnimateDispatcher.setAnimateBegin();
                            mAnimateDispatcher.doDispatch();
                        }       
                    }
                });
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationBeginIRT]e = " + e);
            }            
        }
    
        public void onAnimationEndIRT(){
            try {
                if (mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(mAnimateDispatcher != null) {
                            mAnimateDispatcher.setAnimateEnd();
                            mAnimateDispatcher.doDispatch();
                        }       
                    }
                });
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationEndIRT]e = " + e);
            }            
        }
    
    }

    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE processType) {
        }

        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE processType, int result, Bundle detailMessage) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onFileOPEnd] " + result);
            }

            if(mSceneControl!=null){
                Activity activity = (Activity)mSceneControl.activityReference();
                // Results are ignored when the scene control is gone or the activity is finishing,
                // so no requery or dialog is started on a dying activity.
                if(activity!=null && true!=activity.isFinishing()){
                    boolean errorResult = false;
                    switch (result) {
                        // This result only logs and shows no dialog.
                        case 427365:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation cancelled.");
                            break;
                        // Both error codes end in the error dialog, but only this one rescans the
                        // failed files first.
                        case 427361:
                            FileOperationHelper.scanErrorFiles(activity, detailMessage, null);
                            errorResult = true;
                            break;
                        case 427362:
                            errorResult = true;
                            break;
                        case 427360:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation success.");
                            if (null != mAdapter) {
                                GalleryCollection colletion = ((MediaListAdapter)mAdapter).getCollection();
                                boolean isInAllSmartFolder = ((colletion != null)
                                        && ("collection_all_photos".equals(colletion.getType())
                                        || "collection_all_videos".equals(colletion.getType())));
                                // The save-frame-for-edit flag is consumed by any success result.
                                // The editor opens only when the manager returns a selected uri.
                                if(mIsSaveFrameForEdit && mFileOPMgr!=null){
                                    String resultUri = mFileOPMgr.getSelectedItemUri();
                                    if(resultUri != null){
                                        MenuManager.showZoeSaveFrameResult(processType, activity);
                                        MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                                    }
                                }
                                // Cleared before the copy early exit, so the flag cannot carry
                                // over into the next operation.
                                mIsSaveFrameForEdit = false;
                                // a copy only requeries the all photos or all videos collection
                                if( (processType == FileOperationManager.PROCESS_TYPE.TYPE_COPY && !isInAllSmartFolder)){
                                    break;
                                }
                                CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity,
                                        (MediaListAdapter)mAdapter,
                                        activity.getString(R.string.please_wait_while_updating), new CollectionRequeryTask.CollectionRequeryCallBack(){
                                    @Override
                                    public void onBegin() {  }

                                    @Override
                                    public void onEnd() {
                                        if(mSceneControl!=null){
                                            Activity activity = (Activity)mSceneControl.activityReference();
                                            if(activity!=null && true!=activity.isFinishing()){
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                                requeryTask.execute();

                            }
                            break;
                    }
                    if (errorResult) {
                        HtcDialogManager.DLG_MESSAGE errDlg = mFileOPMgr.createFileOperationErrorDialog(activity, result, processType);
                        errDlg.show(activity.getFragmentManager(), "SceneLocalPhotoFullscreen");
                    }
                }
            }
        }

    }
}
