/*
 * Starts MediaServerDMCScene with the fragment's arguments when the scene is created, and lets the
 * progress display be interrupted. When back is pressed during progress, the whole activity
 * finishes after the base handling has run.
 */
package com.htc.album.TabPluginDLNA;

import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class MediaServerDMCFragment extends DLNABaseFragment
{

	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity)
	{
		return new MediaServerDMCScene(getActivity().getApplicationContext());
	}

	@Override
	public boolean onCreateScene() {
		mContentView.startScene(this.getArguments(), "MediaServerDMCScene");
		return true;
	}

	@Override
	protected boolean enableProgressInterrupt()
	{
		return true;
	}

	@Override
	protected boolean onProgressBackPressed() {
		boolean bResult = super.onProgressBackPressed();
		getActivity().finish();
		return bResult;
	}

	@Override
	public boolean enable3DScene()
	{
		return true;
	}


}
