// Stand-in for the common-controls callback told when a dialog starts an action mode.
package com.htc.lib1.cc.app;

import android.view.ActionMode;

public interface OnActionModeChangedListener {
    void onActionModeStarted(ActionMode mode);
}
