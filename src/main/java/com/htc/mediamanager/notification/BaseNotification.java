package com.htc.mediamanager.notification;

import android.app.Notification;
import android.content.Context;

/** A class define the basic notification interface */
public abstract class BaseNotification {
	
	protected Context  mNotifyContext = null;
	
	protected int      mType              ; // could be User or Error notification type
	protected int      mIconResource      ; // status bar icon resource id
	protected String   mTitle             ; // notification title
	protected String   mDesc              ; // notification description
	
	
	/**
	 * Returns a new builder on every call, so settings never carry over from one notification to
	 * the next.
	 */
	public static Notification.Builder getBuilder(Context context){
		return new Notification.Builder(context);
	}
}
