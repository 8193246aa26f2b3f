/*
 * Declares a position-indexed bitmap cache: callers fetch drawables by position, start precaching
 * around a position, and refresh entries by index or key. They can also pause, resume and release
 * it, and tune its high-quality and low-quality pool sizes.
 */
package com.htc.album.modules.util;

import java.util.ArrayList;

public interface IMediaCacheManager {
	public GalleryBitmapDrawable getBitmap(int nPosition);
	public void addCacheSet(int set); 
	public void release();
	public void refresh(int nItemIndex, boolean require);
	public void refresh(String key, boolean require);
	public void resetIndexTable();
	public void setOnBitmapRetrieverListener(MediaCacheManager.IBitmapRetrieverListener listener);
	public void startPrecacheAt(int nPosition, boolean needHighQuaity);
	public void catchAccessTokenExpiredError(boolean reset);
	public ArrayList<Integer> getIndexMap(String cacheKey);
	public void setScrollState(int state);
	public void pause();	
	public void resume();
	public void setHQPoolSize(int size);
	public void setLQPoolSize(int size);
}
