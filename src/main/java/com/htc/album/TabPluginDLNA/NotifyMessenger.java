package com.htc.album.TabPluginDLNA;

import android.os.Handler;

/**
 * Forwards messages to two optional handlers, one for data and one for UI. Until the matching
 * handler is set, a send is dropped without notice.
 */
public class NotifyMessenger
{
	private Handler mHandlerData = null;
	private Handler mHandlerUI = null;

	/**
	 * Send a message to the Data Handler.
	 * 
	 * @param nMessageID
	 *   Message ID for mHandlerData Notify
	 * 
	 * @param nObject
	 *   data for send
	 *   
	 * @param nDelayMille
	 *   the delay interval for Notify
	 */    
	public void onDataUpdateNotify(int nMessageID, Object nObject, int nDelayMille) {

		if(mHandlerData != null) {
			// The message ID becomes Message.what and nObject becomes Message.obj. The delay is in
			// milliseconds.
			mHandlerData.sendMessageDelayed(mHandlerData.obtainMessage(nMessageID, nObject), nDelayMille);
		}
	}

	/**
	 * Set the Data Handler that receives data notifications.
	 * 
	 * @param hHandler
	 *   Handler for data notifications
	 */    
	public void setDataHandler(Handler hHandler) {
		// Passing null stops data notifications.
		mHandlerData = hHandler;
	}

	/**
	 * Send a message to the UI Handler.
	 * 
	 * @param nMessageID
	 *   Message ID for mHandlerUI Notify
	 * 
	 * @param nObject
	 *   data for send
	 *   
	 * @param nDelayMille
	 *   the delay interval for Notify
	 */    
	public void onUIUpdateNotify(int nMessageID, Object nObject, int nDelayMille) {
		
		if(mHandlerUI != null) {
			mHandlerUI.sendMessageDelayed(mHandlerUI.obtainMessage(nMessageID, nObject), nDelayMille);
		}
	}
	
	/**
	 * Set the UI Handler that receives UI notifications.
	 * 
	 * @param hHandler
	 *   Handler for UI notifications
	 */    
	public void setUIHandler(Handler hHandler) {
		// Passing null stops UI notifications.
		mHandlerUI = hHandler;
	}
}
