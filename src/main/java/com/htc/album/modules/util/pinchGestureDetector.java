/*
 * Tracks whether more than one finger is down and reports changes. Both touch entry points update
 * the shared mIsMultiFingerMode flag and return true while it is set. Each then calls
 * onUpdatePinchStatus, which calls onPinchLock or onPinchUnlock only when the flag differs from
 * the last value reported.
 */
package com.htc.album.modules.util;

import android.view.MotionEvent;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class pinchGestureDetector {
	public interface pinchStateListener {
		public void onPinchLock();
		public void onPinchUnlock();
	}

	public enum VIEW_MODE {
		UNKNOWN,
		LISTVIEW,
		GRIDVIEW,
	}

	private VIEW_MODE mMode = VIEW_MODE.UNKNOWN;

	private int mTouchEventOld = -1;
	private int mTouchEventInterceptOld = -1;
	private boolean mIsMultiFingerMode = false;
	private pinchStateListener mPinchListener = null;

	private boolean mIsMultiFingerModeOld = false;

	public pinchGestureDetector(VIEW_MODE eMode){
		mMode = eMode;
	}

	public void setPinchStatusCallback(pinchStateListener pinchListener){
		mPinchListener = pinchListener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean bResult=false;
		final int iTouchEvent = ev.getActionMasked();

		// An action equal to the previous one is skipped, e.g. a run of ACTION_MOVE events changes
		// nothing and logs once.
		if(mTouchEventOld!=iTouchEvent) {
			mTouchEventOld = iTouchEvent;
			if(5 == iTouchEvent){//ACTION_POINTER_DOWN
				mIsMultiFingerMode = true;
			}else if((6 == iTouchEvent)||(3 == iTouchEvent)){//ACTION_POINTER_UP & ACTION_CANCEL
				mIsMultiFingerMode = false;
			}
			if(Constants.DEBUG) {
				Log.d("pinchGestureDetector" , "[HTCAlbum][pinchGestureDetector][onTouchEvent]: g3Test " + motionToText(iTouchEvent) + " : " + mIsMultiFingerMode);
			}
		}

		// Returning true while the mode is on claims the event for the pinch.
		if (mIsMultiFingerMode == true) {
			bResult = true;
		}
		onUpdatePinchStatus(mIsMultiFingerMode);
		return bResult;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bResult=false;
		final int iTouchEvent = ev.getActionMasked();

		// The intercept path keeps its own last-action record and can only switch the mode on;
		// switching it off happens only in onTouchEvent.
		if(mTouchEventInterceptOld!=iTouchEvent) {
			if(5 == iTouchEvent){//ACTION_POINTER_DOWN
				mIsMultiFingerMode = true;
			}
			mTouchEventInterceptOld = iTouchEvent;
			if(Constants.DEBUG) {
				Log.d("pinchGestureDetector" , "[HTCAlbum][pinchGestureDetector][onInterceptTouchEvent]: g3Test " + motionToText(iTouchEvent) + " : " + mIsMultiFingerMode);
			}
		}

		if (mIsMultiFingerMode== true) {
			bResult=true;
		}
		onUpdatePinchStatus(mIsMultiFingerMode);
		return bResult;
	}

	static private String motionToText(final int eventId)
	{
		String text;
		switch(eventId)
		{
		case MotionEvent.ACTION_DOWN:
			text = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			text = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			text = "ACTION_UP";
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			text = "ACTION_POINTER_DOWN";
			break;
		case MotionEvent.ACTION_POINTER_UP:
			text = "ACTION_POINTER_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			text = "ACTION_CANCEL";
			break;
		default:
			text = String.valueOf(eventId);
			break;
		}
		return text;
	}

	private void onUpdatePinchStatus(boolean pinchOn)
	{
		// With no listener the last reported value is not updated, so a listener set later hears
		// the current state at its next update if that state differs from the value last reported.
		if(mPinchListener != null)
		{
			//callback with changed status only
			if( mIsMultiFingerModeOld != pinchOn )
			{
				if(true == pinchOn)
				{
					mPinchListener.onPinchLock();
				}else{
					mPinchListener.onPinchUnlock();
				}
				// The value is stored after the callback, so each change is reported once.
				mIsMultiFingerModeOld = pinchOn;
			}
		}
	}
}
