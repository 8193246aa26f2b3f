package com.htc.mediamanager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.activity.permission.GrantPermissionActivity;

/** 
 * A class that builds the Request Permission notification status bar message
 */ 

public class RequestPermissionNotification extends BaseNotification {
	
	private static final String TAG 				= "RequestPermissionNotification";	
	
	public static String KEY_DESIRED_PERMISSION 		= "desiredPermission";
	
	/**
	 * All requests share this fixed id, so each new post replaces the previous one and
	 * clearNotification cancels it by the same id.
	 */
	public static int mNotificationId = -10000;
	/**
	 * Incremented on every created notification so each PendingIntent gets its own request code
	 * and does not overwrite an earlier one's extras.
	 */
	private static int mNotificationRequestCode = 0;
	
	public RequestPermissionNotification(Context context) {
		this.mNotifyContext = context;
		
		this.mType = 1;
		this.mIconResource = R.drawable.stat_notify_error;
		// The notification title string is a format pattern whose placeholder is filled with the
		// permission dialog title.
		this.mTitle = String.format(
				this.mNotifyContext.getResources().getString(R.string.mediamanager_permission_notification_title),
				this.mNotifyContext.getResources().getString(R.string.mediamanager_permission_dialog_title));
		this.mDesc = this.mNotifyContext.getResources().getString(R.string.mediamanager_permission_notification_content);
	}
	
	/**
	 * Posts the request permission notification to the status bar.
	 * @return always 0
	 */
	public int showNotification(String[] desiredPermission, Bundle extra) {
		NotificationManager nm = (NotificationManager)this.mNotifyContext.getSystemService(Context.NOTIFICATION_SERVICE);
				
		Intent it = getRequestPermissionsActivity(this.mNotifyContext, desiredPermission, extra);		
		Notification pn = createNotification(it, desiredPermission);
		
		nm.notify(RequestPermissionNotification.mNotificationId, pn);

		return 0;
	}
	
	public Notification createNotification(Intent intent, String[] desiredPermission){
		PendingIntent  pi = PendingIntent.getActivity(this.mNotifyContext,
                RequestPermissionNotification.mNotificationRequestCode++,
                intent,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = BaseNotification.getBuilder(mNotifyContext)
				.setSmallIcon(mIconResource)
				.setContentTitle(mTitle)
				.setContentText(mDesc)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setVisibility( Notification.VISIBILITY_PUBLIC ).build();
		
		
		// Adds the desired permissions under KEY_DESIRED_PERMISSION to the extras bundle
		// produced by build().
		notification.extras.putStringArray(RequestPermissionNotification.KEY_DESIRED_PERMISSION, desiredPermission);
		
		return notification;
	}
	
	/**
	 * helper function for creator to create the GrantPermissionActivity Intent object  
	 * @param context
	 * @param desiredPermissions
	 * @param extra
	 * @return
	 */
	private static Intent getRequestPermissionsActivity(Context context, String[] desiredPermissions,  Bundle extra){
		Intent it = null;

		it = new Intent(context, GrantPermissionActivity.class);
		// FLAG_ACTIVITY_SINGLE_TOP: reuse the activity if it is already on top
		// FLAG_ACTIVITY_CLEAR_TOP: clear the activities above it when it is already running
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("PERMISSION_KEY_PERMISSIONS", desiredPermissions);
		// Copied after PERMISSION_KEY_PERMISSIONS, so a key of the same name in extra overrides
		// it.
		it.putExtras(extra);

		return it;
	}
	
	/**
	 * Returns -1 when context is null, otherwise 0 after cancelling the shared notification id.
	 */
	public static int clearNotification(Context context) {
		int ret = 0;
		if (context == null) {
			LOG.D(TAG, "[clearNotification] context is null");
			ret = -1;
		} else {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(RequestPermissionNotification.mNotificationId);
		}
		return ret;
	}
}
