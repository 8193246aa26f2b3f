/*
 * Hosts the local DMC scenes: it shows the window full screen on creation, always creates a
 * LocalDMCFragment whatever scene identity is asked for, enables the action-bar overlay and keeps
 * the status bar non-translucent.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.os.Bundle;

import com.htc.album.TabPluginDLNA.DMCBaseActivity;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class LocalDMCActivity extends DMCBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        WindowHelper.showFullscreen(this, true);
    }

    @Override
    public Fragment fragmentFactory(String sceneIdentify)
    {
        return new LocalDMCFragment();
    }
    
    @Override
    public boolean onEnableActionBarOverlay()
    {
        return true;
    };    
    
    @Override
    public boolean enableStatusBarTranslucent()
    {
        return false;
    };
}
