package com.htc.sunny2.frameworks.base.interfaces;

import com.htc.lib1.cc.widget.ActionBarSearch;

/**
 * Single hook handed the library's ActionBarSearch widget so the implementer can set it up.
 */
public interface IActionBarSearch {
    void onInitSearch(ActionBarSearch search);
}
