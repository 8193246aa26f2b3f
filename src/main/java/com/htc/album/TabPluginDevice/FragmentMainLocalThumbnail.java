/*
 * Picks the thumbnail scene to open from the launching intent, and enters the shared view stack
 * when not hosted inside a tab fragment. onJumpToScene first matches the from_scene extra, then
 * falls back to the goto_scene extra. It keeps SceneLocalPhotoThumbnail2D when neither extra names
 * a known scene. View creation and destruction use the same tab check to enter and leave
 * GalleryViewStack.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;

public class FragmentMainLocalThumbnail extends FragmentMainLocalBaseTierTwo
{

    @Override
    protected String onJumpToScene()
    {
        // The result when the intent or its extras are missing, or when neither extra matches.
        String jumpToScene = "SceneLocalPhotoThumbnail2D";

        // first check if intent has existed
        Intent scIntent = getActivity().getIntent();
        if (scIntent != null)
        {
            Bundle extras = scIntent.getExtras();
            String preScene = null;
            if (extras != null)
            {
                preScene = extras.getString("from_scene");

            }

            // from_scene takes priority over goto_scene. For example, from_scene YearScene with
            // goto_scene SceneTagPhotoThumbnail2D opens TimelineThumbnail2D.
            if ("SceneLocalFolder2D".equals(preScene))
            {
                jumpToScene = "SceneLocalPhotoThumbnail2D";
            }
            else if ("SceneLocalTagsFolder".equals(preScene))
            {
                jumpToScene = "SceneTagPhotoThumbnail2D";
            }
            // match for Events Gallery's thumbnail
            else if ("EventsScene".equals(preScene) ||
            // match for Album->Year Gallery's thumbnail
            		"YearScene".equals(preScene))
            {
                jumpToScene = "TimelineThumbnail2D";
            } 
			else{
			    String gotoScene = null;
                if(extras != null){
                    // goto_scene is read only when from_scene matched none of the names above. An
                    // unknown value leaves the default.
                    gotoScene = extras.getString("goto_scene", null);
                }else{
                    gotoScene = null;
                }
                if("SceneLocalPhotoThumbnail2D".equals(gotoScene)){
                    jumpToScene = "SceneLocalPhotoThumbnail2D";
                }else if("SceneTagPhotoThumbnail2D".equals(gotoScene)){
                    jumpToScene = "SceneTagPhotoThumbnail2D";
                }else if("TimelineThumbnail2D".equals(gotoScene)){
                    jumpToScene = "TimelineThumbnail2D";
                }
			}

        }
        Log.d("FragmentMainLocalThumbnail", "[HTCAlbum][FragmentMainLocalThumbnail][onJumpToScene]: " + jumpToScene);
        return jumpToScene;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle backupObjs)
    {
        View fragmentMainView = super.onCreateView(inflater, container, backupObjs);

        // A null activity skips the view stack, and so does an activity whose tab fragment
        // reference is set.
        Activity activity = getActivity();
        // only operate the view stack when not hosted by a tab fragment
        if (null != activity && (!(activity instanceof ITabFragmentDisplayControl)
                || ((ITabFragmentDisplayControl) activity).tabFragmentReference() == null))
        {
            GalleryViewStack.getInstance().enterViewStack(activity, "FragmentMainLocalThumbnail");
        }

        return fragmentMainView;
    }

    @Override
    public void onDestroyView()
    {
        Activity activity = getActivity();
        if (null != activity && (!(activity instanceof ITabFragmentDisplayControl)
                || ((ITabFragmentDisplayControl) activity).tabFragmentReference() == null))
        {
            // Same condition as in onCreateView, so enter and leave stay paired while the tab
            // reference does not change.
            GalleryViewStack.getInstance().leaveViewStack(activity, "FragmentMainLocalThumbnail");
        }

        super.onDestroyView();
    }

	
    @Override
    public void onCreate(Bundle backupObjs)
    {
        if(backupObjs!=null){
            // State is restored under restore_id_thumbnail before super.onCreate, and only when
            // recreating from a saved bundle.
            OnSaveInstanceHelper.restoreSceneState(getActivity(), getArguments(), "restore_id_thumbnail", backupObjs);
        }
        super.onCreate(backupObjs);
    }

    public void gotoErrorScene(Bundle bundle) {
        // Opens the scene recorded in mJumpToScene. The bundle argument plays no part.
        startOpeningFragment(mJumpToScene);

    }

}
