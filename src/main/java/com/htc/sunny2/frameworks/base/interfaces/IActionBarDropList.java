package com.htc.sunny2.frameworks.base.interfaces;

import com.htc.lib1.cc.widget.ListPopupWindow;

/**
 * Single hook handed a ListPopupWindow to set up as the action bar drop-down list.
 */
public interface IActionBarDropList {
    void onInitDropdownList(ListPopupWindow popup);
}
