/*
 * Receives a scene's error report, keyed by the scene's identity string, with an untyped message
 * object.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/** A host that is told when a scene reports an error state (e.g. nothing to show). */
public interface ISceneErrorHost {
    void onReportSceneErrorCheck(String szSceneIdentity, Object message);
}
