/*
 * Single setter that passes a boolean permission flag to the implementer.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface IGalleryPermission {
    void setGalleryPermission(boolean permission);
}
