/*
 * Control surface over an action bar built with the library's ActionBarSearch and ListPopupWindow
 * widgets. It covers the drop-down list, drawer, back-up button, progress, visibility, search, top
 * margin, titles and a cloud icon. MODE lists five background styles for the bar.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;

public interface ISunnyActionBar {

    public enum MODE {
        MODE_UNKNOWN, MODE_COLOR, MODE_TEXTURE, MODE_HALF_TRANSPARENT, MODE_GRADIENT_TRANSPARENT
    }

    ActionBarSearch getActionBarSearch();
    
    void dismissDropdownList();
    void setDropdownListEnabled(boolean force);
    ListPopupWindow getDropdownListWindow();

    void setDrawerVisibility(boolean visibility);
    void setBackUpOnClickListener(View.OnClickListener listener);
    void setBackUpEnabled(boolean enabled);
    void setProgressVisibility(int visibility);
    
    void setVisibility(int visibility);
    int getVisibility();

    boolean isDrawerEnabled();
    
    /**
     * @see com.htc.lib1.cc.widget.ActionBarSearch
     * @link com.htc.lib1.cc.widget.ActionBarSearch
     */
    void setSearchActionListener(TextWatcher listener, TextView.OnEditorActionListener editor, View.OnClickListener onClickBack);
    void setSearchProgressVisibility(int visibility);
    void setSearchEnabled(boolean enabled);
    void setSearchTouchListener(View.OnTouchListener listener);
    
    /**
     * Needs the Activity as well as the top margin value.
     */
    void setTopMargin(Activity activity, int top);
    
    void setPrimaryText(String description);
    /**
     * Overload that takes a resource id instead of a String.
     */
    void setPrimaryText(int resId);
    void setSecondaryText(String description);
    void setCloudIcon(boolean isCloud, boolean enable);
}
