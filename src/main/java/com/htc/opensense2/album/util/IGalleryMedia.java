package com.htc.opensense2.album.util;

import com.htc.opensense2.album.sunny.IMediaDataGallery;

/**
 * Comparable of Object, so compareTo accepts any Object.
 */
public interface IGalleryMedia extends IMediaDataGallery, Comparable<Object>
{

}
