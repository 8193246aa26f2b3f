/*
 * Turns full-screen mode on with true and off with false.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/** A host that can switch the screen into and out of full-screen mode. */
public interface IScreenDisplay {
    void fullscreenMode(boolean bEnable);
}
