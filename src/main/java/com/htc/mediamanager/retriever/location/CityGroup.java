/*
 * Combines the view ranges of every location group in one city into a single where clause joined
 * by OR.
 */
package com.htc.mediamanager.retriever.location;

import java.util.List;

public class CityGroup extends LocationGroupSet {
	public CityGroup (LocationGroup group){
		super(group);
	}
	
	public String getWhereClause(){
		StringBuilder whereBuilder = new StringBuilder();
		for (int i = 0; i < mGroups.size(); ++i){
			LocationGroup lg = mGroups.get(i);
			RectD rd = lg.getViewRange();
			RectD[] exclusiveGroup = lg.getExclusiveViewRangeList();
			whereBuilder.append(RectD.getWhereStatement(rd, exclusiveGroup));
			// OR only goes between terms, so no groups gives an empty string.
			if (i != mGroups.size() - 1){
				whereBuilder.append(" OR ");
			}
		}
		return whereBuilder.toString();
	}
}
