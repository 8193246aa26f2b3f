/*
 * Defines one location cluster: a centre photo, the photos added to it, and a rectangular view
 * range around the centre that decides membership. The range spans 0.027 degrees of latitude each
 * way and a longitude half-width looked up in FACTOR_LONGITUDES by 10-degree latitude band. The
 * group also tracks its newest photo, its name-lookup status, and the other groups whose ranges
 * overlap its own.
 */
package com.htc.mediamanager.retriever.location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationGroup implements Group {
	// longitude half-width of the view range, indexed by latitude band of 10 degrees
	public static final double[] FACTOR_LONGITUDES = new double[] {
    	 0.027, 0.027, 0.029, 0.031, 0.035, 0.042, 0.054, 0.079, 0.155, 0.000001
    };
	private List<GeoPhoto> mPoints = new ArrayList<GeoPhoto>();
	private GeoPhoto mCenterPoint;
	private RectD mViewRange;
	private String mCityName;
	private GeoPhoto mLatestPhoto;
	private Set<LocationGroup> mExclusiveGroups = new HashSet<LocationGroup>();
	/**
	 * Only RETRIEVED counts as named; every other status reads as not retrieved.
	 */
	private GroupRetrievedStatus mRetrievedStatus = GroupRetrievedStatus.UNRETRIEVED; 
	public String getGroupName() {
		return mCityName;
	}
	
	public void setCity(String city) {
		mCityName = city;
	}
	public LocationGroup(GeoPhoto centerPoint) {
		super();
		mCenterPoint = centerPoint;
		initRange();
		addPoint(centerPoint);
	}

	private void initRange() {
		double cLatitude = mCenterPoint.getLatitude();
		double cLongitude = mCenterPoint.getLongitude();
		// The band index is the absolute latitude divided by 10 and truncated. For a centre at
		// latitude 25.03 and longitude 121.5, the index is 2 and the half-width is 0.029, giving
		// longitudes 121.471 to 121.529 and latitudes 25.003 to 25.057.
		double degree = FACTOR_LONGITUDES[(int) (Math.abs(cLatitude) / 10)];
		mViewRange = new RectD(
             cLongitude - degree,
             cLatitude + 0.027,
             cLongitude + degree,
             cLatitude - 0.027 
		);
	}

	public void addPoint(GeoPhoto geoPhoto) {
		// Sets the photo's back-reference to this group before the photo is stored.
		geoPhoto.setBelongedGroup(this);
		if (mLatestPhoto == null) {
			mLatestPhoto = geoPhoto;
		} else {
			// The latest photo is replaced whenever it is not newer, so on equal times the photo
			// added later wins.
			if (!mLatestPhoto.isNewerThan(geoPhoto)) {
				mLatestPhoto = geoPhoto;
			}
		}
		mPoints.add(geoPhoto);
	}
	public GeoPhoto getCenterPhoto() {
		return mCenterPoint;
	}
	
	@Override
	public int getPhotoCount() {
		return mPoints.size();
	}

	public boolean isInsideGroup(GeoPhoto geoPhoto) {
		return mViewRange.pointInside(geoPhoto);
	}

	public RectD getViewRange() {
		return mViewRange;
	}

	public List<GeoPhoto> getPoints() {
		return mPoints;
	}
	@Override
	public GeoPhoto getLatestPhoto() {
		return mLatestPhoto;
	}
	
	public void setGroupRetrievedStatus(GroupRetrievedStatus status) {
		this.mRetrievedStatus = status;
	}
	
	@Override
	public boolean isNameRetrieved() {
		return mRetrievedStatus == GroupRetrievedStatus.RETRIEVED;
	}
	
	public void addExclusiveGroup(LocationGroup locationGroup) {
		mExclusiveGroups.add(locationGroup);
	}
	
	/**
	 * Groups whose centre photo id equals this group's own, including this group itself, are
	 * dropped from the set permanently. The view ranges of the rest are returned.
	 */
	public RectD[] getExclusiveViewRangeList() {
		List<RectD> exclusiveRangeList = new ArrayList<RectD>();
		List<LocationGroup> uselessGroupList = new ArrayList<LocationGroup>();
		for (LocationGroup group : mExclusiveGroups) {
			if (getCenterPhoto().getId()
					.equals(group.getCenterPhoto().getId())) {
				uselessGroupList.add(group);
				continue;
			}
			RectD range = group.getViewRange();
			exclusiveRangeList.add(range);
		}
		if (!uselessGroupList.isEmpty()) {
			mExclusiveGroups.removeAll(uselessGroupList);
		}
		RectD[] result = new RectD[exclusiveRangeList.size()];
		return exclusiveRangeList.toArray(result);
	}
}
