/*
 * Adds encode and decode mode constants to the base CacheTask.
 */
package com.htc.sunny2.frameworks.cache;

public class FileCacheTask extends CacheTask {
	public static int FILE_CACHE_ENCODE = 1;
	public static int FILE_CACHE_DECODE = 2;
	
}
