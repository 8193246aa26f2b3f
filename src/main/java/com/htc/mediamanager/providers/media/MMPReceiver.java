/*
 * Receives media-scanner start and finish broadcasts and power disconnects, stores the matching
 * StateMap value in MMPScanService's shared static state, and forwards the action and the data
 * URI's path in a Bundle to MMPScanService through startService. A power disconnect counts only
 * when isPluggedUSB accepts it, and is then passed on as a scanner-finished action with the
 * external storage directory as the path.
 */
package com.htc.mediamanager.providers.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.MMPScanService.StateMap;
import com.htc.mediamanager.utils.PermissionUtils;

public class MMPReceiver extends BroadcastReceiver {
	/**
	 * Null means the action carries no state, so the stored state is kept; an equal value skips
	 * the synchronized write.
	 */
	private void setMediaProviderState(StateMap state) {
		if (state != null && MMPScanService.getMediaProviderState() != state) {
			MMPScanService.setMediaProviderState(state);
		}
	}

	/**
	 * A missing EXTRA_PLUGGED reads as 0 and counts as USB; AC, wireless and any unlisted value
	 * give false. For example, 4 returns false and onReceive drops the disconnect.
	 */
	private boolean isPluggedUSB(Intent intent) {
		boolean ret = false;

		if (intent != null) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			switch (plugged) {
				case 0:
				case BatteryManager.BATTERY_PLUGGED_USB: // 0x00000002
					ret = true;
					break;
				case BatteryManager.BATTERY_PLUGGED_AC: // 0x00000001
				case BatteryManager.BATTERY_PLUGGED_WIRELESS: // 0x00000004
					ret = false;
					break;
				default:
					break;
			}
		}
		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			LOG.W("MMPReceiver", "Intent is null !");
			return;
		}

		String strAction = intent.getAction();
		if (strAction == null) {
			LOG.W("MMPReceiver", "Intent action is null !");
			return;
		}

		// A true result ends handling before any state change or service start.
		if (PermissionUtils.showNotification(context, null)) {
			return ;
		}

		String strPath = null;

		Uri data = intent.getData();
		if (data != null) {
			strPath = data.getPath();
		}

		StateMap state = null;
		if (strAction.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			state = StateMap.STATE_SCAN;
		} else if (strAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			state = StateMap.STATE_FINISH;
		} else if (strAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			if (!isPluggedUSB(intent)) {
				return;
			}
			state = StateMap.STATE_FINISH;
		}

		setMediaProviderState(state);

		// Rewriting the action makes the service treat the disconnect as group 6, a normal scan
		// over the whole external storage path.
		if (strAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			LOG.D("MMPReceiver", "simulate ACTION_POWER_DISCONNECTED as ACTION_MEDIA_SCANNER_FINISHED");
			strAction = Intent.ACTION_MEDIA_SCANNER_FINISHED;
			strPath = Environment.getExternalStorageDirectory().getPath();
		}

		LOG.D("MMPReceiver", "action: " + strAction + " path: " + strPath);
		Bundle bundle = new Bundle();
		bundle.putString("action", strAction);
		bundle.putString("path", strPath);

		Intent it = new Intent(context, MMPScanService.class);
		it.putExtras(bundle);
		context.startService(it);
	}
}
