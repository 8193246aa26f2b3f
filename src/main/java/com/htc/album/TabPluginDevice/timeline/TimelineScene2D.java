/*
 * Shows the media library as a scrolling timeline of grouped collections, one row per collection,
 * and feeds the shared thumbnail cache manager from those rows. The row adapter, the layout
 * manager and the cache manager share one flat item index: row index times the layout manager's
 * cell count plus the cell position, with position 0 being the collection cover. Data binding sets
 * up the cache manager before the base class binds the adapter, and a scene change detaches it
 * again. The scene also restores the scroll position by collection time, drives pinch animations,
 * and runs the multi-step share and show/hide-album flows through activity results.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Animation.pinchAnimationHelper;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.CollectionSelectorActivity;
import com.htc.album.TabPluginDevice.SceneLocalTierOneBase;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.TimelineThumbnailItemUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IRemoteSelector;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

import java.util.ArrayList;

/**
 * Subclasses fix the grouping level, the bitmap pool size and the decode depth; the rest of the
 * timeline behaviour lives here. As the cache manager's data provider, the scene maps flat cache
 * indices to media and cache sets through the layout manager.
 */
public abstract class TimelineScene2D extends SceneLocalTierOneBase<TimelineView, TimelineCollection, TimelineAdapter> implements TimelineTipsManager.OnSettingChangeListener, ScaleGestureManager.IFingerGestureCallback, ISceneLevel, IRemoteSelector
{
    /**
     * Created once in onCreateScene and kept across later calls. The same instance goes to the
     * view, every row and the cache-index conversions, so they all agree on cells per row and
     * header count.
     */
    protected TimelineLayoutManager mLayoutManager = null;
    /**
     * Guards showDialogFirstLaunchTips so the first-time tips are requested at most once for each
     * scene instance, even when the activity turns out to be null.
     */
    private boolean mIsAddrRetrieveDialogShowed = false;
    /**
     * Set in onBindData so the first visible row gets a fast low-quality decode at decode level 1.
     * It is cleared by the first level-2 request in getCacheSetID and by any non-zero scroll
     * state.
     */
    private boolean mQuickDecodeFirstItemThumbnail = false;
    /**
     * Taken from the host fragment in onCreateScene when the fragment implements the interface;
     * otherwise it stays null and every user checks for that.
     */
    protected IStickyMenuCallback mStickyMenuCallback = null;
    private ShareMenuManager mShareManager = new ShareMenuManager();
    /**
     * The share intent in progress, built from either the introduction step or the chooser result.
     * It is reused when the collection-picker result arrives and is saved in onSaveInstanceState
     * so it outlives activity recreation.
     */
    private Intent mShareIntent = null;
    /**
     * Created in onCreateScene, and every pinch callback and onAnimationEnd dereference it without
     * a check, so those callbacks depend on onCreateScene having run first.
     */
    private pinchAnimationHelper mPinchAnimHelper = null;
    /**
     * Handed to the main view in onCreateScene; it forwards each media bind to
     * onGridItem2DDataBindMedia, which subclasses can override without touching the view wiring.
     */
    protected IGridItem2DDataBindListener<IItemLayoutBinder> mIGridItem2DDataBindListener = new IGridItem2DDataBindListener<IItemLayoutBinder>()
    {
        @Override
        public void onItemBindMediaData(final int dataIndex, final IItemLayoutBinder view, final GalleryMedia mediaData)
        {
            TimelineScene2D.this.onGridItem2DDataBindMedia(dataIndex, view, mediaData);
        }
    };

    /**
     * The timeline grouping level. It sets the layout group range, picks the secondary title (0
     * and 3 have strings), sets the sticky menu focus and drives the scene switch button.
     */
    public abstract int getGroupLevel();

    /**
     * Used for both the low- and high-quality pools in onBindData, and as the budget that the
     * highlight cache sets are carved from.
     */
    protected abstract int getMaxBitmapPoolSize();

    protected abstract int getMaxDecodeLevel();

    @Override
    public TimelineView onCreateScene()
    {
        // Only the first creation builds the layout manager. Later calls reuse it, so the range
        // set by onBindData and the references held by rows stay consistent.
        if (null == mLayoutManager)
        {
            mLayoutManager = new TimelineLayoutManager();
        }

        // Reset text cache before create scene view
        TimelineThumbnailItemUtil.resetAllText();

        // The host fragment is optional as a sticky-menu provider. When it does not implement the
        // interface, the view and rows simply get a null callback.
        Fragment fragment = mSceneControl.mfragmentReference();
        if (fragment instanceof IStickyMenuCallback)
        {
            mStickyMenuCallback = (IStickyMenuCallback) fragment;
        }

        Activity activity = mSceneControl.activityReference();
        // The view is fully wired here: cache manager, sticky menu, scene control, layout manager,
        // divider controller and bind listener. onBindData later replaces the cache reference with
        // the one it fetches.
        TimelineView mainView = new TimelineView(activity, this);

        mainView.setCacheManagerReference(mCacheManager);
        mainView.setStickyMenuBarCallback(mStickyMenuCallback);
        mainView.setSceneDisplayControl(mSceneControl);
        mainView.setTimelineLayoutManagerReference(mLayoutManager);
        mainView.attach(mSceneControl, this);
        mainView.setDividerController(mDividerControllerListener);
        mainView.setBindMediaDataListener(mIGridItem2DDataBindListener);

        mPinchAnimHelper = new pinchAnimationHelper(mSceneControl, this);

        return mainView;
    }

    @Override
    public void onSendToForeground(final Bundle bundle)
    {
        // The state bit is read before super.onSendToForeground because the base call may change
        // sceneState(). The recorded value then tells whether the scene came back from the state
        // this bit marks.
        boolean wasPaused = ((sceneState() & 8) != 0);
        super.onSendToForeground(bundle);
        if (wasPaused)
        {
            if (mAdapter.isLoadingInProgress())
            {
                // drop the intermediate data while the adapter is still loading
                mAdapter.setIntermediateDataBundle(null);
            }
        }
    }

    /**
     * Passed to setGroupRange in onBindData as its last argument. Subclasses can return false to
     * change how the layout manager treats the range.
     */
    protected boolean saveGroupRange()
    {
        return true;
    }

    /**
     * The cache manager belongs to the host fragment, not to the scene. When scene control is
     * missing or the fragment is not a cache-manager host, this returns null and onBindData skips
     * all cache setup.
     */
    protected MediaCacheManager<GalleryMedia> getCacheManager()
    {
        MediaCacheManager<GalleryMedia> manager = null;

        if (null != mSceneControl)
        {
            Fragment f = mSceneControl.mfragmentReference();
            if (f instanceof MediaCacheManager.IMediaCacheManagerHost)
            {
                manager = ((MediaCacheManager.IMediaCacheManagerHost) f).getMediaCacheManager();
            }
        }

        return manager;
    }

    /**
     * Rows per page. It is multiplied by the scan page size for the highlight cache sets and by
     * the cells per row in getOnScreenItemSize.
     */
    protected int getMaxItemRowSize()
    {
        return 3;
    }

    /**
     * Moves the list back to the collection whose time was saved under the bundle key. The key is
     * removed only when the adapter finds a position, so a later call, such as the one triggered
     * by the message in onMessage, can retry after more data has loaded.
     */
    private void restoreVisibleFocusItem()
    {
        if (null != mSceneBundle && null != mAdapter && null != mMainView)
        {
            long time = mSceneBundle.getLong("timeline_collection_time", 0);
            if (time > 0)
            {
                int index = mAdapter.getPositionForTime(time);
                if (Constants.DEBUG)
                {
                    Log.d2("TimelineScene2D", "[TimelineScene2D][restoreVisibleFocusItem]: index: ", index, " : ", sceneIdentity());
                }

                if (0 <= index)
                {
                    mSceneBundle.remove("timeline_collection_time");
                    // A visibility of 0 is View.VISIBLE. While the sticky menu is shown, the row
                    // is placed the menu's height below the top so it is not hidden; for example,
                    // a 120-pixel menu puts the row at y 120 instead of 0.
                    if (null != mStickyMenuCallback && 0 == mStickyMenuCallback.getVisibility())
                    {
                        mMainView.setSelectionFromTop(index, mStickyMenuCallback.getMenuHeight());
                    }
                    else
                    {
                        mMainView.setSelection(index);
                    }
                }
            }
        }
    }

    /**
     * Stores the focused collection's time, and whether its row is inside the preload cache, into
     * a bundle for the next scene. With clone set it writes into a copy, so the caller's bundle,
     * which here is mSceneBundle, is left unchanged.
     */
    private Bundle saveVisibleFocusItem(Bundle bundle, boolean clone)
    {
        Bundle newBundle = bundle;
        if (clone)
        {
            newBundle = new Bundle(bundle);
        }

        if (null != mMainView && null != mAdapter)
        {
            int focusIndex = mMainView.getFocusItemIndex();
            TimelineCollection collection = mAdapter.getItem(focusIndex);
            // getFocusCollection returns null unless a subclass overrides it, and in that case
            // nothing is written and the bundle is returned as it came in.
            TimelineCollection focusCollection = getFocusCollection(collection); // This is the collection that which is taken focus.
            if (null != focusCollection)
            {
                if (Constants.DEBUG)
                {
                    Log.d2("TimelineScene2D", "[TimelineScene2D][saveVisibleFocusItem]: index: ", focusIndex, ", save time: ", focusCollection.getTime());
                }
                newBundle.putLong("timeline_collection_time", focusCollection.getTime());

                // True when the focus row lies inside the preloaded part of the adapter; for
                // example, with a preload size of 20, focus row 5 gives true and focus row 25
                // gives false.
                newBundle.putBoolean("timeline_collection_in_preload_range", mAdapter.getPreloadCacheSize() > focusIndex); 
            }
        }

        return newBundle;
    }

    @Override
    public void onLeaveScene()
    {
        if (null != mLayoutManager)
        {
            // The layout manager is released before the base class leaves the scene. The field is
            // not cleared, so a later onCreateScene reuses this same instance.
            mLayoutManager.release();
        }

        super.onLeaveScene();
    }

    /**
     * Asks the fragment's collection manager to refresh collection names for the adapter's level.
     * Nothing happens if either the manager or the adapter is missing. It runs on resume and when
     * auto-retrieve is turned on.
     */
    private void updateCollectionName()
    {
        CollectionManager<? extends AlbumCollection> collectionManager = getFragmentCollectionManager();
        if (null != collectionManager && null != mAdapter)
        {
            collectionManager.requestUpdateCollectionName(mAdapter.getLevel(), null);
        }
    }

    @Override
    public void onNewAdapter(final Bundle bundle)
    {
        super.onNewAdapter(bundle);
        // Posts message 10020 with a 600 ms delay. onBindAdapter removes it, so the message only
        // runs if binding takes longer than that.
        onPostMessage(10020, null, 600);
    }

    @Override
    public void onBindAdapter()
    {
        // Data setup comes before super.onBindAdapter, so the layout range and the cache manager
        // are in place when the base class binds. Restoring the scroll position comes after, once
        // the adapter has positions to look up.
        onBindData();
        super.onBindAdapter();
        onRemoveMessage(10020);
        restoreVisibleFocusItem();
        if (null != mStickyMenuCallback)
        {
            mStickyMenuCallback.setFocusMenu(getGroupLevel());
        }
    }

    /**
     * Prepares everything a bind needs. It sets the group range, binds the adapter to the
     * collection manager, fetches and sizes the fragment's cache manager, resumes it, and arms the
     * quick first-row decode.
     */
    private void onBindData()
    {
        if (null != mLayoutManager)
        {
            mLayoutManager.setGroupRange(mSceneControl.activityReference(), getGroupLevel(), saveGroupRange());
        }

        if (null != mAdapter)
        {
            mAdapter.onBindCollectionMgr();
        }

        // The field is reassigned on every bind because onDoSceneChange nulls it. That way each
        // scene that becomes active fetches the shared manager again and registers itself as the
        // data provider.
        mCacheManager = getCacheManager();
        if (mCacheManager != null)
        {
            int maxBitmapPoolSize = getMaxBitmapPoolSize();
            mCacheManager.setMaxDecodeLevel(getMaxDecodeLevel());
            mCacheManager.setDataProvider(this);
            mCacheManager.setLQPoolSize(maxBitmapPoolSize);
            mCacheManager.setHQPoolSize(maxBitmapPoolSize);

            if (mLayoutManager != null && mLayoutManager.hasVHItem())
            {
                // Highlight sets get rows-per-page times the page size, and the regular thumbnail
                // set gets what is left of the pool. For example, a pool of 60 and a page size of
                // 10 give 30 highlight slots and 30 thumbnail slots. A pool of 30 would leave 0,
                // so the sizes are not applied and only a warning is logged.
                int pageSize = getScanPageSize();
                int highlightsItemSize = getMaxItemRowSize() * pageSize;
                int thumbnailItemSize = maxBitmapPoolSize - highlightsItemSize;

                if (pageSize > 0 && highlightsItemSize > 0 && thumbnailItemSize > 0)
                {
                    // Sets 127 and 129 are the two level-2 highlight sets chosen for the cover
                    // cell in getCacheSetID, one for portrait and one for landscape.
                    mCacheManager.setCacheSetSize(127, highlightsItemSize);
                    mCacheManager.setCacheSetSize(129, highlightsItemSize);
                    mCacheManager.setCacheSetSize(getHighThumbnailCacheSetId(), thumbnailItemSize);
                }
                else
                {
                    Log.w("TimelineScene2D", "[onBindData] size is abnormal. pageSize: " + pageSize + ", highlightsItemSize: " + highlightsItemSize + ", thumbnailItemSize: " + thumbnailItemSize);
                }
            }

            mCacheManager.resume();
        }

        // Arms the fast low-quality decode for the first visible row; getCacheSetID reads this
        // flag at decode level 1.
        mQuickDecodeFirstItemThumbnail = true;

        TimelineView mainView = getMainView();
        // getMainView() is dereferenced without a check, so onBindData assumes the scene view
        // already exists, meaning onCreateScene has run.
        mainView.setCacheManagerReference(mCacheManager);
    }

    @Override
    public String onUpdateActionBarTitle()
    {
        String title;
        ISunnyActionBar actionBar = actionBar();
        // With the navigation drawer enabled, the title is the customizable timeline alias string;
        // otherwise the base class chooses the title.
        if (null != actionBar && true == actionBar.isDrawerEnabled())
        {
            Activity activity = mSceneControl.activityReference();
            title = activity.getResources().getString(CustFeatureItem.textAliasTimeline());
        }
        else
        {
            title = super.onUpdateActionBarTitle();
        }
        return title;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle()
    {
        String secondaryTitle = null;
        if (null != mSceneControl)
        {
            final Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                // Only levels 0 and 3 have a secondary title. Any other level leaves ID at -1,
                // fails the positive-ID check and returns null.
                int range = getGroupLevel();
                int ID = -1;
                switch (range)
                {
                    case 0:
                    {
                        ID = R.string.timeline_events;
                    }
                    break;

                    case 3:
                    {
                        ID = R.string.timeline_year;
                    }
                    break;

                    default:
                        break;
                }

                if (0 < ID)
                {
                    secondaryTitle = activity.getResources().getString(ID);
                }
            }
        }
        return secondaryTitle;
    }

    @Override
    protected void trigger2DDecode()
    {
        if (null != mSceneControl)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                TimelineLayoutManager layoutManager = mLayoutManager;
                if (null != layoutManager && null != mCacheManager && null != mMainView)
                {
                    // The view's positions are rows, but cache indices are per cell. The first
                    // visible row is multiplied by the total cells per row; for example, row 4
                    // with 5 cells per row starts precaching at index 20.
                    int firstIndex = mMainView.getFirstVisiblePosition() * layoutManager.TOTAL_CELL_COUNT;
                    mCacheManager.startPrecacheAt(firstIndex, false);

                    if (Constants.DEBUG)
                    {
                        View childView = mMainView.getChildAt(0);
                        if (childView instanceof TimelineItemRow)
                        {
                            Log.d2("TimelineScene2D", "[trigger2DDecode] main view top : ", mMainView.getTop(), " left ", mMainView.getLeft(), " child view top : ", childView.getTop(), " left : ",
                                    childView.getLeft());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onMessage(final Message message)
    {
        if (null != mSceneControl)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && !activity.isFinishing())
            {
                // Message 5038 retries the scroll restore. Every other message goes to the base
                // class, but only while the activity is alive; otherwise all messages are dropped.
                // The method returns false in every case.
                if (message.what == 5038)
                {
                    // restore the visible focus item
                    restoreVisibleFocusItem();
                }
                else
                {
                    super.onMessage(message);
                }
            }
        }
        return false;
    }

    @Override
    protected String getThumbnailSceneId()
    {
        return "TimelineThumbnail2D";
    }

    @Override
    protected Bundle getBundleForNextFragment(final TimelineCollection anAlbum)
    {
        Bundle bundle = super.getBundleForNextFragment(anAlbum);
        if (mLayoutManager != null && anAlbum != null)
        {
            // The cover size passed to the next fragment is capped at the layout's cell count. For
            // example, 7 thumbnails with 4 cells gives 4, and 2 thumbnails gives 2.
            final int MAX_THUMB_COUNT = mLayoutManager.CELL_COUNT; // check max thumb count in layout manager
            int listSize = getThumbnailCount(anAlbum);
            bundle.putInt("collection_timeline_cover_size", (listSize > MAX_THUMB_COUNT) ? MAX_THUMB_COUNT : listSize);
        }
        return bundle;
    }

    /**
     * The default implementation returns 0 thumbnails, null sub-media and no focus collection.
     * Subclasses supply these; until they do, only covers are decoded and focus is not saved.
     */
    protected int getThumbnailCount(TimelineCollection collection)
    {
        return 0;
    }

    protected CoverMedia getSubMediaAt(int subIndex, TimelineCollection collection)
    {
        return null;
    }

    protected TimelineCollection getFocusCollection(TimelineCollection collection)
    {
        return null;
    }

    /**
     * A cell inside a TimelineItemRow reports its top relative to the row, so the row's top is
     * added. For example, a row at 300 and a cell at 20 give 320 in list coordinates.
     */
    @Override
    protected int getChildViewTop(final View childView)
    {
        int top = 0;
        if (null != childView)
        {
            ViewParent parent = childView.getParent();
            if (parent instanceof TimelineItemRow)
            {
                top = childView.getTop() + ((View) parent).getTop();
            }
            else
            {
                top = childView.getTop();
            }
        }
        return top;
    }

    @Override
    public String sceneIdentity()
    {
        return "TimelineScene2D";
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Cached text layouts depend on the configuration, so they are rebuilt after the base
        // class applies the new one.
        TimelineThumbnailItemUtil.resetTextLayout();
    }

    @Override
    protected void onConfigMainViewLayout(final Configuration newConfig)
    {
        super.onConfigMainViewLayout(newConfig);
        MediaCacheManager<GalleryMedia> cacheMedia = mCacheManager;
        TimelineLayoutManager layoutManager = mLayoutManager;
        if (null != cacheMedia && null != layoutManager && null != mMainView)
        {
            // After a layout change, precaching restarts from the first visible row converted to a
            // flat cell index. The fast scroller is marked dirty because the row heights may have
            // changed.
            int firstIndex = mMainView.getFirstVisiblePosition() * layoutManager.TOTAL_CELL_COUNT;
            cacheMedia.startPrecacheAt(firstIndex, false);
            mMainView.setFastScrollerDirty(); // For updating fast scroll position
        }
    }

    @Override
    public void onResume()
    {
        // Collection names are refreshed before the base class resumes the scene.
        updateCollectionName();
        super.onResume();
    }

    protected void showDialogFirstLaunchTips()
    {
        // Tips show only while activityLifeCycle() is below 4. The shown flag is set before the
        // activity check, so a null activity still uses up the single attempt.
        if(null != mSceneControl && mSceneControl.activityLifeCycle() < 4)
        {
        if (!mIsAddrRetrieveDialogShowed)
        {
            mIsAddrRetrieveDialogShowed = true;
            Activity activity = mSceneControl.activityReference();
            if (null != activity)
            {
                TimelineTipsManager.showFirstTimeTips(activity, this);
            }
        }
        }
    }

    @Override
    protected boolean onUpdateOptionsMenu(final Menu menu)
    {
        boolean bResult = true;
        // The menu is rebuilt from scratch on each update. When the customization flag is on, it
        // stays empty and the method returns true, because those actions come from the footer bar
        // instead.
        menu.clear();

        // In the ChinaSense, it won't use default menus, but using textMenus in GalleryFooterBar.
        if (!CustFeatureItem.enableChinaSenseCustomization())
        {
            if (null == mSceneControl)
            {
                bResult = false;
            }
            else
            {
                Activity activity = mSceneControl.activityReference();
                if (null == activity)
                {
                    bResult = false;
                }
                else
                {
                    if (isShowPrintStudioPage())
                    {
                        String text = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                        if (null != text)
                        {
                            menu.add(Menu.NONE, CommonLocalMenuID.PRINT_STUDIO, Menu.NONE, text);
                        }
                    }
                    // The show/hide item is handled in onOptionsItemSelected by opening the
                    // collection selector with request code 5025.
                    menu.add(Menu.NONE, CommonLocalMenuID.SHOW_HIDE_ALBUMS, Menu.NONE, R.string.menu_show_hide_album);

                    // The media-server entry is added only when the feature is not disabled and
                    // internal storage reports no error. The same condition gates the matching
                    // bubble in showMore.
                    if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError())
                    {
                        menu.add(Menu.NONE, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
                    }

                    if (CustFeatureItem.enableChinaSenseCustomization())
                    {
                        if (CustFeatureItem.isAlbumMapViewExist(activity))
                        {
                            menu.add(Menu.NONE, 100, 3, R.string.footer_bar_show_on_map);
                        }
                    }

                    // The cloud-service action is added only when the feature is enabled and an
                    // icon is available, and it is pinned to the action bar.
                    if (CustFeatureItem.isEnableVZWCloudService())
                    {
                        MenuItem itemOutput;
                        Drawable appIcon = CustFeatureItem.getVZWCloudIcon(activity);
                        if (null != appIcon)
                        {
                            itemOutput = menu.add(Menu.NONE, 15, Menu.NONE, CustFeatureItem.getVZWCloudLabel());
                            itemOutput.setIcon(appIcon);
                            itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }

                    MenuItem itemOutput;
                    // Item id 1 is share, handled in onOptionsItemSelected; id 99 is search. Both
                    // always show as action-bar icons.
                    itemOutput = menu.add(Menu.NONE, 1, Menu.NONE, R.string.footer_bar_share);
                    itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemOutput.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());

                    itemOutput = menu.add(Menu.NONE, 99, Menu.NONE, R.string.gallery_actionbar_search_hint);
                    itemOutput.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
                    itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    bResult = true;

                } // (null == activity)
            } // (null == mSceneControl)
        }

        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean onOptionsItemSelected = false;
        // When scene control or the activity is missing, or the activity is finishing or at
        // lifecycle value 7, every item goes to the base class unhandled here.
        if (null == mSceneControl)
        {
            if (Constants.DEBUG)
                Log.w("TimelineScene2D", "[onOptionsItemSelected] can't get SceneControl");
            onOptionsItemSelected = super.onOptionsItemSelected(item);
        }
        else
        {
            Activity activity = mSceneControl.activityReference();
            if (null == activity)
            {
                if (Constants.DEBUG)
                    Log.w("TimelineScene2D", "[onOptionsItemSelected] can't get activity");
                onOptionsItemSelected = super.onOptionsItemSelected(item);
            }
            else if (activity.isFinishing() || 7 == mSceneControl.activityLifeCycle())
            {
                if (Constants.DEBUG)
                    Log.w("TimelineScene2D", "[onOptionsItemSelected] the activity is Finishing or destroyed");
                onOptionsItemSelected = super.onOptionsItemSelected(item);
            }
            else
            {
                int menuId = item.getItemId();
                // Items in group 1 are passed to the base class before the item id is checked, so
                // a group-1 item with id 1 never starts the share flow below.
                if (1 == item.getGroupId())
                {
                    Log.w("TimelineScene2D", "[onOptionsItemSelected] should use share via activity");
                    onOptionsItemSelected = super.onOptionsItemSelected(item);
                }
                else if (1 == menuId)
                {
                    // Share first tries an introduction screen: the intent carries the adapter's
                    // exported bundle. If the introduction is not required, cannot be resolved, or
                    // fails to start, the share chooser opens right away. When it does start, the
                    // flow continues in onActivityResult under request code 30464.
                    boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);
                    boolean isIntroductionExist = false;
                    if (isShowIntroduction)
                    {
                        mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                        mShareIntent.putExtra("key_bundle_collection", mAdapter.getTimelineMediaExportedBundle());
                        isIntroductionExist = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
                    }

                    if (isIntroductionExist && isShowIntroduction)
                    {
                        boolean result = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);
                        if (!result)
                        {
                            showShare(null);
                        }
                        else
                        {
                            // do nothing, wait for Activity return
                        }
                    }
                    else
                    {
                        showShare(null);
                    }

                    onOptionsItemSelected = true;
                }
                
                else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == menuId)
                {
                    onShowHideAlbums(activity);
                    onOptionsItemSelected = true;
                }
                else
                {
                    onOptionsItemSelected = super.onOptionsItemSelected(item);
                }
            }
        }

        return onOptionsItemSelected;
    }


    /**
     * Opens the collection selector limited to physical albums, with request code 5025. A launch
     * failure is only logged; a RESULT_OK reply makes onActivityResult mark the adapter data as
     * changed.
     */
    protected void onShowHideAlbums(Activity activity)
    {
        if (null != activity)
        {
            Intent showHideAlbums = new Intent();
            showHideAlbums.setClass(activity, CollectionSelectorActivity.class);
            showHideAlbums.putExtra("key_exclude_non_physical_albums", true);
            try
            {
                activity.startActivityForResult(showHideAlbums, 5025);
            }
            catch (Exception e)
            {
                Log.w("TimelineScene2D", "[onShowHideAlbums] exception: " + e);
            }
        }
    }
    
    protected boolean isShowPrintStudioPage()
    {
        return false;
    }

    @Override
    public void onViewSelected(final int index, final int subIndex, final int selectedType)
    {
        // Only the row index is used; the sub-index and selection type are ignored, so selecting
        // any cell opens the whole collection.
        onItemSelected(index); 
    }

    @Override
    public ILayoutBinder onCreateViewItem(final int index, final int viewType)
    {
        // TimelineItemRow is an ILayoutBinder and provides the row view directly.
        Activity activity = mSceneControl.activityReference();
        // Each row gets the shared layout manager and the cache manager current at creation time,
        // plus the sticky menu callback for placing itself under the menu.
        TimelineItemRow item = new TimelineItemRow(activity, this, mLayoutManager, mCacheManager);
        item.setStickyMenuCallback(mStickyMenuCallback);
        return item;
    }

    @Override
    public void onViewLongPressed(final int index, final int subIndex, final int selectedType)
    {
    }

    @Override
    public boolean onPinchIn(int nAnimState, float scaleDist, float scaleDiff)
    {
        return mPinchAnimHelper.onPinchIn(nAnimState, scaleDist, scaleDiff);
    }

    @Override
    public boolean onPinchOut(int nAnimState, float scaleDist, float scaleDiff)
    {
        return mPinchAnimHelper.onPinchOut(nAnimState, scaleDist, scaleDiff);
    }

    @Override
    public boolean onPinch(String targetScene)
    {
        mPinchAnimHelper.onPinch(targetScene);
        // The helper is told about the pinch even when the target is null; the return value only
        // says whether there is a target scene.
        return targetScene != null;
    }

    @Override
    public void onPinchEnd(int nAnimState, ScaleGestureManager.PINCH_STATE pinchState, float scaleDist, float scaleDiff)
    {
        mPinchAnimHelper.onPinchEnd(nAnimState, pinchState, scaleDist, scaleDiff);
    }

    @Override
    public void onDoSceneChange(String nextScene)
    {
        // A change to a null scene or to this same scene does nothing. Otherwise the cache manager
        // is detached before switching, so its callbacks can no longer reach this scene.
        if(null != nextScene && !nextScene.equals(sceneIdentity()))
        {
        // update cache manager data provider to the next scene
        if (mCacheManager != null)
        {
            // The data provider is cleared before pausing, so any request still in flight finds no
            // provider instead of this leaving scene. The field is then nulled, and the next
            // scene's onBindData fetches the manager again.
            mCacheManager.setDataProvider(null); // Mask all request from cache mgr.
            mCacheManager.pause();
            mCacheManager = null;
        }
        
        if (null != mMainView)
        {
            mMainView.setCacheManagerReference(null);
        }

        // If the next scene already exists, the focus time goes straight into its data bundle.
        // Otherwise it goes into a copy of this scene's bundle, which is passed on through
        // gotoScene.
        ISunnyScene nxtScene = mSceneControl.getScene(nextScene);
        Bundle bundle = null;
        if (null != nxtScene)
        {
            bundle = saveVisibleFocusItem(nxtScene.getData(), false);
        }
        else
        {
            bundle = saveVisibleFocusItem(mSceneBundle, true);
        }

        //notify the fragment transit to next scene.
        gotoScene(bundle, nextScene, false);
    }
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation()
    {
        ISceneAnimation animation = new animationSetTierOne(mMainView);
        return animation;
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState)
    {
        boolean bResult = false;
        Fragment fragmentHost = mSceneControl.mfragmentReference();
        // Animation is prepared only while the host fragment reports a finger gesture in progress.
        // Without a gesture-aware host, or with no gesture, it returns false.
        if (fragmentHost instanceof ScaleGestureManager.IFingerGestureAction)
        {
            if (((ScaleGestureManager.IFingerGestureAction) fragmentHost).isGestureInAction())
            {
            	bResult = super.onPrepareAnimation(nAnimState);
            }
        }
        
        return bResult;
    }

    @Override
    public void onPlayAnimation(final Bundle animIn, final Bundle animOut, final SAnimationController.AnimationListener listener)
    {
        /*
         * Transfer the bundles (animIn and animOut) from scene, these bundles
         * will be used in animationSetTierOne class, so we need to fill in the values.
         */
        if (null != animOut)
        {
            // A value of -1 marks a value missing from the scene bundle; the pinch helper writes
            // these keys during a pinch, and animationSetTierOne reads them from the bundles
            // filled in here.
            animOut.putFloat("anim_out_alpha", mSceneBundle.getFloat("anim_out_alpha", -1f));
            animOut.putFloat("anim_out_scalefactor", mSceneBundle.getFloat("anim_out_scalefactor", -1f));
            animOut.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }
        if (null != animIn)
        {
            animIn.putFloat("anim_in_alpha", (mSceneBundle.getFloat("anim_in_alpha", -1f)));
            animIn.putFloat("anim_in_scalefactor", (mSceneBundle.getFloat("anim_in_scalefactor", -1f)));
            animIn.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }
        super.onPlayAnimation(animIn, animOut, listener);
    }

    @Override
    public void onAnimationEnd(int nAnimState)
    {
        // Pinch values are reset before the base class finishes the animation, so the next pinch
        // starts from clean values.
        mPinchAnimHelper.onResetAnimValue();
        super.onAnimationEnd(nAnimState);
    }

    /**
     * Maps a flat cache index and a decode level to the cache set to decode into, or -1 for none.
     * Cover cells (position 0) use highlight sets only when the layout has the VH item: level 1
     * gives 126 in portrait and 128 in landscape, level 2 gives 127 and 129. Other cells use the
     * low or high thumbnail set depending on the level and the range checks.
     */
    @Override
    public int getCacheSetID(final int index, final int decodeLevel)
    {
        int cacheSetID = -1;
        if (null != mSceneControl && mLayoutManager != null)
        {
            Activity activity = mSceneControl.activityReference();
            if (null != activity && null != activity.getResources() && null != activity.getResources().getConfiguration())
            {
                GalleryMedia media = getMediaAt(index);
                if (null != media)
                {
                    boolean isLandscape;
                    int thumbnailIndex = mLayoutManager.convertToThumbnailIndex(index);
                    if (thumbnailIndex == 0)
                    {
                        if (mLayoutManager.hasVHItem())
                        {
                            if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation)
                            {
                                isLandscape = false;
                            }
                            else
                            {
                                isLandscape = true;
                            }

                            switch (decodeLevel)
                            {
                                case 1:
                                {
                                    // Timeline highlights item
                                    if (isLandscape)
                                    {
                                        cacheSetID = 128;
                                    }
                                    else
                                    {
                                        cacheSetID = 126;
                                    }
                                }
                                break;

                                case 2:
                                {
                                    // Timeline highlights item
                                    if (isLandscape)
                                    {
                                        cacheSetID = 129;
                                    }
                                    else
                                    {
                                        cacheSetID = 127;
                                    }
                                }
                                break;

                                default:
                                    break;
                            }
                        }
                    }
                    else
                    {
                        int listItemIndex = mLayoutManager.convertToListItemIndex(index);
                        switch (decodeLevel)
                        {
                            case 1:
                            {
                                // Level 1 is the fast pass. It returns the low set only while the
                                // quick-decode flag is armed, the cell is in the initial range,
                                // and its row is the first visible row; for example, a cell in row
                                // 3 when row 2 is first visible gets -1.
                                if (mQuickDecodeFirstItemThumbnail && inThumbnailContainerInitialRange(listItemIndex, thumbnailIndex - mLayoutManager.getHeaderCount()))
                                {
                                    if (mMainView != null && listItemIndex == mMainView.getFirstVisiblePosition())
                                    {
                                        cacheSetID = getLowThumbnailCacheSetId();
                                    }
                                }
                            }
                            break;

                            case 2:
                            {
                                // The first level-2 request turns the fast pass off, so later
                                // level-1 requests for non-cover cells return -1.
                                mQuickDecodeFirstItemThumbnail = false; // reset low decode
                                if (inThumbnailContainerInitialRange(listItemIndex, thumbnailIndex - mLayoutManager.getHeaderCount()))
                                {
                                    cacheSetID = getLowThumbnailCacheSetId();
                                }
                            }
                            break;

                            case 3:
                            {
                                if (inThumbnailContainerInitialRange(listItemIndex, thumbnailIndex - mLayoutManager.getHeaderCount()))
                                {
                                    cacheSetID = getHighThumbnailCacheSetId();
                                }
                            }
                            break;

                            // Levels 4 and 5 skip the initial-range check and rely only on
                            // enableDecodeHighLevel for the row, which is always true unless a
                            // subclass overrides it.
                            case 4:
                            {
                                if (enableDecodeHighLevel(listItemIndex))
                                {
                                    cacheSetID = getLowThumbnailCacheSetId();
                                }
                            }
                            break;

                            case 5:
                            {
                                if (enableDecodeHighLevel(listItemIndex))
                                {
                                    cacheSetID = getHighThumbnailCacheSetId();
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        return cacheSetID;
    }

    protected int getLowThumbnailCacheSetId()
    {
        return 117;
    }

    protected int getHighThumbnailCacheSetId()
    {
        return 123;
    }

    protected boolean enableDecodeHighLevel(int listItemIndex)
    {
        return true;
    }

    /**
     * Reports cells, not rows: the adapter's row count times the total cells per row. For example,
     * 10 rows with 5 cells each give 50 cache indices. If the adapter is not a BaseAdapter the
     * count is 0.
     */
    @Override
    public int getCount()
    {
        int count = 0;
        if (mAdapter instanceof BaseAdapter)
        {
            count = mAdapter.getCount();
        }

        if (mLayoutManager != null)
        {
            count *= mLayoutManager.TOTAL_CELL_COUNT;
        }

        return count;
    }

    /**
     * Converts a flat cell index back to its adapter row through the layout manager, or returns
     * the index unchanged when there is no layout manager.
     */
    @Override
    protected int getAadpterIndex(final int dataIndex)
    {
        int adapterIndex = dataIndex;
        if (mLayoutManager != null)
        {
            adapterIndex = mLayoutManager.convertToListItemIndex(dataIndex);
        }
        return adapterIndex;
    }

    /**
     * Position 0 of a row yields the collection cover. Any other position has the header count
     * subtracted and is passed to getSubMediaAt; for example, position 3 with one header becomes
     * sub-index 2. Negative indices, unknown rows and missing managers return null.
     */
    @Override
    public GalleryMedia getMediaAt(int index)
    {
        CoverMedia media = null;
        TimelineAdapter adapter = mAdapter;
        TimelineLayoutManager layoutManager = mLayoutManager;
        if (adapter != null && layoutManager != null && index >= 0)
        {
            int listItemIndex = layoutManager.convertToListItemIndex(index);
            TimelineCollection timelineCollection = adapter.getItem(listItemIndex);
            if (timelineCollection != null)
            {
                int thumbIndex = layoutManager.convertToThumbnailIndex(index);
                if (thumbIndex == 0)
                {
                    media = timelineCollection.getCover();

                }
                else
                {
                    thumbIndex -= layoutManager.getHeaderCount();
                    media = getSubMediaAt(thumbIndex, timelineCollection);
                }
            }
        }

        return media;
    }

    /**
     * Cells per screen: the cell count, plus one for the VH item, times the rows per page. For
     * example, 4 cells with the VH item give 5, and times 3 rows gives 15.
     */
    @Override
    public int getOnScreenItemSize()
    {
        int size = 0;
        int maxItemRowCount = getMaxItemRowSize();
        if (mLayoutManager != null)
        {
            int itemSize = mLayoutManager.CELL_COUNT;
            if (mLayoutManager.hasVHItem())
            {
                itemSize += 1;
            }

            size = itemSize * maxItemRowCount;
        }
        return size;
    }

    /**
     * Only the cover cell of a row may decode in parallel, and only when the layout has the VH
     * item; every other cell returns false.
     */
    @Override
    public boolean allowParallelDecodeAt(int index)
    {
        boolean allow = false;
        if (null != mLayoutManager && mLayoutManager.hasVHItem())
        {
            int thumbnailIndex = mLayoutManager.convertToThumbnailIndex(index);
            if (thumbnailIndex == 0)
            {
                allow = true;
            }
        }
        return allow;
    }

    @Override
    public int getScanPageSize()
    {
        return LayoutConstants.TIMELINE_CACHE_PAGE_SIZE;
    }

    @Override
    protected void onScrollStateChanged(int scrollState)
    {
        super.onScrollStateChanged(scrollState);
        // Cancel quick decode once the list starts scrolling.
        if (scrollState != 0)
        {
            mQuickDecodeFirstItemThumbnail = false;
        }
    }

    /**
     * Unlike getMediaAt, the index is taken as an adapter row directly with no cell conversion,
     * and the result is always that row's cover or null.
     */
    @Override
    public GalleryMedia getZoeMediaAt(int index)
    {
        CoverMedia media;

        if (mAdapter != null && index >= 0)
        {
            media = null;
            TimelineCollection timelineCollection = mAdapter.getItem(index);
            if (timelineCollection != null)
            {
                media = timelineCollection.getCover();
            }
        }
        else
        {
            media = null;
        }

        return media;
    }

    /**
     * Applies a rotation to every cached cell that shows the rotated file. It updates the
     * collection cover orientation for the VH cover cell and the sub-media rotation, then drops
     * the file's cache and refreshes it. A new decode starts only if a memory cache entry was
     * actually removed.
     */
    @Override
    public void onImageRotated(final Bundle extras)
    {
        if (Constants.DEBUG)
        {
            Log.d2("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onImageRotated]");
        }

        if (null != extras)
        {
            final TimelineAdapter adapter = mAdapter;
            if (null != adapter)
            {
                final MediaCacheManager<GalleryMedia> cacheMgr = mCacheManager;
                if (null != cacheMgr)
                {
                    final TimelineLayoutManager layoutMgr = mLayoutManager;
                    if (null != layoutMgr)
                    {
                        boolean memoryCacheExist = false;
                        final String path = extras.getString("key_notify_image_rotated_path");
                        if (null != path)
                        {
                            // One file can appear in several cells, for example as a cover and as
                            // a thumbnail, so each cache index mapped to the path is converted
                            // back to its row and cell.
                            final ArrayList<Integer> cacheIndexMap = cacheMgr.getIndexMap(path);
                            if (null != cacheIndexMap)
                            {
                                final int orientation = extras.getInt("key_notify_image_rotated_orientation");
                                for (Integer cacheIndex : cacheIndexMap)
                                {
                                    if (null != cacheIndex)
                                    {
                                        int listItemIndex = layoutMgr.convertToListItemIndex(cacheIndex);
                                        TimelineCollection collection = adapter.getItem(listItemIndex);
                                        if (null != collection)
                                        {
                                            int gridItemCoverIndex = layoutMgr.convertToThumbnailIndex(cacheIndex);
                                            gridItemCoverIndex -= layoutMgr.getHeaderCount();

                                            if (layoutMgr.hasVHItem() && gridItemCoverIndex == 0)
                                            {
                                                // Stack View cover
                                                collection.setCoverOrientation(orientation);
                                            }

                                            CoverMedia cm = getSubMediaAt(gridItemCoverIndex, collection);
                                            if (null != cm)
                                            {
                                                cm.setDegreesRotated(orientation);
                                            }
                                        }
                                    }
                                }
                            }
                            memoryCacheExist = cacheMgr.removeCache(path);
                            cacheMgr.refresh(path, true);
                        }
                        // The cache manager is resumed whenever the adapter, cache and layout
                        // managers are present, even when the extras carry no path.
                        cacheMgr.resume();
                        if (memoryCacheExist)
                        {
                            trigger2DDecode();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onSettingChanged(final boolean enableAutoRetrieve)
    {
        // Names are refreshed only when auto-retrieve is turned on; turning it off does nothing
        // here.
        if(enableAutoRetrieve)
        {
            updateCollectionName();
        }
    }
    
    /**
     * Return true if specific item is in initial decode range.
     * 
     * @param listItemIndex index in adapter
     * @param thumbnailIndex cache index (exclude the header in item row)
     * @return true if the item is in the initial decode range
     */
    public boolean inThumbnailContainerInitialRange(int listItemIndex, int thumbnailIndex)
    {
        return true;
    }
    
    protected void onGridItem2DDataBindMedia(final int dataIndex, final IItemLayoutBinder view, final GalleryMedia mediaData)
    {
    }

    @Override
    public void onRefreshFooterBar(final GalleryFooterBar footer)
    {
        if (null == footer)
        {
            Log.d("TimelineScene2D", "[TimelineScene2D][onRefreshFooterBar]: footer is null");
        }
        else if (null == mSceneControl || null == mSceneControl.activityReference())
        {
            Log.d("TimelineScene2D", "[TimelineScene2D][onRefreshFooterBar]: SceneControl or Activity null");
        }
        else
        {
            // The footer is emptied every refresh. Only when the customization flag is on does it
            // get share (id 1), the scene switch and more (id 17) buttons, whose clicks
            // onControlButtonClick dispatches.
            footer.getRootView().removeAllViews();

            footer.clear();
            footer.setDividerEnabled(false);

            ContextThemeWrapper themeContext = mSceneControl.activityReference();

            if (true == CustFeatureItem.enableChinaSenseCustomization())
            {
                footer.addButton(themeContext, 0, 1, R.drawable.icon_btn_share_light, R.string.footer_bar_share);
                ChinaSenseControlButtonHelper.addTimeSceneSwitchButton(themeContext, footer, getGroupLevel());
                footer.addButton( themeContext, 0, 17, R.drawable.icon_btn_menu_light, R.string.footer_bar_more);
            }
        }
    }

    /**
     * Rebuilds the more-button bubbles each time it opens. Every bubble id added here (99, the
     * print entry, the media server, 100 and 201) has a matching branch in onControlButtonClick.
     */
    protected void showMore(final ControlButton<?> moreBtn)
    {
        if (null != moreBtn && null != mSceneControl && null != mSceneControl.activityReference())
        {
            moreBtn.clearBubble();
            Activity activity = mSceneControl.activityReference();
            moreBtn.addBubble(99, Menu.NONE, R.string.gallery_actionbar_search_hint);

            if (isShowPrintStudioPage())
            {
                String text = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                if (null != text)
                {
                    moreBtn.addBubble(CommonLocalMenuID.PRINT_STUDIO, Menu.NONE, text);
                }
            }

            if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError())
            {
                moreBtn.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, Menu.NONE, R.string.landing_page_DLNA);
            }

            if (CustFeatureItem.enableChinaSenseCustomization())
            {
                if (CustFeatureItem.isAlbumMapViewExist(activity))
                {
                    moreBtn.addBubble(100, Menu.NONE, R.string.footer_bar_show_on_map);
                }
            }

            if (CustFeatureItem.enableChinaSenseCustomization())
            {
                if (CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext()))
                {
                    moreBtn.addBubble(201, Menu.NONE, R.string.landing_page_help);
                }
            }
        }
        else
        {
            Log.e("TimelineScene2D", "[showMore]can't get context");
        }
    } // showMore()

    @Override
    public void onControlButtonClick(final ControlButton<?> button)
    {
        if (null == mSceneControl)
        {
            Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onControlButtonClick] mSceneControl is null...");
        }
        else
        {
            Activity activity = mSceneControl.activityReference();
            if (null == activity)
            {
                Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onControlButtonClick] activity is null...");
            }
            else
            {
                // Buttons are handled only when the customization flag is on, which is also the
                // only case in which onRefreshFooterBar adds any buttons.
                if (CustFeatureItem.enableChinaSenseCustomization())
                {
                    if (1 == button.getGroupId())
                    {
                        Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onControlButtonClick] should use share via activity");
                    }
                    else if (200 == button.getId())
                    {
                        // Button 200 asks the host fragment to pinch toward getNextScene(), which
                        // is the same path a real pinch gesture takes through onPinch.
                        Fragment fragment = mSceneControl.mfragmentReference();
                        if (fragment instanceof ScaleGestureManager.IFingerGestureHost)
                        {
                            ((ScaleGestureManager.IFingerGestureHost) fragment).onPinch(getNextScene());
                        }

                        Log.d("TimelineScene2D", "[TimelineScene2D][onControlButtonClick]: gTestx: " + getNextScene());
                    }
                    else if (17 == button.getId())
                    {
                        showMore(button);
                    }
                    else if (35 == button.getId())
                    {
                        AlbumLauncher.launchEventSettings(activity);
                    }
                    else if (201 == button.getId())
                    {
                        if (CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext()))
                        {
                            AlbumLauncher.gotoShowMe(activity);
                        }
                    }
                    else if (99 == button.getId())
                    {
                        AlbumLauncher.gotoSearch(activity);
                    }
                    else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == button.getId())
                    {
                        launchDMS(activity);
                    }
                    else if (100 == button.getId())
                    {
                        AlbumLauncher.launchMapView(activity);
                    }
                    else if (CommonLocalMenuID.PRINT_STUDIO == button.getId())
                    {
                        launchPrintStudio(activity);
                    }
                    else if (1 == button.getId())
                    {
                        // The same introduction-then-chooser share flow as the menu share item;
                        // its outcome also arrives in onActivityResult under request code 30464.
                        boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);
                        boolean isIntroductionExist = false;
                        if (isShowIntroduction)
                        {
                            mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                            mShareIntent.putExtra("key_bundle_collection", mAdapter.getTimelineMediaExportedBundle());
                            isIntroductionExist = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
                        }

                        if (isIntroductionExist && isShowIntroduction)
                        {
                            boolean result = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);
                            if (!result)
                            {
                                showShare(null);
                            }
                            else
                            {
                                // do nothing here, wait for onActivityResult
                            }
                        }
                        else
                        {
                            showShare(null);
                        }
                    }
                } // if(true == CustFeatureItem.enableChinaSenseCustomization())
            } // (null == activity)
        } // (null == mSceneControl)
    } // onControlButtonClick()

    protected void showShare(Bundle adapterData)
    {
        Log.d("TimelineScene2D", "[showShare] + ");
        if (null == mSceneControl || null == mSceneControl.activityReference())
        {
            Log.e("TimelineScene2D", "[showShare]can't get context");
        }
        else
        {
            Activity activity = mSceneControl.activityReference();
            TimelineAdapter adapter = mAdapter;
            if (null == adapter)
            {
                Log.d("TimelineScene2D", "[showShare]: adapter is null");
            }
            else
            {
                // Counts sum local and cloud items. The share is flagged as DRM-only when nothing
                // is shareable but DRM items exist; for example, 0 images, 0 videos and 2 DRM
                // items give true, while 1 image and 2 DRM items give false.
                int sharableImageCount = adapter.getLocalImageCount() + adapter.getCloudImageCount();
                int sharableVideoCount = adapter.getLocalVideoCount() + adapter.getCloudVideoCount();
                int drmContentCount = adapter.getDrmImageCount() + adapter.getDrmVideoCount();
                boolean isAllDrm =  false;
                if (sharableImageCount + sharableVideoCount == 0 && drmContentCount > 0)
                {
                    isAllDrm = true;
                }
                boolean result = mShareManager.launchLocalFolderShare(activity, sharableImageCount, sharableVideoCount, isAllDrm, adapterData);
                Log.d("TimelineScene2D", "[showShare]result=" + result);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A cancelled introduction (request 30464) falls back to the plain share chooser. Other
        // non-OK results are ignored, and the base class is not called for them.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 30464)
        {
            showShare(null);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            if (null == mSceneControl || null == mSceneControl.activityReference())
            {
                Log.w("TimelineScene2D", "[TimelineScene2D][onActivityResult]: mSceneControl = " + mSceneControl);
            }
            else
            {
                Activity activity = mSceneControl.activityReference();
                switch (requestCode)
                {
                    // The chooser result becomes a share target and an intent tagged with the
                    // target package. The collection-share action first opens the event picker
                    // with request 21760, whose result completes the share. Any other target goes
                    // to the share picker, starting at the first visible row.
                    case 34818:
                    {
                        IComparableRI ri = mShareManager.convertRI(activity, data);
                        if (null == ri)
                        {
                            Log.d("TimelineScene2D", "[onActivityResult] Can't share, ri null, act=" + data.getAction());
                        }
                        else
                        {
                            mShareIntent = ri.createIntent();
                            if (null == mShareIntent)
                            {
                                Log.d("TimelineScene2D", "[onActivityResult] Can't share, mShareIntent null, ri=" + ri.toString());
                            }
                            else
                            {
                                mShareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);

                                if (ri instanceof ComparableRI)
                                {
                                    mShareIntent.putExtra("SharedAdapter.KEY_SHARE_TO", (ComparableRI) ri);
                                }

                                if(null != mShareIntent && "com.htc.zero.SHARE_VIA_COLLECTION".equals(mShareIntent.getAction()))
                                {
                                    Intent share = new Intent();
                                    share.putExtra("from_gallery", true);
                                    share.setAction("com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS");
                                    share.setType("*/*");
                                    share.putExtra("show_drm_shareable", false);
                                    share.putExtra("picker_scene", pickerScene());
                                    try
                                    {
                                        activity.startActivityForResult(share, 21760);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.w("TimelineScene2D", "[onActivityResult] Can't share. exception: " + e);
                                    }
                                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1); 
                                }
                                else
                                {
                                    int pos = mMainView.getFirstVisiblePosition();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("photo_position", pos);
                                    bundle.putInt("picker_scene", pickerScene());
                                    // When the target is the NFC package, the picker is told to
                                    // offer only one kind of image.
                                    if ("com.android.nfc".equals(ri.getPackageName()))
                                    {
                                        bundle.putBoolean("key_request_zoe_image_only", true);
                                    }

                                    MenuManager.callSharePicker(activity, ((TimelineAdapter) mAdapter).getItem(0), ri, bundle);
                                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 0);
                                }
                            }
                        }
                        break;
                    }

                    case 4352:
                    {
                        if (null == data)
                        {
                            Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_SINGLE_ITEM_SHARE]data is null");
                        }
                        else
                        {
                            MenuManager.doShareSingleMedia(activity, mShareIntent, data.getData(), data.getType());
                        }
                        break;
                    }

                    case 8704:
                    {
                        if (null == data)
                        {
                            Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                        }
                        else
                        {
                            MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                        }
                        break;
                    }

                    // The picker's exported bundle replaces the one in the saved share intent. The
                    // share-to extra is removed before the intent is started, and a launch failure
                    // is only logged.
                    case 21760:
                    {
                        if (null == data)
                        {
                            Log.w("TimelineScene2D", "[HTCAlbum][TimelineScene2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                        }
                        else
                        {
                            Bundle exportedBundle = data.getBundleExtra("key_bundle_collection");
                            mShareIntent.putExtra("key_bundle_collection", exportedBundle);
                            mShareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
                            try
                            {
                                getSceneControl().activityReference().startActivity(mShareIntent);
                            }
                            catch (Exception e)
                            {
                                Log.w("TimelineScene2D", "[onActivityResult] exception: " + e);
                            }
                        }
                        break;
                    }

                    // RESULT_OK from the collection selector marks the adapter data as changed and
                    // drops its intermediate bundle, so the next load reflects the albums now
                    // shown or hidden.
                    case 5025:
                    {
                        TimelineAdapter adapter = mAdapter;
                        if(null != adapter)
                        {
                            adapter.setObservedDataChange();
                            adapter.setIntermediateDataBundle(null);
                        }
                    }
                }
                // Every RESULT_OK with live scene control reaches the base class after the local
                // handling, including request codes this switch does not list.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        if (mShareIntent != null)
        {
            // The pending share intent is saved so that a picker result arriving after the
            // activity is recreated can still be completed under request 21760.
            savedInstanceState.putParcelable("share_intent", mShareIntent);
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (null != savedInstanceState)
        {
            mShareIntent  = savedInstanceState.getParcelable("share_intent");
            if (mShareIntent != null)
            {
                // The extras class loader is set so that extras using this app's classes, such as
                // the ComparableRI stored under the share-to key, can be unparcelled from the
                // restored intent.
                mShareIntent.setExtrasClassLoader(getClass().getClassLoader());
            }
        }
    }
    
    /**
     * Return the picker scene used when opening a picker activity.
     * Subclasses may override it.
     * @return the picker scene, 0 by default
     */
    protected int pickerScene()
    {
        // The value is passed to both share pickers as their picker scene; subclasses override it
        // to identify their scene.
        return 0;
    }
}
