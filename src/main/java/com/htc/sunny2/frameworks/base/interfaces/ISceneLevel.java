/*
 * Names of the scenes before and after the current one, as strings.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface ISceneLevel {
    String getPreviousScene();
    String getNextScene();
}
