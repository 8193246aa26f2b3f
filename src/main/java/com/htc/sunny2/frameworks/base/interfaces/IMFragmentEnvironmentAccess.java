/*
 * Access to a Fragment, plus paired requests and queries for options-menu invalidation: one for
 * immediate invalidation and one named for data binding.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Fragment;

public interface IMFragmentEnvironmentAccess {
    Fragment mfragmentReference();
    
    void invalidateOptionsMenu();
    boolean isInvalidateOptionsMenu();
    void invalidateOptionsMenuUponDataBind();
    boolean isInvalidateOptionsMenuUponDataBind();
}
