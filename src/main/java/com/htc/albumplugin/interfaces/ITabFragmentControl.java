package com.htc.albumplugin.interfaces;

/**
 * This interface is a call-back of some events
 * when a fragment that belongs to a tab switches
 */
public interface ITabFragmentControl{
    /**
     * This function is called when the fragment switches to the background
     */
    void onTabSendToBackground();

    /**
     * This function is called when the fragment switches to the foreground
     */
    void onTabSendToForeground();
}
