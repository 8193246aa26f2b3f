/*
 * Two boolean switches: one for a translucent status bar and one for a multi-layer window
 * background.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IStatueBarConfig {
	boolean enableStatusBarTranslucent();	
	boolean enableMultiLayerWindowBackground();
}
