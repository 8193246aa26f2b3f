/*
 * Picks the string resource ID to show when media cannot be listed, from internal free space, the
 * external card state and, where supported, the phone storage state, plus bit flags naming the
 * requested media source. getErrorMessage() checks internal space first, then uses
 * getStoragesErrorMessage() when phone storage is supported and getSDErrorMsg() when it is not.
 * When storage is mounted, both pick a "no content" message by image and video flags. Some state
 * pairs also show a short toast as a side effect when a non-null context is given.
 */
package com.htc.album.AlbumUtility;

import android.content.Context;
import android.widget.Toast;

import com.htc.album.R;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.HtcMemoryChecker;

public class ErrorMsgProvider {

	private static final String LOG_TAG =  ErrorMsgProvider.class.getSimpleName();

	/**
	 * Holds one resource ID; the no-argument constructor gives the generic storage error string.
	 */
	public static class ErrorMsg {
		int mResId = R.string.gallery_comm_storage_error_message;
		public ErrorMsg() {
		}

		public ErrorMsg(int resId) {
			mResId = resId;
		}

		public int getMsg() {
			return mResId;
		}
	}

	/**
	 * Wraps the resource ID chosen by getErrorMessage() in an ErrorMsg.
	 */
	public static ErrorMsg getErrorState(Context c, int msrc , boolean isFromService) {
		int errorMsgResource = getErrorMessage( c , msrc , true) ;
		return new ErrorMsg(errorMsgResource);
	}

	public static int getErrorMessage(Context context, int mediaSource , boolean isFromService ) {	
		int errorMsgResource = R.string.gallery_comm_storage_error_message;
		String finalState =  null;
		// Low internal space cuts everything short: the sentinel state is handed to getSDErrorMsg,
		// which maps it to gallery_internal_memory_low without the card state being read.
		if(!HtcMemoryChecker.isInternalStorageEnough(5242880L)){
			finalState = "HtcMemoryChecker_LOW_INTERNAL_MEMORY";
		return 	errorMsgResource = getSDErrorMsg(finalState , mediaSource ); 
		}
		final String sdCardState = DeviceStorageManager.getExternalStorageState(isFromService);
		boolean supported =  DeviceStorageManager.isSupportPhoneStorage_lib3();
		// Decides whether phone storage state is taken into account at all.
		if (supported) {
			String phoneStorageState = DeviceStorageManager.getPhoneStorageState_lib3(isFromService);
			errorMsgResource = getStoragesErrorMessage(sdCardState, phoneStorageState ,context, mediaSource);
		} else {
			errorMsgResource = getSDErrorMsg(sdCardState, mediaSource);
		
		}
		return errorMsgResource;
	}

	/**
	 * The outer branch is picked by card state and the inner one by phone storage state; when
	 * phone storage is not supported or its state is null, each outer branch gives one fixed
	 * message. A card state matching no branch returns the mounted no-content message set first.
	 */
	private static int getStoragesErrorMessage(String sdCardState, String phoneStorageState ,Context context,  int mediaSource) {

		if(Constants.DEBUG){
			Log.d(LOG_TAG , "[HTCAlbum][ErrorMsgProvider][getStoragesErrorMessage] sd card status = "+
				  sdCardState + ", phone storage status = " + phoneStorageState);
		}
		int msgResource = getMountedMediaError(mediaSource);
		boolean supported =  DeviceStorageManager.isSupportPhoneStorage_lib3();
		// A shared card always gives the busy message whatever the phone storage state; only a
		// "nofs" phone storage adds a toast.
		if(DeviceStorageManager.isStorageMediaShared(sdCardState)){
			if(supported && phoneStorageState != null){
				if(DeviceStorageManager.isStorageMediaShared(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_is_busy;
				}else if(DeviceStorageManager.isStorageMediaMounted(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_is_busy;
				}else if ("nofs".equals(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_is_busy ;
					if(context!=null){
						Toast.makeText(context, R.string.gallery_ps_error_message, Toast.LENGTH_SHORT).show();
					}
				}else{
					msgResource = R.string.gallery_comm_sdcard_is_busy;
				}
			}else{
				msgResource = R.string.gallery_comm_sdcard_is_busy;
			}
		}else if ("removed".equals(sdCardState)
				|| "bad_removal".equals(sdCardState)
				|| "unmountable".equals(sdCardState)) {
			// Example: card "removed", phone storage mounted and source 1 goes to
			// getMountedMediaError and gives the image no-content message.
			if(supported && phoneStorageState != null){
				if(DeviceStorageManager.isStorageMediaShared(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_is_busy ;
				}else if(DeviceStorageManager.isStorageMediaMounted(phoneStorageState)){
					msgResource =  getMountedMediaError(mediaSource) ;
				}else if ("nofs".equals(phoneStorageState)){
					msgResource = R.string.gallery_comm_storage_error_message;
				}else{
					msgResource = R.string.gallery_comm_common_string_no_SD_card;
				}
			}else{
				msgResource = R.string.gallery_comm_common_string_no_SD_card;
			}
		} else if ("unmounted".equals(sdCardState)) {
			if(supported && phoneStorageState != null){
				if(DeviceStorageManager.isStorageMediaShared(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_is_busy ;
				}else if(DeviceStorageManager.isStorageMediaMounted(phoneStorageState)){
					msgResource =  R.string.gallery_comm_sdcard_ejected ;
				}else if ("nofs".equals(phoneStorageState)){
					msgResource = R.string.gallery_comm_sdcard_ejected ;
					if(context!=null){
						Toast.makeText(context, R.string.gallery_ps_error_message, Toast.LENGTH_SHORT).show();
					}
				}else{
					msgResource = R.string.gallery_comm_sdcard_ejected;
				}
			}else{
				msgResource = R.string.gallery_comm_sdcard_ejected;
			}
		}  else if (DeviceStorageManager.isStorageMediaMounted(sdCardState)) {
			if(supported && phoneStorageState != null){
				if(DeviceStorageManager.isStorageMediaMounted(phoneStorageState)){
					msgResource =  getMountedMediaError(mediaSource);
				}else if(DeviceStorageManager.isStorageMediaShared(phoneStorageState)){
					msgResource =  R.string.gallery_comm_sdcard_is_busy ;
				}else if ("nofs".equals(phoneStorageState)){
					msgResource = getMountedMediaError(mediaSource);
					if(context!=null){
						Toast.makeText(context, R.string.gallery_ps_error_message, Toast.LENGTH_SHORT).show();
					}
				}else{
					msgResource =  getMountedMediaError(mediaSource);
				}
			}else{
				msgResource =  getMountedMediaError(mediaSource);
			}
		} else  if ("HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(sdCardState)) {
			msgResource = R.string.gallery_internal_memory_low ;

		} else if ("nofs".equals(sdCardState)) {
			if(supported && phoneStorageState != null){
				if(DeviceStorageManager.isStorageMediaShared(phoneStorageState)){
					msgResource =  R.string.gallery_comm_sdcard_is_busy ;
					if(context!=null){
						Toast.makeText(context, R.string.gallery_comm_sdcard_error_message, Toast.LENGTH_SHORT).show();
					}
				}else if(DeviceStorageManager.isStorageMediaMounted(phoneStorageState)){
					msgResource =  getMountedMediaError(mediaSource) ;
					if(context!=null){
						Toast.makeText(context, R.string.gallery_comm_sdcard_error_message, Toast.LENGTH_SHORT).show();
					}
				}else if("nofs".equals(phoneStorageState)){
					msgResource = R.string.gallery_comm_storage_error_message;
				}else{
					msgResource = R.string.gallery_comm_storage_error_message;
				}
			}else{
				msgResource = R.string.gallery_comm_storage_error_message;
			}
		}
		return msgResource;
	}

	/**
	 * Example: source 1 gives 1 & 271 = 1 and 1 & 752 = 0, so the image message; source 16 gives
	 * 16 & 271 = 0 and 16 & 752 = 16, so the video message; source 0 matches neither mask and
	 * gives the mixed message.
	 */
	private static int getMountedMediaError(int mediaSource) {
		int msgResource = R.string.gallery_sdcard_no_content_mixed;
		// 271: all image source types, 752: all video source types
		boolean isImage = ((mediaSource & 271) != 0);
		boolean  isVideo = ((mediaSource & 752) != 0);
		// -1 has every bit set and would match both masks, so it is tested before them.
		if(mediaSource == -1) {
		msgResource = R.string.no_geo_photos;
		}
		else if (isImage && !isVideo) {
			msgResource = R.string.gallery_comm_sdcard_no_content_image;
		} else if (!isImage && isVideo) {
			msgResource = R.string.gallery_comm_sdcard_no_content_video;
		}else {
			msgResource = R.string.gallery_sdcard_no_content_mixed;
		}
		return msgResource;
	}

	/**
	 * Card-only path: it maps the same states as getStoragesErrorMessage without phone storage and
	 * repeats the no-content choice inline.
	 */
	private static int getSDErrorMsg(String sdcardStatus, int mediaSource) {
		
		if(Constants.DEBUG){
			Log.d(LOG_TAG , "[HTCAlbum][ErrorMsgProvider][getSDErrorMsg] status = "+
				  sdcardStatus + ", mediaType = " + mediaSource);
		}
		// Default for an unrecognised status, which the final else only logs in debug builds.
		int msgResource = R.string.gallery_comm_sdcard_error_message;
		if (DeviceStorageManager.isStorageMediaShared(sdcardStatus)) {
			msgResource = R.string.gallery_comm_sdcard_is_busy;
		} else if ("removed".equals(sdcardStatus)
				|| "bad_removal".equals(sdcardStatus)) {
			msgResource = R.string.gallery_comm_common_string_no_SD_card;
		} else if ("unmounted".equals(sdcardStatus)) {
			msgResource = R.string.gallery_comm_sdcard_ejected;
		} else if ("unmountable".equals(sdcardStatus)) {
			msgResource = R.string.gallery_comm_common_string_no_SD_card;
		} else if (DeviceStorageManager.isStorageMediaMounted(sdcardStatus)) {
			// 271: all image source types, 752: all video source types
			boolean isImage = ((mediaSource & 271) != 0);
			boolean  isVideo = ((mediaSource & 752) != 0);
			// As in getMountedMediaError, -1 is checked before the masks because it would match
			// both.
			if(mediaSource == -1){
				msgResource = R.string.no_geo_photos;
			}
			else if (isImage && isVideo ){
				msgResource = R.string.gallery_sdcard_no_content_mixed;
			}else if(isImage){
				msgResource = R.string.gallery_comm_sdcard_no_content_image;
			}else if(isVideo){
				msgResource = R.string.gallery_comm_sdcard_no_content_video;
			}else{
				msgResource = R.string.gallery_sdcard_no_content_mixed;
			}
		}else if ("HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(sdcardStatus)) {
			msgResource = R.string.gallery_internal_memory_low;
		} else {
		    if (Constants.DEBUG)
			Log.d("Albums", "sd card: " + sdcardStatus);
		}

		return msgResource;
	}

}
