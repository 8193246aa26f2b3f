/*
 * Extends the adapter hooks with boolean queries paired with onNewAdapter and onDestroyAdapter. It
 * also adds a set-adapter variant that returns a String rather than nothing.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/**
 * @See ISceneAdapter ISceneAdapterHook
 */
public interface ISceneAdapterHookSecured<ADAPTER extends ISceneAdapter> extends ISceneAdapterHook<ADAPTER> {
    boolean isSecureOnNewAdapter();
    boolean isSecureOnDestroyAdapter();
    /*
     * Check on {@code com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter}
     */
    String setSecuredSetAdapter(ADAPTER adapter);
}
