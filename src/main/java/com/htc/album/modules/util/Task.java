/*
 * A generic unit of work exposing its value, an int result, a Bundle of extras and release.
 */
package com.htc.album.modules.util;

import android.os.Bundle;

public interface Task<T> {
	 T get();
	 int getResult();
	 void release();
	 Bundle getExtras();
}
