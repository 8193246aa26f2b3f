/*
 * Supplies the tab entries of the picker's drop list and resolves tab tags against them.
 * doPrepareDropList fills the list in a fixed order: timeline and folders first, then tags, plugin
 * tabs and the download/screenshot tab as feature flags allow. getView draws each entry as a
 * single title line. The remaining methods map the default album setting or a requested tag to a
 * tag, and fall back to the timeline tab when the requested tag is not loaded.
 */
package com.htc.album.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.TabPluginHelper;
import com.htc.album.picker.downloadscrshots.PagerTabPickerDlScrShots;
import com.htc.album.picker.tag.PagerTabPickerTag;
import com.htc.album.picker.timeline.PagerTabPickerTimeline;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.opensense2.widget.AdapterBaseDropList;

import java.util.ArrayList;

/**
 * The adapter listing the picker tabs in the drop list.
 */
public class PickerDropListAdapter extends AdapterBaseDropList<PagerTabSpecWrapper> {

    public PickerDropListAdapter(Context context) {
        super(context);
    }
    
    /**
     * List position is the drop-list row, so the add order here is the display order. Timeline and
     * folders are always present; the other tabs depend on feature flags.
     */
    @Override
    public void doPrepareDropList() {
        PagerTabSpecWrapper tabSpec;

        tabSpec = new PagerTabPickerTimeline(mContext, 
                        "PickerTimelineFragment", 
                        mContext.getResources().getString(CustFeatureItem.textAliasTimeline()), 
                        1);
        mList.add(tabSpec);    
        
        tabSpec = new PagerTabPickerFolder(mContext, 
                        "PickerFolderFragment", 
                        mContext.getResources().getString(R.string.collections_view_title), 
                        2);
        mList.add(tabSpec);

        boolean isTagsEnabled = CustFeatureItem.enableTags();
        // Tags need the feature enabled and the China customization off; the plugin block below is
        // skipped entirely under that customization.
        if (true == isTagsEnabled && ! CustFeatureItem.enableChinaSenseCustomization()) {
            tabSpec = new PagerTabPickerTag(mContext, 
                            "PickerTagFragment", 
                            mContext.getResources().getString(R.string.gallery_drawer_tags), 
                            3);
            mList.add(tabSpec);
        }
        
        if (!CustFeatureItem.enableChinaSenseCustomization()) {
        ArrayList <PagerTabSpecWrapper> pluginTabSpecs = 
                    TabPluginHelper.getTabPlugins(mContext, "gallery_ui_tier_1");
            if (null != pluginTabSpecs && pluginTabSpecs.size() > 0) {
                for (PagerTabSpecWrapper spec : pluginTabSpecs) {
                    // Only the first plugin tagged Location_city is retagged, so that the
                    // Picker_location_city tag returned by targetTab can match a loaded tab.
                    if ("Location_city".equals(spec.getTabTag())) {
                        spec.setTabTag("Picker_location_city");
                        break;
                    }
                }
                // Plugin tabs are appended after the built-in ones in the order the helper
                // returned them.
                mList.addAll(pluginTabSpecs);
            }
        }
              
        if(CustFeatureItem.enableDownloadScrShots()){
            tabSpec = new PagerTabPickerDlScrShots(mContext, 
                    "PickerDlScrShotFragment", 
                    mContext.getResources().getString(R.string.gallery_drawer_download_scrshots), 
                    5);
            mList.add(tabSpec); 
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no view to reuse; a reused view is rebound below
        // with this position's title.
        if(null == convertView) {
            convertView = mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text_dark, parent, false);
        }

        PagerTabSpecWrapper tabSpec = mList.get(position);

        if (null != convertView) {
            HtcListItemColorIcon image1 = (HtcListItemColorIcon)convertView.findViewById(R.id.image1);
            // Hide the image, it is not used.
            if(null!=image1){
                image1.setVisibility(View.GONE);
            }
            HtcListItem2LineText content = (HtcListItem2LineText)convertView.findViewById(R.id.text);
            // Hide secondary text
            if (null!=content) {
                content.setSecondaryTextVisibility(View.GONE);
                content.setPrimaryTextStyle(R.style.darklist_primary_m);
                content.setPrimaryText(tabSpec.getTabTitle(mContext));
            }
        }
        
        return convertView;
    }
    
    /**
     * Maps the configured default album collection to a picker tab tag; any value not listed,
     * timeline included, gives the timeline tag. The result is not checked against the loaded
     * tabs; verifyTargetTab does that.
     */
    public String targetTab(String targetScene) {
        String tab = null;
        
        CustAlbumCollection.ALBUM_COLLECTION albumDefAlbum = CustAlbumCollection.getDefaultAlbumCollection(mContext);
        if(CustAlbumCollection.ALBUM_COLLECTION.FOLDERS == albumDefAlbum) {
            tab = "PickerFolderFragment";
        }
        else if(CustAlbumCollection.ALBUM_COLLECTION.TAGS == albumDefAlbum) {
            tab = "PickerTagFragment";
        }
        else if(CustAlbumCollection.ALBUM_COLLECTION.DLSCRSHOT == albumDefAlbum) {
            tab = "PickerDlScrShotFragment";
        }else if(CustAlbumCollection.ALBUM_COLLECTION.LOCATION_CITY == albumDefAlbum){
            tab = "Picker_location_city";
        }
        else {
            tab = "PickerTimelineFragment";
        }

        return tab;
    }
    
    public String getDefaultTargetTab() {
        return "PickerTimelineFragment";
    }

    /**
     * Returns the condition unchanged if some loaded tab carries that tag, otherwise the timeline
     * tag with a warning. A null condition, an empty list or an unknown tag all take the fallback;
     * for example PickerTagFragment with tags disabled gives PickerTimelineFragment.
     */
    public String verifyTargetTab(String condition) 
    {
        // The default tab, if condition doesn't exist.
        String tag = null;

        // If the object valid, check the loaded tab. 
        if(null!=condition && null!=mList && mList.size()>0) {
            
            for(PagerTabSpecWrapper tabSpec : mList) {
                if(null !=tabSpec && condition.equals(tabSpec.getTabTag())) {
                    tag = condition;
                    break;
                }
            }
            
        }
        
        if (null==tag) {
            tag = getDefaultTargetTab();
            Log.w2("PickerDropListAdapter", "[HTCAlbum][PickerDropListAdapter][verifyTargetTab] The target not found: ", condition, " -> ", tag); 
        }
        return tag;
    }
    
    /**
     * Scans the adapter items by position, skipping any that are not tab specs, and returns the
     * first whose tag equals tabTag. A null tag returns null without logging; a tag with no match
     * returns null with a warning.
     */
    public PagerTabSpecWrapper findTabSpecByTabTag(String tabTag) {
        PagerTabSpecWrapper tabSpec = null;
        
        if (null==tabTag) {
            return tabSpec;
        }
        
        int count = getCount();
        for(int index=0; index<count; index++) {
            Object object = getItem(index);
            boolean valid = (null!=object) && (object instanceof PagerTabSpecWrapper);
            if(valid) {
                PagerTabSpecWrapper tmpTabSpec = (PagerTabSpecWrapper)object;
                if(tabTag.equals(tmpTabSpec.getTabTag())) {
                    tabSpec = tmpTabSpec;
                    break;
                }
            }
        }
        if (null==tabSpec) {
            Log.w("PickerDropListAdapter", "[HTCAlbum][PickerDropListAdapter][findTabSpecByTabTag] Tab spec not found: "+tabTag);
        }
        return tabSpec;
    }
}
