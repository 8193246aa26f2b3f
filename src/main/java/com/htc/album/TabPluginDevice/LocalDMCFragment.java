/*
 * Maps launch actions and scene identities to the two local DMC scenes. onCreateScene reads the
 * hosting activity's intent action and starts LocalPhotoDMCScene or LocalBurstShotDMCScene with
 * that intent's extras, and sceneFactory builds each of those scenes from the application context.
 */
package com.htc.album.TabPluginDevice;

import com.htc.album.TabPluginDLNA.DLNABaseFragment;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class LocalDMCFragment extends DLNABaseFragment
{

    @Override
    public ISunnyScene sceneFactory(String szSceneIdentity)
    {
        ISunnyScene scene = null;
        if ("LocalPhotoDMCScene".equals(szSceneIdentity))
        {
            scene = new LocalPhotoDMCScene(getActivity().getApplicationContext());
        }
        else if ("LocalBurstShotDMCScene".equals(szSceneIdentity))
        {
            scene = new LocalBurstShotDMCScene(getActivity().getApplicationContext());
        }
        // Any other identity yields null.
        return scene;
    }

    @Override
    public boolean onCreateScene()
    {
        boolean retFlag = false;
        String launchAction = getActivity().getIntent().getAction();
        if ("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC".equals(launchAction))
        {
            mContentView.startScene(getActivity().getIntent().getExtras(), "LocalPhotoDMCScene");
        }
        else if ("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC".equals(launchAction))
        {
            mContentView.startScene(getActivity().getIntent().getExtras(), "LocalBurstShotDMCScene");
        }
        // Reports success even when the action matches neither scene and nothing was started.
        retFlag = true;
        return retFlag;
    }

    @Override
    protected boolean enableProgressInterrupt()
    {
        return true;
    }
    
    @Override
    protected boolean onProgressBackPressed()
    {
        boolean ret = super.onProgressBackPressed();
        // Back during progress finishes the activity after the base handling, while still
        // returning the base result.
        getActivity().finish();
        return ret;
    }
    
    @Override
    public boolean enable3DScene()
    {
        return true;
    };    
    
}
