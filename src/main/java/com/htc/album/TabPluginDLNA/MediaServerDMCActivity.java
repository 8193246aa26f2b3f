/*
 * Hosts the media-server playback screen: it goes fullscreen after the base setup, returns a
 * MediaServerDMCFragment for any identifier, enables the action bar overlay and turns off the
 * translucent status bar.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Fragment;
import android.os.Bundle;

import com.htc.sunny2.frameworks.utils.WindowHelper;

public class MediaServerDMCActivity extends DMCBaseActivity
{

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		WindowHelper.showFullscreen(this, true);
	}

	@Override
	public Fragment fragmentFactory(String identify)
	{
		return new MediaServerDMCFragment();
	}

	@Override
	public boolean onEnableActionBarOverlay()
	{
		return true;
	}

	@Override
	public boolean enableStatusBarTranslucent()
	{
		return false;
	}
}
