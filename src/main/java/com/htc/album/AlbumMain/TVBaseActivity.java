/*
 * Listens for local image-rotated broadcasts and replays them on its Handler as onImageRotated
 * calls. Subclasses opt in with enableRegisterImageRotatedListener. The receiver is registered in
 * onCreate and unregistered in onDestroy. Each matching broadcast becomes a handler message, so
 * onImageRotated runs later from the handler's queue rather than inside the receiver.
 */
package com.htc.album.AlbumMain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.helper.LocalBroadcastHelper;

public abstract class TVBaseActivity extends MainActivityBase implements ILocalBroadcastHandler{

	protected Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A message that processMessage reports as handled stops here; any other message falls
			// through to the default Handler behaviour.
			if (processMessage(msg))return;
			super.handleMessage(msg);
		}
	};
	private static final int MULTISELECTCMD_IMAGE_ROTATED = 20138;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//register broadcast receiver
		registerLocalBroadcastReceiver();
	}
	@Override
	   protected void onDestroy() {
		  //unregister broadcast receiver
		   unregisterLocalBroadcastReceiver();
		   super.onDestroy();
	   }
	protected boolean processMessage(Message msg)
	{
		boolean bResult = true;
		switch(msg.what)
		{
		// This code returns true even when obj is not a Bundle, so such a message is consumed
		// without calling onImageRotated.
		case MULTISELECTCMD_IMAGE_ROTATED:
			if(msg.obj instanceof Bundle)
			{
				Bundle data = (Bundle) msg.obj;
				onImageRotated(data);
			}
			break;
		default:
			bResult = false;
			break;
		}
		
		return bResult;
	}
	@Override
	public void onNotifyReload(int nStatus,Bundle data) {}
	@Override
	public void onImageRotated(Bundle data) {}
	@Override
	public void onCollectionItemsRemoved(Bundle data) {}

	 private void registerLocalBroadcastReceiver() {
		    // Registering and unregistering check the same flag, so a subclass must return the
		    // same value for the activity's whole life to keep the two calls paired.
		    if (enableRegisterImageRotatedListener()) {
		      final IntentFilter filter = new IntentFilter("com.htc.album.action.NOTIFY_IMAGE_ROTATED");
		      LocalBroadcastHelper.registerReceiver(this, mLocalBroadcastReceiver, filter);
		    }
		  }

	 private void unregisterLocalBroadcastReceiver() {
		    if (enableRegisterImageRotatedListener()) {
		      LocalBroadcastHelper.unregisterReceiver(this, mLocalBroadcastReceiver);
		    }
		  }

	protected boolean enableRegisterImageRotatedListener() {
		    return false;
		  }
	
	private void onPostMessage(int nMessageID, Object obj, int delayMillis)
	{
		if(mHandler != null) mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), delayMillis);
	}
	
	private void onRemoveMessage(int nMessageID)
	{
		if(mHandler != null) mHandler.removeMessages(nMessageID);
	}
	
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			final Bundle bundle = intent.getExtras();
			if (bundle == null)	return;
			
			final int senderId = bundle.getInt("key_local_broadcast_sender_id");
			// Broadcasts whose sender id equals this activity's hashCode are skipped, since this
			// same instance sent them; a missing id reads as 0.
			if (TVBaseActivity.this.hashCode() != senderId) {
			    if ("com.htc.album.action.NOTIFY_IMAGE_ROTATED".equals(intent.getAction())) {
			    	// Any pending rotation message is removed first, so when several broadcasts
			    	// arrive before the handler runs, only the latest bundle is delivered.
			    	onRemoveMessage(MULTISELECTCMD_IMAGE_ROTATED);
		    		onPostMessage(MULTISELECTCMD_IMAGE_ROTATED, bundle, 0);
			    }
			}
		  }
		};
}
