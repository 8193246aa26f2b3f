/*
 * Action bar settings an owner supplies: feature switches and title strings, together with the
 * drop-down list and search setup hooks it inherits.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IActionBarConfig extends IActionBarDropList, IActionBarSearch {
    boolean onEnableActionBarAppButton();
    boolean onEnableActionBarUpdate();
    boolean onEnableActionBarBackButton();
    boolean onEnableActionBarSearch();
    boolean onActionBackPressedOverride();

    String onUpdateActionBarTitle();
    String onUpdateActionBarSecondaryTitle();
}
