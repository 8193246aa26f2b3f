/*
 * Drives the events timeline scene: it creates an EventsAdapter and acts as the scroll-position
 * recorder for both the adapter and each event row, forwarding every record call to one
 * TimelineScrollPosRecorder. A tap on a row is routed by sub-focus type to fullscreen playback or
 * a DLNA renderer, to the thumbnail scene, or to a video highlight player whose export bundle may
 * first be built by a background task that onPause cancels. A long press on a separator starts the
 * edit-date activity, and onActivityResult applies its result to the adapter. The remaining
 * overrides set which rows autoplay, when high-level decoding is allowed and how large the bitmap
 * pool is.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetEvent;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.addons.zeroediting.ZeroEditingPreviewPlayerHelper;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

import java.util.ArrayList;
import java.util.Collections;

public class EventsScene extends TimelineScene2D implements ITimelineScrollPosRecorder{

    private static final String TAG = "EventsScene";
    /**
     * Request code for the event edit flow; only a RESULT_OK asks the collection manager to
     * refresh names.
     */
    private static final int REQ_EDIT_EVENT = 5220;
    /**
     * Request code that onViewLongPressed passes to EditDateActivity.
     */
    private static final int REQ_EDIT_EVENT_DATE = 5224;
    /**
     * Result code from the edit-date flow that is handled like RESULT_CANCELED and only logged.
     */
    private static final int REQ_EDIT_EVENT_CANCEL = 3;
    /**
     * Backs every ITimelineScrollPosRecorder method of this scene; the adapter and the rows reach
     * it through this scene.
     */
    private TimelineScrollPosRecorder mScrollPosRecorder = new TimelineScrollPosRecorder();

    /**
     * Last started export task, kept so launchVideoHighlightActivity can avoid starting a second
     * one and onPause can cancel it.
     */
    private LaunchVideoHighlightTask mLaunchVideoHighlightTask = null;
    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Events");
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        ISceneAnimation anim = new animationSetEvent(mMainView);
        return anim;
    }

    @Override
    public TimelineView onCreateScene() {
        final TimelineView mainView = super.onCreateScene();
        if(null != mLayoutManager){

            if(com.htc.album.Customizable.CustFeatureItem.enableEditDate()){
                mLayoutManager.setEnableLongPressSeparator(true);//[Feature][Edit Date]Enable long press to Edit Date
            }

            // The context stays null without a scene control and is passed as null to the
            // zero-editing check.
            final ISceneDisplayControl ctrl = mSceneControl;
            Context context = null;
            if(null != ctrl){
                context = ctrl.activityReference();
            }

            // Video highlight items are enabled only when zero editing is on and the China
            // customization is off.
            if (!CustFeatureItem.enableChinaSenseCustomization()&&CustFeatureItem.enableZeroEditing(context)) {
                mLayoutManager.setEnableVHItem(true);
            }
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the tips are shown only while some scene is in the foreground;
        // onSendToForeground shows them without that check.
        if (mSceneControl !=null&& mSceneControl.getForegroundScene() != null) {
            showDialogFirstLaunchTips();
        }
    }

    @Override
    public void onSendToForeground(Bundle intent) {
        super.onSendToForeground(intent);
        showDialogFirstLaunchTips();
    }

    @Override
    public String sceneIdentity() {
        return "EventsScene";
    }

    @Override
    public String getNextScene() {
        return "YearScene";
    }

    @Override
    public String getPreviousScene() {
        return "GridScene";
    }

    @Override
    public String adapterIdentity() {
        return "EventsAdapter";
    }

    @Override
    public int getGroupLevel() {
        return 0;
    }

    @Override
    protected TimelineAdapter doCreateAdapter(Activity ctx){
        Log.d(TAG, "[HTCAlbum][EventsScene][doCreateAdapter]: ");
        EventsAdapter adapter = new EventsAdapter(ctx, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
        // Registering the scene as recorder routes the adapter's resetRecords and removeRecord
        // calls into mScrollPosRecorder.
        adapter.setScrollPosRecorder(this);
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Edit-event results matter only when RESULT_OK; the name refresh is allowed network
        // access.
        if(REQ_EDIT_EVENT == requestCode){
            if(resultCode == Activity.RESULT_OK){
                final CollectionManager<?> collectionMgr = getFragmentCollectionManager();
                if(null != collectionMgr){
                    final Bundle extra = new Bundle();
                    extra.putBoolean("key_boolean_allow_network_access", true);
                    collectionMgr.requestUpdateCollectionName(getGroupLevel(), extra);
                    Log.d(TAG, "[onActivityResult] requestUpdateCollectionName");
                }
            }
        }
        else if(REQ_EDIT_EVENT_DATE == requestCode){
            // Result 3 or RESULT_CANCELED ends the date edit with only a log entry.
            if(REQ_EDIT_EVENT_CANCEL == resultCode || Activity.RESULT_CANCELED == resultCode){ // failed
                Log.d2(TAG, "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode , ", requestCode = ", requestCode );
            }
            else { // successfully
                final TimelineAdapter adapter = mAdapter;
                final String removedCollectionID =(null == intent )? null : intent.getStringExtra("key_edit_date_result_collection_id");
                final String removedCollectionType =(null == intent )? null : intent.getStringExtra("key_edit_date_result_collection_type");
                if(null != adapter){
                    // The edited collection is dropped from the list only for RESULT_OK with both
                    // extras present, and adapter.removeItem also drops its scroll record. Any
                    // other result that is not a cancel still marks the data as changed and clears
                    // the intermediate bundle.
                    if(Activity.RESULT_OK == resultCode && null != removedCollectionID && null != removedCollectionType){
                        adapter.removeItem(removedCollectionType, removedCollectionID);
                        adapter.notifyDataSetChanged();
                    }
                    adapter.setObservedDataChange();
                    adapter.setIntermediateDataBundle(null);
                }
                Log.d2(TAG, "[EditDateFlow][onActivityResult] isSuccess = ", resultCode, ", removedCollectionID = ", removedCollectionID
                                                    , ", isNull(adapter) = " , (null == adapter));
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int layoutId) {
        final Activity ctx = mSceneControl.activityReference();
        // Each row shares this scene's layout and cache managers and records its scroll position
        // through this scene.
        final TimelineItemEventRow row = new TimelineItemEventRow(ctx, this, mLayoutManager, mCacheManager);
        row.setScrollPosRecorder(this);
        row.setStickyMenuCallback(mStickyMenuCallback);
        return row;
    }

    @Override
    public void removeRecord(String dateID) {
        mScrollPosRecorder.removeRecord(dateID);
    }

    @Override
    public void resetRecords() {
        // Keeps only the records of rows from the first to the last visible position; positions
        // with no item and items with a null id are skipped. For visible positions 4 to 7 the key
        // list is sized 4 before filling.
        final TimelineView v = mMainView;
        final TimelineAdapter adapter = mAdapter;
        if (null != v && null != adapter ) {
            final int firstPos = v.getFirstVisiblePosition();
            final int lastPos = v.getLastVisiblePosition();
            final ArrayList<String> visibleItemKeys = new ArrayList<String>(lastPos - firstPos + 1);
            for(int index = firstPos;index<=lastPos;index++){
                final TimelineCollection c = adapter.getItem(index);
                if(null != c){
                    final String key = c.getId();
                    if(null != key){
                        visibleItemKeys.add(key);
                    }
                }
            }
            mScrollPosRecorder.reset(visibleItemKeys);
        }
    }

    @Override
    public TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String dateID) {
        return mScrollPosRecorder.getScrollPosRecord(dateID);
    }

    @Override
    public void setScrollPosRecord(String dateID, int position, int location) {
        mScrollPosRecorder.setScrollPosRecord(dateID, position, location);
    }

    @Override
    public void onPause() {
        // Cancelling makes the task run onCancelled instead of onPostExecute, so the callback
        // removes the pending message and hides progress rather than launching the player.
        if (mLaunchVideoHighlightTask != null) {
            mLaunchVideoHighlightTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onViewSelected(int index, final int subIndex, int subFocusType) {
        final TimelineAdapter adapter = mAdapter;
        if (null == adapter) {
            return;
        }

        TimelineCollection anAlbum = (TimelineCollection)adapter.getItem(index);

        if (null != anAlbum) {
            // mItemSelected is updated only when the row has a collection.
            mItemSelected = index;
            // The sub-focus type picks the action: 4 plays the tapped cover media, 6 opens the
            // video highlight, 5 opens the thumbnail scene with the tapped cover stored as the
            // last viewed item, and any other value opens the thumbnail scene plainly.
            if(4 == subFocusType){
                onViewMediaContent(subIndex, anAlbum);
            }
            else if (6 == subFocusType) {
                launchVideoHighlightActivity(anAlbum.getExportedBundle(), anAlbum, adapter.getCollectionManager());
            }else if (5 == subFocusType){
                Bundle data = getBundleForNextFragment(anAlbum);
                CoverMedia targetImg =  getSubMediaAt(subIndex, anAlbum);
                // If no cover exists at subIndex, the thumbnail scene still opens, only without
                // the last-viewed item.
                if (targetImg != null) {
                    onLastViewItemUpdate(data, subIndex, targetImg.getDataPath(),targetImg.getSortBase());
                }
                gotoFragment(data, getThumbnailSceneId(), false);
            }
            else{
                gotoFragment(getBundleForNextFragment(anAlbum), getThumbnailSceneId(), false);
            }
        }
    }

    private void launchVideoHighlightActivity(Bundle collectionBundle, GalleryCollection anAlbum, CollectionManager<? extends AlbumCollection> collectionMgr){
        final ISceneDisplayControl ctrl = mSceneControl;
        if(null != ctrl ){
            final Activity activity = ctrl.activityReference();
            if (null != activity) {
                // A collection that already has an export bundle is played at once with the
                // current orientation; otherwise the bundle is built in the background and this
                // method runs again from the callback.
                if (null != collectionBundle ) {
                    if(Constants.DEBUG){
                        Log.d(TAG, "[HTCAlbum][EventsScene]launch VideoHighlightActivity");
                    }
                    ZeroEditingPreviewPlayerHelper.launchVideoHighlightActivity(activity, activity.getResources().getConfiguration().orientation, anAlbum);
                }
                else {
                    if(null != anAlbum && null != collectionMgr){
                        // A new task starts only when there is none or the last one has finished
                        // or been cancelled, so repeated taps during an export start one task.
                        if(null == mLaunchVideoHighlightTask || mLaunchVideoHighlightTask.getStatus() == AsyncTask.Status.FINISHED || mLaunchVideoHighlightTask.isCancelled()){
                            mLaunchVideoHighlightTask = new LaunchVideoHighlightTask(activity, anAlbum, collectionMgr, new LaunchVideoHighlightCallBack());
                            mLaunchVideoHighlightTask.execute();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onViewLongPressed(int index, int subIndex, int subFocusType) {
        final TimelineAdapter adapter = mAdapter;
        // Nothing happens without both an adapter and an activity; which one is missing is logged.
        final Activity activity = (null == mSceneControl) ? null : mSceneControl.activityReference();
        if(null == adapter || null == activity){
            Log.w2(TAG, "[onViewLongPressed] isNull(adapter) = ", (null == adapter), ", isNull(activity) = ", (null == activity));
            return;
        }
        // separator long press opens the edit date flow
        if(2 == subFocusType){
            final TimelineCollection anAlbum = adapter.getItem(index);
            if(null != anAlbum){
                EditDateActivity.launch(activity, anAlbum, REQ_EDIT_EVENT_DATE);
            }
            else{
                Log.d2(TAG, "[EditDateFlow][onViewLongPressed] isNull(activity) = ", (null == activity), ", isNull(anAlbum) = ", (null == anAlbum));
            }
        }
    }

    /**
     * Runs on the main thread around the export task: message 20038 is posted with a delay of 300
     * before the export and removed when the export ends or is cancelled, and progress loading is
     * turned off at either end.
     */
    private class LaunchVideoHighlightCallBack implements IAsyncTaskCallBack<GalleryCollection>{

        @Override
        public void onPreExecute() {
            onPostMessage(20038, null, 300);
        }

        @Override
        public void onPostExecute(GalleryCollection result) {
            onRemoveMessage(20038);
            onEnableProgressLoading(false);
            if(result != null){
                // Re-enters with a null manager, so if the collection still has no export bundle
                // the else branch starts no further task and the call ends there.
                launchVideoHighlightActivity(result.getExportedBundle(), result, null);
            }
        }

        @Override
        public void onCancelled() {
            onRemoveMessage(20038);
            onEnableProgressLoading(false);
        }

    }

    /**
     * Static, so its only link to the scene is the callback; the context argument is not kept.
     */
    private static class LaunchVideoHighlightTask extends AsyncTask<Void, Void, Bundle> {

        private CollectionManager<? extends AlbumCollection> mCollectionMgr = null;
        private GalleryCollection mCollection = null;
        private IAsyncTaskCallBack<GalleryCollection> mCallBack;
        public LaunchVideoHighlightTask(Context ctx, GalleryCollection collection, CollectionManager<? extends AlbumCollection> collectionMgr, IAsyncTaskCallBack<GalleryCollection> callBack){
            mCollectionMgr = collectionMgr;
            mCollection = collection;
            mCallBack = callBack;
        }

        @Override
        protected void onPreExecute() {
            if(null != mCallBack){
                mCallBack.onPreExecute();
            }
        }
        @Override
        protected Bundle doInBackground(Void... arg0) {
            Bundle bundle = null;
            // The export runs only with a manager and while the task is not cancelled;
            // onPostExecute ignores the returned bundle and hands the collection itself to the
            // callback.
            if(mCollectionMgr != null && !isCancelled()){
                bundle = mCollection.getExportedBundle(mCollectionMgr);
            }
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            if(Constants.DEBUG){
                Log.d(TAG, "[HTCAlbum][EventsScene][LaunchVideoHighlightTask]: onPostExecute");
            }
            if(null != mCallBack){
                mCallBack.onPostExecute(mCollection);
            }
        }

        @Override
        protected void onCancelled() {
            if(Constants.DEBUG){
                Log.d(TAG, "[HTCAlbum][EventsScene][LaunchVideoHighlightTask]: onCancelled");
            }
            if(null != mCallBack){
                mCallBack.onCancelled();
            }

        }
    }

    private void onViewMediaContent(int index, TimelineCollection anAlbum){
        final ISceneDisplayControl ctrl = mSceneControl;
        if(null != ctrl && null != anAlbum){
            final Activity ctx = ctrl.activityReference();
            if (null != ctx) {
                final CoverMedia targetImg = getSubMediaAt(index, anAlbum);
                if(null != targetImg){
                    // When a DLNA session is playing and the media supports DLNA, the tap goes to
                    // the running renderer instead of the fullscreen scene.
                    if (targetImg.supportDLNA() && DLNAHelper.isDLNAPlaying(ctx.getApplicationContext())) {
                        final String DMR = DLNAHelper.getRunningDMR(ctx.getApplicationContext());
                        onDMRChanged(ctx, DMR, targetImg, anAlbum);
                    } else {
                        final Bundle data = getBundleForNextFragment(targetImg.Id(), targetImg.getDataPath(), index , anAlbum);
                        if(null != data){
                            playImage(targetImg, data);
                        }
                    }
                }
            }
        }
    }

    private void playImage(GalleryMedia targetImg, Bundle data) {
        // Missing or corrupted media opens nothing.
        if(null == targetImg || targetImg.isCorrupted()) {
            return;
        }
        if (null != data) {
            data.putParcelable("key_source_image", targetImg);
        }
        gotoFragment(data, "TimelineFullscreenScene", false);
    }

    /**
     * Stores the same target index three ways, itemIndex and index_id as ints and position as a
     * string, so index 3 gives 3, 3 and "3". Returns null for a null collection, which makes
     * onViewMediaContent skip playback.
     */
    private Bundle getBundleForNextFragment(long id, String itemfullPath, int targetIndex, GalleryCollection anAlbum){
        Bundle data = null;
        if(null != anAlbum){
            data = new Bundle();
            data.putLong("itemID", id);
            data.putString("itemfullpath",itemfullPath);
            data.putInt("itemIndex", targetIndex);
            data.putInt("index_id", targetIndex);
            data.putInt("collection_source",anAlbum.getSourceType());
            data.putString("folder_type",anAlbum.getType());
            data.putString("key_folder_name",anAlbum.getDisplayName());
            data.putString("key_bucket_id",anAlbum.getId());
            data.putString("position", Integer.toString(targetIndex));
            data.putString("from_scene", sceneIdentity());

            data.putParcelable("collection_info", anAlbum);
        }
        return data;
    }

    private void onDMRChanged(final Activity ctx, final String DMR, final GalleryMedia image, final GalleryCollection collection) {

        Bundle intentExtra = new Bundle();
        // Tells the launched DMC which scene started it.
        intentExtra.putString("key_string_dmc_launch_scene_id", sceneIdentity());

        DLNAHelper.doLaunchLocalDMC(ctx, DMR, image, collection, isForwardActivityResultToDMC(), intentExtra);
        Log.d2(TAG, "[DMCFlow] sceneIdentity = " , sceneIdentity());
    }

    @Override
    protected CoverMedia getSubMediaAt(int subIndex, TimelineCollection anAlbum){
        CoverMediaList coverList;
        CoverMedia targetImg = null;
        coverList = anAlbum.getCoverList();
        if (coverList != null) {
            targetImg = coverList.getMediaAt(subIndex);
        }
        return targetImg;
    }

    @Override
    protected int getThumbnailCount(TimelineCollection anAlbum) {
        CoverMediaList coverList;
        int thumbCount = 0;
        coverList = anAlbum.getCoverList();
        if (coverList != null) {
            thumbCount = coverList.getCount();
        }
        return thumbCount;
    }

    @Override
    protected TimelineCollection getFocusCollection(TimelineCollection collection) {
        return collection;
    }

    @Override
    public void getPlayList(int[] out_visibleRange, ArrayList<Integer> out_playlist) {
        // Leaves both outputs untouched when the view or either output is missing or the range
        // array has fewer than two slots.
        if(null == mMainView || null == out_visibleRange
                || out_visibleRange.length < 2 || null == out_playlist){
            return;
        }

        final ArrayList<Integer> playList = out_playlist;

        float coveredThreshold = 0.7f;
        int mainViewPaddingTop  = mMainView.getPaddingTop();
        int mainViewPaddingBottom  = mMainView.getPaddingBottom();
        int mainViewH = mMainView.getHeight() - mainViewPaddingBottom;
        int vHeight;
        int vTop;
        int threshold;
        int firstVisibleZoeItemIdx = -1;
        int lastVisibleZoeItemIdx = -1;

        final int last = mMainView.getLastVisiblePosition();
        for (int listItemIndex = mMainView.getFirstVisiblePosition(); listItemIndex <= last; listItemIndex++) {
            // List positions are converted to media cache indexes, and those indexes are what the
            // playlist and visible range hold.
            int datasetIndex = mLayoutManager.convertToMediaCacheIndex(listItemIndex, 0);

            View child = mMainView.getVisibleChildViewAt(datasetIndex);
            if (child == null) {
                Log.w(TAG, "[getPlayList] View item is null. index "+ datasetIndex);
                continue;
            }
            vHeight = getChildViewHeight(child);
            vTop = getChildViewTop(child);
            // With a child 400 high the threshold is 280. At top -100 with no top padding,
            // visibleRectH is 300, and in a view whose height minus bottom padding is 1000,
            // hiddenRectH is 1100; both exceed 280, so the item plays. At top 800, hiddenRectH is
            // 200 and it does not play.
            threshold = (int)(vHeight * coveredThreshold);
            int visibleRectH = vTop + vHeight - mainViewPaddingTop;
            int hiddenRectH = mainViewH - vTop;
            // only items that are mostly on screen get played
            if (visibleRectH > threshold && hiddenRectH > threshold) {
                playList.add(datasetIndex);
            }


            // The range runs from the first index with any part below the top padding to the
            // highest index whose top is above the bottom limit; both ends stay -1 when no child
            // qualifies.
            if(visibleRectH > 0 && -1 == firstVisibleZoeItemIdx){
                firstVisibleZoeItemIdx = datasetIndex;
            }
            if(vTop < mainViewH && (-1 == lastVisibleZoeItemIdx || datasetIndex > lastVisibleZoeItemIdx)){
                lastVisibleZoeItemIdx = datasetIndex;
            }
        }

        // Shuffled so the eligible items play in random order.
        Collections.shuffle(playList);
        out_visibleRange[0] = firstVisibleZoeItemIdx;
        out_visibleRange[1] = lastVisibleZoeItemIdx;
    }

    @Override
    public boolean inThumbnailContainerInitialRange(int listItemIndex, int thumbnailIndexInZoeItem){
        boolean ret = true;
        if(null != mMainView){
            // Without a main view every thumbnail counts as inside the initial range.
            ret = mMainView.inThumbnailContainerInitialRange(listItemIndex, thumbnailIndexInZoeItem);
        }

        return ret;
    }

    @Override
    protected boolean enableDecodeHighLevel(int listItemIndex) {
        boolean ret = true;
        if (null != mMainView) {
            // High-level decoding is refused while the list scrolls (non-zero scroll state) or for
            // rows outside the visible range; without a view it is allowed.
            if (0 != mMainView.getScrollState() || (!mMainView.inVisibleRange(listItemIndex))) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected int getMaxDecodeLevel(){
        return 5;
    }

    @Override
    protected int getMaxBitmapPoolSize(){
        // The pool holds the on-screen items plus the prefetched off-screen items.
        return getOnScreenItemSize()+getOutOfScreenItemSize();
    }

    private int getOutOfScreenItemSize(){
        int ret = 0;
        // The number of prefetch pages is one less than the scan page size; at 1 or less, or
        // without a layout manager, the result is 0.
        final int PREFETCH_PAGE_SIZE = getScanPageSize() - 1;
        if(PREFETCH_PAGE_SIZE > 0 && null != mLayoutManager){
            final int MIN_CELL = 5; // TODO how to predict itemRow size here?
            final int MAX_CELL = getMaxItemRowSize();
            final int ON_SCREEN_ITEM_SIZE = getOnScreenItemSize();

            // With 30 on-screen items, MAX_CELL 4 and CELL_COUNT 7, each prefetch page counts 30 -
            // 4 * 2 = 22, so two pages give 44.
            ret = (ON_SCREEN_ITEM_SIZE - MAX_CELL * (mLayoutManager.CELL_COUNT - MIN_CELL)) * PREFETCH_PAGE_SIZE;
        }
        return ret;
    }

    @Override
    protected int pickerScene(){
        return 8388608;
    }

    @Override
    protected int getEnablePlayerMode( int index){
        return 1;
    }

    @Override
    protected int getCacheSetIdForGifPreview(){
        int cacheSetID = -1;
        final Activity ctx = mSceneControl.activityReference();
        if(null != ctx){
            // Cache set 139 in portrait and 141 in any other orientation; -1 when there is no
            // activity.
            if (Configuration.ORIENTATION_PORTRAIT == ctx.getResources().getConfiguration().orientation) {
                cacheSetID = 139;
            } else {
                cacheSetID = 141;
            }
        }
        return cacheSetID;
    }

    @Override
    protected void launchPrintStudio(Activity activity){
        // Opens the print studio with the event multi-pick action and the value from pickerScene.
        AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, "com.htc.intent.action.HTCALBUM_EVENT_PICK_MULTIPLE_ITEM",
                pickerScene(), null, null, null,-1);
    }

    @Override
    protected boolean isShowPrintStudioPage() {
        return CustFeatureItem.enablePrintStudio();
    }

    @Override
    protected void showMore(ControlButton<?> ctrlBtn) {
        super.showMore(ctrlBtn);
        if(null!= ctrlBtn){
            // Adds a general-settings bubble once the base class has handled the button.
            ctrlBtn.addBubble(35, 0,R.string.gallery_general_settings);
        }
    }
}
