/*
 * Per-id create and dismiss callbacks for fragment dialogs, using the same id and Bundle arguments
 * as IFragmentDialog.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface IMFragmentEnvironmentPass {
    boolean onCreateFragmentDialog(int id, Bundle data);
    boolean onDismissFragmentDialog(int id);
}
