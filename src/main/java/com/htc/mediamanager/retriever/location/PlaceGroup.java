/*
 * A place-level group set that turns its photos into two SQL id-list clauses, one for local photos
 * and one for online photos.
 */
package com.htc.mediamanager.retriever.location;

import android.provider.BaseColumns;
import android.util.Pair;

public class PlaceGroup extends LocationGroupSet {

	public PlaceGroup(LocationGroup locationGroup) {
		super(locationGroup);
	}
	
	/**
	 * @return first where clause is local db query and second is online db query.
	 * */
	public Pair<String, String> getWhereClause() {
        StringBuilder localDbWhere = new StringBuilder();
        localDbWhere.append(BaseColumns._ID).append(" IN ( ");
        // Copies the "_id IN ( " prefix, so both clauses start the same way.
        StringBuilder onlineDbWhere = new StringBuilder(localDbWhere);
        for (LocationGroup locationGroup : mGroups) {
            for (GeoPhoto geoPhoto : locationGroup.getPoints()) {
                if (geoPhoto.isOnline()) {
                    onlineDbWhere.append(geoPhoto.getPhotoId());
                    onlineDbWhere.append(",");
                } else {
                    localDbWhere.append(geoPhoto.getPhotoId());
                    localDbWhere.append(",");
                }
            }
        }
        
        // Replaces the trailing comma with a closing parenthesis; local ids 5 and 7 give "_id IN (
        // 5,7)". A side with no ids has its trailing space replaced instead, giving "_id IN ()".
        localDbWhere.setCharAt(localDbWhere.length() - 1, ')');
        onlineDbWhere.setCharAt(onlineDbWhere.length() - 1, ')');

        return Pair.create(localDbWhere.toString(), onlineDbWhere.toString());
    }
}
