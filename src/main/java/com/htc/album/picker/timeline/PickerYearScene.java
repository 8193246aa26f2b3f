/*
 * Shows the picker timeline as a list of years, each year's thumbnails being the covers of its
 * month sub-collections. Selecting a row picks either the whole year or one month. In
 * folder-picker mode that choice goes to checkCollectionReady, otherwise to PickerFolderHelper.
 * Pinch navigation reads the picker mode from the activity intent: pinch-out leads to the event
 * scenes, and pinch-in leads to the grid scenes only under China Sense customization. Its
 * thumbnails use cache sets 130 and 131, which the hosting fragment registers in onCreate.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetYear;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;

import java.util.ArrayList;

public class PickerYearScene extends PickerTimelineBaseScene {
	private static final String TAG = "PickerYearScene";
	
	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		ISceneAnimation ret = new animationSetYear(mMainView);
		return ret;
	}
	
	@Override
	public String sceneIdentity() {
		return "PickerYearScene";
	}
	
	/**
	 * Returns null unless China Sense customization is on. The fragment's onPinchEnd treats null
	 * as having no target and clears the gesture flag.
	 */
	@Override
	public String getNextScene() {
		String scene = null;
		if(CustFeatureItem.enableChinaSenseCustomization() && mSceneControl != null){
			int pickMode = mSceneControl.activityIntent().getIntExtra("picker_mode", 0);
			scene = (PickerUtil.isMultiPicker(pickMode))?"PickerGridMultiItemScene":"PickerGridSingleItemScene";
		}
		return scene;
	}
	
	/**
	 * Null only when the scene has no scene control.
	 */
	@Override
	public String getPreviousScene() {
		if(mSceneControl == null){
			return null;
		}
		int pickMode = mSceneControl.activityIntent().getIntExtra("picker_mode", 0);
		return (PickerUtil.isMultiPicker(pickMode))?"PickerEventMultiItemScene":"PickerEventSingleItemScene";
	}
	
	@Override
	public String adapterIdentity() {
		return "PickerYearAdapter";
	}
	
	@Override
	public int getGroupLevel(){
		return 3;
	}
		
	@Override
	protected TimelineAdapter doCreateAdapter(Activity context){
		Log.d(TAG, "[PickerYearScene][doCreateAdapter]: ");
		return (TimelineAdapter)(new PickerYearAdapter(context, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager()));
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLayoutManager != null) {
        	mLayoutManager.onNotifyConfigurationChanged(newConfig);
        }
    }

	@Override
	protected CoverMedia getSubMediaAt(int subIndex, TimelineCollection collection){
		CoverMedia cm = null;
		ArrayList<TimelineCollection> monthCollectionList = collection.getSubCollectionList();
		if(monthCollectionList != null && subIndex >= 0 && subIndex < monthCollectionList.size()){
			cm = monthCollectionList.get(subIndex).getCover();
		}
		return cm;
	}
	
	@Override
	protected int getThumbnailCount(TimelineCollection collection){
		int monthCount = 0;
		ArrayList<TimelineCollection> monthCollectionList = collection.getSubCollectionList();
		if(monthCollectionList != null){
			monthCount = monthCollectionList.size();
		}
		return monthCount;
	}

	/**
	 * Selected types 2 and 8 take the whole year. Other types take the month at subIndex, or null
	 * if subIndex is past the end or the year has no month list. A null choice is still passed on
	 * to the picker helpers.
	 */
	@Override
	public void onViewSelected(int index, int subIndex, int selectedType) {
		TimelineAdapter adapter = mAdapter;
		if(adapter == null){
			Log.d(TAG, "[PickerYearScene][onViewSelected]: adapter is null");
			return;
		}
		
		TimelineCollection collection = adapter.getItem(index);
		if(collection == null){
			Log.d(TAG, "[PickerYearScene][onViewSelected]: collection is null");
			return;
		}
		
		// a whole-year selection picks the year itself, otherwise the selected month
		TimelineCollection dataCollection = null;
		if(selectedType == 2 || selectedType == 8){
			dataCollection = collection;
		}else{
			ArrayList<TimelineCollection> subCollectionList = collection.getSubCollectionList();
			if(subCollectionList != null){
				int count = subCollectionList.size();
				dataCollection = subIndex < count ? subCollectionList.get(subIndex) : null;
			}
		}
			
		if (PickerUtil.isFolderPicker(getPickerMode())) {
			checkCollectionReady(dataCollection);
		} else {		
			PickerFolderHelper.onItemSelected(mSceneControl, dataCollection, null);
		}
	}	
	
	@Override
	protected int getMaxDecodeLevel() {
		return 3;
	}
	/**
	 * Scales with what is on screen. Example: 12 on-screen items times a scan page size of 3 gives
	 * a pool of 36.
	 */
	@Override
	protected int getMaxBitmapPoolSize() {
		return getOnScreenItemSize()*getScanPageSize();
	}
	
	/**
	 * Returns an empty title when the scene control or its activity is missing. Folder pickers may
	 * select only a year, so they get the shorter title.
	 */
	@Override
	protected String getSceneActionBarTitle(){
		if(mSceneControl == null){
			return "";
		}
		Activity context = mSceneControl.activityReference();
		if(context == null){
			return "";
		}
		if(PickerUtil.isFolderPicker(getPickerMode())){
			return context.getString(R.string.select_a_year);
		}
		return context.getString(R.string.gallery_select_a_year_or_month);
	}
	@Override
	protected int getLowThumbnailCacheSetId(){
		return 130;
	}
	@Override
	protected int getHighThumbnailCacheSetId(){
		return 131;
	}
}
