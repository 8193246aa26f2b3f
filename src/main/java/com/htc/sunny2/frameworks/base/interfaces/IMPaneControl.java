package com.htc.sunny2.frameworks.base.interfaces;

/**
 * One boolean callback about overriding the back press for a pane.
 */
public interface IMPaneControl {
    boolean onBackPressedOverride();
}
