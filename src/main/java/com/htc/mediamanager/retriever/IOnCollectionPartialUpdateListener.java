/*
 * Callback through which retrievers hand over collections found so far.
 */
package com.htc.mediamanager.retriever;

import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;

public interface IOnCollectionPartialUpdateListener {
	void onUpdate(ArrayList<Collection> alSet);
}
