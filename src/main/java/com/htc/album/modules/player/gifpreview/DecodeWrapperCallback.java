/*
 * Receives a frame's drawable along with the position it belongs to.
 */
package com.htc.album.modules.player.gifpreview;

import android.graphics.drawable.BitmapDrawable;

public interface DecodeWrapperCallback {

	public void onBitmapDecoded(int frame_pos, BitmapDrawable bitmapDrawable);
}
