/*
 * Contract for a plugin's tip: whether it may appear, its text and image, and callbacks when it is
 * shown or closed.
 */
package com.htc.galleryplugin.interfaces;

import android.graphics.drawable.Drawable;

/** A plugin's quick tip shown under its footer button. */
public interface IQuickTips {
    boolean canShow();
    CharSequence getText();
    Drawable getImage();
    void onShown();
    /** @param byUser true when the user closed the tip */
    void onDismissed(boolean byUser);
}
