/*
 * Merges several LocationGroups into one group. The photo count is summed when each group is
 * added, and the newest photo is tracked across all of them; the centre photo and name status come
 * from the first group added.
 */
package com.htc.mediamanager.retriever.location;

import java.util.ArrayList;
import java.util.List;

public class LocationGroupSet implements Group {
	/**
	 * Counted when a group is added; photos added to a member group later are not counted.
	 */
	private int mSize = 0;
	List<LocationGroup> mGroups = new ArrayList<LocationGroup>();
	private GeoPhoto mLatestPhoto;
	
	public LocationGroupSet(LocationGroup locationGroup) {
		addGroup(locationGroup);
	}
	public void addGroup(LocationGroup group) {
		if (mLatestPhoto == null) {
			mLatestPhoto = group.getLatestPhoto();
		} else {
			// Ties go to the group added later, as in LocationGroup.addPoint.
			if (!mLatestPhoto.isNewerThan(group.getLatestPhoto())) {
				mLatestPhoto = group.getLatestPhoto();
			}
		}
		mGroups.add(group);
		mSize += group.getPhotoCount();
	}
	

	@Override
	public int getPhotoCount() {
		return mSize;
	}
	private LocationGroup firstGroup() {
		// The constructor always adds one group, so index 0 exists.
		return mGroups.get(0);
	}
	public GeoPhoto getCenterPhoto() {
		return firstGroup().getCenterPhoto();
	}
	/**
	 * Writes the same name into every member group, so their names stay the same.
	 */
	public void setCity(String city) {
		for(LocationGroup group : mGroups) {
			group.setCity(city);
		}
	}

	public List<GeoPhoto> getPhotoList() {
		List<GeoPhoto> result = new ArrayList<GeoPhoto>();
		for (LocationGroup group : mGroups) {
			result.addAll(group.getPoints());
		}
		return result;
	}
	
	@Override
	public GeoPhoto getLatestPhoto() {
		return mLatestPhoto;
	}
	
	@Override
	public boolean isNameRetrieved() {
		return firstGroup().isNameRetrieved();
	}
}
