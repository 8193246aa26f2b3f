/*
 * Shows or dismisses a fragment dialog picked by an int id; showing also passes a Bundle.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface IFragmentDialog {
    boolean showFragmentDialog(int id, Bundle data);
    boolean dismissFragmentDialog(int id);
}
