/*
 * Thumbnail grid for one tag. It links back to SceneLocalTagsFolder and forward to
 * SceneTagPhotoFullscreen. It builds its own menu exclusion masks and handles tag removal and menu
 * id 102 itself. It passes other menu items to the base scene.
 */
package com.htc.album.TabPluginDevice.tags;

import android.content.Context;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

public class SceneTagPhotoThumbnail2D extends SceneLocalPhotoThumbnail2D{
	
	public static final String SCENE_NAME = "SceneTagPhotoThumbnail2D";
	
    @Override
    public String sceneIdentity() {
        return SCENE_NAME;
    }
	
    @Override
    protected String getFolderSceneId(){
    	return SceneLocalTagsFolder.SCENE_NAME;
    }
    @Override
    protected String getFullscreenSceneId() {
    	return SceneTagPhotoFullscreen.SCENE_NAME;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Id 102 runs the delete flow. Both branches return true whatever the base returns.
        if (102 == itemId) {
            onOptionsMenuDelete();
        }else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    protected int makeMoreMenuExclusion(final Context context, final MediaListAdapter adapter) {
        int exclusion = super.makeMoreMenuExclusion(context, adapter);
        // From the base mask only the 0x40000 bit is read; the rest of it is discarded.
        boolean bitPrint = (exclusion & 0x40000) == 0;
        // Collect the items to keep; inverted below into an exclusion mask
        int tagExclusion = 0x20000000;
        GalleryCollection aria = adapter.getCollection();
        if (aria != null) {
        	if (aria.isUserTag()) {
                tagExclusion = tagExclusion | 0x80000000;
            }
            
            if (bitPrint) {
                tagExclusion = tagExclusion | 0x40000;
            }
            // For a user tag with that bit clear in the base mask, keep =
            // 0x20000000|0x80000000|0x40000 = 0xA0040000, and ~keep = 0x5FFBFFFF excludes every
            // other item.
            tagExclusion = ~tagExclusion;
        }
        
        return tagExclusion;
    }
    
    @Override
    protected int makeContextMenuExclusion(final Context context, final MediaListAdapter adapter, GalleryMedia photo){
    	int exclusion = super.makeContextMenuExclusion(context, adapter, photo);
    	// Six bits are added to the base context mask.
    	exclusion = exclusion | 0x200000 | 0x100000 | 0x10 | 0x1000000 | 0x8000000 | 0x10000000;
        
        GalleryCollection aria = adapter.getCollection();
        if (aria != null) {
            if (aria.isUserTag()) {
            	// User tags clear bit 0x80000000, even if the base or the line above set it, so
            	// that item stays offered.
            	exclusion = exclusion & ~0x80000000;
            }
        }
        
        return exclusion;
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = false;
		int itemId = item.getItemId();
		
		// REMOVE_TAG is handled here. All other ids go to the base.
		if (CommonLocalMenuID.REMOVE_TAG == itemId) {
        	final int pos = ((AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo()).position;
        	final MediaListAdapter adapter = mAdapter;
        	if (adapter == null) return false;
        	
        	GalleryMedia photo = adapter.getItem(pos);
        	
        	int original = pos;
        	int index = original;
        	
        	// When a comparison media is set and the adapter holds it (index > -1), its index and
        	// item replace the long-pressed position. Otherwise the clicked position is used.
        	if (mCompareGalleryMedia != null) {
                index = adapter.getMediaIndex(mCompareGalleryMedia);
                if (index > -1) {
                    original = index;
                    photo = adapter.getItem(original);
                }
        	}
        
        	this.onDeleteSingle(original, photo);

        	ret = true;
        } else {
            ret = super.onContextItemSelected(item);
        }
        
		return ret;
	}
}
