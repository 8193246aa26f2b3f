package com.htc.album.modules.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps each uri to the indexes it appears at. An index is kept at most once per uri, in insertion
 * order.
 */
public class UriIndexer {
    private HashMap<String, ArrayList<Integer>> mIndexer  = null;

    public UriIndexer() {
    	// initial capacity, we don't expect too much same uri.
        mIndexer = new HashMap<String, ArrayList<Integer> >(16);
    }

    /**
     * put uri and index into a map, allow one uri has multiple indexies.
     * @param uri uri path
     * @param index index value
     */
	public void put(String uri, int index) {
		ArrayList<Integer> indexMap = mIndexer.get(uri);
		if (indexMap == null) {
			// we don't expect one uri maps too much index.
			indexMap = new ArrayList<Integer>(2);
			mIndexer.put(uri, indexMap);
		}
		
		// Duplicates are skipped. contains is a linear scan, kept cheap by the short lists
		// expected per uri.
		if (indexMap.contains(index) == false) {
			indexMap.add(index);
		}
	}

	public boolean isInRange(String uri, int startIndex, int endIndex) {
		ArrayList<Integer> indexMap = mIndexer.get(uri);
		if (indexMap == null) {
			return false;
		}

		final int size = indexMap.size();
		if (size <= 0) {
			return false;
		}

		// Both bounds are inclusive. A negative bound or a reversed range never matches.
		if ((startIndex < 0) || (endIndex < 0) || (startIndex > endIndex)) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			final int index = indexMap.get(i);
			if ((startIndex <= index) && (index <= endIndex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the stored list itself, or null for an unknown uri, so changes made by the caller
	 * change the index.
	 */
	public ArrayList<Integer> getIndexMap(String uri) {
		ArrayList<Integer> indexMap = mIndexer.get(uri);
		return indexMap;
	}

	public void clear() {
		mIndexer.clear();
	}
}
