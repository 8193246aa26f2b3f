/*
 * Supplies the tag picker tab, creating its PickerTagFragment on the first request and reusing
 * that instance on later calls.
 */
package com.htc.album.picker.tag;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabPickerTag extends PagerTabSpecWrapper {

    public PagerTabPickerTag(Context context, String szIdentity, String szLabel, int iIndex) {
        super(context, szIdentity, szLabel, iIndex);
    }

    @Override
    public Fragment getTabFragment(Context context) {
        // Null only before the first call.
        if (mTabFragment == null) {
            mTabFragment = new PickerTagFragment();
        }
        return mTabFragment;
    }

}
