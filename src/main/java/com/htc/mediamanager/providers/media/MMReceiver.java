/*
 * Handles two broadcasts by starting IntentServiceMedia jobs. Both the Zoe burst recover action
 * and the MMP scan finished action start a recover job, passing the path from the "filePath" extra
 * as the volume. The recover action also runs a vfolder-to-calbum conversion after a Sense 5.5
 * backup flagged in default preferences, resets that flag, and then starts a tag restore. Nothing
 * runs while PermissionUtils.showNotification returns true.
 */
package com.htc.mediamanager.providers.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.mediamanager.Constants;
import com.htc.mediamanager.IntentServiceMedia;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.utils.PermissionUtils;

public class MMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(null == intent) {
			LOG.W("MMReceiver", "Intent is null !");
			return;
		}

		String action = intent.getAction();
		if(null == action) {
			LOG.W("MMReceiver", "intent action is null !");
			return;
		}

		LOG.D("MMReceiver", "onReceive(), action = " + action);

		// When showNotification returns true, the broadcast is dropped before any job starts.
		if(PermissionUtils.showNotification(context, null))
			return;

		if(action.equals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST")
			|| action.equals("com.htc.intent.action.MMP_SCAN_FINISHED")) {
			// Stays empty when the extra is missing, so the service still receives a non-null
			// volume.
			String szVolume = "";

			final String tmp = intent.getStringExtra("filePath");
			if (tmp != null && tmp != "") {
				szVolume = tmp;
			}

			Intent i = new Intent(context, IntentServiceMedia.class);
			i.setAction("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST");
			i.putExtra("volume", szVolume);
			context.startService(i);
			
			if (action.equals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST")) {
            // enhancement for sense 5.5
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	        if (sp != null) {
	            int mode = sp.getInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SKIP);	
	            // Resetting the preference to SKIP below makes the conversion run only for the
	            // first recover broadcast after such a backup.
	            if( Constants.PREFS_VALUE_BACKUP_SENSE55 == mode) {						// if here comes from backup 5.5, do vfolder to calbum
		            Intent mI = new Intent(context, IntentServiceMedia.class);
		            mI.setAction("com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM");
		            mI.putExtra("volume", szVolume);
		            context.startService(mI);
					SharedPreferences.Editor newEditor = sp.edit().putInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SKIP);
					newEditor.apply();  
	            }	     			
	        }
	        // The tag restore starts on every recover broadcast, whether or not the preferences
	        // were available.
	        Intent mI = new Intent(context, IntentServiceMedia.class);
	        mI.setAction("com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG");
	        context.startService(mI);
			}
		}
	}
}
