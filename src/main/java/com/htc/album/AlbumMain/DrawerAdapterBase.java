/*
 * Base list adapter for the drawer: it holds the drawer entries in mTabs and exposes them both to
 * a list view and to the tab lookups of ITabFactory. The constructor fills mTabs once by calling
 * the overridable onCreateTabInfo, and no method here changes it afterward. Subclasses supply the
 * entries, the scene-to-tab mapping and the default tab. verifyTargetTab and findTabSpecByTabTag
 * then resolve tags against whatever was built.
 */
package com.htc.album.AlbumMain;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.sunny2.frameworks.base.interfaces.ITabFactory;

import java.util.ArrayList;

public abstract class DrawerAdapterBase extends BaseAdapter implements ITabFactory {
    
    protected Activity mActivity = null;
    protected ArrayList<PagerTabSpecWrapper> mTabs = new ArrayList<PagerTabSpecWrapper>();


    //common shared member variables
    protected LayoutInflater mInflater = null;

    
    /**
     * mActivity and mInflater must be assigned before startCreateTabs, because a subclass override
     * of onCreateTabInfo runs during this constructor. At that point the subclass's own fields are
     * not yet initialized, so the override can rely only on what is set here.
     */
    public DrawerAdapterBase(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);

        startCreateTabs();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    /**
     * Returns null and logs a warning for an out-of-range index instead of throwing;
     * findTabSpecByTabTag relies on that null.
     */
    @Override
    public Object getItem(int index) {
        Object obj = null;
        
        try {
            obj =  mTabs.get(index);
        } catch (Exception e) {
            Log.w2("DrawerAdapterBase", "[HTCAlbum][DrawerAdapterBase][getItem] index not found: ", index, ", tab size: ", mTabs.size());
        }
        
        return obj;
    }

    /**
     * Every item id is 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Default rendering casts any recycled view to HtcListItem, hides its icon and shows the tab
     * title on the primary line only.
     */
    @Override
    public View getView(int nIndex, View convertView, ViewGroup parent) {
        HtcListItem listItem = null;
        
        // layout
        if(null == convertView) {
            listItem = (HtcListItem)mInflater.inflate(R.layout.common_gallery_htc_list_item_image_2text, parent, false);
        } else {
            listItem = (HtcListItem)convertView;
        }
        
        // hide icon            
        HtcListItemColorIcon icon = (HtcListItemColorIcon)listItem.findViewById(R.id.image1);
        icon.setVisibility(View.GONE);
            
        //label and secondary text            
        HtcListItem2LineText title = (HtcListItem2LineText)listItem.findViewById(R.id.text);
        title.setPrimaryText(mTabs.get(nIndex).getTabTitle(null));
        title.setPrimaryTextVisibility(View.VISIBLE);
        title.setSecondaryTextVisibility(View.GONE);

        return listItem;
    }
    
    
    private void startCreateTabs() {
        
        ArrayList<PagerTabSpecWrapper> tabs = onCreateTabInfo();
        // A null or empty result is only logged, leaving mTabs empty so getCount returns 0 and the
        // drawer shows nothing.
        if(null == tabs || tabs.size() <= 0) {
            Log.w("DrawerAdapterBase", "[HTCAlbum][DrawerAdapterBase][startCreateTabs] no available tab...");
        } else {
            mTabs.addAll(tabs);
        }
    
        
    }
    
    
    /**
     * The base version returns null, which gives an empty drawer unless a subclass overrides it.
     */
    public ArrayList<PagerTabSpecWrapper> onCreateTabInfo() {
        return null;
    }


    @Override
    public String targetTab(String targetScene) {
        
        return null;
    }
    
    /**
     * Returns targetTab unchanged only when some tab's tag equals it. Otherwise, including a null
     * target or an empty list, it returns getDefaultTargetTab and logs the substitution. The base
     * default is null, so without an override an unknown tag yields null.
     */
    public String verifyTargetTab(String targetTab) {
        String retTab = null;
        
        if(null != targetTab && null != mTabs && mTabs.size() > 0) {
            for(PagerTabSpecWrapper tabSpec : mTabs) {
                if(null != tabSpec && targetTab.equals(tabSpec.getTabTag())) {
                    retTab = targetTab;
                    break;
                }
            }
        }
        
        if(null == retTab) {
            retTab = getDefaultTargetTab();
            Log.w2("DrawerAdapterBase", "[HTCAlbum][DrawerAdapterBase][verifyTargetTab] The target not found: ", targetTab, " -> ", retTab);
        }
        
        return retTab;
    }

    @Override
    public String getDefaultTargetTab() {
        
        return null;
    }
    
    /**
     * Linear search through getItem in which the first matching tag wins. It returns null with a
     * warning when nothing matches, and a null tag returns null without logging.
     */
    public PagerTabSpecWrapper findTabSpecByTabTag(String tabTag) {
        if(null != tabTag) {
            PagerTabSpecWrapper result = null;

            int count = this.getCount();
            for(int index = 0; index < count; index ++) {
                Object obj = getItem(index);
                
                if(null != obj && obj instanceof PagerTabSpecWrapper) {
                    PagerTabSpecWrapper pTag = (PagerTabSpecWrapper)obj;
                    if(tabTag.equals(pTag.getTabTag())) {
                        result = pTag;
                        break;
                    }
                }
            }
            
            if(null == result) {
                Log.w("DrawerAdapterBase", "[HTCAlbum][DrawerAdapterBase][findTabSpecByTabTag] Tab spec not found: " + tabTag);
            }
            
            return result;
        }
        return null;
    }

    
}
