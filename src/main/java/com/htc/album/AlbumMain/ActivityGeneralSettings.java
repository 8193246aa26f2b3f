/*
 * Shows a settings list with up to two rows: an accounts row, present only when the PPManager
 * reports its setting available, and an auto-retrieve row with a checkbox. onCreate must create
 * the PPManager before the adapter, because the adapter's constructor calls refreshAdapter, which
 * reads it through getPPManager. onResume rebuilds the row list so the accounts row follows
 * availability. Tapping the accounts row opens the PPManager setting, and tapping the
 * auto-retrieve row toggles its checkbox. The checkbox listener saves the preference and sets the
 * activity result.
 */
package com.htc.album.AlbumMain;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityGeneralSettings extends ActivityConfigurationBase{
    
    private static final String TAG = "ActivityGeneralSettings";

    /**
     * Rows are stored as item ids rather than positions, and getItemId returns that id, so click
     * handling compares ids. For example, with the setting available mList is [100, 300], so
     * position 1 reports id 300.
     */
    private static class SettingsListAdapter extends BaseAdapter
    {

        /**
         * Caches the row's child views on the row's tag so that reused views skip findViewById.
         * The separator field is never filled in here.
         */
        private static class ViewHolder {
            
            HtcListItemSeparator mSeparator = null;
            HtcListItem2LineText mText = null;
            HtcCheckBox mCheckBox = null;
        }
          
        private LayoutInflater mInflater;
        /**
         * Weak, so the adapter does not keep the activity alive; callers that use it check it for
         * null before use.
         */
        private WeakReference<ActivityGeneralSettings> mActivityRef = null;
        /**
         * TYPE_ARRAY's length only sets the list's starting capacity.
         */
        ArrayList<Integer> mList = new ArrayList<Integer>(TYPE_ARRAY.length);

        public SettingsListAdapter (ActivityGeneralSettings activity)
        {            
            mInflater = LayoutInflater.from(activity);
            mActivityRef = new WeakReference<ActivityGeneralSettings>(activity);
            refreshAdapter();
        }
        
        /**
         * Rebuilds mList from scratch, so repeated calls from onResume never duplicate rows. The
         * accounts row is added first so that it stays above auto-retrieve.
         */
        public void refreshAdapter() {
            mList.clear();         
            ActivityGeneralSettings activity = mActivityRef.get();
            PPManager ppManager =  activity.getPPManager();
            
            if(ppManager.isSettingAvailable()) {                
                mList.add(ID_ITEM_ACCOUNTS);               
            }
            mList.add(ID_ITEM_AUTO_RETRIEVE);
            notifyDataSetChanged();
        }
        
        /**
         * Reached from the checkbox listener, so both a tap on the row and a tap on the box end
         * here. Enabling stores true and reports RESULT_OK; disabling stores false and reports
         * RESULT_CANCELED.
         */
        private void updateAutoRetrievePref(boolean enableAuto)
        {
            ActivityGeneralSettings activity = mActivityRef.get();
            if (null != activity) {

                boolean bEnableAuto = enableAuto;
                GallerySettingsHelper.setAutoRetrieveEnabled(activity.getApplicationContext(), bEnableAuto);

                activity.setResult(bEnableAuto ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][ActivityGeneralSettings][updateAutoRetrievePref] set auto: " + bEnableAuto);
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return mList.size();
        }
        
        @Override
        public int getItemViewType(int position) {           
            return 0;          
        }

        @Override
        public int getCount() {          
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return mList.get(position);
        }

        /**
         * Binds by item id rather than position. A reused view may have been the other kind of
         * row, so checkbox visibility is reset in both branches.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder vh;
            View v = convertView;
            if(v!=null)
            {
                vh = (ViewHolder)v.getTag();
            }
            else
            {
                vh = new ViewHolder();
                v = mInflater.inflate(R.layout.common_gallery_htc_list_item_2text_checkbox, parent, false);
                
                vh.mText = (HtcListItem2LineText)v.findViewById(R.id.list_item_text);
                vh.mCheckBox = (HtcCheckBox)v.findViewById(R.id.check1);
                
                if(v instanceof HtcListItem)
                {
                    ((HtcListItem)v).setLastComponentAlign(true);
                }
                v.setTag(vh);
            }
            
            // Ids other than the two known ones log a warning, and the method returns null for
            // them.
            final int itemId = mList.get(position);

            if(itemId == ID_ITEM_ACCOUNTS) {
                
                if(null!=vh.mText)
                {
                    vh.mText.setPrimaryText(R.string.gallery_title_one_gallery);
                    vh.mText.setSecondaryText(R.string.gallery_description_cloud_gallery);
                    vh.mText.setSecondaryTextSingleLine(false);
                }
                // The accounts row opens another screen instead of holding a toggle, so its
                // checkbox is hidden.
                if(null!=vh.mCheckBox&&vh.mCheckBox.getVisibility() != View.GONE)
                {
                    vh.mCheckBox.setVisibility(View.GONE);
                }
            }

            else if (itemId == ID_ITEM_AUTO_RETRIEVE ) {
                                
                if(null!=vh.mText)
                {
                    vh.mText.setPrimaryText(R.string.gallery_title_event_locations);
                    vh.mText.setSecondaryText(R.string.gallery_description_event_locations);
                    vh.mText.setSecondaryTextSingleLine(false);
                }
                if(null!=vh.mCheckBox)
                {
                    if(vh.mCheckBox.getVisibility()!=View.VISIBLE)
                    {
                        vh.mCheckBox.setVisibility(View.VISIBLE);
                    }
                    
                    ActivityGeneralSettings activity = mActivityRef.get();
                    if (null!=activity) {
                        // The box counts as checked only when the stored state equals 1; any other
                        // value shows it unchecked.
                        vh.mCheckBox.setChecked(GallerySettingsHelper.getAutoRetrieveEnableState(activity.getApplicationContext()) == 1);
                    }                    
                    // The listener is attached after setChecked, so filling in a newly inflated
                    // row does not write the preference back.
                    vh.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            updateAutoRetrievePref(isChecked);
                        }
                    });
                }               
            } 
            else 
            {
                Log.w(TAG, "[getView] position=" + position);
                v = null;
            }

            return v;
        }

    }

    /**
     * Its values are never read.
     */
    private static int[] TYPE_ARRAY  = {1, 4, 2};

    /**
     * These ids double as the values getItemId returns and onListItemClick compares against.
     */
    private static int ID_ITEM_ACCOUNTS = 100;
    private static int ID_ITEM_AUTO_RETRIEVE = 300;
    
    private ISunnyActionBar mActionBar = null;    
    private SettingsListAdapter mAdapter;
    private PPManager mPPManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.htc.album.R.layout.main_gallery_event_settings);
                
        initActionBar();
        initStatusBar();
        mPPManager = new PPManager(this);
        mAdapter = new SettingsListAdapter(this);

        // If the layout has no view with this id, the screen shows no list and has no click
        // handling.
        final HtcListView htcListView = (HtcListView) findViewById(android.R.id.list);
        if (null != htcListView) {
            htcListView.setAdapter(mAdapter);
            htcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    onListItemClick(parent, v, position, id);
                }
            });
        }
    }

    protected PPManager getPPManager() {
        return mPPManager;
    }
    
    @Override
    protected void onResume() {        
        super.onResume();
        mAdapter.refreshAdapter();
    }
    
    /**
     * For the auto-retrieve row it toggles the checkbox held in the row's ViewHolder. That fires
     * the checkbox listener and so saves the new state.
     */
    private void onListItemClick(AdapterView parent, View v, int position, long id) {

        Log.d(TAG, "[onListItemClick] id = " + id);

        if (id == ID_ITEM_ACCOUNTS) {
            mPPManager.launchSetting(this);
        } else if (id == ID_ITEM_AUTO_RETRIEVE) {
            SettingsListAdapter.ViewHolder vh = (SettingsListAdapter.ViewHolder) v.getTag();
            vh.mCheckBox.toggle();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Dropping the reference leaves later getPPManager calls returning null.
        if(null != mPPManager) {        
            mPPManager = null;
        }
        super.onDestroy();
    }
    
    @Override
    public ISunnyActionBar actionBar()
    {
        return mActionBar;
    }

    /**
     * Fixed answers to the base class's action bar queries: updates on, and no overlay, app
     * button, search, back button or titles.
     */
    @Override
    public boolean onEnableActionBarUpdate()
    {
        return true;
    }

    @Override
    public boolean onEnableActionBarOverlay()
    {
        return false;
    }

    @Override
    public boolean onEnableActionBarAppButton()
    {
        return false;
    }

    @Override
    public boolean onEnableActionBarSearch()
    {
        return false;
    }

    @Override
    public String onUpdateActionBarTitle()
    {
        return null;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle()
    {
        return null;
    }
    
    
    @Override
    public boolean onEnableActionBarBackButton()
    {
        return false;
    }
    /**
     * Wired to the back-up click listener in initActionBar and closes the screen.
     */
    @Override
    public void onActionBarBackPressed()
    {
        finish();
    }

    @Override
    public void onInitDropdownList(ListPopupWindow dp)
    {
    }

    @Override
    public void onInitSearch(ActionBarSearch searchBar)
    {
    }

    @Override
    public boolean onActionBackPressedOverride()
    {
        return false;
    }

    /**
     * Returns the cached wrapper when one exists, so repeated calls build it only once. If the
     * platform action bar is null, mActionBar stays null and actionBar() returns null.
     */
    @Override
    public ISunnyActionBar initActionBar()
    {
        if (null != mActionBar) {
            return mActionBar;
        }

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {            
            mActionBar = new SunnyActionBar(this, actionBar);
            if (mActionBar != null) {
                mActionBar.setBackUpEnabled(true);
                mActionBar.setPrimaryText(R.string.gallery_general_settings);
                mActionBar.setBackUpOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0)
                    {
                        onActionBarBackPressed();
                    }
                });
            }
        }
        return mActionBar;
    }
    
}
