/*
 * Hosts the timeline picker. It chooses the starting scene from the picker mode, merges the caller
 * intent's picker_scene extra into that mode, and reports whether a footer is shown for certain
 * caller actions. It provides no gesture manager, builds no menu bar and adds no switch-action
 * menu.
 */
package com.htc.album.picker.timeline;

import android.content.Intent;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerUtil;

public class PickerItemTimelineFragment extends PickerTimelineFragment implements MediaCacheManager.IMediaCacheManagerHost {

    @Override
    protected String onJumpToScene() {
        // The year check runs first, so a mode that is both a year picker and a multi-picker opens
        // the year scene. Otherwise the multi flag chooses between the multi-item and single-item
        // event scenes.
        if (PickerUtil.isYearPicker(mPickerMode))
            return "PickerYearScene";
        if (PickerUtil.isMultiPicker(mPickerMode))
            return "PickerEventMultiItemScene";
        else
            return "PickerEventSingleItemScene";
    }

    @Override
    protected boolean checkCallerIntent(Intent caller) {
        boolean footerVisible = false;
        // The base class's result is not used; footer visibility is decided only below.
        super.checkCallerIntent(caller);

        if (caller == null)
            Log.d("PickerItemTimelineFragment", "[HTCAlbum][PickerItemTimelineFragment][checkCallerIntent]: caller is null");
        else {
            String action = caller.getAction();
            // When the extra is absent, 8388608 is ORed into the mode. The merged mode is then
            // written back under picker_mode.
            int pickerScene = caller.getIntExtra("picker_scene", 8388608);
            mPickerMode |= pickerScene;
            caller.putExtra("picker_mode", mPickerMode);
            caller.removeExtra("request_dropdown_list");

            // Only these four actions make the method return true. A null caller, or any other
            // action, returns false.
            if ("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(action) ||
                    "com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(action) ||
                    "com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(action) ||
                    "com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(action))
                footerVisible = true;

        }
        return footerVisible;
    }

    @Override
    public ScaleGestureManager gestureReference() {
        return null;
    }

    @Override
    public void onCreateMenuBar() {
    }

    @Override
    public boolean shouldAddSwitchActionMenu() {
        return false;
    }

}
