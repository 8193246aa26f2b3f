/*
 * Maps a key to a target tab name and gives the default tab.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface ITabFactory {
    String getDefaultTargetTab();

    String targetTab(String key);
}
