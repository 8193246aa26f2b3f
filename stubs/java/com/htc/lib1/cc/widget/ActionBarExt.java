// Stand-in for the common-controls action bar extension: puts an ActionBarContainer into the
// activity's ActionBar as its custom view.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.Window;

public class ActionBarExt {
    private final ActionBar mActionBar;
    private final ActionBarContainer mContainer;

    public ActionBarExt(Window window, ActionBar actionBar) {
        mActionBar = actionBar;
        mContainer = new ActionBarContainer(actionBar != null ? actionBar.getThemedContext() : window.getContext());
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(mContainer, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public ActionBarContainer getCustomContainer() {
        return mContainer;
    }

    public void setBackgroundDrawable(Drawable background) {
        if (mActionBar != null) mActionBar.setBackgroundDrawable(background);
    }
}
