/*
 * Runs media-provider sync requests one at a time on a low-priority background thread with its own
 * Looper. onStartCommand turns the request Bundle into a Message, and processMessageLocked stores
 * its group in what: 1 scan started, 6 scan finished, 2 launch or file change, 3 single ID, 4
 * images, 5 videos. It also aborts the running scanner when the new group covers it.
 * ServiceHandler then runs MMPScanner.syncMP2MMP, unless a covering request is already queued, and
 * broadcasts start or finish with the file path. A battery receiver tracks the charging state
 * passed to syncMP2MMP, and a static StateMap shared with MMPReceiver records scanner progress.
 */
package com.htc.mediamanager.providers.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.htc.mediamanager.LOG;

public class MMPScanService extends Service implements Runnable {
	/**
	 * Guards MediaProviderState, which is shared by every instance and by MMPReceiver through the
	 * static accessors.
	 */
	static Object synchronizedMediaProviderStateObject = new Object();

	/**
	 * Pairs the scanner being run with the group of the message that started it, so a later
	 * request can decide whether to abort it.
	 */
	private class ScannerTask {
		private MMPScanner mScanner;
		private int mScanGroup;

		public ScannerTask(int iGroup, MMPScanner c) {
			mScanner = c;
			mScanGroup = iGroup;
		}

		/* Aborts the running scan if the new action's group is covered by it */
		public boolean abortIfNeed(Message newScanAction) {
			boolean bIsAbort;
			// what is the group set by processMessageLocked; arg1 is the startId and is used here
			// only in the log.
			int iLatestGroup = newScanAction.what;

			if (isRangeCovered(mScanGroup, iLatestGroup) == true) {
				this.mScanner.abort();
				LOG.D("MMP_DEBUG", "[abortIfNeed][" + newScanAction.arg1 + "] Group: " + this.mScanGroup + ", Latest:" + iLatestGroup + " Abort");
				bIsAbort = true;
			} else {
				LOG.D("MMP_DEBUG", "[abortIfNeed][" + newScanAction.arg1 + "] Group: " + this.mScanGroup + ", Latest:" + iLatestGroup + " Keep scan");
				bIsAbort = false;
			}

			return bIsAbort;
		}

	}

	public enum StateMap {
		STATE_NONE, STATE_SCAN, STATE_FINISH
	}

	/**
	 * Starts as STATE_NONE; MMPReceiver sets SCAN or FINISH from scanner broadcasts and power
	 * disconnects.
	 */
	static StateMap MediaProviderState = StateMap.STATE_NONE;

	public static void setMediaProviderState(StateMap state) {
		synchronized (synchronizedMediaProviderStateObject) {
			MediaProviderState = state;
		}
	}

	public static StateMap getMediaProviderState() {
		synchronized (synchronizedMediaProviderStateObject) {
			return MediaProviderState;
		}
	}

	private Context mContext;
	/**
	 * Held while onStartCommand classifies and queues a request and while the worker runs
	 * hasDuplicatedScan, so these steps do not interleave.
	 */
	private Object Action_Lock = new Object();	
	/**
	 * True while the battery is charging or full; passed to syncMP2MMP for groups 2 to 5.
	 */
	private boolean mbBalleryAllowForFullCompare = false;

	/**
	 * Both are set by run on the worker thread; volatile lets the polling loops in onStartCommand
	 * and onDestroy see them once published.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private ScannerTask mCurrentScanner;

	/**
	 * Tells whether a new request of group iMesssage makes the running scan of group iCurrentGroup
	 * redundant. A new group 2 covers 2, 4 and 5; 4 and 5 cover only themselves; 6 covers 6;
	 * nothing covers 3. For example, current 4 with new 2 gives true. Group 1 and other values
	 * reach the default and return false.
	 */
	private static boolean isRangeCovered(int iCurrentGroup, int iMesssage) {
		boolean bRet = false;

		switch (iCurrentGroup) {
			case 2:
				if (iMesssage == 2) {
					bRet = true;
				}
				break;

			case 3:
				bRet = false;
				break;

			case 4:
				if ((iMesssage == 2) || (iMesssage == 4)) {
					bRet = true;
				}
				break;

			case 5:
				if ((iMesssage == 2) || (iMesssage == 5)) {
					bRet = true;
				}
				break;

			case 6:
				if (iMesssage == 6) {
					bRet = true;
				}
				break;

			default:
				LOG.E("MMPScanService", "[isRangeCovered]Should not go here");
				break;
		}
		return bRet;
	}

	/**
	 * Checks the handler queue for a pending message whose group covers this one, using the same
	 * table as isRangeCovered. A 4 is duplicated by a queued 2 or 4, a 5 by a 2 or 5, and 2 and 6
	 * only by themselves. A 3 is never duplicated, so each single-ID sync runs. When true, the
	 * caller skips this run and leaves the work to the queued message.
	 */
	private boolean hasDuplicatedScan(Message newScanAction, Handler h) {
		boolean bRet = false;

		// -1 means processMessageLocked assigned no group, which happens for an action it does not
		// list.
		if (newScanAction.what == -1) {
			LOG.W("MMPScanService", "[LastScan]SHOULD NOT HERE");
			return bRet;
		}

		switch (newScanAction.what) {
			case 2:
				if (h.hasMessages(2)) {
					bRet = true;
				}
				break;

			case 3:
				bRet = false;
				break;

			case 4:
				if (h.hasMessages(2)) {
					bRet = true;
				} else {
					if (h.hasMessages(4)) {
						bRet = true;
					}
				}
				break;

			case 5:
				if (h.hasMessages(2)) {
					bRet = true;
				} else {
					if (h.hasMessages(5)) {
						bRet = true;
					}
				}
				break;

			case 6:
				if (h.hasMessages(6)) {
					bRet = true;
				}
				break;
			default:
				LOG.E("MMPScanService", "[hasDuplicatedScan]Should not go here");
		}

		LOG.D("MMP_DEBUG", "[hasDuplicatedScan][" + newScanAction.arg1 + "] Group: " + newScanAction.what
				+ " - duplicated? : " + bRet);

		return bRet;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// The worker thread builds the Looper and handler asynchronously, so mServiceHandler may
		// still be null when onStartCommand first runs.
		Thread currentThread = new Thread(null, this, "MMPScanService");
		currentThread.start();
		this.mContext = this;

		// registerReceiver returns the current sticky battery broadcast, so the charging flag is
		// set before any request is handled.
		Intent batteryStatus = registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		LOG.D("MMPScanService", "[onCreate] Register battery receiver");
		updateBatteryStatus(batteryStatus);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Waits in 100 ms slices until run has published the handler.
		while (mServiceHandler == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		int iRet = START_STICKY;

		LOG.D("MMPScanService", "[onStartCommand][" + startId + "]");

		// A null intent gives START_NOT_STICKY; otherwise START_STICKY is returned even when the
		// request is rejected.
		if (intent == null) {
			LOG.E("MMPScanService", "Intent is null in onStartCommand: " + new NullPointerException());
			iRet = START_NOT_STICKY;
			return iRet;
		}

		Message msg = mServiceHandler.obtainMessage();
		// -1 is a placeholder that processMessageLocked replaces with the group. arg1 keeps
		// startId for stopSelf(int) after handling, so the service stops only once the latest
		// start has been handled.
		msg.what = -1;
		msg.arg1 = startId;
		msg.obj = intent.getExtras();

		// Classifying, aborting and queueing all happen under Action_Lock, so the worker's
		// duplicate check sees either none of them or all of them.
		synchronized (Action_Lock) {
			if (processMessageLocked(msg) == true) {
				mServiceHandler.sendMessage(msg);
			}
		}

		return iRet;
	}

	/**
	 * This function will translate the Bundle into Message.
	 * (Also Decide whether this action should be put in service queue)
	 */
	private boolean processMessageLocked(Message message) {
		// Must be called with Action_Lock held. Returns false, and nothing is queued, when the
		// action is null or when an MMPChange has neither a positive sync ID nor a known category.
		// Actions not listed keep what at -1 and are still accepted.
		Bundle bundle = (Bundle) message.obj;
		String action = bundle.getString("action");
		boolean bProcess = true;

		if (action == null) {
			LOG.E("MMPScanService", "[processMessageLocked] Command with no action?");
			bProcess = false;
		} else {
			// Parse action
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				// Group 1 : Scan start notification
				message.what = 1;
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				// Group 6 : Normal scan
				message.what = 6;
			} else if (action.equals("com.htc.mediamanager.MMPLaunch")) {
				// Group 2 : MMP first launch sync
				message.what = 2;
			} else if (action.equals("com.htc.mediamanager.MMPChange")) {
				// MMP db change
				Long iVersion = bundle.getLong("MP_Sync_ID");
				// Bundle.getLong returns 0 for a missing key, so a request without an ID falls
				// through to the category check.
				if (iVersion != null && iVersion > 0) {
					// Group 3 : Sync of a single ID
					message.what = 3;
				} else {
					String cat = bundle.getString("MP_Sync_Category");
					if (cat != null) {
						if (cat.equals("files")) {
							// Group 2 : MMP file change
							message.what = 2;
						} else if (cat.equals("images")) {
							// Group 4 : MMP image change
							message.what = 4;
						} else if (cat.equals("videos")) {
							// Group 5 : MMP video change
							message.what = 5;
						} else {
							bProcess = false;
							LOG.E("MMPScanService", "[processMessageLocked] Unkown category: " + cat);
						}
					} else {
						bProcess = false;
						LOG.E("MMPScanService", "[processMessageLocked] Should not go here");
					}
				}
			}

			// The abort result is not used: the new message is queued whether or not the running
			// scan stops.
			if (bProcess) {
				if (this.mCurrentScanner != null) {
					this.mCurrentScanner.abortIfNeed(message);
				}
			} else {
				LOG.E("MMPScanService", "[processMessageLocked] Requirement Invalid!");
			}

			LOG.D("MMPScanService", "[processMessageLocked] " + message.what);
		}
		return bProcess;
	}

	@Override
	public void onDestroy() {
		// Waits like onStartCommand does, since quit needs the looper that run creates.
		while (mServiceLooper == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {}
			}
		}

		// Quitting lets Looper.loop in run return, which ends the worker thread.
		mServiceLooper.quit();

		try {
			// A failed unregister is logged and does not stop onDestroy; clearing the field
			// prevents a second attempt.
			if (mBatteryReceiver != null) {
				unregisterReceiver(mBatteryReceiver);
				mBatteryReceiver = null;
				LOG.D("MMPScanService", "[onDestroy] Unregister battery receiver");
			}
		} catch (Exception e) {
			LOG.D("MMPScanService", "[onDestroy] Fail to unregister battery receiver");
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// The Looper must exist before the handler is created, because the no-argument Handler
		// constructor binds to the calling thread's Looper.
		Looper.prepare();

		mServiceLooper = Looper.myLooper();
		mServiceHandler = new ServiceHandler();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
				+ android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
		// Processes messages until onDestroy quits the looper; the log below runs only after that.
		Looper.loop();

		LOG.D("MMPScanService", "Start Handler");
	}

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.D("MMPScanService", "[BatteryReceiver] onReceive");
			updateBatteryStatus(intent);
		}
	};

	/**
	 * Charging or full sets the flag; discharging, not charging and unknown clear it. Any other
	 * status, including 0 for a missing extra, logs a warning and keeps the previous value.
	 */
	private void updateBatteryStatus(Intent intent) {
		if (intent == null) {
			LOG.I("MMPScanService", "[updateBatteryStatus] Intent is null");
			return;
		}

		String strAction = intent.getAction();
		if (strAction != null) {
			if (strAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				LOG.D("MMPScanService", "[updateBatteryStatus] Status change: " + status);

				switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING: // 0x00000002
					case BatteryManager.BATTERY_STATUS_FULL: // 0x00000005
						this.mbBalleryAllowForFullCompare = true;
						break;

					case BatteryManager.BATTERY_STATUS_DISCHARGING: // 0x00000003
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING: // 0x00000004
					case BatteryManager.BATTERY_STATUS_UNKNOWN: // 0x00000001
						this.mbBalleryAllowForFullCompare = false;
						break;

					default:
						LOG.W("MMPScanService", "[updateBatteryStatus] Should not go here");
						break;
				}

				LOG.D("MMPScanService", "[updateBatteryStatus] Battery status OK: " + this.mbBalleryAllowForFullCompare);
			}
		}
	}

	/**
	 * Runs on the single worker thread, so requests are handled one at a time and each ends with
	 * stopSelf(msg.arg1).
	 */
	private final class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Exception error = null;
			Bundle bundle = (Bundle) msg.obj;
			String filePath = bundle.getString("path");
			String action = bundle.getString("action");
			// A null path stays null instead of becoming the prefix alone.
			if (filePath != null) {
				filePath = "file://" + filePath;
			}

			try {
				if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					// Sleeps 500 ms, then broadcasts MMP_SCAN_STARTED only to receivers holding
					// the media manager permission.
					SystemClock.sleep(500);
					LOG.D("MMPScanService", "Scan start: " + filePath);
					Intent intent = new Intent("com.htc.intent.action.MMP_SCAN_STARTED");
					intent.putExtra("filePath", filePath);
					MMPScanService.this.sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					// Group 6 waits one second before building a scanner.
					SystemClock.sleep(1000);
					LOG.D("MMPScanService", "Scan finish: " + filePath);
					MMPScanner scan = new MMPScanner(mContext);
					// Recorded before the duplicate check, so a request that arrives during
					// syncMP2MMP can abort this scanner through abortIfNeed.
					mCurrentScanner = new ScannerTask(msg.what, scan);
					boolean bIsFinished = false;
					try {
						boolean bHasDuplicatedScan;
						synchronized (Action_Lock) {
							bHasDuplicatedScan = hasDuplicatedScan(msg, this);
						}
						if (bHasDuplicatedScan == false) {
							// This path always passes true for the flag, whatever the battery
							// state.
							bIsFinished = scan.syncMP2MMP(msg.what, bundle, true);
						} else {
							LOG.D("MMPScanService", "Scan in queue, skip");
						}
					} catch (RemoteException e) {}
					LOG.D("MMPScanService", "MMP scan finished case1: " + bIsFinished);
					if (bIsFinished) {
						Intent intent = new Intent("com.htc.intent.action.MMP_SCAN_FINISHED");
						intent.putExtra("filePath", filePath);
						MMPScanService.this.sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
					}
				} else if (action.equals("com.htc.mediamanager.MMPLaunch") || action.equals("com.htc.mediamanager.MMPChange")) {
					MMPScanner scan = new MMPScanner(mContext);
					mCurrentScanner = new ScannerTask(msg.what, scan);
					boolean bIsFinished = false;
					try {
						boolean bHasDuplicatedScan;
						synchronized (Action_Lock) {
							bHasDuplicatedScan = hasDuplicatedScan(msg, this);
						}
						if (bHasDuplicatedScan == false) {
							// Groups 2 to 5 pass the battery flag, which is true only while the
							// battery is charging or full.
							bIsFinished = scan.syncMP2MMP(msg.what, bundle, mbBalleryAllowForFullCompare);
						} else {
							LOG.D("MMPScanService", "Scan in queue, skip");
						}
					} catch (RemoteException e) {}
					if (bIsFinished) {
						Intent intent = new Intent("com.htc.intent.action.MMP_SCAN_FINISHED");
						intent.putExtra("filePath", filePath);
						MMPScanService.this.sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
					}
				}
			} catch (Exception e) {
				error = e;
			}
			if (error != null) {
				error.printStackTrace();
			}
			MMPScanService.this.stopSelf(msg.arg1);
		}
	}
}
