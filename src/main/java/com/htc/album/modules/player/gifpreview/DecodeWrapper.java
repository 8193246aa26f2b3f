/*
 * Contract for a frame source: the caller passes a media playlist and play status, and requests
 * frame drawables by position.
 */
package com.htc.album.modules.player.gifpreview;

import android.graphics.drawable.BitmapDrawable;

import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;

public interface DecodeWrapper {

	public void onPlaylistReady(ArrayList<MediaObject> playList);

	public void onPlayStatusUpdate(int playStatus);

	public BitmapDrawable getBitmap(int frame_pos);

	/**
	 * Sets the receiver that frames are reported to through onBitmapDecoded.
	 */
	public void setDecodeCallBack(DecodeWrapperCallback callback);

}
