/*
 * Tracks which supported album and picker scenes are open, as a stack of items tagged with their
 * activity's task. pushBySceneIdentity maps an identifier through MAP_SCENE_IDENTITY to a View and
 * stacks it unless that View is already stacked for the same task. popBySceneIdentity removes the
 * first item with that identifier in the same task. The stack is created lazily by push or clear,
 * and readers treat a missing stack as empty.
 */
package com.htc.album.helper;

import android.app.Activity;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class ViewStackManager {
	private static final String TAG = "ViewStackManager";

    /*
     *  if any scene need to support return direct-return, we need put it identifier into following MAP, or the scene will not touch on the ViewStackManager.
     */
    public static HashMap<String, View> MAP_SCENE_IDENTITY = new HashMap<String, View>(15);
    static {
        // Keys are the identity strings callers pass in; an identifier not listed here is never
        // pushed, so both push and pop return false for it.
        MAP_SCENE_IDENTITY.put("FragmentMainLocalTimeline", View.Timeline );
        MAP_SCENE_IDENTITY.put("FragmentMainLocalAlbums", View.Albums );
        MAP_SCENE_IDENTITY.put("Location_city", View.LocationsCity );
        MAP_SCENE_IDENTITY.put("FragmentMainLocalTags", View.Tags);
        MAP_SCENE_IDENTITY.put("FragmentMainDownloadScrShots", View.DlScrShot );

        MAP_SCENE_IDENTITY.put("LocationsFragmentCityThumbnail", View.LocationCityThumbnail );
        MAP_SCENE_IDENTITY.put("Location_place", View.LocationsPlace );
        MAP_SCENE_IDENTITY.put("FragmentMainLocalFullScreen", View.AlbumEventFullscreen );
        MAP_SCENE_IDENTITY.put("LocationsFragmentPlaceThumbnail", View.LocationPlaceThumbnail );
        MAP_SCENE_IDENTITY.put("FragmentMainLocalThumbnail", View.AlbumEventThumbnail );
        MAP_SCENE_IDENTITY.put("LocationsFragmentFullscreen", View.LocationFullscreen );

        MAP_SCENE_IDENTITY.put("PickerTimelineFragment", View.PickerTimeline );
        MAP_SCENE_IDENTITY.put("PickerFolderFragment", View.PickerAlbums );
        MAP_SCENE_IDENTITY.put("Picker_location_city", View.PickerLocationsCity );
        MAP_SCENE_IDENTITY.put("PickerItemFragment", View.PickerItem );
        MAP_SCENE_IDENTITY.put("PickerDeleteMfFragment", View.PickerBurstDelete );
        MAP_SCENE_IDENTITY.put("PickerFolderCreateFragment", View.PickerFolderCreate );
        MAP_SCENE_IDENTITY.put("PickerTagFragment", View.PickerTags );
    }

    /**
     * The trailing numbers match each constant's ordinal. Others has no entry in
     * MAP_SCENE_IDENTITY.
     */
    public static enum View {
        Others, // 0
        Timeline, // 1
        Albums, // 2
        LocationsCity, // 3
        Tags, // 4
        DlScrShot, // 5
        LocationCityThumbnail, //6
        LocationsPlace, // 7
        AlbumEventThumbnail, // 8
        AlbumEventFullscreen, // 9
        LocationPlaceThumbnail, //10
        LocationFullscreen, //11
        PickerTimeline, //12
        PickerAlbums,   //13
        PickerLocationsCity,    //14
        PickerItem,    //15
        PickerBurstDelete,    //16
        PickerFolderCreate,    //17
        PickerTags    //18
    }

    /**
     * mActivity is filled in by push after construction and nulled by popBySceneIdentity just
     * before removal.
     */
    public static class Item{
        public String mIdentifier =null;
        public View mView = null;
        public Activity mActivity = null;

        public Item(String identifier, View view) {
            mIdentifier = identifier;
            mView = view;
        }
    };

	/**
	 * Null until the first push or clear; findView, getStackSize, getItemAt and dumpLogViews treat
	 * null as an empty stack.
	 */
	private Stack<Item> mViewStack = null;

    private void push(Activity activity, String identifier, View view ) {
        if ( mViewStack == null ) {
            mViewStack = new Stack<Item>();
        }

        // Duplicates are judged by View and task id, not by identifier or activity instance, so a
        // second activity in the same task showing the same View adds nothing.
        if (isViewExist(activity, view)) {
            // we have exactly the same view in stack;
            return;
        }
        Item item = new Item(identifier, view);
        item.mActivity = activity;
        mViewStack.push(item);

        if (Constants.DEBUG) {
    	    Log.d(TAG,"["+TAG+"]: "+ view + ":" + mViewStack.size());
        }
    }

    /**
     * Called only from push after the stack exists. It reads each item's activity, which stays
     * non-null while the item is stacked.
     */
    private boolean isViewExist(Activity activity, View viewId) {
        boolean bResult = false;

        int nCount = mViewStack.size();
        for (int nIndex = 0; nCount > nIndex; nIndex++) {
            Item stackedItem = mViewStack.get(nIndex);
            if ( viewId == stackedItem.mView
                 && activity.getTaskId() == stackedItem.mActivity.getTaskId()) {
                bResult = true;
                break;
            }
        }

        return bResult;
    }

    /**
     * Scans from index 0, the oldest item, and returns the first item whose identifier and task
     * match, or null. identity must be non-null, which popBySceneIdentity checks before calling.
     */
    public Item findView(Activity activity, String identity) {
        Item foundItem = null;

        int nCount = mViewStack == null ? 0 : mViewStack.size();
        for (int nIndex = 0; nCount > nIndex; nIndex++) {
            Item stackedItem = mViewStack.get(nIndex);

            if ( stackedItem != null
                 && identity.equals(stackedItem.mIdentifier)
                 && activity.getTaskId() == stackedItem.mActivity.getTaskId()) {
                foundItem = stackedItem;
                break;
            }
        }

        return foundItem;
    }

    /**
     * Returns true whenever the scene is supported and an activity is given, even if push skipped
     * it as a duplicate.
     */
    public boolean pushBySceneIdentity(Activity activity, String identity) {
        boolean bResult = false;

        View view = findSupportedScene( identity );

        if ( activity == null || view == null) {
            // this scene is not in supported view
            if ( Constants.DEBUG) { Log.w(TAG,"["+TAG+"] Not match scene. "+identity); };
        } else {
            push( activity, identity, view );
            bResult = true;
        }

        return bResult;
    }

    public boolean popBySceneIdentity(Activity activity, String identity) {
        boolean bResult = false;

        if (identity != null) {
            Item foundItem = findView(activity, identity);
            if(foundItem != null){
                foundItem.mActivity = null;
                mViewStack.remove(foundItem);
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Returns null for identifiers not in the map, including null, because containsKey is false
     * for them.
     */
    private static View findSupportedScene (String identity) {
        View view =  null;

        if (MAP_SCENE_IDENTITY.containsKey(identity)) {
            view = MAP_SCENE_IDENTITY.get(identity);
        }

        return view;
    }

    public void dumpLogViews(String szTag) {
        if (Constants.DEBUG && null != mViewStack && !mViewStack.isEmpty()) {
            Log.d(TAG,"[HTCAlbum]["+TAG+"][dumpLogViews]: ------ "+szTag+" ----------");
            Iterator<Item> it = mViewStack.iterator();
            while (it.hasNext()) {
                Item item = it.next();
                Log.d(TAG,"[HTCAlbum]["+TAG+"][dumpLogViews]: "+item.mView.toString());
            }
        }
    }

    public int getStackSize() {
        return mViewStack == null ? 0 :  mViewStack.size();
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    public Item getItemAt(int i) {
        Item item = null;

        if ( mViewStack != null ) {
            try {
                item = mViewStack.get(i);
            } catch (Exception e) {
                // out of range: return null
            }
        }


        return item;
    }

    /**
     * Also creates the stack, so later calls see an empty, non-null stack.
     */
    public void clear() {
        if ( mViewStack == null ) {
            mViewStack = new Stack<Item>();
        }
        mViewStack.clear();
    }

}
