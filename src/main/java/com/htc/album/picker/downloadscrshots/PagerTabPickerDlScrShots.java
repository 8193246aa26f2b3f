/*
 * Supplies the downloads-and-screenshots picker tab. It creates one PickerDlScrShotFragment per
 * tab wrapper the first time it is asked, then returns that same instance on every later request.
 */
package com.htc.album.picker.downloadscrshots;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabPickerDlScrShots extends PagerTabSpecWrapper {

    public PagerTabPickerDlScrShots(Context context, String szIdentity, String szLabel, int iIndex) {
        super(context, szIdentity, szLabel, iIndex);
    }

    @Override
    public Fragment getTabFragment(Context context) {
        // Null only before the first call; after that the stored fragment is reused.
        if (mTabFragment == null) {
            mTabFragment = new PickerDlScrShotFragment();
        }
        return mTabFragment;
    }

}
