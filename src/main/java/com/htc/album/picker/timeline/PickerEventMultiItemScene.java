/*
 * Runs the multi-select step of a timeline photo picker: the user toggles media inside event
 * collections, and a footer shows the pick count against limits read from the entry Bundle. Picks
 * live in a PickerItemRecorder, which is checked against the adapter when data is bound or
 * changes, or when a drill-down screen returns its own copy. On confirm, a ResultWorker thread
 * builds the result and reports back only through posted messages, which onMessage handles on the
 * scene's loop. Zoe items are converted first and online items second, and a HandleCoversionResult
 * thread merges each conversion's output before sendResultBack sets the activity result and
 * finishes.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineView;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerItemHelper;
import com.htc.album.picker.PickerItemMedia;
import com.htc.album.picker.PickerItemRecorder;
import com.htc.album.picker.PickerUtil;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public class PickerEventMultiItemScene extends PickerEventItemBaseScene {

    private static final String SCENE_TAG = "PickerEventMultiItemScene";

    /**
     * Message codes posted through onPostMessage and dispatched in onMessage; the worker threads
     * reach the UI only by posting these.
     */
    private static final int MSG_COLLECT_RESULT = 11024;

    private static final int MSG_SHOW_PROGRESS_DIALOG = 11025;

    private static final int MSG_DISMISS_PROGRESS_DIALOG = 11026;

    private static final int MSG_HANDLE_CONVERSION_RESULT = 11027;

    /**
     * Dialog id passed to the host fragment's showFragmentDialog and dismissFragmentDialog, and
     * handled in onCreateFragmentDialog and onDismissFragmentDialog.
     */
    private static final int DLG_ID_PROGRESS = 11025;

    /**
     * Conversion kinds; they choose which index list HandleCoversionResult reads and whether it
     * clears the online-check flag.
     */
    private static final int CONVERT_ZOE = 1;

    private static final int CONVERT_ONLINE = 2;

    /**
     * Worker from the latest confirm; onMessage collects its result only while it is not stopped,
     * and onStop stops and drops it.
     */
    private ResultWorker mWorker;

    private HandleCoversionResult mHandleCoversionResult;

    private int mMaxPickCount = -1;// no limitation

    /**
     * When true, the confirm label shows only the picked count, without the "/max" part.
     */
    private boolean mHideMaxCount = false;

    /**
     * Used by onEnterScene when max_pick is absent, to choose between a real -1 limit and the 999
     * default.
     */
    private boolean mIsMaxPickCountNoLimit = false;

    /**
     * Confirm stays disabled while fewer items than this are picked; onEnterScene raises values of
     * zero or below to 1.
     */
    private int mMinPickCount = 1;

    /**
     * Result Intent taken from the worker in prepareResultData; the conversion callbacks later
     * patch it and return it.
     */
    private Intent mPickerResult = null;

    /**
     * True from onStop until the next onResume; conversion results that arrive in that window are
     * dropped.
     */
    private boolean mGoStop = false;

    /**
     * When set, the result lists file paths instead of URIs under EXTRA_STREAM.
     */
    private boolean mRequestWithFilePath = false;

    private HtcDialogManager.DLG_PROGRESS_LOAD mProgressDlg = null;

    /**
     * Holds the current selection, keyed by collection; it is replaced as a whole when a parcel
     * comes in through onEnterScene or onActivityResult.
     */
    private PickerItemRecorder mPickerItemRecorder = new PickerItemRecorder();

    /**
     * Position and id of the collection last opened from onViewSelected; updatePreviousPickList
     * uses them to find that collection again, even if the adapter has reordered.
     */
    private int mPickCollectionIndex = -1;

    private String mPickCollectionId = null;

    /**
     * One reused lookup key for the contains checks made while items are bound.
     */
    private PickerItemMedia mPickerItemMedia = new PickerItemMedia();

    /**
     * Set once the sticky bar has been turned off, so later picks do not ask for it again.
     */
    private boolean mHideStickyBar = false;

    /**
     * Completes the sticky-bar hide when its animation ends.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            onStickyBarDisabled();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Background thread that turns the current pick list into a result Intent plus two conversion
     * Intents, one for Zoe items and one for cloud items. It hands them back by posting
     * MSG_COLLECT_RESULT, after which the UI thread reads them through the getters.
     */
    private static class ResultWorker extends Thread {

        boolean mStop = false;

        /**
         * The three Intents are built only when a run completes; they stay null before that and
         * after a cancel.
         */
        Intent mZoeConversionIntent = null;

        Intent mOnlineConversionIntent = null;

        Intent mPickerResult = null;

        boolean mRequestWithFilePath = false;

        PickerEventMultiItemScene mScene = null;

        TimelineAdapter mAdapter;

        public ResultWorker(TimelineAdapter adapter, boolean requestFilePath,
                PickerEventMultiItemScene scene) {
            mAdapter = adapter;
            mStop = false;
            mRequestWithFilePath = requestFilePath;
            mScene = scene;
        }

        @Override
        public void run() {
            Log.d(SCENE_TAG, "[PickerEventMultiItemScene][ResultWorker][run]: run++");
            // Showing the progress dialog is delayed by 600 ms; a run that finishes sooner removes
            // the pending message below, so the dialog never appears.
            mScene.onPostMessage(MSG_SHOW_PROGRESS_DIALOG, null, 600);
            ArrayList<Integer> listZoeIndex = new ArrayList<Integer>(20);
            ArrayList<Uri> listZoeToProcess = new ArrayList<Uri>(20);

            ArrayList<Integer> listOnlineIndex = new ArrayList<Integer>();
            ArrayList<GalleryMedia> listOnlineMediaToProcess = new ArrayList<GalleryMedia>();

            // The loop walks its own copy, so structural changes to the scene's list during the
            // loop do not affect it.
            final ArrayList<PickerItemMedia> pickerlist = new ArrayList<PickerItemMedia>(
                    mScene.getPickList());
            ArrayList<Uri> listAndroid = new ArrayList<Uri>();
            ArrayList<String> filePathList = new ArrayList<String>(20);
            // Bitmask of the kinds among non-Zoe items: an image sets 1 and a video sets 2. For
            // example, one photo plus one clip gives 3.
            int flag = 0;
            final int FLAG_INITIAL = 0;
            final int FLAG_IMAGE = 1;
            final int FLAG_VIDEO = 2;

            // A cloud item is queued for online conversion only when the caller did not ask for
            // cloud URIs; if reading that request fails, the value stays false and cloud items are
            // converted.
            boolean requestCloudUri = false;
            try {
                requestCloudUri = PickerUtil
                        .isRequstCloudUri(mScene.getSceneControl().activityIntent());
            } catch (Exception ex) {

            }

            try {
                int index = -1;
                for (PickerItemMedia selectedItem : pickerlist) {
                    if (mStop) {
                        break;
                    } else {
                        // The index grows before the null check, so each recorded index is the
                        // item's position in the copied pick list, with nulls counted.
                        index++;
                        if (selectedItem == null) {
                            continue;
                        }
                    }
                    final Uri selectedUri = selectedItem.getUri();
                    final int pos = index;
                    // Zoe items are queued for conversion but are still added to the plain result
                    // list below, so a slot exists for the converted URI.
                    if (selectedItem.isZoe()) {
                        Log.d(SCENE_TAG, "[PickerMultiItemScene][ResultWorker][run] add zoe. index:"
                                + pos);
                        listZoeIndex.add(Integer.valueOf(pos));
                        listZoeToProcess.add(selectedUri);

                    } else if (!requestCloudUri && selectedItem.isCloud()) {
                        // default do convert, for cloud item determine
                        // convert or not with request
                        // flag
                        Log.d(SCENE_TAG, "[PickerMultiItemScene][ResultWorker][run] add cloud. index:"
                                + pos);
                        listOnlineIndex.add(Integer.valueOf(pos));
                        listOnlineMediaToProcess.add(selectedItem);
                    }

                    boolean isVideo = selectedItem.isVideo();
                    // When the caller wants native URIs, each one is mapped to a media provider
                    // URI using the item's video flag.
                    Uri returnUri = mScene.isRequestNativeUri() ? MediaProviderHelper
                            .convertToMPUri(selectedUri, isVideo) : selectedUri;
                    listAndroid.add(returnUri);

                    if (mRequestWithFilePath) {
                        filePathList.add(selectedItem.getDataPath());
                    }

                    // Zoe items are left out of the mask; their type comes from the conversion
                    // result and is merged in HandleCoversionResult.
                    if (!selectedItem.isZoe()) {
                        flag |= isVideo ? FLAG_VIDEO : FLAG_IMAGE;
                    }
                }
            } catch (OutOfMemoryError oom) {
                Log.d(SCENE_TAG, "[PickerEventMultiItemScene][ResultWorker][run] Error: " + oom);
                mStop = true;
            }

            if (!mStop) {
                Log.d(SCENE_TAG, "[PickerEventMultiItemScene][ResultWorker][run]: Load completed!!");
                mPickerResult = new Intent();
                mZoeConversionIntent = new Intent();
                mOnlineConversionIntent = new Intent();

                // Index lists are stored only when they are non-empty; prepareResultData uses
                // their presence to decide which conversions to run.
                if (listZoeIndex.size() > 0) {
                    mPickerResult.putIntegerArrayListExtra("zoe_image_index_list", listZoeIndex);
                }

                if (listOnlineIndex.size() > 0) {
                    mPickerResult.putIntegerArrayListExtra("online_image_index_list",
                            listOnlineIndex);
                }

                if (listZoeToProcess.size() > 0) {
                    mZoeConversionIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            listZoeToProcess);
                }

                try {
                    if (listOnlineMediaToProcess.size() > 0) {
                        mOnlineConversionIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                listOnlineMediaToProcess);
                    }
                } catch (ClassCastException cce) {
                    Log.w(SCENE_TAG,
                            "[PickerMultiItemScene][ResultWorker][run]: online list ClassCastException "
                                    + cce);
                }

                // File paths and URIs share the EXTRA_STREAM key, and only one of them is stored.
                if (mRequestWithFilePath) {
                    mPickerResult.putStringArrayListExtra(Intent.EXTRA_STREAM, filePathList);
                } else {
                    mPickerResult.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listAndroid);
                }
                String mimeType = (flag == FLAG_IMAGE ? "image/*"
                        : (flag == FLAG_VIDEO ? "video/*" : (flag == FLAG_INITIAL ? null : "*/*")));

                mPickerResult.setType(mimeType);
            } else {
                Log.d(SCENE_TAG, "[PickerEventMultiItemScene][ResultWorker][run]: Loading canceled!!");
            }
            // These messages are posted even after a cancel; onMessage collects the result only
            // when the worker is not stopped.
            mScene.onRemoveMessage(MSG_SHOW_PROGRESS_DIALOG);
            mScene.onPostMessage(MSG_DISMISS_PROGRESS_DIALOG, null, 0);
            mScene.onPostMessage(MSG_COLLECT_RESULT, null, 0);
            Log.d(SCENE_TAG, "[PickerEventMultiItemScene][ResultWorker][run]: run--");
        }

        public Intent getZoeConversionIntent() {
            return mZoeConversionIntent;
        }

        public Intent getOnlineConversionIntent() {
            return mOnlineConversionIntent;
        }

        public Intent getPickerResultIntent() {
            return mPickerResult;
        }

        /**
         * Called on the UI thread on back press or onStop. It removes any pending show, dismisses
         * the dialog, and makes the loop break before its next item.
         */
        public void stopLoading() {
            mScene.onRemoveMessage(MSG_SHOW_PROGRESS_DIALOG);
            mScene.onPostMessage(MSG_DISMISS_PROGRESS_DIALOG);
            mStop = true;
        }

        public boolean isStop() {
            return mStop;
        }
    }

    /**
     * Background thread that writes the URIs returned by one conversion into the picker result at
     * the indexes the worker recorded. It then posts MSG_HANDLE_CONVERSION_RESULT, so the UI
     * thread can start the next conversion or return the result.
     */
    private static class HandleCoversionResult extends Thread {

        Intent mPickerResult = null;

        Intent mCoversionResult = null;

        boolean mStop = false;

        PickerEventMultiItemScene mScene = null;

        /**
         * Either CONVERT_ZOE or CONVERT_ONLINE; it selects the index list read in run.
         */
        int mConvertType;

        public HandleCoversionResult(Intent pickerResult, Intent converionResult, boolean stop,
                PickerEventMultiItemScene scene, int convertType) {
            mPickerResult = pickerResult;
            mCoversionResult = converionResult;
            mStop = stop;
            mScene = scene;
            mConvertType = convertType;
        }

        @Override
        public void run() {
            ArrayList<Integer> listConvertIndex = null;
            if (mConvertType == CONVERT_ZOE) {
                listConvertIndex = mPickerResult.getIntegerArrayListExtra("zoe_image_index_list");
            } else if (mConvertType == CONVERT_ONLINE) {
                listConvertIndex = mPickerResult.getIntegerArrayListExtra("online_image_index_list");
            }
            int sizeConvert = 0;
            if (listConvertIndex != null) {
                sizeConvert = listConvertIndex.size();
            }
            ArrayList<Uri> listSelections = mPickerResult
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> listConverted = mCoversionResult
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            // The i-th converted URI replaces entry listConvertIndex[i]. For Zoe indexes [1, 4]
            // and converted [a, b], selection 1 becomes a and selection 4 becomes b. The converted
            // list must hold at least as many entries as there are indexes.
            for (int i = 0; i < sizeConvert; ++i) {
                int itemIndex = listConvertIndex.get(i);
                Uri uri = listConverted.get(i);
                // When the caller asked for native URIs, converted URIs are mapped from media
                // manager form back to media provider form.
                if (mScene.isRequestNativeUri()) {
                    uri = MediaManager.convertURI_MMPtoMP(uri);
                }
                Log.d2(SCENE_TAG, "[HandleCoversionResult] set ", itemIndex, "->", uri);
                listSelections.set(itemIndex, uri);
            }

            mPickerResult.putExtra(Intent.EXTRA_STREAM, listSelections);

            if (mConvertType == CONVERT_ONLINE) {
                // already converted online
                mPickerResult.putExtra("need_check_online", false);
            }

            // Unless stopped, the conversion result's type is combined with the type of the other
            // items through PickerUtil.
            if (!mStop) {
                String zoeMimeType = mCoversionResult.getType();
                String nonZoeMimeType = mPickerResult.getType();
                String finalMimeType = PickerUtil.getPickerListMimeType(nonZoeMimeType, zoeMimeType);
                mPickerResult.setType(finalMimeType);
            }
            mScene.onPostMessage(MSG_HANDLE_CONVERSION_RESULT);

        }

        public void stopHandleConversionResult() {
            mStop = true;
        }

        public boolean isStop() {
            return mStop;
        }

        public Intent getPickerResult() {
            return mPickerResult;
        }

    }

    @Override
    public String sceneIdentity() {
        return SCENE_TAG;
    }

    /**
     * Reads pick limits and flags from the entry Bundle, then restores any selection passed in.
     * With no Bundle, the limit is 999 and hidden. With max_pick 5, the limit is 5 and shown
     * unless hide_max_pick_hint says otherwise.
     */
    @Override
    public void onEnterScene(Bundle parameters) {
        super.onEnterScene(parameters);
        final String KEY_MAX_PICK_COUNT = "max_pick";
        final String KEY_MIN_PICK_COUNT = "min_pick";
        final String KEY_REQUEST_FILE_WITH_PATH = "file_request_with_file_path";
        final String KEY_HIDE_MAX_PICK_HINT = "hide_max_pick_hint";
        if (parameters == null) {
            mMaxPickCount = 999;
            mHideMaxCount = true;

        } else {
            int max_pick = parameters.getInt(KEY_MAX_PICK_COUNT, -1);
            // An absent max_pick means either a real no-limit (-1, with the count hidden) or the
            // 999 default, whose hint is hidden unless the Bundle says not to hide it.
            if (max_pick == -1) {
                if (mIsMaxPickCountNoLimit) {
                    mMaxPickCount = max_pick;
                    mHideMaxCount = true;
                } else {
                    mMaxPickCount = 999;
                    mHideMaxCount = parameters.getBoolean(KEY_HIDE_MAX_PICK_HINT, true);
                }
            } else {
                mMaxPickCount = max_pick;
                mHideMaxCount = parameters.getBoolean(KEY_HIDE_MAX_PICK_HINT, false);
            }

            mMinPickCount = parameters.getInt(KEY_MIN_PICK_COUNT, 1);
            if (mMinPickCount <= 0) {
                mMinPickCount = 1;
            }

            mRequestWithFilePath = parameters.getBoolean(KEY_REQUEST_FILE_WITH_PATH, false);
        }

        createControlBar(2, 100);

        // The selection parcel is removed from the Bundle once read, so it is applied only once; a
        // missing parcel falls back to an empty recorder.
        if (parameters != null) {
            mPickerItemRecorder = (PickerItemRecorder) parameters
                    .getParcelable("key_selected_media_parcel");
            parameters.remove("key_selected_media_parcel");
        }

        if (mPickerItemRecorder == null) {
            mPickerItemRecorder = new PickerItemRecorder();
        }

    }

    /**
     * Checks the picks of the last opened collection against its current cover list. The saved
     * index is tried first; if its id no longer matches, every collection is scanned by id, and if
     * none matches the collection at the saved index is kept. Each picked media is then swapped
     * with mode 2 when binarySearch misses it and mode 1 when it is found.
     */
    private void updatePreviousPickList() {
        TimelineAdapter ad = mAdapter;
        if (ad == null) {
            Log.w(SCENE_TAG, "[PickerEventMultiItemScene][updatePreviousPickList] adapter is null");
        } else {
            TimelineCollection collection = ad.getItem(mPickCollectionIndex);
            if (collection == null) {
                Log.w(SCENE_TAG,
                        "[PickerEventMultiItemScene][updatePreviousPickList] collection is null");
            } else if (mPickCollectionId == null) {
                Log.w(SCENE_TAG,
                        "[PickerEventMultiItemScene][updatePreviousPickList] collection id is null");
            } else {
                if (!mPickCollectionId.equals(collection.getId())) {
                    // check all collection if pick collection is not the same
                    // as previous
                    int cCnt = ad.getCount();
                    for (int index = 0; index < cCnt; index++) {
                        TimelineCollection c = ad.getItem(index);
                        if (c != null && mPickCollectionId.equals(c.getId())) {
                            collection = c;
                            break;
                        }
                    }
                }
                final ArrayList<PickerItemMedia> pickerList = mPickerItemRecorder
                        .getPickList(collection);

                CoverMediaList list = collection.getCoverList();

                if (list == null) {
                    Log.w(SCENE_TAG,
                            "[PickerEventMultiItemScene][updatePreviousPickList] cover list is null");
                } else {
                    for (PickerItemMedia media : pickerList) {
                        if (media != null) {
                            // check media exist
                            Integer idx = list.binarySearch(media);
                            if (idx.intValue() < 0) {
                                // if do not exist, recycle
                                mPickerItemRecorder.swap(collection, media, 2);
                            } else {
                                mPickerItemRecorder.swap(collection, media, 1);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Order matters here: earlier picks are checked before pre-selected URIs are added, and the
     * control bars are redrawn last, so the count reflects both.
     */
    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        updatePreviousPickList();
        setPreSelectedList();
        invalidateControlBars();
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        return true;
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public GalleryFooterBar onCreateFooterBar(int layoutId) {
        GalleryFooterBar footerBar = null;
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemBaseScene][onCreateFooterBar]: SceneControl or Activity null");
        } else {
            footerBar = GalleryFooterBar.makeFooter(mSceneControl.activityReference());
            footerBar.setDividerEnabled(true);
        }
        return footerBar;
    }

    /**
     * Rebuilds the commit footer, then labels the confirm button with the count. For example,
     * three picks with a limit of ten give "label (3/10)", or "label (3)" when the max is hidden.
     * Confirm stays disabled until at least mMinPickCount items are picked.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        if (footer == null) {
            Log.d(SCENE_TAG, "[PickerEventMultiItemScene][onRefreshFooterBar]: footer is null");
        } else {
            if (mSceneControl == null || mSceneControl.activityReference() == null) {
                Log.d(SCENE_TAG,
                        "[PickerEventMultiItemScene][onRefreshFooterBar]: SceneControl or Activity null");
            } else {
                footer.setDividerEnabled(true);
                PickerUtil.composeCommitFooter(mSceneControl.activityReference(), getFooterBar(),
                        R.string.va_next, R.string.gallery_comm_btn_cancel);

                final FooterButton btnConfirm = (FooterButton) footer.findButton(4);
                if (btnConfirm == null) {
                    Log.d(SCENE_TAG,
                            "[PickerEventMultiItemScene][onRefreshFooterBar]: Confirm button is null");
                } else {
                    final String strLabelBtnConfirm = getConfirmText();
                    final StringBuffer sbText = new StringBuffer();
                    sbText.append(strLabelBtnConfirm)
                            .append(" (")
                            .append(getConfirmButtonTextCount())
                            .append(")");

                    btnConfirm.setTextString(sbText.toString());
                    btnConfirm.setEnabled(mPickerItemRecorder.size() < mMinPickCount ? false : true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateControlBars();
    }

    /**
     * updatePickList returns true whenever the adapter exists, so the bars are redrawn after every
     * data change.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        final boolean update = updatePickList();
        if (update) {
            invalidateControlBars();
        }
    }

    /**
     * Selection type 4 toggles a pick in place; every other type opens a collection after saving
     * its position and id.
     */
    @Override
    public void onViewSelected(int index, int subIndex, int selectedType) {
        if (mSceneControl == null || mSceneControl.activityReference() == null
                || true == mSceneControl.activityReference().isFinishing()) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemBaseScene][onViewSelected]: SceneControl/Activity is null or Activity isFinish");
            return;
        }
        // On the first pick, the sticky bar is asked to hide with an animation. If the bar is
        // already not visible, onStickyBarDisabled is called at once instead of waiting for the
        // listener.
        if (selectedType == 4) {
            if (!mHideStickyBar && mStickyMenuCallback != null) {
                mStickyMenuCallback.setStickyUiFeature(2,
                        true, mAnimationListener);
                if (mStickyMenuCallback.getVisibility() != View.VISIBLE && mMainView != null) {
                    onStickyBarDisabled();
                }
            }

            pickItem(index, subIndex);
            invalidateControlBars();

        } else {
            TimelineAdapter ad = mAdapter;
            if (ad == null) {
                Log.d(SCENE_TAG,
                        "[HTCAlbum][PickerEventMultiItemScene][onViewSelected]: adapter is null");
                return;
            }

            final GalleryCollection collection = ad.getItem(index);
            if (collection == null) {
                Log.d(SCENE_TAG,
                        "[HTCAlbum][PickerEventMultiItemScene][onViewSelected]: collection is null");
                return;
            }

            mPickCollectionId = collection.getId();
            mPickCollectionIndex = index;
            // The recorder and flags are put on the activity Intent only while the delegated open
            // runs, then removed, so later launches from this Intent do not carry them.
            Intent intent = mSceneControl.activityIntent();
            intent.putExtra("key_selected_media_parcel", mPickerItemRecorder);
            intent.putExtra("key_request_cancel_result", true);
            intent.putExtra("key_request_timeline_all_media_collection", true);
            if (selectedType == 5) {
                onMoreViewSelected(index, subIndex);
            } else {
                super.onViewSelected(index, subIndex, selectedType);
            }

            intent.removeExtra("key_selected_media_parcel");
            intent.removeExtra("key_request_cancel_result");
            intent.removeExtra("key_request_timeline_all_media_collection");
        }
    }

    /**
     * When the list is at its top, the first child is forced to lay out again. The view is then
     * told the bar changed, pinch gestures on the host fragment are turned off, and mHideStickyBar
     * is set.
     */
    private void onStickyBarDisabled(){
        final TimelineView main = mMainView;
        if (main != null) {
            int start = main.getFirstVisiblePosition();
            if (start == 0) {
                View view = main.getChildAt(0);
                if (view != null) {
                    view.forceLayout();
                    view.requestLayout();
                }
            }
            main.notifyStickyMenuVisibilityChanged();
        }

        if (mSceneControl != null) {
            Fragment frag = mSceneControl.mfragmentReference();
            if (frag instanceof ScaleGestureManager.IFingerGestureHost) {
                ScaleGestureManager scaleGestureManager = ((ScaleGestureManager.IFingerGestureHost) frag)
                        .gestureReference();
                if (scaleGestureManager != null) {
                    scaleGestureManager.setEnabled(false);
                }
            }
        }
        mHideStickyBar = true;
    }

    /**
     * Toggles one media in the recorder and shows the new state on the view. A new pick is refused
     * with a toast only when the count equals mMaxPickCount, so with a limit of 10 the eleventh
     * pick is blocked; a limit of -1 skips the check. Removing a pick never checks limits.
     */
    private void pickItem(int index, int subIndex) {
        final TimelineAdapter ad = mAdapter;
        if (ad == null) {
            Log.d(SCENE_TAG, "[HTCAlbum][PickerEventMultiItemScene][pickItem]: adapter is null");
        } else {
            final GalleryCollection collection = ad.getItem(index);
            if (collection == null) {
                Log.d(SCENE_TAG,
                        "[HTCAlbum][PickerEventMultiItemScene][pickItem]: collection is null");
            } else {
                final CoverMediaList coverList = collection.getCoverList();
                if (coverList == null || coverList.getCount() == 0) {
                    Log.d(SCENE_TAG,
                            "[HTCAlbum][PickerEventMultiItemScene][pickItem]: coverList is null");
                } else {
                    CoverMedia media = coverList.getMediaAt(subIndex);
                    if (media == null) {
                        Log.d(SCENE_TAG,
                                "[HTCAlbum][PickerEventMultiItemScene][pickItem]: media is null");
                    } else {
                        final boolean selected = mPickerItemRecorder.contains(collection, media);
                        if (selected) {
                            mPickerItemRecorder.remove(collection, media, true);
                        } else {
                            if (mMaxPickCount != -1) {
                                final int pickCount = mPickerItemRecorder.size();
                                if (mMaxPickCount == pickCount) {
                                    Toast.makeText(mSceneControl.activityReference(),
                                            R.string.gallery_msg_max_pick_count, Toast.LENGTH_SHORT)
                                            .show();
                                    Log.d(SCENE_TAG,
                                            "[PickerEventMultiItemScene][pickItem] Max pick reached : "
                                                    + pickCount);
                                    return;
                                }
                            }
                            mPickerItemRecorder.add(collection, media, true);

                        }
                        // The view receives the opposite of the earlier state; the recorder has
                        // already been updated by this point.
                        mMainView.setItemSelected(index, subIndex, !selected);

                    }
                }
            }
        }
    }

    /**
     * Marks caller-supplied URIs as picked by searching every collection, slot by slot, for an
     * equal URI, so the cost grows with the number of URIs times the total media. Null URIs and
     * empty collections are skipped.
     */
    private void setPreSelectedList() {
        final TimelineAdapter ad = mAdapter;
        final ArrayList<Uri> selectedList = getPreSelectedList();
        if (ad == null || selectedList == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][setPreSelectedList]: dataProvider or mPreSelectedList is null");
        } else {
            final int total = ad.getCount();
            for (Uri selectedUri : selectedList) {
                if (selectedUri == null) {
                    continue;
                }

                for (int index = 0; index < total; ++index) {
                    TimelineCollection collection = ad.getItem(index);
                    if (collection == null) {
                        continue;
                    }
                    final CoverMediaList coverList = collection.getCoverList();

                    if (coverList == null || coverList.getCount() == 0) {
                        continue;
                    } else {
                        // Slots are walked up to the collection's photo count, and null media are
                        // skipped.
                        int itemCnt = collection.getPhotoCount();
                        for (int subIndex = 0; subIndex < itemCnt; ++subIndex) {
                            final CoverMedia media = coverList.getMediaAt(subIndex);
                            if (media != null) {
                                if (selectedUri.equals(media.getUri())) {
                                    mPickerItemRecorder.add(collection, media, true);
                                    mMainView.setItemSelected(index, subIndex, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A minimum above 1 selects the multiple-photos title.
     */
    @Override
    protected String getSceneActionBarTitle() {
        if (mSceneControl == null) {
            Log.d(SCENE_TAG,
                    "[HTCAlbum][PickerEventMultiItemScene][getSceneActionBarTitle]: sceneControl is null");
            return "";
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.d(SCENE_TAG,
                    "[HTCAlbum][PickerEventMultiItemScene][getSceneActionBarTitle]: activity is null");
            return "";
        }

        String title;
        if (getMinPickCount() > 1) {
            title = activity.getString(R.string.select_multiple_photos);
        } else {
            title = activity.getString(R.string.select_photos);
        }
        return title;
    }

    /**
     * For fileop_type 10004, the picks go straight to a virtual album operation and the activity
     * finishes with RESULT_OK. Otherwise, a new ResultWorker builds the result in the background.
     */
    protected void onConfirm() {
        if (mAdapter == null) {
            Log.d(SCENE_TAG, "[HTCAlbum][PickerEventMultiItemScene][onConfirm]: mAdapter is null");
            return;
        }

        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d(SCENE_TAG,
                    "[HTCAlbum][PickerEventMultiItemScene][onConfirm]: SceneControl or activity is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        Intent intent = activity.getIntent();
        int fileOpType = intent.getIntExtra("fileop_type", -1);
        if (fileOpType == 10004) {
            Bundle actionBundle = new Bundle();
            actionBundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
            actionBundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, false);
            actionBundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, false);
            actionBundle.putParcelableArrayList("key_selected_media_list",
                    PickerItemHelper.parseVirtualGalleryMedia(getPickList()));
            VirtualAlbumOperationManager.startVirtualOperation(activity,
                    10005,
                    null, null, actionBundle);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // Each confirm starts a fresh worker and replaces the field; onMessage and onStop act
            // only on the latest one.
            mWorker = new ResultWorker(mAdapter, mRequestWithFilePath, this);
            mWorker.start();
        }
    }

    protected String getConfirmText() {
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][getConfirmText]: mSceneControl or activity is null!");
            return "";
        }
        return mSceneControl.activityReference().getString(R.string.gallery_comm_next);
    }

    protected final ArrayList<PickerItemMedia> getPickList() {
        return mPickerItemRecorder.getPickList();
    }

    protected int getMinPickCount() {
        return mMinPickCount;
    }

    /**
     * Builds the count shown in brackets: the picked count, plus "/max" unless mHideMaxCount is
     * set. With the 999 default and the hint shown, this reads "3/999".
     */
    private String getConfirmButtonTextCount() {
        final String KEY_SEPARATOR = "/";
        StringBuffer sbText = new StringBuffer();
        sbText.append(String.valueOf(mPickerItemRecorder.size()));
        if (!mHideMaxCount) {
            sbText.append(KEY_SEPARATOR).append(mMaxPickCount);
        }
        return sbText.toString();
    }

    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (button == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onControlButtonClick]: ControlButton is null");
            return;
        }
        switch (button.getId()) {
            case 4: // confirm
                onConfirm();
                break;
            case 5: // cancel
                onCancel();
                break;
            default:
                break;
        }
    }

    /**
     * Finishes the activity directly without setting a result here; an exception from finish is
     * logged and swallowed.
     */
    protected void onCancel() {
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onCancel]: mSceneControl or activity is null");
            return;
        }

        try {
            mSceneControl.activityReference().finish();
        } catch (Exception eFinish) {
            Log.w(SCENE_TAG, "[PickerEventMultiItemScene][onCancel] Exception: " + eFinish);
        }
    }

    /**
     * Drops picks whose media are gone. Each picked media is looked for in every collection whose
     * id matches its collection id, and a negative binarySearch result swaps it with mode 2.
     * Returns false only when there is no adapter.
     */
    private boolean updatePickList() {
        TimelineAdapter ad = mAdapter;
        if (ad == null) {
            Log.w(SCENE_TAG, "[PickerEventMultiItemScene][updatePickList] adapter is null");
            return false;
        }

        final ArrayList<PickerItemMedia> pickerlist = getPickList();
        for (PickerItemMedia media : pickerlist) {
            if (media != null) {
                int cIndex = 0;
                int cCnt = ad.getCount();
                while (cIndex < cCnt) {
                    TimelineCollection collection = ad.getItem(cIndex);
                    if (collection != null && collection.getId().equals(media.getCollectionId())) {
                        CoverMediaList coverList = collection.getCoverList();
                        if (coverList != null) {
                            Integer idx = coverList.binarySearch(media);
                            if (idx.intValue() < 0) {
                                // no longer present, recycle
                                mPickerItemRecorder.swap(collection, media, 2);
                            }
                        }
                    }
                    cIndex++;
                }
            }
        }
        return true;
    }

    /**
     * Builds the wait dialog. Pressing back while it shows stops a running worker, whose later
     * messages then no longer collect a result.
     */
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle para) {
        boolean handled = false;
        switch (id) {
            case DLG_ID_PROGRESS:
                if (mSceneControl == null || mSceneControl.activityReference() == null) {
                    Log.d(SCENE_TAG,
                            "[PickerEventMultiItemScene][onCreateFragmentDialog] mSceneControl or Activity is null");
                    return handled;
                } else {
                    final Activity activity = mSceneControl.activityReference();
                    final String msg = activity.getString(R.string.gallery_wait_msg);
                    mProgressDlg = new HtcDialogManager.DLG_PROGRESS_LOAD(
                            new HtcDialogManager.IDialogListener2() {

                                @Override
                                public void onDismiss() {
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public boolean onBackPressed() {
                                    if (mWorker != null && !mWorker.isStop()) {
                                        mWorker.stopLoading();
                                    }
                                    return false;
                                }

                            },
                            msg);
                    if (mProgressDlg != null) {
                        mProgressDlg.show(activity.getFragmentManager(), SCENE_TAG);
                    }
                }
                handled = true;
                break;

        }
        // Ids not handled here go to the base scene.
        if (!handled) {
            handled = super.onCreateFragmentDialog(id, para);
        }
        return handled;
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean handled = false;
        switch (id) {
            case DLG_ID_PROGRESS:
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                }
                mProgressDlg = null;
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onDismissFragmentDialog(id);
        }
        return handled;
    }

    /**
     * Runs on the scene's message loop, so UI work requested by the worker threads happens here.
     * Without a scene control or a fragment, every message goes to the base class.
     */
    @Override
    public boolean onMessage(Message msg) {
        boolean handled = false;
        if (mSceneControl == null) {
            handled = super.onMessage(msg);
            return handled;
        }
        Fragment fragment = mSceneControl.mfragmentReference();
        if (fragment == null) {
            handled = super.onMessage(msg);
            return handled;
        }
        switch (msg.what) {
            case MSG_SHOW_PROGRESS_DIALOG:
                if (fragment instanceof IFragmentDialog) {
                    ((IFragmentDialog) fragment).showFragmentDialog(
                            DLG_ID_PROGRESS, null);
                }
                break;
            case MSG_DISMISS_PROGRESS_DIALOG:
                if (fragment instanceof IFragmentDialog) {
                    ((IFragmentDialog) fragment).dismissFragmentDialog(
                            DLG_ID_PROGRESS);
                }
                break;
            // A stopped worker's result is ignored.
            case MSG_COLLECT_RESULT:
                if (mWorker != null && !mWorker.isStop()) {
                    prepareResultData(fragment);
                }
                break;
            // need_check_online is still true after a Zoe conversion when online items were also
            // picked, so the online conversion runs next. After an online conversion the flag has
            // been set to false, and the result is sent.
            case MSG_HANDLE_CONVERSION_RESULT:
                if (mHandleCoversionResult != null && !mHandleCoversionResult.isStop()) {
                    boolean needCheckOnlineFlow = mHandleCoversionResult.getPickerResult()
                            .getBooleanExtra("need_check_online", false);
                    if (needCheckOnlineFlow) {
                        startConversion(fragment, 202,
                                mWorker.getOnlineConversionIntent(), CONVERT_ONLINE);
                        break;
                    }
                    sendResultBack(mSceneControl.activityReference(),
                            mHandleCoversionResult.getPickerResult());
                }
                break;
            default:
                // base class will handle
                handled = super.onMessage(msg);
                break;
        }
        return handled;
    }

    /**
     * Chooses the conversion order from the index lists the worker stored. With online items, Zoe
     * conversion (if there are Zoe items and it is enabled) runs first and needs a network
     * connection, or a no-connection dialog is shown; without Zoe items, the online conversion
     * starts. Without online items, Zoe items are converted or the result is sent at once.
     */
    private void prepareResultData(final Fragment fragment) {
        mPickerResult = mWorker.getPickerResultIntent();
        Intent pickResult = mPickerResult;
        boolean pickZoePhotos = false;
        boolean pickOnlinePhoto = false;
        boolean noZoeConversion = isDisableZoeConversion();

        Intent zoeConversionIntent = mWorker.getZoeConversionIntent();
        Intent onlineConversionIntent = mWorker.getOnlineConversionIntent();

        if (pickResult != null) {
            final ArrayList<CoverMedia> listZoe = pickResult
                    .getParcelableArrayListExtra("zoe_image_index_list");
            if (listZoe != null) {
                pickZoePhotos = true;
            }

            final ArrayList<Integer> listOnline = pickResult
                    .getIntegerArrayListExtra("online_image_index_list");
            if (listOnline != null) {
                pickOnlinePhoto = true;
                // Marks that an online pass is still needed; HandleCoversionResult clears the flag
                // after the online pass.
                pickResult.putExtra("need_check_online", true);
            }
        }
        if (pickOnlinePhoto) {
            if (pickZoePhotos && !noZoeConversion) {
                if (mSceneControl == null
                        || HelperUtil.isNetworkConnectionActive(mSceneControl.activityReference())) {
                    int dlgId = PickerUtil
                            .getZoeConvertDialogStyle(getPickMode(), getZoeConvertType());
                    startConversion(fragment, dlgId, zoeConversionIntent, CONVERT_ZOE);
                } else {
                    showDialogNoConnection(mSceneControl.activityReference());
                }
            } else {
                startConversion(fragment, 203, onlineConversionIntent,
                        CONVERT_ONLINE);
            }
        } else {
            if (pickZoePhotos && !noZoeConversion) {
                int dlgId = PickerUtil.getZoeConvertDialogStyle(getPickMode(), getZoeConvertType());
                startConversion(fragment, dlgId, zoeConversionIntent, CONVERT_ZOE);
            } else {
                sendResultBack(mSceneControl.activityReference(), pickResult);
            }
        }
    }

    /**
     * Only the confirm action does anything; dismissing leaves the picker open with its selection
     * intact and no conversion started.
     */
    private void showDialogNoConnection(final Activity activity) {
        HtcDialogManager.DLG_NO_CONNECTION dialog = new HtcDialogManager.DLG_NO_CONNECTION(
                new HtcDialogManager.IDialogListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                AlbumLauncher.gotoWirelessConnection(activity);
            }
        });
        dialog.show(activity.getFragmentManager(), "");
    }

    /**
     * Lets conversion results be handled again after a stop.
     */
    @Override
    public void onResume() {
        super.onResume();
        mGoStop = false;
    }

    /**
     * A pending delayed show is removed first, so it cannot reopen the dialog after it is
     * dismissed here.
     */
    @Override
    public void onPause() {
        onRemoveMessage(MSG_SHOW_PROGRESS_DIALOG);
        if (mSceneControl != null) {
            final Fragment fragment = mSceneControl.mfragmentReference();
            if (fragment != null && fragment instanceof IFragmentDialog) {
                ((IFragmentDialog) fragment).dismissFragmentDialog(
                        DLG_ID_PROGRESS);
            }
        }
        super.onPause();
    }

    /**
     * Stopping cancels the worker and the conversion handler; mGoStop makes onConversionResult
     * ignore results until onResume.
     */
    @Override
    public void onStop() {
        mGoStop = true;
        if (mWorker != null) {
            mWorker.stopLoading();
        }
        mWorker = null;

        if (mHandleCoversionResult != null) {
            mHandleCoversionResult.stopHandleConversionResult();
            mHandleCoversionResult = null;
        }

        super.onStop();
    }

    /**
     * RESULT_CANCELED from a conversion still carries data and starts a HandleCoversionResult
     * thread to merge it. RESULT_OK sends the stored result as it is, unless the returned Intent
     * still asks for an online pass.
     */
    @Override
    protected void onConversionResult(Intent result, Intent sourceIntent, int resultCode,
            int convertType) {
        // Results are dropped when nothing was collected or the scene has stopped.
        if (result == null || mPickerResult == null || mGoStop) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onConversionResult]: Result/mPickerResult intent is null or mGoStop is true");
            return;
        }

        if (mSceneControl == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onConversionResult]: mSceneControl is null");
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            mHandleCoversionResult = new HandleCoversionResult(mPickerResult, result, mGoStop,
                    this, convertType);
            mHandleCoversionResult.start();
        } else if (resultCode == Activity.RESULT_OK) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onConversionResult] : result code unkown ");
            boolean needCheckOnlineFlow = result.getBooleanExtra("need_check_online", false);
            if (needCheckOnlineFlow) {
                startConversion(mSceneControl.mfragmentReference(),
                        202, mWorker.getOnlineConversionIntent(),
                        CONVERT_ONLINE);
                return;
            }
            sendResultBack(mSceneControl.activityReference(), mPickerResult);
        }
    }

    /**
     * Cancelling a conversion cancels the whole pick: a null result makes sendResultBack set
     * RESULT_CANCELED.
     */
    @Override
    protected void onCancelConversion() {
        if (mSceneControl == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onCancelConversion]: mSceneControl is null");
            return;
        }
        sendResultBack(mSceneControl.activityReference(), null);
    }

    /**
     * Final step on every path that returns a result: it sets the activity result and finishes. A
     * non-null result may be rewritten to native URIs with read permission granted, gain a
     * timeline collection under collection_info when key_request_collection is set, and be rebuilt
     * through PickerUtil when isGoogleMultiplePicker matches the caller.
     */
    private void sendResultBack(Activity activity, Intent pickresult) {
        if (activity == null) {
            return;
        }

        TimelineAdapter ad = mAdapter;
        if (pickresult != null) {
            if (isRequestNativeUri()) {
                PickerItemHelper.convertToNativeUri(pickresult);
                PickerItemHelper.grantMultiReadUriPermission(pickresult, activity.getIntent()
                        .getType());
            }
            // let requester know final data required collection and used for
            // album
            boolean requestCollection = activity.getIntent().getBooleanExtra(
                    "key_request_collection", false);
            if (requestCollection) {
                GalleryCollection collection = CollectionMaker.makeCollection(activity,
                        1,
                        "COLLECTION_TIMELINE_MEDIAS",
                        "COLLECTION_TIMELINE_MEDIAS",
                        "COLLECTION_TIMELINE_MEDIAS");

                Bundle extras = new Bundle();
                extras.putParcelable("collection_info", collection);

                pickresult.putExtras(extras);

            }

            if (PickerUtil.isGoogleMultiplePicker(activity.getIntent())) {
                activity.setResult(Activity.RESULT_OK, PickerUtil.createResultForGoogleMultiplePicker(
                        pickresult));
            } else {
                activity.setResult(Activity.RESULT_OK, pickresult);
            }

        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }

        // release the adapter update lock
        if (ad != null) {
            // The adapter's update lock is released on both the OK and the cancel path, before
            // finishing.
            ad.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
        }

        Intent intent = activity.getIntent();
        int fileOpType = intent.getIntExtra("fileop_type", -1);
        // For fileop_type 10001, the picks also start a virtual album operation on the collection
        // at mItemSelected, with the request extras merged with the result's extras.
        if (fileOpType == 10001 && pickresult != null) {
            AlbumCollection collection = ad.getItem(mItemSelected);
            final Bundle paras = intent.getExtras();
            paras.putAll(pickresult.getExtras());
            VirtualAlbumOperationManager.startVirtualOperation(activity, fileOpType, collection, null, paras);
        }
        activity.finish();
    }

    /**
     * Request 5221 answered with 5222 brings back the drill-down screen's edited selection, which
     * replaces the recorder; the picks are then checked again and the grid and bars refreshed.
     * Anything else, or a null Intent, goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSceneControl == null || data == null) {
            Log.d(SCENE_TAG,
                    "[PickerEventMultiItemScene][onActivityResult]: mSceneControl=" +
                    mSceneControl + " intent=" + data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 5221 &&
                resultCode == 5222) {
            // The parcel is removed from data after reading, and a missing parcel becomes an empty
            // recorder.
            mPickerItemRecorder = data.getParcelableExtra("key_selected_media_parcel");
            data.removeExtra("key_selected_media_parcel");

            if (mPickerItemRecorder == null) {
                mPickerItemRecorder = new PickerItemRecorder();
            }

            if (mAdapter != null) {
                updatePreviousPickList();
                mAdapter.notifyDataSetChanged();
                invalidateControlBars();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        return IndicatorImage.INDICATOR_MODE.MULTI_PICKER;
    }

    /**
     * Sets the multi-pick indicator mode and the selected mark for each bound item. mediaData is
     * cast to CoverMedia, and the shared mPickerItemMedia is refilled with its collection id and
     * used only as the contains key. Media without a collection show as unselected.
     */
    @Override
    protected void onGridItem2DDataBindMedia(int dataIndex, IItemLayoutBinder view,
            GalleryMedia mediaData) {
        super.onGridItem2DDataBindMedia(dataIndex, view, mediaData);
        if (view == null || mediaData == null) {
            return;
        }
        boolean isSelected = false;
        view.setMode(getSceneIndicatorMode());
        GalleryCollection collection = ((CoverMedia) mediaData).getCollection();
        if (collection != null) {
            mPickerItemMedia.update(collection.getId(), mediaData);
            isSelected = mPickerItemRecorder.contains(collection, mPickerItemMedia);
        }
        view.setItemSelected(isSelected);
    }
}
