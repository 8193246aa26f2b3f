/*
 * An unchecked AndroidRuntimeException, prefixed with its class name, thrown when an animation's
 * secured-phase flag is unset.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.util.AndroidRuntimeException;

public final class SunnyExceptionSuperNotCalled extends AndroidRuntimeException {


    public SunnyExceptionSuperNotCalled(String strError) {
        super("SunnyExceptionSuperNotCalled: "+strError);
    }
}
