// Stand-in for the common-controls divider controller: tells a list which rows get a divider.
package com.htc.lib1.cc.widget;

public interface IDividerController {
    /** 0 hides the divider under the row at this position, any other value shows it. */
    int getDividerType(int position);
}
