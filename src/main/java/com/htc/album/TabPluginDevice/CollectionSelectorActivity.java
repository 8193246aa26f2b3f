/*
 * Shows the local albums as a checkbox list, lets the user pick which ones stay shown, and applies
 * the changes in the background when the user commits. onCreate builds the footer control bar, an
 * adapter given filter extras, and a MediaCacheManager whose CacheDataProvider feeds album covers
 * by list position. Data loads only once essential permissions are granted. The adapter keeps
 * picked positions in a list, pre-picks the visible albums when loading ends, and posts handler
 * messages that show or dismiss a progress dialog and restart precaching. On commit, onConfirm
 * compares the picks with each album's visibility to build show and hide lists, an AsyncTask
 * applies them, and the activity finishes once any cache write has ended.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMain.TVBaseActivity;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcListViewStyle;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.R;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.ui.IControlBarHost;
import com.htc.album.modules.ui.OverlapLayoutManager;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.picker.PickerItemHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;

import java.util.ArrayList;

/**
 * Serves as the list's view binder (getView), scroll and click listener, control bar host and
 * bitmap listener for the cache manager, so all of these callbacks meet on the fields below and on
 * the shared mHandler.
 */
public class CollectionSelectorActivity extends TVBaseActivity  implements AbsListView.OnScrollListener,
                                                                           AdapterView.OnItemClickListener,
                                                                           IControlBarHost,
                                                                           MediaCacheManager.IBitmapRetrieverListener,
                                                                           IAdapterViewBinder  {

    private HtcListView mHtcListView = null;
    private OverlapLayoutManager mOverlapLayoutMgr = null;
    
    private CollectionSelectorAdapter mAdapter = null;
    private MediaCacheManager<GalleryMedia> mCacheManager = null;
    private CacheDataProvider mCacheDataProvider = null;
    /**
     * Placeholder decoded once in onCreate and shown whenever a cover is null or corrupt.
     */
    private Bitmap mDefaultImage = null;
    private LayoutInflater mInflater = null;

    /**
     * Shared by the load-time dialog, which can be cancelled and then finishes the activity, and
     * the commit dialog, which can't be cancelled; it is created lazily and set to null on exit.
     */
    private HtcProgressDialog mProgressDialog = null;
    /**
     * Codes handled in processMessage; 10003 is treated like a dismiss and is the code sent by
     * onLoadDataCancelled.
     */
    private static final int MSG_PROGRESS_DIALOG_START = 10001;
    private static final int MSG_PROGRESS_DIALOG_DISMISS = 10002;
    private static final int MSG_COLLECTION_SELECTOR_SCROLL_STATE_IDLE = 10004;

    /**
     * Order matters: the adapter and cache manager both exist before loading starts, because the
     * idle message posted by the adapter calls mCacheManager in processMessage without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_gallery_folder_list_picker);
        
        initStatusBar();

        mOverlapLayoutMgr = new OverlapLayoutManager(getApplicationContext(), mHandler, this);
        
        ISunnyActionBar actionBar = actionBar();
        if(actionBar != null){
            actionBar.setPrimaryText(R.string.select_default_albums);
        }
        
        final ViewGroup viewRoot = (ViewGroup)findViewById(R.id.mainview_root);
        mOverlapLayoutMgr.attach(viewRoot);
        mOverlapLayoutMgr.createControlBar(2, 20);

        Bundle extra = new Bundle();
        extra.putInt("filter", 2);
        mInflater = LayoutInflater.from(this);
        mDefaultImage = BitmapFactory.decodeResource(getResources(), CustSkinnable.getDrawable_getIconDefaultAlbumSmall());
                                                     
        extra.putInt("KEY_INTEGER_ALBUMS_FILTER", 1);

        // The adapter's rows are built by this activity, because it registers itself as the
        // adapter's view binder.
        mAdapter = new CollectionSelectorAdapter(this, mHandler, 1,
            1023, extra
            );
        mAdapter.setAdapterViewBinder(this);

        mHtcListView = (HtcListView)findViewById(R.id.mainView);
        CustHtcListViewStyle.setStyle(this, mHtcListView, true);
        mHtcListView.setAdapter(mAdapter);
        mHtcListView.setOnItemClickListener(this);
        mHtcListView.setOnScrollListener(this);
        mHtcListView.setFastScrollEnabled(true);

        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.SHOW_HIDE_ITEM, "local_album");

        // When set, onBackgroundListReadyNotify strips every album that isn't a physical local one
        // before the list is used.
        final boolean excludeNonPhysicalAlbums = getIntent().getBooleanExtra("key_exclude_non_physical_albums", false);
        
        if (excludeNonPhysicalAlbums) {
            mAdapter.setExcludeNonPhysicalAlbumsEnabled();
        }

        mCacheDataProvider = new CacheDataProvider();
        mCacheManager = new MediaCacheManager<GalleryMedia>(this, this, mCacheDataProvider);
        // The two cache set IDs registered here are the only ones CacheDataProvider.getCacheSetID
        // returns, one per decode level; both pools are sized to 30.
        mCacheManager.addCacheSet(132);
        mCacheManager.addCacheSet(122);
        mCacheManager.setLQPoolSize(30);
        mCacheManager.setHQPoolSize(30);

        // Without permission, loading is deferred to onEssentialPermissionGranted.
        if(isAllEssentialPermissionGranted()) {
            loadAdapterData();
        }
        else {
            requestEssentialPermission();
        }
    }
    
    /**
     * Shared entry point for onCreate and the permission callback; the null guard covers a grant
     * arriving before the adapter exists.
     */
    private void loadAdapterData() {
        if (mAdapter != null) {
            mAdapter.onLoadData();
        }
    }

    @Override
    protected void onEssentialPermissionGranted() {
        loadAdapterData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume and pause bracket the cache manager's background work; pause happens before
        // super.onPause.
        if (mCacheManager != null)
            mCacheManager.resume();
    }

    @Override
    protected void onPause() {
        if (mCacheManager != null)
            mCacheManager.pause();
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        
        // The cache manager is released before the adapter unloads its data and the overlay
        // manager detaches, so no decode keeps asking the provider for items that are going away.
        if (mCacheManager != null) 
            mCacheManager.release();

        if (mAdapter != null) {
            mAdapter.onUnloadData();
        }

        if (mOverlapLayoutMgr != null) {
            mOverlapLayoutMgr.detach();
        }
        
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On rotation the footer bar is told of the new configuration and the control bars are
        // invalidated so they lay out again.
        if (mOverlapLayoutMgr != null) {
            GalleryFooterBar footer = mOverlapLayoutMgr.getFooterBar();
            if (footer != null) {
                footer.onConfigurationChange(newConfig);
            }
            mOverlapLayoutMgr.invalidateControlBars();
        }
    }

    @Override
    protected boolean processMessage(Message msg) {

        boolean handled = true;

        // Once the activity is finishing, messages are reported as unhandled and dropped, so a
        // late delayed dialog-start message can't open a dialog over a closing screen.
        if (this == null || isFinishing()) {
            handled = false;
            return handled;
        }

        switch(msg.what)
        {
            // The dialog is built once and reused; cancelling it finishes the activity, which
            // abandons the selector without a result.
            case MSG_PROGRESS_DIALOG_START: {
                if (mProgressDialog == null) {
                    mProgressDialog = new HtcProgressDialog(this);
                    mProgressDialog.setMessage(getString(R.string.gallery_wait_msg));
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                mProgressDialog.show();
                break;
            }

            case MSG_PROGRESS_DIALOG_DISMISS:
            case 10003: {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                break;
            }

            // Posted from the adapter's notifyDataSetChanged: it refreshes the menu's enabled
            // states and restarts precaching from the first visible row with false, while onScroll
            // passes true.
            case MSG_COLLECTION_SELECTOR_SCROLL_STATE_IDLE: {

                invalidateOptionsMenu();
                int firstIndex = 0;
                if (mHtcListView != null) {
                    firstIndex = mHtcListView.getFirstVisiblePosition(); // reload bitmap on demand
                }
                mCacheManager.startPrecacheAt(firstIndex, false);
                break;
            }
            default:{
                handled = super.processMessage(msg);
            }
       }

       return (handled);
    }

    @Override
    public void onBubblePopped() {
    }

    @Override
    public void onBubbleDismissed() {
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // first, clear all items
        menu.clear();
        
        // second, add menu items
        if (mAdapter == null) {
            return true;
        }
        
        int count = mAdapter.getCount();
        
        if (count == 0) {
            // no menu items for an empty list
            return true;
        }
        
        MenuItem item;
        
        // Select all is disabled once the picked count equals the item count, e.g. 5 albums with 5
        // picked; deselect all is disabled when none are picked.
        item = menu.add(0, CommonLocalMenuID.SELECT_ALL, 0, R.string.gallery_comm_select_all);
        if (mAdapter.isAllItemsSelected()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }
        
        item = menu.add(0, CommonLocalMenuID.DESELECT_ALL, 0, R.string.gallery_comm_deselect_all);
        if (mAdapter.isNothingSelected()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        boolean bResult = true;
        
        if (mAdapter == null) {
            return (false);
        }
        
        if (item.getItemId() == CommonLocalMenuID.SELECT_ALL) {
            mAdapter.toggleSelectAll(true);
        } else if (item.getItemId() == CommonLocalMenuID.DESELECT_ALL) {
            mAdapter.toggleSelectAll(false);
        }
        else
        {
            bResult = false;
        }
        
        if (Constants.DEBUG) {
            Log.d("CollectionSelectorActivity", "[HTCAlbum][CollectionSelectorActivity][onOptionsItemSelected]: "+bResult);
        }

        return (bResult);
    }

    /**
     * Row holder stored as each row view's tag; mText holds the last display name written, so
     * getView can skip setPrimaryText when the name hasn't changed.
     */
    private static class ViewTag {
        public HtcListItem2LineText mViewText = null;
        public HtcListItemTileImage mViewImage = null;
        public HtcCheckBox mViewChkBx = null;
        public HtcListItemColorIcon mColorIcon = null;
        public String mText = null;
    }

    
    /**
     * Selection is held as list positions, not as album objects, so picks only stay valid while
     * the positions in mList don't shift.
     */
    private static class CollectionSelectorAdapter extends AdapterLocalFolder
    {
        /**
         * Positions are boxed as Integer, so removal goes through Integer.valueOf to remove by
         * value rather than by index.
         */
        private ArrayList<Integer> mPickedItems = null;
        private boolean mExcludeNonPhysicalAlbums = false;
        
        public CollectionSelectorAdapter(Activity activity, Handler handler, int segTypes, int mdTypes, Bundle bundle) {
            super(activity, handler, segTypes, mdTypes, bundle, null);

            mPickedItems = new ArrayList<Integer>();
        }
        
        public void setExcludeNonPhysicalAlbumsEnabled() {
            mExcludeNonPhysicalAlbums = true;
            
            Log.d("AdapterLocalFolder", "[setExcludeNonPhysicalAlbumsEnabled] Non-physical albums will be excluded!!");
        }

        @Override
        protected AlbumsCollectionManager onNewCollectionManager(Context context, Bundle bundle) {

            AlbumsCollectionManager albumCollectionManager = new AlbumsCollectionManager(context);
            return albumCollectionManager;
        }

        @Override
        protected ArrayList<AlbumCollection> onLoadPreloadCache(Context context,
                                                                AlbumCacher.IFileCacheHeader holder) {
            ArrayList<AlbumCollection> resultList = (ArrayList<AlbumCollection>) AlbumCacher.readCache(mContext, 
                                                                          "local", 
                                                                          "selector",
                                                                          7,
                                                                          13, 
                                                                          true, null);

            if (Constants.DEBUG) {
                Log.d2("AdapterLocalFolder", "[CollectionSelectorAdapter][onLoadPreloadCache] sizeof(resultList) = ",
                       resultList != null ? resultList.size():null       
                      );
            }

            return resultList;
        }

        @Override
        protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
            return null;
        }

        @Override
        protected void onWritePreloadCache(Context context, 
                                           ArrayList<AlbumCollection> list, int version) {

            if (Constants.DEBUG) {
                Log.d2("AdapterLocalFolder", "[CollectionSelectorAdapter][onWritePreloadCache] sizeof(list) = ", 
                           list == null ? null : list.size(),
                           ", limit = ", version
                      );
            }

            AlbumCacher.writeCache(mContext, "local",
                                   "selector", list,
                                   7,
                                   13, 
                                   24
                                  );
            
        }

        @Override
        protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> list) {
        }

        @Override
        public void onLoadDataCancelled() {
            mHandler.sendEmptyMessage(10003);
        }
        
        @Override
        protected void onLoadDataBegin() {
            //At the beginning, show the progress dialog after a short delay.
            super.onLoadDataBegin();
            mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_DIALOG_START, 500);
        }

        @Override
        public void onNotifyUpdateComplete() {
            super.onNotifyUpdateComplete();
            notifyDataSetChanged();
        }

        @Override
        protected void onLoadDataEnd(final Integer result) {
            super.onLoadDataEnd(result);
            
            int count = mList == null ? 0 : mList.size();
            if (count > 0) {
            
                if (mPickedItems == null) {
                    mPickedItems = new ArrayList<Integer>();
                }
                else {
                    mPickedItems.clear();
                }
               
                for (int i=0; i<count; i++) {
                    final AlbumCollection collection = mList.get(i);
                    if (collection != null 
                        && collection.isVisible()) {
                        pickItem(i);
                    }
                }
            }
        }        

        @Override
        public synchronized void onBackgroundListReadyNotify(ArrayList<AlbumCollection> backgroundList) {
            if (mExcludeNonPhysicalAlbums
                && backgroundList != null
                && backgroundList.size() > 0
                )
            {
                ArrayList<AlbumCollection> removeList = new ArrayList<AlbumCollection>(backgroundList.size());
                for (final AlbumCollection collection : backgroundList) {
                     if (collection != null) {
                         boolean shouldRemove = false;
                         
                         if (collection.getSourceType() == 0) {
                             final String type = collection.getType();
                             
                             /**
                              * Keep only the physical local album types
                              */
                             shouldRemove = !("collection_regular_bucket".equals(type) ||
                                              "collection_camera_shots".equals(type) ||
                                              "collection_album_music".equals(type)  || 
                                              "COLLECTION_ALBUM_MAGIC_THUMBS".equals(type));
                         } else {
                             /**
                              * Remove albums of non-local sources
                              */
                             shouldRemove = true; 
                         }
                         
                         if (shouldRemove) {
                             removeList.add(collection);
                         }
                     }
                }
               
                if (removeList.size() > 0) {
                    backgroundList.removeAll(removeList);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mHandler.sendEmptyMessage(MSG_COLLECTION_SELECTOR_SCROLL_STATE_IDLE);
        }

        public boolean isItemPicked(final int idx) {
            return mPickedItems.contains(idx);
        }
        
        /**
         * Toggles a position: with picks [0, 2], pickItem(2) leaves [0] and pickItem(1) then gives
         * [0, 1].
         */
        public void pickItem(final int idx) {
            boolean isSelected = false;
            if (mPickedItems.contains(idx)) {
                isSelected = true;
            } 
           
            if (isSelected) {
                mPickedItems.remove(Integer.valueOf(idx));
            } else {
                mPickedItems.add(Integer.valueOf(idx));
            }
        }
        
        protected void toggleSelectAll(boolean bPicked) {
           
            PickerItemHelper.selectAll(this, mPickedItems, -1, bPicked);
            
            if (bPicked == false) {
                /*
                 * When deselecting all items, the camera shots album stays selected.
                 */
                final AlbumCollection collection = getItem(0);
                if (collection != null) {
                    final String type = collection.getType();
                    if ("collection_camera_shots".equals(type)) {
                        mPickedItems.add(0);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public boolean isAllItemsSelected() {
            // Compares sizes only, so the result relies on the picks holding distinct, in-range
            // positions.
            final int selectCount = mPickedItems.size();
            final int totalCount = getCount();
            return (selectCount == totalCount);
        }
        
        public boolean isNothingSelected() {
            final int selectCount = mPickedItems.size();
            return (selectCount == 0);
        }
        
        @Override
        public void onNotifyUpdating(boolean bIsLoading) {
            super.onNotifyUpdating(bIsLoading);
            // Loading finished: the delayed start message is removed before the dismiss is sent,
            // so a dialog can't appear after the data is ready.
            if (!bIsLoading) {
                mHandler.removeMessages(MSG_PROGRESS_DIALOG_START);
                mHandler.sendEmptyMessage(MSG_PROGRESS_DIALOG_DISMISS);
            }
        }
    }
    
    @Override
    public boolean requestFooterBar() {
        return true;
    }
    
    @Override
    public GalleryFooterBar onCreateFooterBar(int id) {
        return GalleryFooterBar.makeFooter(this);
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar fb) {
        // Builds the commit footer with save and cancel labels; its buttons arrive in
        // onControlButtonClick.
        PickerUtil.composeCommitFooter(this, fb, R.string.crop_save_text, R.string.gallery_comm_btn_cancel);
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        return true;
    }

    @Override
    public void onControlButtonClick(ControlButton<?> btn) {
        final int id = btn.getId();

        switch (id) {
            case 5: // cancel button
                onCancel();
                break;
            case 4: // commit button
                onConfirm();
                break;
        }
    }
    
    private void onConfirm() {

        final int count = mAdapter.getCount();
        final ArrayList<Collection> showList = new ArrayList<Collection>(8);
        final ArrayList<Collection> hideList = new ArrayList<Collection>(8);

        for (int i=0; i<count; i++) {
            final AlbumCollection collection = mAdapter.getItem(i);
            if (collection != null) {
                final Collection data = collection.getData();
                if (data != null) {
                    final boolean isVisible = collection.isVisible();
                    if (mAdapter.isItemPicked(i)) {
                        if (!isVisible) { // previous state
                            showList.add(data);
                            collection.setVisible(true);
                        }
                    } else {
                        if (isVisible) {  // previous state
                            hideList.add(data);
                            collection.setVisible(false);
                        }
                    }
                }
            }
        }
        boolean bHasShow = false;
        boolean bHasHide = false;

        // The intent only carries the two lists to applyShowHideAlbumChange; the activity result
        // is set later with null data. An empty list is stored as a null extra.
        Intent data = new Intent();
        
        if (showList != null && showList.size() > 0) {
            bHasShow = true;
            data.putParcelableArrayListExtra("collection_show_list", showList);
        } else {
            data.putParcelableArrayListExtra("collection_show_list", null);
        }

        if (hideList != null && hideList.size() > 0) {
            bHasHide = true;
            data.putParcelableArrayListExtra("collection_hide_list", hideList);
        } else {
            data.putParcelableArrayListExtra("collection_hide_list", null);
        }

        if (bHasShow || bHasHide)
        {
            // Applied only when something changed; otherwise the activity finishes without setting
            // a result.
            onSelectorConfirmTask task = new onSelectorConfirmTask(
                                                 (AlbumsCollectionManager)mAdapter.getCollectionManager(), 
                                                 data);
            task.execute();
        }
        else {
            // Nothing changed
            finish();
        }
    }

    private void onCancel() {
        finish();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the blocking dialog, while
     * doInBackground applies the show/hide change off the main thread.
     */
    public class onSelectorConfirmTask extends AsyncTask<Void, Void, Void>
    {
        private AlbumsCollectionManager mCollectionMgr = null;
        private Intent mData = null;
        public onSelectorConfirmTask(AlbumsCollectionManager mgr, Intent data) {
            mCollectionMgr = mgr;
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            onPreConfirmTask();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mData != null && mCollectionMgr != null) {
                mCollectionMgr.applyShowHideAlbumChange(mData);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            onPostConfirmTask();
        }
    }
    
    private void onPreConfirmTask() {
        
        if (mProgressDialog == null) {
            mProgressDialog = new HtcProgressDialog(this);            
        }
        
        mProgressDialog.setMessage(getString(R.string.gallery_wait_msg));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
    
    private void onPostConfirmTask() {
        // RESULT_OK is set before any cache write. If the adapter asks for a cache write, exit
        // waits for the file-cache listener; otherwise the activity exits at once.
        setResult(RESULT_OK, null);
        
        if (mAdapter != null) {
            if (true == mAdapter.requestWriteCache()) {
                mAdapter.setFileCacheListener(new CollectionListBaseAdapter.IFileCacheListener() {
                    
                    @Override
                    public void onFileCacheOperationEnd() {
                        onExitSelectorActivity();
                    }
                });
            } else {
                onExitSelectorActivity();
            }
        }
    }
    
    private void onExitSelectorActivity() {
        
        finish();
        
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
       } catch (Exception e) {
       }
       mProgressDialog = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        if (mCacheManager != null) {
            // Each scroll callback moves the precache window to the first visible row with true,
            // while the idle message uses false.
            mCacheManager.startPrecacheAt(firstVisibleItem, true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //do none
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        
        if (pos == 0) {
            final AlbumCollection collection = mAdapter.getItem(pos);
            if (collection == null) {
                return;
            }
            
            final String type = collection.getType();
            if ("collection_camera_shots".equals(type)) {
                return;
            }
        }

        mAdapter.pickItem(pos);

        // The tag comes from inflateListViewItem; its checkbox isn't clickable, so a row tap is
        // the only way to toggle.
        ViewTag vt = (ViewTag)view.getTag();
        HtcCheckBox viewChkbox = vt.mViewChkBx;
        if (viewChkbox != null) {
            viewChkbox.setChecked(mAdapter.isItemPicked(pos));
        }
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public void onActionBarBackPressed() {
        // Treated as cancel after the superclass handles the press.
        super.onActionBarBackPressed();
        if (Constants.DEBUG) {
            Log.d("CollectionSelectorActivity", "[HTCAlbum][CollectionSelectorActivity][onActionBarBackPressed]");
        }
        onCancel();
    }
    
    @Override
    public String onUpdateActionBarTitle() {
        
        return getApplicationContext().getResources().getString(R.string.select_default_albums);
    }
    
    /**
     * IAdapterViewBinder
     */
    @Override
    public View getView(final int pos, View convertView, final ViewGroup parent){

        View view;

        if (mAdapter == null) {
            view = new View(this);
            return view;
        }
        
        if (pos < 0 || mAdapter.getCount() <= pos) {
            view = new View(this);
            return view;
        }

        final AlbumCollection acItem = mAdapter.getItem(pos);
        if (acItem == null) {
            view = new View(this);
            return view;
        }

        if (convertView == null) {
            view = inflateListViewItem(pos, acItem, parent);
        } else {
            view = convertView;
        }
        final ViewTag tag = (ViewTag)view.getTag();
        
        boolean needUpdateText = false;
        final String displayName = acItem.getDisplayName();
        final String tagName = tag.mText;
        
        // A null display name never matches, so the text is rewritten on every bind.
        if ((displayName != null && displayName.equals(tagName))) {
            //Do none
        } else {
            needUpdateText = true;
        }
        
        if (needUpdateText) {
            tag.mText = displayName;
            final HtcListItem2LineText txtView  = tag.mViewText;
            txtView.setPrimaryText(tag.mText);
        }

        // The cache may not have decoded this cover yet; null shows the default image until
        // onBitmapUpdate binds the real one.
        GalleryBitmapDrawable bitmapDrawable = null;
        if (mCacheManager != null) {
            bitmapDrawable = mCacheManager.getBitmap(pos);
        }
        updateImageDrawable(tag, pos, bitmapDrawable);
        
        HtcCheckBox viewChkbox = tag.mViewChkBx;
        
        // The camera shots album can't be deselected, so its checkbox is disabled.
        boolean isCameraShots = false;
        // The camera shots lock is checked only at position 0.
        if (pos == 0) {
            final String type = acItem.getType();
            isCameraShots = "collection_camera_shots".equals(type);
        }
        viewChkbox.setEnabled(!isCameraShots);
        viewChkbox.setChecked(mAdapter.isItemPicked(pos));
        
        return view;
    }
    
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     * Does nothing when the same drawable is already on the tile. Otherwise it marks the new
     * drawable as bound before unbinding the old one. A valid drawable is shown with FIT_XY, and a
     * null or corrupt one falls back to the default image with a frame and CENTER. Passing null
     * always resets the tile.
     */
    private void updateImageDrawable(final ViewTag tag, final int pos, final GalleryBitmapDrawable bitmapDrawable) {
        if (tag == null || mAdapter == null) {
            Log.w("CollectionSelectorActivity", "[onUpdateImage]: skip...");
            return;
        }
        
        final AlbumCollection acItem = mAdapter.getItem(pos);
        if (acItem == null) {
            return;
        }

        HtcListItemColorIcon colorIcon = tag.mColorIcon;
        HtcListItemTileImage imgView = tag.mViewImage;

        GalleryBitmapDrawable oldDrawable = null;
        Drawable tileDrawable = imgView.getTileImageDrawable();
        if (tileDrawable != null && tileDrawable instanceof GalleryBitmapDrawable) {
            oldDrawable = (GalleryBitmapDrawable)tileDrawable;
        }
        
        if (bitmapDrawable == null || bitmapDrawable != oldDrawable) {
            /*
             * Bind the new drawable and unbind the old one, since list item views get recycled.
             */
            if (bitmapDrawable != null) {
                bitmapDrawable.setBound(true);
            }
            
            if (bitmapDrawable != null && !bitmapDrawable.isCorrupt()){
                imgView.setTileImageDrawable(bitmapDrawable);
                imgView.getTileImage().setBackgroundResource(0);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setVisibility(View.VISIBLE);
                colorIcon.setVisibility(View.GONE);
            } else {
                imgView.setTileImageBitmap(mDefaultImage);
                imgView.getTileImage().setBackgroundResource(CustSkinnable.getDrawable_CommonPhotoFrame());
                imgView.setScaleType(ImageView.ScaleType.CENTER);
                imgView.setVisibility(View.VISIBLE);
                colorIcon.setVisibility(View.GONE);
            }
            if (oldDrawable != null) {
                oldDrawable.setBound(false);
            }
        }
    }
    
    /**
     * Builds a row and its ViewTag: the default image on the tile, the secondary text and color
     * icon hidden, and a checkbox that is neither clickable nor focusable, so touches reach the
     * list's onItemClick.
     */
    private View inflateListViewItem(final int pos, final AlbumCollection acItem, final ViewGroup parent) {
        
        final ViewTag tag = new ViewTag();
        
        final View view = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text_chkbox, parent, false);

        ((HtcListItem)view).setLastComponentAlign(true);
        
        //Force HtcListItem2LineText show only primary text, never change the visibility of secondary text
        tag.mViewText = (HtcListItem2LineText)view.findViewById(R.id.text1);
        tag.mViewText.setPrimaryTextVisibility(View.VISIBLE);
        tag.mViewText.setSecondaryTextVisibility(View.GONE);                        

        tag.mViewImage = (HtcListItemTileImage)view.findViewById(R.id.image1);
        tag.mViewImage.setTileImageBitmap(mDefaultImage);
        tag.mViewImage.enableRoundSize(false);
        tag.mViewImage.setVisibility(View.VISIBLE);

        //The color icon has no image, so hide it.
        tag.mColorIcon = (HtcListItemColorIcon)view.findViewById(R.id.image2);        
        tag.mColorIcon.setVisibility(View.GONE);

        tag.mViewChkBx = (HtcCheckBox)view.findViewById(R.id.chkbox1);
        tag.mViewChkBx.setClickable(false); 
        tag.mViewChkBx.setFocusable(false);

        view.setTag(tag);
        return view;
    }

    @Override
    public void onBitmapReleased(int pos, int bucketId) {

        int firstVisibleIndex = mHtcListView.getFirstVisiblePosition();
        int viewIndex = pos - firstVisibleIndex;
        View view = mHtcListView.getChildAt(viewIndex);

        if (view!= null) {
            final ViewTag tag = (ViewTag)view.getTag();
            if (tag != null) {
                updateImageDrawable(tag, pos, null);
            }
        }

    }

    @Override
    public void onBitmapUpdate(int pos,
                               GalleryBitmapDrawable bitmapDrawable,
                               int alBucketID, int targetType,
                               int refID) {

        int firstVisibleIndex = mHtcListView.getFirstVisiblePosition();
        int viewIndex = pos - firstVisibleIndex;
        View view = mHtcListView.getChildAt(viewIndex);

        if (view!= null) {
            final ViewTag tag = (ViewTag)view.getTag();
            if (tag != null) {
                updateImageDrawable(tag, pos, bitmapDrawable);
            }
        }
        
    }
    
    /**
     * Exposes the adapter's album covers to the cache manager by list index.
     */
    private class CacheDataProvider implements MediaCacheManager.CacheDataProvider<GalleryMedia> {

        @Override
        public int getCacheSetID(int index, int decodeLevel) {
            // Decide what cache set you want to use in this item
            final int cacheSet = (decodeLevel == 1) ?
                                    132
                                    :
                                    122;
                
            return cacheSet;
        }

        @Override
        public int getCount() {
            // return the number of items
            return (mAdapter == null) ? 0
                                      : mAdapter.getCount();
        }

        @Override
        public GalleryMedia getMediaAt(int index) {
            // return the item which the specified index points
            GalleryMedia media = null;
            if (mAdapter != null) {
                final AlbumCollection collection = mAdapter.getItem(index);
                if (collection != null) {
                    media = collection.getCover();
                }
            }
            return media;
        }

        @Override
        public int getOnScreenItemSize() {
           // The on-screen item size, it is used to initial the cache of MediaCacheManager
           return LayoutConstants.COLLECTION_SELECTOR_ON_SCREEN_SIZE;
        }

        @Override
        public boolean allowParallelDecodeAt(int index) {         
            // No index is ever decoded in parallel.
            return false; // return if this item can be decoded in parallel
        }

        @Override
        public int getScanPageSize() {
            return LayoutConstants.COLLECTION_SELECTOR_CACHE_PAGE_SIZE;
        }
    }
}
