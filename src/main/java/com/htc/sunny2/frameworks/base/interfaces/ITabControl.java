/*
 * Tab footer control, plus removeRestTabs for removing the remaining tabs.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface ITabControl extends ITabFooterBarControl {
    void removeRestTabs();
}
