package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Message;
import android.os.SystemClock;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.processor.ZoeExtractionProcessor;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

/**
 * This is the full-screen scene for local media. It resolves its start position from the launching
 * intent, the scene bundle or a saved restore, and supplies beam URIs for the selected item over
 * NFC.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
    protected FileOperationManager mFileOPMgr;

    private GalleryMedia mCompareGalleryMedia;

    private NfcAdapter mNfcAdapter;
    private Uri[] mUrisForNFC;
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener;


    private boolean mIsForeground;
    private boolean mSkipRefreshAdapter;

    private void onScrollStateChange(Message message) {
        // message.obj must be a boxed Integer; a null or other type throws here. States other than
        // 0 and 2 are ignored.
        int state = (Integer) message.obj;
        // 0: idle, 2: scrolling
        if (state == 0) {
            onScrollStateIDLE();
        } else if (state == 2) {
            onScrollStateScroll();
        }
    }

    private void onScroll(int pos) {
        // mCompareGalleryMedia is the lock for its own updates, shared with getStartupIndex.
        synchronized (mCompareGalleryMedia) {
            try {
                mCompareGalleryMedia.update(mAdapter.getItem(pos));
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "onScroll fail", e);
            }
        }
    }

    @Override
    protected int getDLNAOutputIndex() {
        // The result is -1 until both the adapter and the view exist.
        if (mAdapter != null && mMainView != null) {
            return mMainView.getSelectedItemPosition();
        }
        return -1;
    }

    private int getStartupIndex() {
        Intent intent = mSceneControl.activityIntent();
        if (intent == null || mAdapter == null) {
            return 0;
        }
        String action = intent.getAction();
        Uri uri = intent.getData();
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]: " + action);

        String curPath = intent.getStringExtra("camera_last_file_path");
        Uri cameraFileUri = (curPath == null) ? null : Uri.parse("file://" + curPath);
        GalleryMedia latestPhoto = mAdapter.getItem(0);
        String latestPhotoPath = (latestPhoto == null) ? null : latestPhoto.getDataPath();

        // Two null paths count as equal. So a camera launch with no last-file extra and an empty
        // first item does not force the URI query.
        boolean isLatestPathEqualsToCameraPath =
                (latestPhotoPath != null && latestPhotoPath.equals(curPath))
                        || (latestPhotoPath == null && curPath == null);

        int pos = 0;
        if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
            pos = mAdapter.queryPosByUriFromFileManager(uri);
        } else if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)
                && (true == Uri.EMPTY.equals(uri) || true == Uri.parse("null").equals(uri)
                || !isLatestPathEqualsToCameraPath)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]start query");
            long queryTime = SystemClock.elapsedRealtime();
            pos = mAdapter.queryPosByUri(cameraFileUri);
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]find pos= " + pos + ",query time ="
                    + (SystemClock.elapsedRealtime() - queryTime));
        } else if (mSceneBundle == null) {
            pos = 0;
        } else {
            pos = mSceneBundle.getInt("itemIndex", 0);
            GalleryMedia sourceMedia = mSceneBundle
                    .<GalleryMedia> getParcelable("key_source_image");
            // The saved index can point at a different item once the list has changed. In that
            // case the source image is looked up, and the index is kept when it is not found.
            if (sourceMedia != null && !sourceMedia.equals(mAdapter.getItem(pos))) {
                int searchPos = mAdapter.getMediaIndex(sourceMedia);
                if (searchPos > -1)
                    pos = searchPos;
            }
        }

        // restore the fullscreen position saved in the intent
        if (intent.getBooleanExtra("restore_is_activity_restore", false)) {
            int restorePhotoLeavingFullScreenIndex = intent.getIntExtra(
                    "restore_leaving_fullscreen_photo_index", -1);
            String restorePhotoLeavingFullScreenPath = intent
                    .getStringExtra("restore_leaving_fullscreen_photo_path");
            long restorePhotoLeavingFullScreenSortBase = intent.getLongExtra(
                    "restore_leaving_fullscreen_photo_sort_base", -1);
            if (-1 != restorePhotoLeavingFullScreenIndex
                    && null != restorePhotoLeavingFullScreenPath && -1 != restorePhotoLeavingFullScreenSortBase) {
                pos = getMatchedAdapterItemIndex(restorePhotoLeavingFullScreenPath,
                        restorePhotoLeavingFullScreenSortBase,
                        restorePhotoLeavingFullScreenIndex);
            }

            if (0 > pos) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]can't get matched adapter item index. ");
                pos = restorePhotoLeavingFullScreenIndex;
            }

            // we should remove the intent's restore info, or it will
            // be restored again
            OnSaveInstanceHelper.removeRestoreFullScreenInfoFromIntent(intent);
        }

        if (pos < 0) {
            pos = 0;
        }

        int count = mAdapter.getCount();
        // This clamps to the last item. With an empty adapter count is 0, so pos becomes -1 and
        // the method returns -1 rather than 0.
        if (count <= pos) {
            Log.w("SceneLocalPhotoFullscreen", "Item count : " + count + " current pos: " + pos + ", need reset pos.");
            pos = count - 1;
        }

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]: " + pos);

        // The resolved index is written back and key_source_image is dropped. A later call then
        // trusts itemIndex directly instead of searching for the source image again.
        if (mSceneBundle != null) {
            GalleryMedia image = mAdapter.getItem(pos);
            if (image != null) {
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }
            mSceneBundle.putInt("itemIndex", pos);
            mSceneBundle.remove("key_source_image");
        }
        return pos;
    }

    public boolean isFileCachable() {
        return true;
    }

    public void onAnimationBegin() {
        mMainView.getSelectedItemPosition();
        // The type indicator hides when an animation starts and reappears at the end. It only does
        // this while the scene is in the foreground and the view is full screen and not zoomed.
        if (true == mIsForeground && mMainView.isFullScreenAndZoomed() == false) {
            showContentTypeIndicator(false);
        }
    }

    public void onAnimationEnd() {
        mMainView.getSelectedItemPosition();
        if (true == mIsForeground
                && mMainView.isFullScreen() == true
                && mMainView.isFullScreenAndZoomed() == false) {
            showContentTypeIndicator(true);
        }
    }

    public void onAnimationSwitched() {
        mMainView.getSelectedItemPosition();
    }

    @Override
    public boolean supportDLNA() {
        return true;
    }

    @Override
    public void onDMRSelected(String rendererID, String rendererName, int modelIndex) {
        if (mAdapter == null || mMainView == null) {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] mAdapter = ", (mAdapter == null), ", mMainView = ", (mMainView == null));
            return;
        }

        GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
        // DRM images are never sent to a renderer, and only supported renderer models switch
        // output.
        if (image != null && image.isDrm()) {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] image.isDrm() = true");
            return;
        }

        if (DLNAHelper.isSupportedDLNARenderer(modelIndex)) {
            onDMRChanged(rendererID);
        }
    }

    @Override
    public boolean onBroadcastReceive(Context context, Intent intent) {

        // Both checks run for the same intent. Storage loss flags and cancels any running file
        // operation.
        if (DeviceStorageManager.isStorageDisconnected(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
            if (mFileOPMgr != null) {
                mFileOPMgr.setStorageProblemState();
                mFileOPMgr.cancel();
            }
        }

        if (HelperUtil.isScreenshotSaved(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
            // It returns false only when a screenshot broadcast arrives before the adapter exists.
            if (mAdapter == null) {
                return false;
            }
            mAdapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Using the given image id to seek whether it is in the adapter or not.
     *
     * @param imageID the image id of the image that you want to seek.
     * @param seekBeginPos the position is the begin to seek.
     * @param adapter the adapter to seek in.
     * @return if it is found in the adapter, it will return the position of the image in the adapter,
     *         -1 if the adapter is empty, else seekBeginPos.
     */
    private int seekImageIdInAdapter(long imageID, int seekBeginPos, MediaListAdapter adapter) {
        // A negative id or a missing adapter or list returns seekBeginPos unchanged. Only an empty
        // adapter gives -1.
        if (0 > imageID) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]imageID=" + imageID
                    + ",return seekBeginPos=" + seekBeginPos);
            return seekBeginPos;
        }
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]null adapter, return seekBeginPos="
                    + seekBeginPos);
            return seekBeginPos;
        }

        int count = adapter.getCount();

        if (0 >= count) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]count <= 0");
            return -1;
        }

        ImageManager.IImageList imageList = adapter.getImageList();

        if (null == imageList) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter] no image list...");
            return seekBeginPos;
        }

        // The search wraps around: it scans from seekBeginPos to the end, then from 0 up to
        // seekBeginPos. For example, with count 5 and seekBeginPos 3 it checks 3, 4, 0, 1, 2, so
        // the nearest match at or after the start wins.
        for (int searchingOffset = seekBeginPos; searchingOffset < count; searchingOffset++) {
            GalleryMedia image = imageList.getMediaAt(searchingOffset);
            if (null != image && imageID == image.Id()) {
                return searchingOffset;
            }
        }

        for (int searchingOffset = 0; searchingOffset < seekBeginPos; searchingOffset++) {
            GalleryMedia image = imageList.getMediaAt(searchingOffset);
            if (null != image && imageID == image.Id()) {
                return searchingOffset;
            }
        }

        return seekBeginPos;
    }

    /*
     * Implement INfcSupport interface for NFC
     */
    public void initNfcAdapter(Activity activity) {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter]");
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] activity is null");
            return;
        }

        // Without NFC hardware the adapter stays null. In that case no callback is registered, and
        // later NFC calls return early.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] could not get NFC adapter");
            return;
        }

        NfcAdapter.CreateBeamUrisCallback cbk = new NfcAdapter.CreateBeamUrisCallback() {

            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris]");
                Uri[] uris = null;
                // The null and finishing checks up to the activity return null without setting the
                // launch message. Only the image-level failures below fall back to it.
                if (mNfcAdapter == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Nfc adapter is null");
                    return uris;
                }
                if (mMainView == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mMainView is null");
                    return uris;
                }
                if (mAdapter == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mAdapter is null");
                    return uris;
                }
                if (mSceneControl == null || mSceneControl.activityReference() == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] mSceneControl or mSceneControl.activityReference() is null");
                    return uris;
                }
                Activity activity = mSceneControl.activityReference();
                if (activity.isFinishing()) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] activity is finishing");
                    return uris;
                }
                int index = ((FullFilmView) mMainView).getSelectedItemPosition();
                GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(index);
                if (image == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] image is null, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                if (image.isDrm() || image.isCorrupted()) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] Do not support drm, burst, corrupted image, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                Uri imageUri = image.getUri();
                if (imageUri == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] imageUri is null, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                // The non-short-circuit & always evaluates both isZoe() and isVideo().
                boolean isNewZoe = image.isZoe() & image.isVideo();
                // This is reset on every beam so that a previous image's URI is never sent for the
                // current one.
                mUrisForNFC = null;
                if (isNewZoe) {
                    // a Zoe has to be extracted first, hand it to the extraction processor
                    if (mNfcZoeExtractionProcessListener == null) {
                        mNfcZoeExtractionProcessListener = new NfcZoeExtractionProcessListener();
                    }
                    Intent intent = new Intent();
                    intent.setDataAndType(imageUri, image.getMimeType());
                    intent.putExtra("zoe_convert_type", 2);
                    ArrayList<Uri> uriList = new ArrayList<Uri>(1);
                    uriList.add(imageUri);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    // Extraction runs on its own. This call then finds mUrisForNFC still null and
                    // pushes the default launch message instead of URIs.
                    ZoeExtractionProcessor.startProcess(activity, intent,
                            mNfcZoeExtractionProcessListener);
                } else {
                    // only send files that the media provider knows, or use
                    // the default behavior instead
                    imageUri = MediaProviderHelper.convertToMPUri(imageUri, image.isVideo());

                    if (imageUri == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                                +
                                "[createBeamUris] can't convert to MP, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return uris;
                    }
                    String scheme = imageUri.getScheme();
                    // Only file and content URIs are beamed. Any other scheme leaves mUrisForNFC
                    // null and falls back to the launch message.
                    if ("file".equals(scheme)
                            || "content".equals(scheme)) {
                        mUrisForNFC = new Uri[] {
                            imageUri
                        };
                    }
                }
                if (mUrisForNFC != null) {
                    uris = mUrisForNFC;
                } else {
                    setNfcNdefPushMessage(activity);
                }

                return uris;
            }
        };
        mNfcAdapter.setBeamPushUrisCallback(cbk, activity);
    }

    public void setNfcNdefPushMessage(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] activity is null");
            return;
        }
        // The adapter is created on demand. This also registers the beam callback again for this
        // activity.
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] Nfc adapter is null");
            initNfcAdapter(activity);
        }
        if (mNfcAdapter != null) {
            NdefMessage message = INfcSupport.LAUNCH_ALBUM_MESSAGE;
            // When no images need to be sent
            mNfcAdapter.setBeamPushUris(null, activity);
            mNfcAdapter.setNdefPushMessage(message, activity);
        }

    }

    public void disableNfcBeamPushUris(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris] activity is null");
            return;
        }
        // Disabling means falling back to the launch-album message with no URIs.
        setNfcNdefPushMessage(activity);
    }

    @Override
    protected void checkAdapterDataSetChange() {
        // While mSkipRefreshAdapter is set, data-set changes are not checked or applied.
        if (mSkipRefreshAdapter) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][checkAdapterDataSetChange]skip check...");
        } else {
            super.checkAdapterDataSetChange();
        }
    }

}
