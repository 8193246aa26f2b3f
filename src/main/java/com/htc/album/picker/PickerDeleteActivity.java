/*
 * Host activity for the delete picker. It always builds a PickerDeleteMfFragment and always asks
 * for file-operation listener registration. An intent extra can make it report a hidden-UI
 * trim-memory level.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityMainHostBase;

public class PickerDeleteActivity extends ActivityMainHostBase{

    private boolean mEnableBackgroundKill = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if(null != intent) {
            // The extra is removed after reading, so a later read of the same intent sees the
            // default false.
            mEnableBackgroundKill = intent.getBooleanExtra("key_enable_background_kill", false);
            intent.removeExtra("key_enable_background_kill");
        }
    }

    @Override
    public Fragment fragmentFactory(String tag) {
        return new PickerDeleteMfFragment();
    }

    @Override
    protected int getTrimMemoryLevel() {
        int level = super.getTrimMemoryLevel();

        if(mEnableBackgroundKill) {
            // Overrides the base level only when the caller asked for background kill.
            level = TRIM_MEMORY_UI_HIDDEN;
        }

        return level;
    }

    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }
}
