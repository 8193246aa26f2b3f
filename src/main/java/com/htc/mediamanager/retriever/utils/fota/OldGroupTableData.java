/*
 * Holds one old group record, with its subset string split into the list of values that are
 * matched against v_folder.
 */
package com.htc.mediamanager.retriever.utils.fota;

import java.util.ArrayList;

class OldGroupTableData {

	String mGroupId = null;
	ArrayList<String> mSubsetList ;
	String mSubsetString = null;
	String mName = null;
	int mFilter = 0;
	/**
	 * subset_ must be non-null. It is split on ';' and empty pieces are dropped, so "a;;b;" gives
	 * [a, b]; the list stays null when no piece is left.
	 */
	OldGroupTableData(String groupId_, String subset_, String name_, int filter_) {
		mSubsetList = null;
		this.mGroupId = groupId_;
		this.mSubsetString = subset_;
		String []splits = subset_.split(";");
		if (null != splits) {
			for (int i = 0; i < splits.length; i++) {
				if (null != splits[i] && splits[i].length() > 0) {
					if (null == mSubsetList) {
						mSubsetList = new ArrayList<String>();
					}
					mSubsetList.add(splits[i]);
				}
			}
		}
		
		this.mName = name_;
		this.mFilter = filter_;
	}
}
