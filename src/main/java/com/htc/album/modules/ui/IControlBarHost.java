package com.htc.album.modules.ui;

import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.GalleryFooterBar;

/**
 * The IControlBarHost is an interface to decide layout of the control bar a
 * control buttons in the bar. The host has to implement all the required
 * functions in order to keep sync with control bar the media data.
 *
 */
public interface IControlBarHost extends ControlBarContainer.OnControlBarClickListener {
    /**
     * Determine the application should provide a family of the footer bar.
     *
     * @return true, if successful
     */
    boolean requestFooterBar();

    /**
     * Create the footer bar.
     *
     * @param nId The ID of the footer.
     */
    GalleryFooterBar onCreateFooterBar(int nId);

    /**
     * Refresh the footer bar. Enable or disable the control buttons and change the state of the buttons
     * that handle the data.
     *
     * @param footer The footer.
     */
    void onRefreshFooterBar(GalleryFooterBar footer);

    /**
     * Indicate whether default footerbar is visible, used by OverlapLayoutManager.
     * @return true if default footerbar is visible, otherwise false.
     */
    boolean onDefaultFooterBarOn();
}
