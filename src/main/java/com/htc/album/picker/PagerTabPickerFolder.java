/*
 * Folder tab of the picker pager; it creates one PickerFolderFragment lazily and returns that same
 * instance on later calls.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabPickerFolder extends PagerTabSpecWrapper{

    public PagerTabPickerFolder(Context appContext, String Tag, String Title, int TabOrder) {
        super(appContext, Tag, Title, TabOrder);
    }

    @Override
    public Fragment getTabFragment(Context holder) {
        if (mTabFragment == null) {
            mTabFragment = new PickerFolderFragment();
        }
        return mTabFragment;
    }

}
