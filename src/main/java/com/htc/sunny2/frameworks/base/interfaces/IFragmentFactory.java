/*
 * Builds a platform Fragment from a scene name string.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Fragment;

public interface IFragmentFactory {
    Fragment fragmentFactory(String sceneName);
}
