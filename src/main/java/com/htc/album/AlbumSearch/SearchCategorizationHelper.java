package com.htc.album.AlbumSearch;

import android.content.Context;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.TabPluginHelper;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

/**
 * This class is to manage <code>GalleryCollection</code> objects to show in search result by categories.
 * 
 * For each source type there's only one category collection kept in result array.
 */
public final class SearchCategorizationHelper {
	/**
	 * Turns a flat list of search hits into category groups. Each group has a header, a limited
	 * number of items, and an optional "more" row.
	 */
	private Context mContext = null;
	private boolean mFinalised = false;
	/**
	 * Key is the aliased source type. Index 0 of each list is always the category header, and the
	 * collections follow it.
	 */
	private SparseArray<ArrayList<AlbumCollection>> mSourceTypes = new SparseArray<ArrayList<AlbumCollection>>();
	
	/**
	 * Create <code>SearchCategorizationHelper</code>
	 * @param context Context used to load category titles
	 */
	public SearchCategorizationHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Method to begin putting <code>GalleryCollection</code> object for search categorization.
	 * Keeps only the category entry of each source type.
	 * @param finalize True if there's no more <code>GalleryCollection</code> object for search categorization
	 */
	public void putBegin(boolean finalize) {
		mFinalised = finalize;
		
		// Cuts every list back to its header. The header's "more" count survives, while reset()
		// discards it.
		for (int nIndex = 0; mSourceTypes.size() > nIndex; nIndex++) {
			ArrayList<AlbumCollection> nextSubList = mSourceTypes.get(mSourceTypes.keyAt(nIndex));
			if (null != nextSubList) {
				ArrayList<AlbumCollection> tobeRemoved = new ArrayList<AlbumCollection>();
				
				for (int subIndex = 1; nextSubList.size() > subIndex; subIndex++) {
					tobeRemoved.add(nextSubList.get(subIndex));
				}
				
				nextSubList.removeAll(tobeRemoved);
			}
		}
	}

	/**Get the source type used for categorization.
	 * @param sourceType Source type of <code>GalleryCollection</code>
	 * @return sourceType of {@link SearchCategorizationHelper}
	 */
	public static int sourceTypeAlias(int sourceType) {
		// Source types 4 and 2 are grouped under source type 0
		if ((4 == sourceType) || (2 == sourceType)) sourceType = 0;
		return sourceType;
	}
	
	/**
	 * Add a collection to the category of its source type.
	 * <code>GalleryCollection</code> object for search categorization
	 * @param collection Coming <code>GalleryCollection</code> object
	 */
	public void put(AlbumCollection collection) {
		// The first collection of a type also creates that type's header. For example, source
		// types 2 and 4 share the header for 0.
		int sourceType = sourceTypeAlias(collection.getSourceType());
		ArrayList<AlbumCollection> subList = mSourceTypes.get(sourceType);
		if (null == subList) {
			AlbumCategoryCollection categoryType = createCategorisation(collection);
			subList = new ArrayList<AlbumCollection>();
			subList.add(categoryType);
			
			mSourceTypes.put(sourceType, subList);
		}
		
		subList.add(collection);
	}
	
	/**
	 * The end method of search categorization for all <code>GalleryCollection</code> objects
	 */
	public void putEnd() {
		//Do nothing
	}
	
	/**
	 * Method to retrieve the process result.
	 * The elements in the retrieved <code>ArrayList</code> may include <code>AlbumCollection</code> objects or some inherited objects.
	 * Developers need to use <code>instanceof</code> keyword to check the object type.
	 * @return Categorized <code>ArrayList</code> which elements may include <code>AlbumCollection</code> objects or inherited objects.
	 */
	public ArrayList<AlbumCollection> get() {
		ArrayList<AlbumCollection> searchList = new ArrayList<AlbumCollection>();
		
		// SparseArray iterates keys in ascending order, so groups come out as 0, 1, 3, 5.
		for (int nIndex = 0; mSourceTypes.size() > nIndex; nIndex++) {
			ArrayList<AlbumCollection> nextSubList = mSourceTypes.get(mSourceTypes.keyAt(nIndex));
			
			// The cast is valid because every stored list begins with the header created in put().
			AlbumCategoryCollection category = (AlbumCategoryCollection) nextSubList.get(0);
			searchList.add(category);
			
			int nSubListCount = nextSubList.size();
			// nMoreCount is the exclusive end index. With getMore() at 3 and a list of header plus
			// 5 items (size 6), the output is the header, items 1 to 3, and a "more" row. With 3
			// items or fewer, every item is emitted and no "more" row is added.
			int nMoreCount = category.getMore() + 1;
			if(Constants.DEBUG)
				Log.d2("SearchCategorizationHelper", "[HTCAlbum][SearchCategorizationHelper][get]: " + category.getDisplayName() + " : " + nSubListCount);
			if(Constants.DEBUG)
				Log.d2("SearchCategorizationHelper", "[HTCAlbum][SearchCategorizationHelper][get]: more: " + nMoreCount);
			if (nMoreCount < nSubListCount) {
				for (int subIndex = 1; nMoreCount > subIndex; subIndex++) {
					AlbumCollection collection = nextSubList.get(subIndex);
					searchList.add(collection);
				}
				
				AlbumMoreCollection more = new AlbumMoreCollection(mContext, sourceTypeAlias(category.getSourceType()));
				searchList.add(more);
			} else {
				for (int subIndex = 1; nSubListCount > subIndex; subIndex++) {
					AlbumCollection collection = nextSubList.get(subIndex);
					searchList.add(collection);
				}
			}
		}
		
		return searchList;
	}
	
	/**
	 * Clears all categorized collections
	 */
	public void reset() {
		mSourceTypes.clear();
		mFinalised = false;
	}
	
	/**
	 * Increases the number of shown items of the category the collection belongs to.
	 * @param collection <code>GalleryCollection</code> object
	 */
	public void appendMore(AlbumCollection collection) {
		AlbumCategoryCollection category = getCategory(collection);
		if (null != category) {
			category.more();
		}
	}
	
	private AlbumCategoryCollection createCategorisation(AlbumCollection collection) {
		int sourceType = sourceTypeAlias(collection.getSourceType());
		AlbumCategoryCollection category = new AlbumCategoryCollection(mContext, sourceType);
		
		String title = "";
		if (1 == sourceType) {
			title = mContext.getResources().getString(CustFeatureItem.textAliasTimeline());
		} else if (sourceType == 0) {	
			title = mContext.getResources().getString(R.string.gallery_comm_nn_albums);
		} else if (3 == sourceType) {
			// If several plugin tabs match, the last matching tab's title wins. The title stays
			// empty when there are none, and also for unlisted types.
			ArrayList<PagerTabSpecWrapper> pluginTabs = TabPluginHelper.getTabPlugins(mContext, "gallery_ui_tier_1");
			if ((null != pluginTabs) && (0 < pluginTabs.size())) {
				for (PagerTabSpecWrapper tabinfo : pluginTabs) {
					if ("Location_city".equals(tabinfo.getTabTag())) {
						title = tabinfo.getTabTitle(mContext);
					}
				}
			}
		} else if (5 == sourceType) {
			title = mContext.getResources().getString(R.string.gallery_drawer_tags);
		}
		
		title = HtcConfigurationHelper.toUpperCase(mContext, title);
		category.setDisplayName(title);
		
		return category;
	}
	
	/**
	 * Returns null when no collection of that type has been put yet, so appendMore then does
	 * nothing.
	 */
	private AlbumCategoryCollection getCategory(AlbumCollection collection) {
		AlbumCategoryCollection category = null;
		
		ArrayList<AlbumCollection> nextSubList = mSourceTypes.get(sourceTypeAlias(collection.getSourceType()));
		if (null != nextSubList) {
			category = (AlbumCategoryCollection) nextSubList.get(0);
		}
		
		return category;
	}
}
