/*
 * Gives indexed read access to a media list: a count and an item per index.
 */
package com.htc.sunny2;

public interface IMediaList<MediaData extends IMediaData> {
    int getCount();
    Object getItem(int index);
}
