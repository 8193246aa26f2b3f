package com.htc.sunny2.frameworks.base.interfaces;

/**
 * Start and stop notices for an adapter refresh; start carries the same what, object and flag
 * triple as IMessenger.onPostMessage.
 */
public interface IRefreshAdapterListener {
    void onStartRefreshAdapter(int what, Object object, int flag);
    void onStopRefreshAdapter();
}
