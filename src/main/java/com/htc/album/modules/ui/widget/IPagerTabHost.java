/*
 * Callback that a pager tab adapter calls with the previous and current tab tags after the
 * selected tab changes.
 */
package com.htc.album.modules.ui.widget;

public interface IPagerTabHost {
    public void onCurrentTabChanged( String previousTab , String currentTab );
}
