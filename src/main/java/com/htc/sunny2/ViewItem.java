/*
 * Lets an item for media data of type T produce a new view item.
 */
package com.htc.sunny2;

public interface ViewItem<T extends IMediaData>{
	public ViewItem<T> create();
}
