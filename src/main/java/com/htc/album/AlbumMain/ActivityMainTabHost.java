/*
 * Hosts the gallery's main screen, where a navigation drawer of tabs switches the content fragment
 * and an action-bar drop-down lists linked cloud services that can be filtered. The tab in view is
 * kept in mCurrentTabTag. fragmentFactory and drawer clicks set it, instance state saves and
 * restores it, and it decides the menu, the action-bar titles and the view-stack bookkeeping. When
 * cloud support is on, CloudServiceHelper delivers linked services to
 * GetCloudLinkedServicesCallBack, which refreshes the drop-down header and cloud icon. Filter
 * changes made in the popup go back through the helper and return as message 20703 on the main
 * looper.
 */
package com.htc.album.AlbumMain;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumMainChinaSense.TabFragmentMainHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.CloudServiceData;
import com.htc.album.helper.CloudServiceHelper;
import com.htc.album.helper.DedupHelper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.LocalBroadcastHelper;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.pphelper.PPHelper;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;

import java.util.ArrayList;

public class ActivityMainTabHost extends ActivityMediaOutputBase {
    private static final String TAG = "ActivityMainTabHost";

    /**
     * Drawer adapter holding one PagerTabSpecWrapper per entry; built once in onCreate unless
     * China Sense customization is on, in which case it stays null and the drawer paths are
     * skipped.
     */
    private DrawerAdapterBase mDrawerList = null;
    /**
     * Tag of the tab whose fragment is shown; compared against literal tags such as
     * "Location_city" to pick menu items, titles and the default album collection.
     */
    private String mCurrentTabTag = null;
    /**
     * Bundle key under which mCurrentTabTag survives activity recreation.
     */
    private String RESTORE_KEY_CURRENT_TAB_TAG = "current_tab_tag";

    private PPManager mPPManager = null;
    /**
     * Last level passed to onTrimMemory; the promotion callback reads it to decide whether to show
     * its UI.
     */
    int mMemoryLevel = 0;

    private CloudServiceHelper mCloudServiceHelper = null ;
    /**
     * Count of cloud services to show, as last reported; 0 means no count has been recorded yet,
     * so the next nonzero result is stored without triggering a reload.
     */
    private int mBeShownLinkedServices = 0 ;

    /**
     * Adapter behind the cloud-service drop-down list; created only in onInitDrawerTitle when
     * cloud support is enabled, so every user checks it for null.
     */
    private DrawerDropListAdapter mDropListAdapter = null;
    private ListPopupWindow mDropListPopupWindow = null;


    /**
     * Order matters here: the window feature request and the drawer adapter are set up before
     * super.onCreate. requestWindowFeature has to run before the window's content is set. Building
     * mDrawerList first lets fragmentFactory and the drawer callbacks find it if the base class
     * calls them during its own setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (null != intent) {
            if (true == intent.getBooleanExtra("pp_setup_complete", false)) {
                LocalBroadcastHelper.notifyPPSetupComplete(this);
            }
        }

        if (CustFeatureItem.enableChinaSenseCustomization()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            onCreateDrawerList();
        }

        super.onCreate(savedInstanceState);

        // Only fills the tag when still null, so a value already set by fragmentFactory during
        // super.onCreate is not overwritten by the saved one.
        if (savedInstanceState != null && mCurrentTabTag == null) {
            mCurrentTabTag = savedInstanceState.getString(this.RESTORE_KEY_CURRENT_TAB_TAG);
            Log.d(TAG, "[HTCAlbum][ActivityMainTabHost][onCreate] Restore CurrentTabTag: "+mCurrentTabTag);
        }

        if ("Location_city".equals(mCurrentTabTag)) {
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Location_city");
        }

        // Registers this activity under the current tab; onDestroy leaves with the same tag, and
        // drawer switches move the registration from the old tag to the new one.
        GalleryViewStack.getInstance().enterViewStack(this, mCurrentTabTag);

        if(CustFeatureItem.isEnableCloud()){
            mCloudServiceHelper = new CloudServiceHelper(this,
                    new GetCloudLinkedServicesCallBack());
            DedupHelper.doDedupByApp(this);
        }

    }

    /**
     * Runs on every resume, but the PPManager is created only once per activity instance, so the
     * promotion check is issued at most once. The China SKU and the hidden cloud entry switch it
     * off entirely.
     */
    private void synchronizePPPromotion() {
        if (!ACCFlagManager.isChinaSku() && !CustFeatureItem.hideCloudexEntry()) {
            if (null == mPPManager) {
                mPPManager = new PPManager(this);
                mPPManager.checkIfShowPromotion(getApplicationContext(),
                    new PPHelper.IOnCheckRequestAccessListener() {
                    @Override
                    public void onResponse(boolean bRet, long arg1, String arg2) {
                        if (bRet) {
                            // If the system has trimmed memory at or above the UI-hidden level
                            // since the activity started, the promotion is not shown even when the
                            // check succeeds; a level of 0 (never trimmed) lets it through.
                            if(mMemoryLevel >= TRIM_MEMORY_UI_HIDDEN){
                                Log.w2(TAG, "[onCreate] Skip Cloud Gallery promotion, memory level = ",mMemoryLevel);
                            }else{
                                PPManager.showPromotion(ActivityMainTabHost.this);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronizePPPromotion();
        if(mCloudServiceHelper !=null){
            mCloudServiceHelper.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Closes the cloud drop-down so it is not left attached to the window while the activity
        // is paused.
        if (mDropListPopupWindow != null) {
            mDropListPopupWindow.dismiss();
        }
        if(mCloudServiceHelper !=null){
            mCloudServiceHelper.onPause();
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Must use the same tag that was last entered so the view-stack entry for this activity is
        // removed.
        GalleryViewStack.getInstance().leaveViewStack(this, mCurrentTabTag);
        UserProfilingLog.dumpUserAccessCount(getApplicationContext());
        if(mCloudServiceHelper !=null){
            mCloudServiceHelper.release();
        }
        if (mDropListAdapter != null) {
            mDropListAdapter.onDestroy();
        }
        if (null != mPPManager) {
            mPPManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before super so the tag is part of the bundle the base class saves.
        savedInstanceState.putString(this.RESTORE_KEY_CURRENT_TAB_TAG, mCurrentTabTag);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // As in onCreate, a tag already set during restoration is kept and the saved one is used
        // only as a fallback.
        if (mCurrentTabTag == null) {
            mCurrentTabTag = savedInstanceState.getString(this.RESTORE_KEY_CURRENT_TAB_TAG);
            Log.d(TAG, "[HTCAlbum][ActivityMainTabHost][onRestoreInstanceState] CurrentTabTag: "+mCurrentTabTag);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean bResult = super.onPrepareOptionsMenu(menu);
        // Only the "Location_city" tab replaces the menu built by the base class: an optional
        // cloud item (id 15, added only when an icon is available) and a search item (id 99). The
        // ids must match the cases in onOptionsItemSelected.
        if ("Location_city".equals(mCurrentTabTag)) {
            menu.clear();
            MenuItem itemOutput;
            if (CustFeatureItem.isEnableVZWCloudService()) {
                Drawable appIcon = CustFeatureItem.getVZWCloudIcon(this);
                if (null != appIcon) {
                    itemOutput = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
                    itemOutput.setIcon(appIcon);
                    itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            itemOutput = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
            itemOutput.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;
        // Ids 99 and 15 are handled only on the "Location_city" tab, where onPrepareOptionsMenu
        // added them; every other item or tab goes to the base class.
        if ("Location_city".equals(mCurrentTabTag)) {
            switch (item.getItemId()) {
            case 99:
                AlbumLauncher.gotoSearch(this);
                break;
            case 15:
                AlbumLauncher.launchVZWCloud(this);
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
                break;
            }
        } else {
            bResult = super.onOptionsItemSelected(item);
        }
        return bResult;
    }

    @Override
    public boolean enableDrawer() {
        return (!CustFeatureItem.enableChinaSenseCustomization());
    }

    @Override
    public ListAdapter onCreateDrawerList() {
        if (mDrawerList == null) {
            mDrawerList = new DrawerAdapter(this);
        }
        return mDrawerList;
    }

    @Override
    public IDividerController onCreateDividerController() {
        // Asks each drawer row's tab spec for its divider type; a position with no item gets type
        // 1.
        return new IDividerController() {
            @Override
            public int getDividerType(int position) {
                int type = 1;
                PagerTabSpecWrapper tab = (PagerTabSpecWrapper)mDrawerList.getItem(position);
                if (tab != null) {
                    type = tab.getDividerType();
                }
                return type;
            }
        };
    }

    /**
     * Switches the content fragment to the clicked drawer tab. Settings and tips entries are
     * excluded here because onDrawerItemFocused launches their own screens.
     */
    @Override
    public void onDrawerItemClicked(int nIndex) {

        PagerTabSpecWrapper tab = (PagerTabSpecWrapper)mDrawerList.getItem(nIndex);
        if ( tab == null) {
            Log.w(TAG, "[HTCAlbum][ActivityMainTabHost][onDrawerItemClicked] index not found: " + nIndex);
        } else {
            String tabTag = tab.getTabTag();
            if ((DrawerEntryGeneralSettings.DRAWER_TAG != tabTag) && (DrawerEntryTipsHelp.DRAWER_TAG != tabTag)) {
                String currentTabTag = tab.getTabTag();
                String previousTabTag = mCurrentTabTag;
                // Reselecting the tab already shown does nothing, so the fragment is not rebuilt.
                if (currentTabTag != previousTabTag) {
                    replaceFragment(tab.getTabFragment(getApplicationContext()));

                    // The new tag is entered before the old one is left, and mCurrentTabTag is
                    // updated only after both calls, which still need the previous value.
                    GalleryViewStack.getInstance().enterViewStack(this, currentTabTag);
                    GalleryViewStack.getInstance().leaveViewStack(this, previousTabTag);

                    mCurrentTabTag = currentTabTag;

                    // Remembers the chosen collection as the default for the tabs listed; other
                    // tags leave the stored default unchanged.
                    if ("FragmentMainLocalAlbums".equals(currentTabTag))
                    {
                        CustAlbumCollection.setDefaultAlbumCollection(this, CustAlbumCollection.ALBUM_COLLECTION.FOLDERS);
                    }
                    else if ("FragmentMainLocalTimeline".equals(currentTabTag))
                    {
                        CustAlbumCollection.setDefaultAlbumCollection(this, CustAlbumCollection.ALBUM_COLLECTION.TIMELINE);
                    }
                    else if ("Location_city".equals(currentTabTag))
                    {
                        CustAlbumCollection.setDefaultAlbumCollection(this, CustAlbumCollection.ALBUM_COLLECTION.LOCATION_CITY);
                    }
                    else if ("FragmentMainLocalTags".equals(currentTabTag))
                    {
                        CustAlbumCollection.setDefaultAlbumCollection(this, CustAlbumCollection.ALBUM_COLLECTION.TAGS);
                    }
                    else if ("FragmentMainDownloadScrShots".equals(currentTabTag))
                    {
                        CustAlbumCollection.setDefaultAlbumCollection(this, CustAlbumCollection.ALBUM_COLLECTION.DLSCRSHOT);
                    }

                    if ("Location_city".equals(currentTabTag)) {
                        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Location_city");
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a settings or tips entry was launched; ordinary tabs return false and
     * are handled by onDrawerItemClicked.
     */
    @Override
    public boolean onDrawerItemFocused(int nIndex) {
        boolean bResult = false;
        PagerTabSpecWrapper tab = (PagerTabSpecWrapper)mDrawerList.getItem(nIndex);
        if ( tab == null) {
            Log.w(TAG, "[HTCAlbum][ActivityMainTabHost][onDrawerItemFocused] index not found: " + nIndex);
        } else {
            String tabTag = tab.getTabTag();
            if (DrawerEntryGeneralSettings.DRAWER_TAG == tabTag) {
                bResult = AlbumLauncher.launchEventSettings(this);
            } else if (DrawerEntryTipsHelp.DRAWER_TAG == tabTag) {
                bResult = AlbumLauncher.gotoShowMe(this);
            }
        }

        return bResult;
    }

    @Override
    protected void onInitDrawerTitle(ActionBarDropDown dropDown) {
        dropDown.setPrimaryText(R.string.gallery_comm_nn_gallery);

        // The drop-down popup and its adapter exist only when cloud support is on; otherwise the
        // title shows just the primary text.
        if (CustFeatureItem.isEnableCloud()) {
            mDropListAdapter = new DrawerDropListAdapter(ActivityMainTabHost.this);
            mDropListAdapter.onCreate();
            mDropListAdapter.onPrepareDropList();
            mDropListPopupWindow = new ListPopupWindow(ActivityMainTabHost.this, 0);
            mDropListPopupWindow.setAdapter(mDropListAdapter);
            mDropListPopupWindow.setOnDismissListener(new PopupBubbleWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    // Filter toggles made in the list are applied only when the popup closes, and
                    // only if the adapter reports a change. The resulting visible-service count
                    // comes back through onFiltered.
                    if (mDropListAdapter != null && mCloudServiceHelper != null) {
                        DrawerDropListAdapter.FilterStatus status = mDropListAdapter.getFilterStatus();
                        if (status.isModified()) {
                            mCloudServiceHelper.setServiceFiltered(
                                    status.getModifiedToShownServices(), status.getModifiedToHiddenServices(),
                                    new CollectionManager.OnServiceFilteredListener() {

                                        @Override
                                        public void onFiltered(int beShownServices, Bundle extras) {
                                            if (Constants.DEBUG) {
                                                Log.d2(TAG, "[HTCAlbum][ActivityMainTabHost][onFiltered]",
                                                        beShownServices);
                                            }
                                            // Drops any pending 20703 before posting the new one,
                                            // so onMessage handles only the latest count.
                                            onRemoveMessage(20703);
                                            onPostMessage(20703, beShownServices,
                                                    0); // let main Looper to update
                                        }

                                    });

                        }
                    }

                }
            });
            mDropListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDropListAdapter != null) {
                        mDropListAdapter.onListItemClick(view, position);
                    }
                }
            });

            // Starts the header in its collapsed state (no arrow, not clickable) until the
            // linked-service callback supplies a list.
            updateDrawerHeader(null);
        }
    }

    @Override
    public Fragment fragmentFactory(String sceneIdentify) {
        Fragment fragment = null;
        if (mDrawerList != null) {
            String currentTabTag = mDrawerList.targetTab(sceneIdentify);
            mCurrentTabTag = mDrawerList.verifyTargetTab(currentTabTag);
            PagerTabSpecWrapper tabSpec = mDrawerList.findTabSpecByTabTag(mCurrentTabTag);

            if (null != tabSpec) {
                fragment = tabSpec.getTabFragment(this);
            }
        } else if (CustFeatureItem.enableChinaSenseCustomization()) {
            fragment = new TabFragmentMainHost();
        }
        return fragment;
    }

    @Override
    public boolean enablePostDataToShoebox() {
        return true;
    }

    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }

    /**
     * Plugin tabs always allow action-bar updates; other tabs, or no drawer list, defer to the
     * base class.
     */
    @Override
    public boolean onEnableActionBarUpdate() {
        boolean bResult = false;
        String currentTabTag = mCurrentTabTag;
        PagerTabSpecWrapper tagSpec = null;
        if (mDrawerList != null){
            tagSpec = mDrawerList.findTabSpecByTabTag(currentTabTag);
        }

        if (tagSpec != null && tagSpec.isTabPlugin()) {
            bResult = true;
        } else {
            bResult = super.onEnableActionBarUpdate();
        }
        return bResult;
    }

    /**
     * Plugin tabs take their title from an intent extra keyed by prefix plus tag; for tag
     * "Location_city" the key would be "action_bar_primary_textLocation_city".
     */
    @Override
    public String onUpdateActionBarTitle() {
        String result = null;
        String currentTabTag = mCurrentTabTag;
        PagerTabSpecWrapper tabSpec = null;
        if (mDrawerList != null){
            tabSpec = mDrawerList.findTabSpecByTabTag(currentTabTag);
        }

        if (tabSpec != null && tabSpec.isTabPlugin()) {
            if (Constants.DEBUG) {
                Log.d(TAG,"[HTCAlbum][ActivityMainTabHost][onUpdateActionBarTitle]: plugin");
            }
            Intent intent = getIntent();
            if (intent != null) {
                result = intent.getStringExtra("action_bar_primary_text" + currentTabTag);

                if ((result == null || result.length() == 0) && Constants.DEBUG) {
                    Log.w(TAG,"[HTCAlbum][ActivityMainTabHost][onUpdateActionBarTitle]: no plugin title...");
                }
            } else if (Constants.DEBUG) {
                Log.w(TAG,"[HTCAlbum][ActivityMainTabHost][onUpdateActionBarTitle]: no intent... ");
            }
        }

        // Only a null result falls back to the base title; an empty string from the extra is
        // returned as is.
        if (result == null) {
            result = super.onUpdateActionBarTitle();
            if (Constants.DEBUG) {
                Log.d(TAG,"[HTCAlbum][ActivityMainTabHost][onUpdateActionBarTitle]: "+ result);
            }
        }
        return result;
    }

    /**
     * Unlike the primary title, a plugin tab gets no fallback: if the intent or extra is missing,
     * null is returned.
     */
    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String result = null;
        String currentTabTag = mCurrentTabTag;
        PagerTabSpecWrapper tabSpec = null;
        if (mDrawerList != null){
            tabSpec = mDrawerList.findTabSpecByTabTag(currentTabTag);
        }

        if (tabSpec != null && tabSpec.isTabPlugin()) {
            Intent intent = getIntent();
            if (intent != null) {
                result = intent.getStringExtra("action_bar_secondary_text" + currentTabTag);
            }
        } else {
            result = super.onUpdateActionBarSecondaryTitle();
        }
        return result;
    }

    @Override
    protected boolean requestMeasureActionBarHeight() {
        // With China Sense customization the action bar is neither created nor measured, matching
        // the no-title window requested in onCreate.
        return CustFeatureItem.enableChinaSenseCustomization() ?
                false : super.requestMeasureActionBarHeight();
    }

    @Override
    public ISunnyActionBar initActionBar() {
        return CustFeatureItem.enableChinaSenseCustomization() ?
                null : super.initActionBar();
    }

    @Override
    protected boolean enableRegisterReloadListener() {
        return true;
    }

    @Override
    protected boolean enableRegisterCollectionRemovedListener() {
        return true;
    }

    @Override
    protected boolean enableRegisterImageRotatedListener() {
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        // Recorded before delegating so a later promotion response sees the newest level.
        mMemoryLevel = level;
        super.onTrimMemory(level);
    }

    /**
     * Receives the linked cloud services fetched by CloudServiceHelper and updates the header,
     * cloud icon and reload state from them.
     */
    private class GetCloudLinkedServicesCallBack implements
            IAsyncTaskCallBack<ArrayList<com.htc.lib1.mediamanager.ServiceObject>> {

        @Override
        public void onPreExecute() {
            // do nothing
        }

        @Override
        public void onPostExecute(ArrayList<ServiceObject> newCloudLinkedServices) {
            updateDrawerHeader(newCloudLinkedServices);
            updateCloudStatus();

            // Reloads only when a previously recorded nonzero count changes: 0 to 2 just stores 2,
            // while 2 to 3 stores 3 and calls onNotifyReload. A change from 2 to 0 also reloads
            // and resets the field, so the next nonzero count is again only stored.
            int newBeShownLinkedServices = DrawerDropListAdapter
                    .getBeShownLinkedServices(newCloudLinkedServices);
            if (mBeShownLinkedServices != newBeShownLinkedServices) {
                if (mBeShownLinkedServices == 0) {
                    mBeShownLinkedServices = newBeShownLinkedServices;
                } else {
                    mBeShownLinkedServices = newBeShownLinkedServices;
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_local_broadcast_sender_id",
                            ActivityMainTabHost.this.hashCode());
                    onNotifyReload(0, bundle);
                }
            }

        }

        @Override
        public void onCancelled() {
            // A cancelled fetch still refreshes the icon from whatever the adapter already holds.
            updateCloudStatus();

        }

    };

    /**
     * Shows the cloud icon whenever the drop-down list has any rows, and marks it all-filtered
     * unless some row from index 1 on is unfiltered. For example, with count 3, row 1 filtered and
     * row 2 not, the result is shown and not all filtered. With count 1 the loop does not run, so
     * the icon is shown as all filtered. Nothing happens without an action bar or adapter.
     */
    private void updateCloudStatus() {
        SunnyActionBar actionBar = actionBar();
        if (actionBar != null && mDropListAdapter != null) {
            int count = mDropListAdapter.getCount();
            boolean showCloudIcon = false;
            boolean isAllCloudFiltered = true;
            if (count > 0) {
                showCloudIcon = true;
            }
            for (int i = 1; i < count; i++) { // check if all are hidden
                CloudServiceData serviceData = mDropListAdapter.getItem(i);
                if (serviceData != null) {
                    if (!serviceData.isFiltered()) {
                        isAllCloudFiltered = false;
                        break;
                    }
                }
            }
            actionBar.setCloudIcon(showCloudIcon, isAllCloudFiltered);
        }

    }

    private void updateDrawerHeader(ArrayList<com.htc.lib1.mediamanager.ServiceObject> newCloudLinkedServices) {

        if (Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][ActivityMainTabHost][updateDrawerHeader]");
        }
        if (mDropDown != null && mDropListAdapter != null) {
            // A null or empty service list collapses the header: the secondary text is hidden and
            // the click listener removed, so the popup cannot open. The adapter is still given the
            // list so its rows match.
            if (newCloudLinkedServices == null || newCloudLinkedServices.size() == 0) {
                mDropDown.setSecondaryVisibility(View.GONE);
                mDropDown.setArrowEnabled(false);
                mDropDown.setOnClickListener(null);
                mDropDown.setClickable(false);
                mDropListAdapter.updateDropList(newCloudLinkedServices);
            } else {
                mDropDown.setArrowEnabled(true);
                mDropDown.setClickable(true);
                mDropDown.setOnClickListener(mDropDownClickListener);
                mDropListAdapter.updateDropList(newCloudLinkedServices);
                // The secondary text tells whether the adapter now counts several sources or only
                // the phone.
                if (mDropListAdapter.isMultipleSources()) {
                    mDropDown.setSecondaryText(R.string.gallery_drawer_multiple_sources);
                } else {
                    mDropDown.setSecondaryText(R.string.gallery_drawer_on_phone);
                }
            }
        } else {
            Log.w2(TAG, "[HTCAlbum][ActivityMainTabHost][updateDrawerHeader] skip");
        }
    }

    /**
     * Opens the service popup anchored to the tapped header; only attached while services exist.
     */
    private View.OnClickListener mDropDownClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDropListPopupWindow != null) {
                mDropListPopupWindow.setAnchorView(v);
                mDropListPopupWindow.show();
            }

        }
    };

    @Override
    public boolean onMessage(Message message) {
        boolean bResult = true;
        switch (message.what) {

            // Applies a filter result from the drop-down's dismiss callback, but only while the
            // content fragment is resumed; otherwise the message is consumed and ignored. The raw
            // count in message.obj is turned into the visible-service count. Adapter, header text
            // and cloud icon are updated, then reloads are signalled both to the base class and by
            // local broadcast.
            case 20703:
                if (mContentHost != null && mContentHost.isResumed()) {
                    if (mDropDown != null && mDropListAdapter != null) {
                        mBeShownLinkedServices = mDropListAdapter
                                .getBeShownLinkedServices(((Integer) message.obj).intValue());
                        mDropListAdapter.updateFilterStatus(mBeShownLinkedServices);
                        if (mDropListAdapter.isMultipleSources()) {
                            mDropDown.setSecondaryText(R.string.gallery_drawer_multiple_sources);
                        } else {
                            mDropDown.setSecondaryText(R.string.gallery_drawer_on_phone);
                        }
                    }

                    updateCloudStatus();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_local_broadcast_sender_id",
                            hashCode());
                    onNotifyReload(3, bundle);
                    notifyReload();
                }
                break;

            default:
                bResult = super.onMessage(message);
                break;
        }
        return bResult;
    }
    /**
     * Broadcasts a reload inside the app, tagged with this activity's hash code as the sender id.
     */
    private void notifyReload() {
        Bundle bundle = new Bundle();
        bundle.putInt("key_local_broadcast_sender_id", hashCode());
        LocalBroadcastHelper.notifyReload(this, bundle);
    }
}
