/*
 * One boolean switch that turns data source updating on or off.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IDataSourceSwitchHost {
    void enableDataSourceUpdating(boolean enable);
}
