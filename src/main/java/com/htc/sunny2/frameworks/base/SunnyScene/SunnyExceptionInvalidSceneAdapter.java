/*
 * An unchecked AndroidRuntimeException whose message is the given error prefixed with the class
 * name.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.util.AndroidRuntimeException;

public class SunnyExceptionInvalidSceneAdapter extends AndroidRuntimeException {

    public SunnyExceptionInvalidSceneAdapter(String strError) {
        super("SunnyExceptionInvalidSceneAdapter: "+strError);
    }

}
