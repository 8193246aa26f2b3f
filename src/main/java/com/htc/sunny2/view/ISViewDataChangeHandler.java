/*
 * Tells a view that its media data changed, either as a whole or at one index.
 */
package com.htc.sunny2.view;

/** A view that reloads when the media data it shows has changed. */
public interface ISViewDataChangeHandler {
    void notifyMediaDataChange();
    void notifyMediaDataChange(int index);
}
