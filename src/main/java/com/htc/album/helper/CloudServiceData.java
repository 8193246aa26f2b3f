package com.htc.album.helper;

import android.content.Context;

import com.htc.album.R;
import com.htc.lib1.mediamanager.ServiceObject;

/**
 * Filter state is the service's value plus a local modified flag; isFiltered derives the effective
 * value from both.
 */
public class CloudServiceData {
	
	int mType = 0;
	boolean mIsServiceFiltered = false;
	boolean mIsFilterModified = false;
	String mName = null;
	
	/**
	 *
	 * @param type Cloud service type
	 * @param obj Cloud service object
	 */
	public CloudServiceData(Context context, 
							int type, 
							ServiceObject obj) {
		mType = type;
		//type 1 is the on-phone source
		if (type == 1) {
			mIsServiceFiltered = false;
			if (context != null) {
				mName = context.getResources().getString(R.string.gallery_drawer_on_phone);
			}
		} else {
			if (null != obj) {
				//check service object is null or not
				mIsServiceFiltered = obj.isFiltered();
				mName = obj.getName();
			}
		}
	}
    
	public int getType() {
		return mType;
	}
	
	/**
     * set cloud service filtered
	 * @param isFiltered
	 * @param isServiceUpdate
	 * if isServiceUpdate is set, use service value as filtered value
	 */
	public void setFiltered(boolean isFiltered, boolean isServiceUpdate) {
		// A service update replaces the stored value and discards any local change.
		if (isServiceUpdate) {
			//use service value
			mIsServiceFiltered = isFiltered;
			mIsFilterModified = false;
		} else {
			// A local change leaves the service value alone and records only whether it differs.
			// Example: service true, local false gives modified true, so isFiltered() returns
			// false.
			if (mIsServiceFiltered != isFiltered) {
				mIsFilterModified = true;
			} else {
				mIsFilterModified = false;
			}
		}
	}
	
	public boolean isFilterModified() {
		return mIsFilterModified;
	}
	
	public boolean isFiltered() {
		boolean ret = isFilterModified() ? (!mIsServiceFiltered) : mIsServiceFiltered;
		return ret;
	}
	
	public String getName(){
		return mName; 
	}
}
