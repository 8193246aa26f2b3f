/*
 * Adds no methods; it gives the full action bar control contract a host-side name.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IActionBarHost extends IActionBarControl {
}
