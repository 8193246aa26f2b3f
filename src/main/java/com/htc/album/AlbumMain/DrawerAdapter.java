/*
 * Builds and renders the gallery's navigation drawer list. The static onCreateTabInfo assembles
 * the content tabs (timeline, collections, optional tags, plugin tabs and the download/screenshot
 * tab), sorts them, then appends a settings separator, general settings and an optional help
 * entry. DrawerAdapterBase calls the instance override from its constructor to fill mTabs. getView
 * and isEnabled render each entry either as a non-clickable separator or as a one-line text row.
 * targetTab maps a caller action or scene name to the tag of the tab to open, which
 * DrawerAdapterBase.verifyTargetTab can then check against the built list.
 */
package com.htc.album.AlbumMain;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.PagerTabAlbums;
import com.htc.album.TabPluginDevice.downloadscrshots.PagerTabDownloadScrshots;
import com.htc.album.TabPluginDevice.tags.PagerTabTags;
import com.htc.album.TabPluginDevice.timeline.PagerTabTimeline;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.TabPluginHelper;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;
import java.util.Collections;

public class DrawerAdapter extends DrawerAdapterBase {
    /**
     * Tab construction runs inside the super constructor, so mTabs is already filled by the time
     * this body runs.
     */
    public DrawerAdapter(Activity activity) {
        super(activity);
    }


    /**
     * Static so the same list can be built from an Activity without an adapter instance, and each
     * call creates new wrapper objects. The string tags given to the content tabs are the same
     * values targetTab returns, so renaming one means renaming the other.
     */
    public static final ArrayList<PagerTabSpecWrapper> onCreateTabInfo(Activity activity) {
        
        // init tabs
        ArrayList<PagerTabSpecWrapper> tabs = new ArrayList<PagerTabSpecWrapper>();

        // timeline
        PagerTabSpecWrapper timeline = new PagerTabTimeline(activity, "FragmentMainLocalTimeline", 
                activity.getResources().getString(CustFeatureItem.textAliasTimeline()), 1);
        tabs.add(timeline);

        // collections
        PagerTabSpecWrapper collections = new PagerTabAlbums(activity, "FragmentMainLocalAlbums", 
                activity.getResources().getString(R.string.collections_view_title), 2);
        tabs.add(collections);
        
        // tags
        boolean isTagsEnabled = CustFeatureItem.enableTags();
        // Tags appear only when they are enabled and the China Sense customization is off. The
        // same flag also suppresses the plugin tabs and the whole settings section below.
        if ((true == isTagsEnabled) && (false == CustFeatureItem.enableChinaSenseCustomization())) {
            PagerTabSpecWrapper tags = new PagerTabTags(activity, "FragmentMainLocalTags", 
                    activity.getResources().getString(R.string.gallery_drawer_tags), 3);
            tabs.add(tags);
        }
        
        //tab plugins
        if(false == CustFeatureItem.enableChinaSenseCustomization()) {
            // Plugin tabs are looked up under this key; a null or empty result is only logged, and
            // the drawer is built without them.
            ArrayList<PagerTabSpecWrapper> pluginTabs = TabPluginHelper.getTabPlugins(activity, "gallery_ui_tier_1");
            if(null != pluginTabs && pluginTabs.size() > 0) {
                tabs.addAll(pluginTabs);
            } else {
                Log.d("DrawerAdapter", "[HTCAlbum][DrawerAdapter][onCreateTabInfo] pluginTabs = " + ((null == pluginTabs)? null : pluginTabs.size()));
            }
        }
        
        // download scrshots
        if(CustFeatureItem.enableDownloadScrShots()) {        	
            PagerTabSpecWrapper downloadScrShots = new PagerTabDownloadScrshots(activity, 
                    "FragmentMainDownloadScrShots", 
                    activity.getResources().getString(R.string.gallery_drawer_download_scrshots), 5);
            tabs.add(downloadScrShots);
        }
        
        
        
        // Sorting uses the ordering PagerTabSpecWrapper defines, so the order of the add calls
        // above does not decide the display order. Everything appended after this sort stays at
        // the end in insertion order.
        Collections.sort(tabs);

        if(false == CustFeatureItem.enableChinaSenseCustomization()) {
            
            // The last sorted content tab gets divider type 0 so that no divider is drawn before
            // the settings separator. Any exception here is swallowed, so the settings entries are
            // still appended.
            try {
                // no divider below the last tab
                PagerTabSpecWrapper tab = tabs.get(tabs.size() -1);
                tab.setDividerType(0);
            } catch (Exception e) {
            }
                
            // Settings label
            String tagDrawerTitle = activity.getResources().getString(R.string.htc_settings);
            tagDrawerTitle = HtcConfigurationHelper.toUpperCase(activity, tagDrawerTitle);
            // Settings entries get a null context and bundle and carry only a title and their
            // DRAWER_TAG, which getView and isEnabled use to tell them apart. The separator's
            // title is upper-cased first through HtcConfigurationHelper.
            PagerTabSpecWrapper pTag = new DrawerEntrySepSettings(null, null, tagDrawerTitle, DrawerEntrySepSettings.DRAWER_TAG);
            pTag.setDividerType(0);
            tabs.add(pTag);
            
            // general settings
            pTag = new DrawerEntryGeneralSettings(null, null, 
                    activity.getResources().getString(R.string.gallery_general_settings), DrawerEntryGeneralSettings.DRAWER_TAG);
            tabs.add(pTag);
            
            // add help tips
            boolean isShowMePackageInstalled = CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext());
            // The help entry is added only when CustFeatureItem reports the help package
            // installed; otherwise general settings is the last row.
            if(true == isShowMePackageInstalled) {
                PagerTabSpecWrapper tipsHelp = new DrawerEntryTipsHelp(null, null, 
                        activity.getResources().getString(R.string.landing_page_help), DrawerEntryTipsHelp.DRAWER_TAG);
                tabs.add(tipsHelp);
            }
        }
            
        return tabs;
        
    }

    @Override
    public ArrayList<PagerTabSpecWrapper> onCreateTabInfo() {
        return DrawerAdapter.onCreateTabInfo(mActivity);
    }


    


    /**
     * With no recycled view, a separator tab gets a new HtcListItemSeparator and any other tab
     * inflates the image-plus-two-text layout. A recycled view is reused as passed, and the
     * labeling branch below follows the view's actual class. Normal rows hide the icon and show
     * only the tab title on the primary line.
     */
    @Override
    public View getView(int nIndex, View convertView, ViewGroup parent) {
        
        PagerTabSpecWrapper tab = mTabs.get(nIndex);
        
        View listItem = convertView;
        if(null == listItem) {
            
            // layout
            if(DrawerEntrySepSettings.DRAWER_TAG == tab.getTabTag()) {
                HtcListItemSeparator item = new HtcListItemSeparator(mActivity);
                listItem = item;
                
            } else {                
                listItem = (HtcListItem)mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text, parent, false);
            }
        }
        
        //label
        if(listItem instanceof HtcListItemSeparator) {
            ((HtcListItemSeparator)listItem).setText(0, tab.getTabTitle(null));
        } else {
            // hide icon            
            HtcListItemColorIcon icon = (HtcListItemColorIcon)listItem.findViewById(R.id.image1);
            icon.setVisibility(View.GONE);
            
            //label and secondary text            
            HtcListItem2LineText title = (HtcListItem2LineText)listItem.findViewById(R.id.text);
            title.setPrimaryText(tab.getTabTitle(null));
            title.setPrimaryTextVisibility(View.VISIBLE);
            title.setSecondaryTextVisibility(View.GONE);
        }

        return listItem;
    }

    /**
     * Returns false only for the settings separator, so the list treats it as a non-selectable
     * header. Every other row, including settings and help, stays enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean bResult = true;
        
        PagerTabSpecWrapper tab = mTabs.get(position);
        if(DrawerEntrySepSettings.DRAWER_TAG == tab.getTabTag()) {
            bResult = false;
        }
        
        return bResult;
    }

    /**
     * A VIEW_LOCATION caller action wins over any scene and selects Location_city, a tag not among
     * those assigned in onCreateTabInfo. Known scene names map to their tab. Anything else,
     * including a null scene, follows the configured default album collection, with timeline as
     * the last fallback. Example: "YearScene" with no location action yields
     * FragmentMainLocalTimeline. The result is not checked against the built tabs here.
     */
    @Override
    public String targetTab(String targetScene) {

        String callerAction = HelperUtil.getCallerAction(mActivity);
        String targetTab = null;
        
        if("com.htc.album.action.VIEW_LOCATION".equals(callerAction)) {
            targetTab = "Location_city";
            
        } else if("SceneLocalFolder2D".equals(targetScene)) {
            //Activate Collections Tab
            targetTab = "FragmentMainLocalAlbums";
            
        } else if("SceneLocalTagsFolder".equals(targetScene)) {
            //Activate Tags Tab
            targetTab = "FragmentMainLocalTags";
            
        } else if("SceneDlScrShotThumbnail2D".equals(targetScene)) {
            //Activate Download Scrshot Tab
            targetTab = "FragmentMainDownloadScrShots";
            
        } else if("EventsScene".equals(targetScene)
                || "YearScene".equals(targetScene)
                || "GridScene".equals(targetScene) 
                || "FeedScene".equals(targetScene)) {
            //Activate Timeline Tab
            targetTab = "FragmentMainLocalTimeline";
            
        } else { 
            //Fall back to the default album collection
            CustAlbumCollection.ALBUM_COLLECTION albumCollection = CustAlbumCollection.getDefaultAlbumCollection(mActivity); 
            if(CustAlbumCollection.ALBUM_COLLECTION.FOLDERS == albumCollection) {
                targetTab = "FragmentMainLocalAlbums";
                
            } else if(CustAlbumCollection.ALBUM_COLLECTION.LOCATION_CITY == albumCollection) {
                targetTab = "Location_city";
                
            } else if(CustAlbumCollection.ALBUM_COLLECTION.TAGS == albumCollection) {
                targetTab = "FragmentMainLocalTags";
                
            } else if(CustAlbumCollection.ALBUM_COLLECTION.DLSCRSHOT == albumCollection) {
                targetTab = "FragmentMainDownloadScrShots";
                
            } else {
                targetTab = "FragmentMainLocalTimeline";
            }
        }

        return targetTab;
    }
    

    
    
    /**
     * Always timeline; verifyTargetTab falls back to this when a requested tag matches no built
     * tab.
     */
    @Override
    public String getDefaultTargetTab() {
        return "FragmentMainLocalTimeline";
    }
}
