/*
 * Tag list scene. It creates an AdapterTagBase that is fed by the fragment's collection manager,
 * titles itself with the tags drawer string, and opens SceneTagPhotoThumbnail2D for a chosen tag.
 * Its context menu handles renaming and removing tags and leaves other items to the folder scene.
 * Its options menu offers add-tags, an optional media-server item, an optional cloud item and
 * search. Menu id 101 ties the add-tags item built in onUpdateOptionsMenu to the handler in
 * onOptionsItemSelected.
 */
package com.htc.album.TabPluginDevice.tags;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.CollectionListBaseAdapter;
import com.htc.album.TabPluginDevice.SceneLocalFolder2D;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class SceneLocalTagsFolder extends SceneLocalFolder2D{

    public static final String SCENE_NAME = "SceneLocalTagsFolder";
    private static final String LOG_TAG = SCENE_NAME;

    @Override
    public void onBindAdapter(){
    	super.onBindAdapter();
    	// The check matters only for a subclass that returns another identity; such a subclass
    	// skips the tag-layer access count.
    	if(SCENE_NAME.equals(sceneIdentity())){
    		UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "tag_layer");
    	}
    }
    @Override
    public String sceneIdentity(){
    	return SCENE_NAME;
    }
    @Override
    protected String getThumbnailSceneId() {
        return SceneTagPhotoThumbnail2D.SCENE_NAME;
    }
    @Override
    public String adapterIdentity() {
        return "AdapterTagBase";
    }
    @Override
    protected AdapterTagBase doCreateAdapter(Activity activity) {
        AdapterTagBase adapter = null;
        // The adapter takes the scene's handler, service type, media type and bundle, and the
        // fragment's shared collection manager.
        adapter = new AdapterTagBase(activity, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
        return adapter;
    }
    @Override
    public String onUpdateActionBarTitle() {
    	Activity activity = mSceneControl.activityReference();
    	// Assumes the activity reference is non-null here.
    	return activity.getResources().getString(R.string.gallery_drawer_tags);
    }
    @Override
    public boolean enableContextMenu() {
        return true;
    }
    @Override
    protected int makeContextMenuExclusion(AlbumCollection anAlbum) {
        // Every tag gets these two exclusion bits. A service tag also gets the two high bits. For
        // example, 0x400000|0x10|0x40000000|0x80000000 gives 0xC0400010, which is negative as an
        // int. A null album gets only the base mask.
        int mContextMenuExclusion = 0x400000 | 0x10;
        if (anAlbum != null) {
            if (anAlbum.isServiceTag()) {
            	mContextMenuExclusion = mContextMenuExclusion | 0x40000000 | 0x80000000;
            }
            
        }
        return mContextMenuExclusion;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        boolean ret = false;

        // If the view, the adapter or the scene control is missing, nothing is handled and false
        // is returned. A null activity also returns false.
        if (mMainView != null && mAdapter != null && mSceneControl != null)
        {
            final Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                return false;
            }
            
	        // The menu info must be an AdapterContextMenuInfo, which holds the long-pressed list
	        // position.
	        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
	        // Stored before the branches, so the shared index is set even when the base class
	        // handles the item.
	        mFileOperationIndex = position;
	        final int ITEM_ID_1 = CommonLocalMenuID.RENAME_TAG;
	        final int ITEM_ID_2 = CommonLocalMenuID.REMOVE_TAG;
	    	final int itemId = item.getItemId();
	        
	        if(ITEM_ID_1 == itemId){
	        	@SuppressWarnings("unchecked")
	        	CollectionListBaseAdapter<AlbumCollection> adapter = (CollectionListBaseAdapter<AlbumCollection>)mAdapter;
	        	GalleryCollection anAlbum = adapter.getItem(position);
	        	Bundle bundle = new Bundle();
	        	// The rename flow picks a single tag, hides the original tag and queries it. The
	        	// clicked collection is passed both as the original-tag source and as the selected
	        	// collection.
	        	bundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, true);
	        	bundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, false);
	        	bundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
	        	bundle.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_COLLECTION, anAlbum);
	        	bundle.putParcelable("key_selected_collection", anAlbum);
	            // Operation code 10006 with the tag as target and the options bundle.
	            VirtualAlbumOperationManager.startVirtualOperation(activity, 10006, (AlbumCollection)anAlbum, null, bundle);	
	            ret = true;
	        	
	        }else if(ITEM_ID_2 == itemId){
	        	@SuppressWarnings("unchecked")
				CollectionListBaseAdapter<AlbumCollection> adapter = (CollectionListBaseAdapter<AlbumCollection>)mAdapter;
	        	AlbumCollection anAlbum = adapter.getItem(position);
	        	// Removing a tag reuses the delete-folder file operation dialog, and the dialog's
	        	// result becomes the return value.
	        	ret = showFileOperationDialog(activity, anAlbum, FileOperationManager.PROCESS_TYPE.TYPE_DELETE_FOLDER);
	        	
	        }else{
	        	ret = super.onContextItemSelected(item);
	        }
        }
        return ret;
        
    }
    
    @Override
    protected boolean onUpdateOptionsMenu(Menu menu)
    {
        boolean core_ret = false;
    	boolean ret = true;
        // Cleared first, so every early exit below leaves an empty menu.
        menu.clear();

        // The do-while(false) is a block that break can leave early while still reaching the
        // return.
        do
        {
        	// The customized build returns true with the menu left empty.
        	if (CustFeatureItem.enableChinaSenseCustomization()) {
        		return true;
			}
        	
            // A storage error ends the method with false and no items.
            if(DeviceStorageManager.isInternalStorageStateError()){
            	Log.w(LOG_TAG, "[HTCAlbum][SceneLocalTagsFolder][onUpdateOptionsMenu]: InternalStorageStateError");
            	ret = false;
            	break;
            }
        	
        	menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
            // The storage check is repeated here even though the branch above has already ruled
            // out the error.
            if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError()) {
            	menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 1, R.string.landing_page_DLNA);
    		}
            
            // The cloud item is added only when the service is enabled and an icon is available.
            if(CustFeatureItem.isEnableVZWCloudService() && mSceneControl != null){
                Activity ownerActivity = mSceneControl.activityReference();
                final Drawable vzwIcon = CustFeatureItem.getVZWCloudIcon(ownerActivity);
                if(vzwIcon != null){
                    MenuItem item = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
                    item.setIcon(vzwIcon);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
            
            // Search is always the last item added on the normal path.
            MenuItem item = menu.add(0, 99 ,0, R.string.gallery_actionbar_search_hint);
            item.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            ret = true;
        }while(false);
        
        
        // core_ret only mirrors ret.
        if(false == ret)
        	core_ret = false;
        else{
        	core_ret = true;
        }

        return core_ret;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        // The scene control is dereferenced without a null check, unlike in the context menu
        // handler.
        final Activity activity = mSceneControl.activityReference();
        
        if(activity == null)
        	return false;
        
        if( item != null){
        
	        final int itemId = item.getItemId();
	        
	        // 101 is the add-tags item. Operation 10004 starts with no collection or bundle, and
	        // ret remains false after it.
	        if (101 == itemId) {
	            VirtualAlbumOperationManager.startVirtualOperation(activity, 10004, null, null, null);           
	        } 
	        else {
	            ret = super.onOptionsItemSelected(item);
	        }
        }
        return ret;
    }
}
