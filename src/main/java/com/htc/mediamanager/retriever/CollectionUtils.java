/*
 * Helpers for collection lists: a null-safe, case-insensitive name comparator, a sort that lifts
 * top-pinned album types ahead of the rest, a level remap, and builders of bracketed debug strings
 * for service, source and media type codes.
 */
package com.htc.mediamanager.retriever;

import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.retriever.album.AlbumUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CollectionUtils {

	/**
	 * Null names sort before any name and two nulls tie; otherwise case is ignored, so "apple"
	 * precedes "Banana".
	 */
	public static Comparator<Collection> COMPARATOR_BY_NAME_ASC = new Comparator<Collection>() {

		@Override
		public int compare(Collection lhs, Collection rhs) {

			String lname = lhs.getName();
			String rname = rhs.getName();
			if (lname == null && rname == null) {
				return 0;
			} else if (lname == null) {
				return -1;
			} else if (rname == null) {
				return 1;
			}

			return lname.compareToIgnoreCase(rname);
		}
	};

	/**
	 * Each set bit adds its tag in a fixed order, so 5 gives "[Local][Facebook]", and 0, or only
	 * unlisted bits, gives "[NULL]".
	 */
	public static String getServiceTypePrintString (int serviceType) {
		String printInfo = "";
		if ((serviceType & 1) > 0) {
			printInfo += "[Local]";
		}
		if ((serviceType & 2) > 0) {
			printInfo += "[Dropbox]";
		}
		if ((serviceType & 4) > 0) {
			printInfo += "[Facebook]";
		}
		if ((serviceType & 8) > 0) {
			printInfo += "[Flickr]";
		}
		if ((serviceType & 0x10) > 0) {
			printInfo += "[GoogleDrive]";
		}

		if (TextUtils.isEmpty(printInfo)) {
			printInfo = "[NULL]";
		}
		return printInfo;
	}

	public static String getSourceTypePrintString (int sourceType) {
		String printInfo = "";
		switch (sourceType) {
		case 0:
			printInfo = "[Album]";
			break;
		case 1:
			printInfo = "[Timeline]";
			break;
		case 2:
			printInfo = "[Tag]";
			break;
		case 3:
			printInfo = "[Location]";
			break;
		case 4:
			printInfo = "[Virtual album]";
			break;
		default:
			printInfo = "[NULL]";
			break;
		}
		return printInfo;
	}

	public static String getMediatypePrintString (int mediaType) {
		String printInfo = "";
		if ((mediaType & 1) > 0) {
			printInfo += "[Regular Img]";
		}

		// Any of the three bits in 0xe adds "[Drm Img]" only once, e.g. 0x103 gives "[Regular
		// Img][Drm Img][Cloud Img]".
		if ((mediaType & 0xe) > 0) {
			printInfo += "[Drm Img]";
		}

		if ((mediaType & 0x100) > 0) {
			printInfo += "[Cloud Img]";
		}

		if ((mediaType & 0x10) > 0) {
			printInfo += "[Regular Video]";
		}
		if ((mediaType & 0x10) > 0) {
			printInfo += "[Regular Video]";
		}
		if ((mediaType & 0x10) > 0) {
			printInfo += "[Regular Video]";
		}
		if (TextUtils.isEmpty(printInfo)) {
			printInfo = "[NULL]";
		}
		return printInfo;
	}

	/*
	 * Convert old value to new value. 1. timeline -> timeline day 3. location
	 * -> location city
	 */
	public static int mappingLevel(int collectionTpe, int level) {
		// Only level 7 is remapped, and only for collection types 1 and 3, which become 0 and 4;
		// e.g. (2, 7) and (1, 5) come back unchanged.
		int newLevel = level;
		if (level == 7) {
			if (collectionTpe == 1) {
				newLevel = 0;
			} else if (collectionTpe == 3) {
				newLevel = 4;
			}
		}	
		return newLevel;
	}

	/**
	 * Sort mixed album collection list. Album list collection need to move specific collection to top.
	 * 
	 * @param list
	 * @return
	 */	
	public static ArrayList<Collection> sortMixAlbumCollectionList(ArrayList<Collection> list)
	{
		ArrayList<Collection> collectionList = null;
		if(list!=null)
		{
			final ArrayList<Collection> moveCollectionList = new ArrayList<Collection>();
			Collection collection;
			
			// Only the first ALBUM_SORT_ORDER_IN_TOP.length + 1 entries are scanned for pinned
			// types, and the ones found keep their list order.
			for(int index=0;index<list.size() && index<=AlbumUtils.ALBUM_SORT_ORDER_IN_TOP.length; index++)
			{
				collection = list.get(index);
				if(collection!=null && AlbumUtils.shouldPutInTop(collection.getCollectionType()))
				{
					moveCollectionList.add(collection);
				}
			}

			collectionList = new ArrayList<Collection>();

			for(int m=0;m<moveCollectionList.size();m++)
			{
				collection = moveCollectionList.get(m);
				if(collection!=null)
				{
					collectionList.add(collection);
					// The caller's list is changed in place, with pinned items removed and the
					// rest sorted, so it must be mutable.
					list.remove(collection);
				}
			}

			if(list!=null)
			{
				// E.g. [Beta, Pinned, alpha] with Pinned inside the scan window becomes [Pinned,
				// alpha, Beta]; a null input returns null.
				Collections.sort(list,CollectionUtils.COMPARATOR_BY_NAME_ASC);
				collectionList.addAll(list);
			}
		}

		return collectionList;
	}
}
