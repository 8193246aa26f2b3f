/*
 * Adds to the forwarded Activity callbacks a boolean query that the existing comment ties to
 * onPrepareOptionsMenu.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IActivityEnvironmentPassSecured extends IActivityEnvironmentPass {
    /*
     * @see com.htc.sunny2.frameworks.base.interfaces.IActivityEnvironmentPass#onPrepareOptionsMenu(Menu)
     */
    boolean isSecureOnPrepareOptionsMenu();
}
