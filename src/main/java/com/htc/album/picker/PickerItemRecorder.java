/*
 * Records picked media per collection id in two maps, one for items shown on the cover page and
 * one for the rest. Each list stays sorted by the ordering PickerItemMedia inherits from
 * GalleryMedia, so add, remove, swap and contains find entries by binary search. mSize is a
 * running total that add, remove and clear keep in step with both maps. Lookups go through
 * getPickList(cId, map), which creates an empty list for an unseen id, so even contains or remove
 * can add empty entries. The whole recorder is Parcelable.
 */
package com.htc.album.picker;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class PickerItemRecorder implements Parcelable{

	private static final String TAG = "PickItemRecorder";

	public static final Creator<PickerItemRecorder> CREATOR = new Creator<PickerItemRecorder>() {
		@Override
		public PickerItemRecorder createFromParcel(Parcel in) {
			return (new PickerItemRecorder(in));
		}

		@Override
		public PickerItemRecorder[] newArray(int size) {
			return (new PickerItemRecorder[size]);
		}
	};
	
	private HashMap<String,ArrayList<PickerItemMedia>> mVisibleMap; // for show photos on the cover page
	private HashMap<String,ArrayList<PickerItemMedia>> mInvisibleMap;  // for not show photos on the cover page
	/**
	 * Raised only when add inserts and lowered when an entry is removed. swap moves entries and
	 * changes it only when it falls back to add.
	 */
	private int mSize ; // total number of items in both maps
	
	/**
	 * A PickerItemMedia is used as is, keeping its own collection id even if it differs from cId.
	 * Any other media is wrapped with cId so it can be compared against list entries.
	 */
	private PickerItemMedia getPickerHistoryMedia(String cId, GalleryMedia gm){
		PickerItemMedia pHistory;
		if(gm instanceof PickerItemMedia){
			pHistory = (PickerItemMedia)gm;
		}else
			pHistory= new PickerItemMedia(cId,gm);	
		
		return pHistory;
	}
	
	private void recyclePickerHistoryMedia(PickerItemMedia record){
	}
	
	public PickerItemRecorder(){
		mVisibleMap = new HashMap<String,ArrayList<PickerItemMedia>>();
		mInvisibleMap = new HashMap<String,ArrayList<PickerItemMedia>>();
		mSize = 0;
	}

	/**
	 * Lazily creates and stores an empty list, so callers never get null.
	 */
	private ArrayList<PickerItemMedia> getPickList(String cId, HashMap<String,ArrayList<PickerItemMedia>> map){
		ArrayList<PickerItemMedia> results  = map.get(cId);
		if(results == null){
			results = new ArrayList<PickerItemMedia>();
			map.put(cId, results);
		}
		return results;
	}
	// add a List in order 
	public void addAll(GalleryCollection c, ArrayList<PickerItemMedia> mediaList, boolean inCoverList){
		if(c == null || mediaList == null){
			Log.d(TAG, "[addAll] fail, has added, c="+c+ " mediaList="+mediaList);
			return ;
		}
		String cId = c.getId();
		if(cId == null){
			Log.d(TAG, "[addAll] fail, cId=null, c="+c+ " mediaList="+mediaList);
			return ;
		}

		for(PickerItemMedia media:mediaList){
			// Each item goes through add, so duplicates are skipped one by one and the list stays
			// sorted.
			add(c, media, inCoverList);
		}
		return;
	}
	
	// add a media in order 
	public void add(GalleryCollection c, GalleryMedia media, boolean inCoverList){
		if(c == null || media == null){
			Log.d(TAG, "[add] fail, has added, c="+c+ " media="+media);
			return ;
		}
		String cId = c.getId();
		if(cId == null){
			Log.d(TAG, "[add] fail, cId=null, c="+c+ " media="+media);
			return ;
		}
		
		PickerItemMedia record = getPickerHistoryMedia(cId, media);
		
		ArrayList<PickerItemMedia> pList=null;
		HashMap<String,ArrayList<PickerItemMedia>> pMap;
		if(true == inCoverList)
			pMap = mVisibleMap;
		else
			pMap = mInvisibleMap;
		pList = getPickList(cId, pMap);
		
		// A missing key returns -(insertion point) - 1. For list [a, c] and b it returns -2, so i
		// becomes 1 and b lands between a and c.
		int i = Collections.binarySearch(pList, record);
		if(i < 0){
			i = -i-1;
			if(i < pList.size())
				pList.add(i, record);
			else
				pList.add(record);
			mSize++;
		}else{
			Log.d(TAG, "[add] fail, has added, i="+i+" c="+cId+" media="+media.getUri());
		}		
		return;
	}
	
	/**
	 * Tries the cover map first, then the other. Returns true if either held the media.
	 */
	public boolean remove(GalleryCollection c, GalleryMedia media){
		boolean result = false;
		if(c == null || media == null){
			Log.d(TAG, "[remove_s] fail, has added, c="+c+ " media="+media);
			return result;
		}
		
		String cId = c.getId();
		if(cId == null){
			Log.d(TAG, "[remove_s] fail, cId=null, c="+c+ " media="+media);
			return result;
		}
		
		result = remove(c, media, true);
		if(!result){
			result = remove(c, media, false);
		}
		return result;
	}
	
	// return true if success, or return false
	public boolean remove(GalleryCollection c,GalleryMedia media, boolean inCoverList){
		boolean result = false;
		if(c == null || media == null){
			Log.d(TAG, "[remove] fail, has added, c="+c+ " media="+media);
			return result;
		}
		
		String cId = c.getId();
		if(cId == null){
			Log.d(TAG, "[remove] fail, cId=null, c="+c+ " media="+media);
			return result;
		}
		
		ArrayList<PickerItemMedia> pList = null;
		HashMap<String,ArrayList<PickerItemMedia>> pMap;
		if(true == inCoverList)
			pMap = mVisibleMap;
		else
			pMap = mInvisibleMap;
		pList = getPickList(cId,pMap);
		
		
		PickerItemMedia record = getPickerHistoryMedia(cId, media);

		int i = Collections.binarySearch(pList, record);
		if(i < 0){
			Log.d(TAG, "[remove] fail, i="+i+" c="+cId+" media="+media.getUri());
		}else{
			recyclePickerHistoryMedia(record);
			record = pList.remove(i);
			mSize--;
			result = true;
		}
		
		recyclePickerHistoryMedia(record);
		return result;
	}
	
	// mode 1: move from the invisible list to the visible list; mode 2: the other way round
	public void swap(GalleryCollection c, GalleryMedia media, int mode){
		boolean inCoverList = true;
		do{
			if(c == null || media == null){
				Log.d(TAG, "[swap] fail, c="+c+ " media="+media);
				break;
			}
			
			String cId = c.getId();
			if(cId == null){
				Log.d(TAG, "[swap] fail, cId=null, c="+c+ " media="+media);
				break;
			}

			
			ArrayList<PickerItemMedia> fromPList=null, toPList=null;
			switch(mode){
			case 1:
				fromPList = getPickList(cId,mInvisibleMap); //not in cover
				toPList = getPickList(cId,mVisibleMap);
				break;
			case 2:
				fromPList = getPickList(cId,mVisibleMap);
				toPList = getPickList(cId,mInvisibleMap);//not in cover
				break;
				default:
					Log.d(TAG, "[swap] fail, mode incorrect: "+mode);
					break;
			}
			
			if(fromPList == null || toPList == null){
				Log.d(TAG, "[swap] fail, fromMap="+fromPList+" toMap="+toPList);
				break;
			}
			
			PickerItemMedia temp = getPickerHistoryMedia(cId, media);
			int fromIndex = Collections.binarySearch(fromPList, temp);

			// Found in the source list: it is removed and inserted at its sorted place in the
			// target. If the target already holds it, the copy removed from the source is not put
			// back.
			if(fromIndex >=0){
				// swap it
				recyclePickerHistoryMedia(temp);
				temp = fromPList.remove(fromIndex);
				
				int toIndex = Collections.binarySearch(toPList, temp);
				if(toIndex < 0){
					toIndex = -toIndex-1;
					if(toIndex < toPList.size())
						toPList.add(toIndex, temp);
					else
						toPList.add(temp);
				}else{
					Log.d(TAG, "[swap] fail, has added, insert="+toIndex+" c="+cId+" media="+media.getUri());
				}
				
			}else{// try to find toMap, if fails, try to add it
				// Not in the source: if the target also lacks it, add files it into mode 1's
				// visible map or mode 2's invisible map and counts it in mSize.
				int toIndex = Collections.binarySearch(toPList, temp);
				if(toIndex < 0){
					if(mode == 1)
						inCoverList = true;
					else
						inCoverList = false;
					add(c, media, inCoverList);
				}else{
					Log.d(TAG, "[swap] fail, has added, toIndex="+toIndex+" c="+cId+" media="+media.getUri());
				}
				recyclePickerHistoryMedia(temp);
			}
		}while(false);

	}
	
	
	// return if contain media
	public boolean contains(GalleryCollection c,GalleryMedia media){
		boolean ret = false;
		do{
			if(c == null || media == null){
				Log.d(TAG, "[contains] fail, c="+c+ " media="+media);
				break;
			}
			
			String cId = c.getId();
			if(cId == null){
				Log.d(TAG, "[contains] fail, cId=null, c="+c+ " media="+media);
				break;
			}
			
			ret = internal_contains(cId, media, mVisibleMap);
			if(!ret)
				ret = internal_contains(cId, media, mInvisibleMap);
			
		}while(false);

		return ret;
	}
	
	private boolean internal_contains(String cId, GalleryMedia media, HashMap<String,ArrayList<PickerItemMedia>> map){
		// Creates an empty list for cId if none exists.
		ArrayList<PickerItemMedia> pList = getPickList(cId,map);
		boolean ret = false;
		PickerItemMedia record = getPickerHistoryMedia(cId, media);
		
		int i =Collections.binarySearch(pList, record);

		recyclePickerHistoryMedia(record);
		
		if(i >= 0)
			ret = true;
		
		return ret;
	}
	
	
	// clear c list
	public void clear(GalleryCollection c){
		do{
			if(c == null){
				Log.d(TAG, "[clear] fail, GalleryCollection=null");
				break;
			}
			String cId = c.getId();
			if(cId == null){
				Log.d(TAG, "[clear] fail, cId=null, c="+c);
				break;
			}
			
			ArrayList<PickerItemMedia> list  = new ArrayList<PickerItemMedia>();
			ArrayList<PickerItemMedia> pList  = mVisibleMap.get(cId);
			if(pList != null){
				list.addAll(pList);
				pList.clear();
			}
			
			pList  = mInvisibleMap.get(cId);
			if(pList != null){
				list.addAll(pList);
				pList.clear();
			}
			
			for(PickerItemMedia record:list){
				recyclePickerHistoryMedia(record);
			}
			mSize = mSize - list.size();
			if(mSize < 0){
				Log.d(TAG, "[clear] mSize <0!");
			}
			
			list.clear();
		}while(false);

		
	}
	// clear all list
	public void clear(){
		mVisibleMap.clear();
		mInvisibleMap.clear();
		mSize = 0;
	}
	
	// return the item number of all album
	public int size(){
		return mSize;
	}
	
	// return the item number of c album
	public int size(GalleryCollection c){
		int ret = 0;
		do{
			if(c == null){
				Log.d(TAG, "[clear] fail, GalleryCollection=null");
				break;
			}
			String cId = c.getId();
			if(cId == null){
				Log.d(TAG, "[clear] fail, cId=null, c="+c);
				break;
			}
			
			ArrayList<PickerItemMedia> pList  = mVisibleMap.get(cId);
			if(pList != null)
				ret += pList.size();
			
			pList  = mInvisibleMap.get(cId);
			if(pList != null)
				ret += pList.size();
			
		}while(false);
		return ret;
	}
	
	// return all picked media of both maps, sorted
	public ArrayList<PickerItemMedia> getPickList(){
		ArrayList<PickerItemMedia> results = new ArrayList<PickerItemMedia>();
		if(mVisibleMap != null){
			Collection<ArrayList<PickerItemMedia>> vLists = mVisibleMap.values();
			for(ArrayList<PickerItemMedia> vlist:vLists){
				results.addAll(vlist);
			}			
		}
		
		if(mInvisibleMap != null){
			Collection<ArrayList<PickerItemMedia>> ivLists = mInvisibleMap.values();
			for(ArrayList<PickerItemMedia> ivlist:ivLists){
				results.addAll(ivlist);
			}			
		}
		
		Collections.sort(results);
		return results;	
	}
		
	// return all picked media of c, sorted
	public ArrayList<PickerItemMedia> getPickList(GalleryCollection c){
		ArrayList<PickerItemMedia> results = new ArrayList<PickerItemMedia>();
		do{
			if(c == null){
				Log.d(TAG, "[clear] fail, GalleryCollection=null");
				break;
			}
			
			if(mVisibleMap != null){
				ArrayList<PickerItemMedia> tmp = mVisibleMap.get(c.getId());
				if(tmp != null)
					results.addAll(tmp);		
			}

			if(mInvisibleMap != null){
				ArrayList<PickerItemMedia> tmp = mInvisibleMap.get(c.getId());	
				if(tmp != null)
					results.addAll(tmp);		
			}

			Collections.sort(results);
		}while(false);

		return results;	
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mVisibleMap);
		dest.writeValue(mInvisibleMap);
		dest.writeInt(mSize);
	}
	
	private PickerItemRecorder(Parcel in) { 
		readFromParcel(in);
	}	
	/**
	 * The PickerItemMedia class loader lets readValue rebuild the parceled list elements as
	 * PickerItemMedia.
	 */
	private void readFromParcel(Parcel in){
		mVisibleMap = (HashMap<String,ArrayList<PickerItemMedia>>) in.readValue(PickerItemMedia.class.getClassLoader());
		mInvisibleMap = (HashMap<String,ArrayList<PickerItemMedia>>) in.readValue(PickerItemMedia.class.getClassLoader());
		mSize = in.readInt();

	}
}
