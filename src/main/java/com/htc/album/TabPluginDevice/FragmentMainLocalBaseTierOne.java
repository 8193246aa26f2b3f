/*
 * First-tier local fragment over the collection base. Any non-null caller intent is accepted and
 * sets mJumpToScene from onJumpToScene. After base setup, creation strips the collection_info
 * extra from the activity's intent.
 */
package com.htc.album.TabPluginDevice;

import android.content.Intent;
import android.os.Bundle;

abstract public class FragmentMainLocalBaseTierOne extends FragmentCollectionManagerBase
{

    private final String LOG_TAG = FragmentMainLocalBaseTierOne.class.getSimpleName();

    // region override Fragment interface

    @Override
    protected boolean checkCallerIntent(Intent scIntent) {
        if (scIntent == null) {
            return false;
        } else {
            mJumpToScene = onJumpToScene();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle backupObjs)
    {
        super.onCreate(backupObjs);

        getActivity().getIntent().removeExtra("collection_info");

        
    }
    // endregion override Fragment interface
}
