/*
 * Minimal scene adapter: an identity string and an item count, passed around by ISceneAdapterHook
 * and ISceneAdapterAccess.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/*
 * not iterate-able
 */
public interface ISceneAdapter {
	String getIdentity();
    int getCount();
}
