/*
 * Feeds the picker's year level, level 3, with one row per year. Each position is its own section,
 * so section and position indices map one to one. Its section labels are built by
 * YearAdapter.createSections, and its cache entries are keyed under "year".
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.YearAdapter;
import com.htc.album.modules.collection.CollectionManager;

public class PickerYearAdapter extends PickerTimelimeBaseAdapter {
	public PickerYearAdapter(Activity context, Handler handler, int nServiceType, int nMediaType, Bundle sceneBundle, CollectionManager <? extends AlbumCollection> collectionManager) {
		super(context, handler, nServiceType, nMediaType, sceneBundle, collectionManager);
	}
	@Override
	public String getIdentity(){
		return "PickerYearAdapter";
	}
	@Override
	public int getLevel() {
		return 3;
	}
	@Override
	protected String getCacheUID() {
		return "year";
	}
	/**
	 * Identity mappings. For example, section 4 is position 4, and position 4 is section 4.
	 */
	@Override
	public int getPositionForSection(int section) {
		return section;
	}
	@Override
	public int getSectionForPosition(int position) {
		return position;
	}	
	@Override
	public Object[] getSections() {
		return YearAdapter.createSections(mContext, this);
	}
}
