/*
 * Creates the library HtcFooter tab bar and hides or shows it.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import com.htc.lib1.cc.widget.HtcFooter;

public interface ITabFooterBarControl {
    HtcFooter onCreateTabFooterBar();

	void hideTabFooterBar();
	void showTabFooterBar();
}
