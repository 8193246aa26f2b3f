package com.htc.album.AlbumMainChinaSense;

/**
 * Lets a host ask whether the scene switch action should be shown.
 */
public interface IChinaSenseControlButton {
	/**
	 * Showing scene switch button or not
	 */
	public boolean shouldAddSwitchActionMenu();
}
