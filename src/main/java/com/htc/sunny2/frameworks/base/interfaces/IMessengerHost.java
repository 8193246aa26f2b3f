package com.htc.sunny2.frameworks.base.interfaces;

/**
 * Marker that adds no methods to IMessenger; ISunnyScene extends it.
 */
public interface IMessengerHost extends IMessenger {
}
