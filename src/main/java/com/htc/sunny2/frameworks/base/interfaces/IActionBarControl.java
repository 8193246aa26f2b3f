/*
 * Adds to the action bar settings a getter for the action bar object itself.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IActionBarControl extends IActionBarConfig {
    ISunnyActionBar actionBar();
}
