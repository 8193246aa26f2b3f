/*
 * Builds an abstract search-results scene: a full-screen list with a hidden error view, plus a
 * thumbnail cache that decodes collection covers and pushes each bitmap into the matching visible
 * row. onCreateScene sets up the views and the cache. onNewAdapter gets an adapter from the
 * subclass, registers this scene for data-change notices and starts loading. onBindAdapter then
 * attaches that adapter to the list. Data updates and scrolling restart precaching from a list
 * position, and the lifecycle methods pause, resume and finally release the shared mCacheManager,
 * which every later use checks for null.
 */
package com.htc.album.AlbumSearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Customizable.CustHtcListViewStyle;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.SceneLocalBase2DwithZoePlayer;
import com.htc.album.helper.ErrorViewManager;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;

public abstract class SceneSearchBase<ADAPTER extends AdapterSearchBase>
    extends SceneLocalBase2DwithZoePlayer<HtcListView, ADAPTER>
    implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MediaCacheManager.CacheDataProvider<GalleryMedia>, MediaCacheManager.IBitmapRetrieverListener, IAdapterViewBinder {
    /**
     * True while a list touch should still hide the soft keyboard; cleared after one hide and set
     * again whenever the action bar's search field is touched down.
     */
    private boolean     mIsIMEEnabled   = true;

    /**
     * Created in onCreateScene and set back to null in onLeaveScene.
     */
    private ErrorViewManager                    mErrorViewManager   = null;

    /**
     * Exists only from onCreateScene until onLeaveScene; each caller checks it for null first, so
     * cache calls outside that span are skipped.
     */
    protected MediaCacheManager<GalleryMedia>   mCacheManager       = null;

    @Override
    public boolean onEnableActionBarBackButton() {
        return true; 
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        return false;
    }    

    /*===============================================================

     Scene interface to implement interface

     ===============================================================*/
    @Override
    public void showProgressLoading(boolean isLoading) {
    }

    @Override
    public HtcListView onCreateScene() {

        Activity activity = mSceneControl.activityReference();

        LayoutInflater inflater = activity.getLayoutInflater();
        // The list is inflated with no parent and is attached to the scene host further down with
        // full-size layout parameters.
        HtcListView listView = (HtcListView) inflater.inflate(R.layout.main_gallery_search_list, null);
        CustHtcListViewStyle.setStyle(activity, listView, true);

        // listener for item click
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setFastScrollEnabled(true);
        // hide the soft keyboard when the list is touched
        listView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Reacts only to ACTION_DOWN, so the keyboard is hidden at most once per touch
                // gesture.
                if ( arg1.getAction() == MotionEvent.ACTION_DOWN ) {
                    if (true == mIsIMEEnabled) {
                        Activity activity = mSceneControl.activityReference();
                        if ( activity != null ) {
                            View container = activity.getWindow().getCurrentFocus();
                            if (container != null) {
                                // The keyboard is left up while the list is empty, and the flag
                                // stays true so a later touch can still hide it.
                                if ( ( (HtcListView)mMainView).getCount() > 0 ) {
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow( container.getWindowToken(), 0);
                                    // Clearing the flag stops repeat hide calls until the search
                                    // field is touched again.
                                    mIsIMEEnabled = false;
                                }
                            }
                        }
                    } 
                }
                // Returning false lets the list go on handling the touch for clicks and scrolling.
                return false;
            }
        });

        listView.setDividerController(onCreateDividerController());
        mSceneControl.sunnyHost().addView(listView
                , new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT)
        );

        ISunnyActionBar actionBar = SunnyActionBar.actionBar(mSceneControl.activityReference());
        actionBar.setSearchTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Re-arms the list touch listener, because touching the search field can bring
                    // the keyboard back.
                    mIsIMEEnabled = true;
                }
                return false;
            }

        });
        
        // create error view
        mErrorViewManager = new ErrorViewManager(activity);
        mErrorViewManager.initialize(activity);
        // The scene control itself is used as the parent view group, and the error view starts
        // hidden until enableErrorView(true).
        mErrorViewManager.attachTo((ViewGroup)mSceneControl);        
        mErrorViewManager.setErrorText(mSceneControl.activityReference(), R.string.gallery_sdcard_no_content_mixed);
        mErrorViewManager.hide();

        //create cache manager
        mCacheDataProvider = new CacheDataProvider();
        // The manager gets the inner CacheDataProvider, which reads counts and covers from
        // mAdapter. This scene is passed as the bitmap listener, so decoded images come back
        // through onBitmapUpdate and onBitmapReleased.
        mCacheManager = new MediaCacheManager<GalleryMedia>(activity.getApplicationContext(), this, mCacheDataProvider);
        // These are the only two set IDs that the inner provider's getCacheSetID returns, so both
        // must be registered here.
        mCacheManager.addCacheSet(132);
        mCacheManager.addCacheSet(122);
        mCacheManager.setLQPoolSize(30);
        mCacheManager.setHQPoolSize(30);
        return listView;
    }

    @Override
    public void onNotifyUpdateComplete() {
        super.onNotifyUpdateComplete();
        // do initial precache..
        if( mCacheManager != null && mAdapter != null && mAdapter.getCount() > 0 ){
            // After a completed load, precaching starts from the top of the list, and only when
            // there is at least one item.
            mCacheManager.startPrecacheAt( 0, false );
        }
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if( mCacheManager != null ){
            // Positions may have changed with the data, so the index table is reset before
            // precaching starts again from the first row currently on screen.
            mCacheManager.resetIndexTable();
            if( mAdapter != null && mAdapter.getCount() > 0 ){
                int firstVisiblePos = ( (HtcListView)mMainView ).getFirstVisiblePosition();
                mCacheManager.startPrecacheAt( firstVisiblePos, false );
            }
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // The cache resumes after the scene does and pauses before it, mirroring the lifecycle
        // order.
        if( mCacheManager != null ) mCacheManager.resume();
    }
    
    @Override
    public void onPause(){
        if( mCacheManager != null ) mCacheManager.pause();
        super.onPause();
    }    

    @Override
    public void onNewAdapter(Bundle bundle)
    {
        super.onNewAdapter(bundle);
        Activity activity = mSceneControl.activityReference();
        // doCreateAdapter supplies the concrete adapter. It is registered for notifications and
        // starts loading before it is handed to the scene control.
        mAdapter =  doCreateAdapter( activity );
        ((AdapterSearchBase)mAdapter).enableObserverNotify();
        ((AdapterSearchBase)mAdapter).addSceneDataChangeNotify( this );
        ((AdapterSearchBase)mAdapter).onLoadData();
        
        mSceneControl.setNewAdapter(this, mAdapter);
    }

    protected abstract ADAPTER doCreateAdapter(Activity activity);

    protected int getAdapterServiceType(){
        return 31;
    }

    protected int getAdapterMediaType(){
        return 1023;
    }

    @Override
    public void onBindAdapter() {
        // The adapter's collection manager is bound before the base binding runs and before the
        // list receives the adapter.
        onBindData();
        super.onBindAdapter();
        setAdapter( (ADAPTER)mAdapter );
    }

    private void onBindData(){
        if( mAdapter != null ) mAdapter.onBindCollectionMgr();
    }

    public abstract IDividerController onCreateDividerController();

    @Override //from interface IAdapterViewBinder
    public void setAdapter(ADAPTER adapter) {
        // Registers this scene as binder on the current mAdapter, which in onBindAdapter is the
        // same object passed in, and then gives the adapter to the list.
        mAdapter.setAdapterViewBinder( this );
        ( (HtcListView)mMainView ).setAdapter( adapter );
    }

    @Override
    public void onLeaveScene() {
        if( mErrorViewManager != null ) {
            mErrorViewManager.detach();
            mErrorViewManager.onDestroy();
        }
        mErrorViewManager = null;

        // After release the field is nulled, so any later scroll, resume or data callback skips
        // the cache.
        if( mCacheManager != null ) mCacheManager.release();
        mCacheManager = null;

        super.onLeaveScene();
    }

    /**
     * Uses mErrorViewManager without a null check, so it must be called between onCreateScene and
     * onLeaveScene. Showing the error view hides the list entirely, and hiding it makes the list
     * visible again.
     */
    protected void enableErrorView(boolean enable){
        if(enable){
            mErrorViewManager.show();
            ( (HtcListView)mMainView ).setVisibility(View.GONE);
        }else{
            mErrorViewManager.hide();
            ( (HtcListView)mMainView ).setVisibility(View.VISIBLE);
        }
    }

    /*===============================================================

        Adapter View Binder interface and cache implementation

     ===============================================================*/
    protected abstract void onUpdateListItemBitmap(View item, int index, GalleryBitmapDrawable bitmap);
    private CacheDataProvider mCacheDataProvider = null;
    private class CacheDataProvider implements MediaCacheManager.CacheDataProvider<GalleryMedia>{
        @Override
        public int getCount() {
            // With no adapter the cache sees an empty list, so it has nothing to decode.
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        @Override
        public GalleryMedia getMediaAt(int position) {
            if( mAdapter == null ) return null;
            // Each adapter item is treated as an AlbumCollection, and its cover is what gets
            // decoded. A missing adapter or a missing item yields null.
            AlbumCollection col = (AlbumCollection)mAdapter.getItem( position );
            return col == null ? null : col.getCover();
        }

        @Override
        public int getOnScreenItemSize() {
            return LayoutConstants.COLLECTION_SELECTOR_ON_SCREEN_SIZE;
        }
        
        @Override
        public boolean allowParallelDecodeAt(int position) {
            // Parallel decoding is turned off for every position.
            return false;
        }
        
        @Override
        public int getScanPageSize() {
            return LayoutConstants.COLLECTION_SELECTOR_CACHE_PAGE_SIZE;
        }        
        
        @Override
        public int getCacheSetID(int position, int decodeLevel) {
            // Decode level 1 maps to set 132; any other level, for example 0 or 2, falls to 122.
            int cacheSetID = 122;
            switch( decodeLevel ){
                case 1:
                    cacheSetID = 132;
                    break;
                default:
                    cacheSetID = 122;
                    break;
            }
            return cacheSetID;
        }


    }
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    @Override
    public int getCacheSetID(int position, int decodeLevel) {
        return 0;
    }
    @Override
    public int getCount() {
        return 0;
    }
    @Override
    public int getOnScreenItemSize() {
        return 0;
    }
    @Override
    public int getScanPageSize() {
        return 0;
    }
    @Override
    public boolean allowParallelDecodeAt(int position) {
        return false;
    }
    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable bmp, int targetWidth,
            int targetHeight, int type) {
        HtcListView list = (HtcListView)mMainView;
        if( list != null ){
            // Converts the adapter index to a child index among the rendered rows. For example,
            // with first visible position 10, index 13 maps to child 3. A row that is off screen
            // gives null from getChildAt and is skipped.
            int viewPos = index - list.getFirstVisiblePosition();
            View v = list.getChildAt( viewPos );
            if(v!=null) onUpdateListItemBitmap(v, index, bmp);
        }
    }
    @Override
    public void onBitmapReleased(int index, int type) {
        HtcListView list = (HtcListView)mMainView;
        if( list != null ){
            int viewPos = index - list.getFirstVisiblePosition();
            View v = list.getChildAt( viewPos );
            // A released bitmap is passed on as null, so the subclass can clear the row's image.
            if( v != null ) onUpdateListItemBitmap( v, index, null );
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Each scroll callback restarts precaching from the first visible item, passing true where
        // the initial and data-change precache calls pass false.
        if( mCacheManager != null ) mCacheManager.startPrecacheAt( firstVisibleItem, true );
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Forwards the list's scroll state so the cache manager can adjust its decoding to it.
        if( mCacheManager != null ) mCacheManager.setScrollState( scrollState );
    }
}
