package com.htc.mediamanager.retriever.location;

import java.util.ArrayList;
import java.util.List;

public class NearLocationGrouper {
	/**
	 * A greedy single pass in input order. Cached groups only supply points for exclusivity
	 * marking. Only newly created groups are returned.
	 */
	public List<LocationGroup> group(List<GeoPhoto> ungroupedPoints, List<LocationGroup> cachedGroupList) {
    	// list for all groups
    	List<LocationGroup> locationGroupList = new ArrayList<LocationGroup>();
    	// list for all points that already belong to a group
    	List<GeoPhoto> hasGroupedPointList = new ArrayList<GeoPhoto>();
    	
    	for (LocationGroup group : cachedGroupList) {
    		hasGroupedPointList.addAll(group.getPoints());
    	}
    	
    	for (GeoPhoto geoPhoto : ungroupedPoints) {
    		boolean hasInsideGroup = false;
    		for (LocationGroup locationGroup : locationGroupList) {
    			if (locationGroup.isInsideGroup(geoPhoto)) {
    				// if belongs to a location group already then add exclusive view ranges
    				if(geoPhoto.getBelongedGroup() == null) {
    					locationGroup.addPoint(geoPhoto);
    					hasInsideGroup = true;
    				} else {
    					locationGroup.addExclusiveGroup(geoPhoto.getBelongedGroup());
    				}
    			}
    		}
    		if (hasInsideGroup) {
    			hasGroupedPointList.add(geoPhoto);
    		} else {
    			// add new location group
    			LocationGroup newLocationGroup = new LocationGroup(geoPhoto);
    			locationGroupList.add(newLocationGroup);
    			for(GeoPhoto point : hasGroupedPointList) {
    				if (newLocationGroup.isInsideGroup(point)) {
    					newLocationGroup.addExclusiveGroup(point.getBelongedGroup());
    				}
    			}
    			hasGroupedPointList.add(geoPhoto);
    		}
    	}
    	return locationGroupList;
    }
}
