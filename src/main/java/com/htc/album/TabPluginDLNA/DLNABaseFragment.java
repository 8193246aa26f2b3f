/*
 * Base fragment for DLNA scenes that always reports media output support.
 */
package com.htc.album.TabPluginDLNA;

import com.htc.opensense2.widget.FragmentSceneMainBase;

public abstract class DLNABaseFragment extends FragmentSceneMainBase {
	@Override
	protected boolean supportMediaOutput() {
		return true;
	}

}
