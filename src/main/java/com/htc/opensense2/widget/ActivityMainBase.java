/*
 * Base activity that creates a SunnyContainerView and forwards lifecycle, menu, back-key,
 * activity-result, configuration, instance-state and handler messages to it, while subclasses
 * supply the layout host and scenes through hooks such as getLayoutHost and onCreateScene.
 * Optional storage broadcast receivers feed onBroadcastReceiveDispatcher. It tracks media connect
 * state and holds back intents that arrive while the container is absent or its lifecycle value is
 * 4 or more, then replays the last one in onResume. Fragment dialog requests go to the container
 * first, and the progress dialog id is also handled here with a single non-cancelable loading
 * dialog. Most remaining interface methods are defaults returning false, null or empty strings for
 * subclasses to override.
 */
package com.htc.opensense2.widget;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MemoryHelper;
import com.htc.album.modules.util.GalleryFrameLayout;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.sunny2.frameworks.base.interfaces.IBroadcastReceiverHost;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.IScreenDisplay;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnySceneFactory;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

abstract public class ActivityMainBase extends ActivityConfigurationBase 
		implements IBroadcastReceiverHost, 
				   IDataSourceSwitchHost, 
				   IFragmentDialog, IMPaneControl, 
				   IMessengerHost,
				   IScreenDisplay, 
				   ISunnySceneFactory
{
	private final String LOG_TAG = ActivityMainBase.class.getSimpleName();
	
	/**
	 * Wraps the platform action bar; created once by initActionBar and stays null when the window
	 * has no action bar.
	 */
	private ISunnyActionBar		 mActionBar = null;
	/**
	 * Receives almost every forwarded callback; it stays null when checkCallerIntent rejected the
	 * intent, which is why the forwarding methods test it first.
	 */
	protected SunnyContainerView mContentView = null;
	
	// Broadcast receiver
	private class sceneBroadCastReceiver extends BroadcastReceiver
	{
		/**
		 * Both registered receivers are instances of this class, so media and scan broadcasts take
		 * the same dispatch path.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onBroadcastReceiveDispatcher(context, intent);
		}
	}
	
	private BroadcastReceiver    mBroadcastReceiver    = null;
	private BroadcastReceiver    mMMPBroadcastReceiver = null;
	/**
	 * Starts at -1 so that the very first connect broadcast always reaches
	 * onBroadcastMediaConnected.
	 */
	private int                  mMediaState = -1;
	/**
	 * Holds only the most recent held-back intent; a later held-back broadcast overwrites an
	 * earlier one.
	 */
	private Intent			     mLastBroadcastIntent  = null;
	
	/**
	 * Subclasses return true to have onCreate register and onDestroy unregister the storage
	 * receivers.
	 */
	public boolean enableBroadcastReceiver() {
		return false;
	}

	public boolean onBroadcastMediaConnected(Context context, Intent intent) {
		return false;
	}
	
	public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
		return false;
	}	
	
	@Override
	public boolean onBroadcastReceiveDispatcher(Context context, Intent intent) {
		boolean bResult=false;
		
		// The container always sees the intent before the media callbacks below run.
		if(null != mContentView && mContentView.activityLifeCycle() < 4) {
			mContentView.onBroadcastReceiveDispatcher(context, intent);
		
			intent.getAction();
			// media state: 1 = disconnected, 0 = connected
			if(DeviceStorageManager.isStorageDisconnected(intent)) {
				// Every disconnect broadcast invokes the callback, including repeated ones.
				mMediaState = 1;
				
				onBroadcastMediaDisconnected(context, intent);
			}
			else if(DeviceStorageManager.isStorageConnected(intent)) {
				// Duplicate connects are filtered: from state -1 or 1 the callback runs and the
				// state becomes 0, and a second connect while at 0 does nothing until a disconnect
				// sets 1 again.
				if(0 != mMediaState) {
					mMediaState = 0;
					
					onBroadcastMediaConnected(context, intent);
				}
			}					
		} else
			mLastBroadcastIntent = intent; // replayed in onResume
			
		return bResult;
	}	
	
	@Override
	public void registerBroadcastReceiver()	{
		// The null check makes repeated calls a no-op, so neither receiver is registered twice.
		if( null == mBroadcastReceiver ) {
			mBroadcastReceiver = new sceneBroadCastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			DeviceStorageManager.addToMonitorMediaConnect(intentFilter);
			DeviceStorageManager.addToMonitorMediaDisconnect(intentFilter);
	        // An IntentFilter with no data scheme matches only intents without data, so the file
	        // scheme is needed for storage intents that carry a file URI.
	        intentFilter.addDataScheme("file");
			
			mMMPBroadcastReceiver = new sceneBroadCastReceiver();
			IntentFilter mmpIF = new IntentFilter();
			DeviceStorageManager.addToMonitorMediaScan(mmpIF);
			mmpIF.addDataScheme("file");
			
			this.registerReceiver(mBroadcastReceiver, intentFilter);
			// This receiver accepts only broadcasts from senders holding the given permission; the
			// null scheduler makes onReceive run on the main thread.
			this.registerReceiver(mMMPBroadcastReceiver, mmpIF,"com.htc.sense.permission.album.GENERAL",null);
		}
	}	
	
	@Override
	public void unregisterBroadcastReceiver() {
		// Each field is nulled after unregistering, so a second call, or a call without prior
		// registration, skips unregisterReceiver.
		if (null != mMMPBroadcastReceiver)
			this.unregisterReceiver(mMMPBroadcastReceiver);
		mMMPBroadcastReceiver = null;
		
		if( null != mBroadcastReceiver ) {
			this.unregisterReceiver(mBroadcastReceiver);
		}
		
		mBroadcastReceiver = null;
	}	
	
	@Override
	public void enableDataSourceUpdating(boolean bEnable) {
	}
	
	@Override
	public void fullscreenMode(boolean bEnable) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		// Window features must be requested before content is added, so this comes ahead of
		// setContentView.
		if(onEnableActionBarOverlay()) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		
		super.onCreate(savedInstanceState);
		
		ViewGroup viewParent = new GalleryFrameLayout(this, false, false);
		viewParent.setId(R.id.mainview_root);
		setContentView(viewParent);
		
		// A rejected caller intent finishes the activity and leaves mContentView null, so the
		// action bar, scene and receivers are never set up.
		if(!checkCallerIntent(this.getIntent())) {
			finish();
		}
		else {				
			initActionBar();
			
			mContentView = new SunnyContainerView(this);
			mContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			mContentView.setup3DEnvironment(enable3DScene(), CustFeatureItem.isCMCCRCSEnabled(this));
			mContentView.setContentHost(getLayoutHost());
			mContentView.setActivityReference(this);
			mContentView.setSceneFactory(this);
			mContentView.setHandler(getHandler());

			// Scene creation waits for essential permissions; when they are missing,
			// onEssentialPermissionGranted calls onCreateScene later.
			if(isAllEssentialPermissionGranted()) {
				onCreateScene();
			} else {
				requestEssentialPermission();
			}
			
			// onDestroy checks the same method before unregistering, so its result must stay the
			// same for the activity's whole life.
			if(enableBroadcastReceiver())
				registerBroadcastReceiver();
		}
	}	
	
	@Override
	protected void onEssentialPermissionGranted() {
		onCreateScene();
	}
	
	abstract protected ViewGroup getLayoutHost();
	
	/**
	 * The default accepts every intent; returning false makes onCreate finish the activity.
	 */
	protected boolean checkCallerIntent(Intent caller) {
		return true;
	}
	
	@Override
	public boolean onCreateScene(Intent newIntent) {
		return false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(null != mContentView)
			mContentView.onStart();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(null != mContentView)
			mContentView.onResume();
		
		// Replays the broadcast held back by onBroadcastReceiveDispatcher, after the container has
		// already resumed.
		if(null != mLastBroadcastIntent)
			onBroadcastReceiveDispatcher(getApplicationContext(), mLastBroadcastIntent);
		mLastBroadcastIntent = null;
	}
	
	@Override
	protected void onPause() {
		// Pause and stop notify the container before the framework call, the reverse of the order
		// used for start and resume.
		if(null != mContentView)
			mContentView.onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onStop()	{
		if(null != mContentView)
			mContentView.onStop();	
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(enableBroadcastReceiver())
			unregisterBroadcastReceiver();
		
		if(null != mContentView) {
			mContentView.onDestroy();
		}
		
		mLastBroadcastIntent = null;
		super.onDestroy();
	}	
	
	@Override
	public boolean onBackPressedOverride() {
		boolean bResult = false;
		
		if(null != mContentView)
			bResult = mContentView.onBackPressed();
		
		return bResult;
	}	
	
	@Override
	public void onBackPressed() {
		// The container may consume the back key; the default Activity behavior runs only when it
		// returns false.
		if(!onBackPressedOverride())
			super.onBackPressed();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(null != mContentView)
			mContentView.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(null != mContentView)
			return mContentView.onContextItemSelected(item);
		else
			return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(null != mContentView)
			return mContentView.onPrepareOptionsMenu(menu);
		else
			return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(null != mContentView)
			return mContentView.onOptionsItemSelected(item);
		else
			return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
		if(null != mContentView)
			mContentView.onNotifyConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the container; without one they are logged and dropped.
		if(null != mContentView)
			mContentView.onActivityResult(requestCode, resultCode, data);
		else
			Log.d2(LOG_TAG, "[ActivityMainBase][onActivityResult] mContentView is null. requestCode = ", requestCode, ", resultCode = ", resultCode);
	}	

	protected boolean enableProgressInterrupt() {
		return false;
	}
	
	// handler
	private Handler mHandler = new Handler() {
		// Created with the no-argument constructor, so it uses the Looper of the thread that
		// constructs the activity; every message is routed through onMessage to the container.
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}	
	};
	
	public Handler getHandler() {
		return mHandler;
	}
	
	@Override
	public boolean onMessage(Message message) {
		boolean bResult = false;

		if(null != mContentView)
			bResult = mContentView.onMessage(message);
		else
			Log.d2(LOG_TAG, "[ActivityMainBase][onMessage] mContentView is null.");
		
		return bResult;
	}
	
	@Override
	public void onPostMessage(int nMessageID, Object objParam, int delayMillis) {
		// objParam becomes the message's obj and the delay is in milliseconds.
		if(null != mHandler)
			mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, objParam), delayMillis);
	}
	
	@Override
	public ISceneDisplayControl getSceneDisplayControl() {
		return null;
	}
	
	@Override
	public boolean enableErrorScene() {
		return false;
	}
	
	@Override
	public boolean isInErrorScene() {
		return false;
	}
	
	@Override
	public void onUpdateErrorScene() {
	}
	
	@Override
	public boolean enable3DScene() {
		return false;
	}
	
	@Override
	public ISunnyActionBar actionBar() {
		return mActionBar;
	} 
	
	@Override
	public boolean onEnableActionBarOverlay() {
		return false;
	}
	
	@Override
	public ISunnyActionBar initActionBar()	{
		// Cached after the first non-null result; if getActionBar returned null, a later call
		// tries again.
		if(null != mActionBar)
			return mActionBar;
		
		ActionBar actionBar = getActionBar();
		
		if(null != actionBar) 
			mActionBar = new SunnyActionBar(this, actionBar);
		
		return mActionBar;
	}
	
	@Override
	public String onUpdateActionBarTitle() {
		return "";
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		return "";
	}
	
	@Override
	public boolean onEnableActionBarBackButton() {
		return false;
	}
	
	@Override
	public void onActionBarBackPressed() {
	}
	
	@Override
	public boolean onEnableActionBarAppButton() {
		return false;
	}
	
	@Override
	public boolean onEnableActionBarSearch() {
		return false;
	}
	
	@Override
	public boolean onEnableActionBarUpdate()
	{
		// Unlike the other action-bar hooks, updates are enabled by default.
		return true;
	}
	
	@Override
	public boolean onActionBackPressedOverride() {
		return false;
	}
	
	@Override
	public void onInitDropdownList(ListPopupWindow listPopupWindow) {
	}
	
	@Override
	public void onInitSearch(ActionBarSearch actionBarSearch) {
	}
	
	@Override
	public boolean showFragmentDialog(int nDialogID, Bundle params) {
		boolean bResult = false;
		
		// The container handles the request first; for 10020 the result is forced to true whatever
		// the container returned.
		if(null != mContentView)
			bResult = mContentView.onCreateFragmentDialog(nDialogID, params);
		
		switch(nDialogID)
		{
		case 10020: // progress loading dialog
			showProgressDialog(params);
			bResult = true;
			break;
		}
		
		return bResult;
	}
	
	@Override
	public boolean dismissFragmentDialog(int nDialogID) {
		boolean bResult = false;
		
		// Both listed ids close the one shared progress dialog; hiding when none is shown does
		// nothing.
		if(null != mContentView)
			bResult = mContentView.onDismissFragmentDialog(nDialogID);
		
		switch(nDialogID)
		{
		case 10020:
		case 10024:
			hideProgressDialog();
			bResult = true;
			break;
		}
		
		return bResult;
	}
	
	private boolean onProgressBackPressed() {
		boolean bResult = false;
		
		// With interrupts enabled, back is blocked only by a scene-change lock, otherwise by a
		// busy display control. Example: with interrupts off and the display busy, the method
		// returns true and the container is not told; with the display idle, it returns false and
		// the container's onBackPressed runs.
		if(enableProgressInterrupt()) {
			if(null != mContentView && mContentView.isSceneChangeLocked())
				bResult = true;
		}
		else {
			if(null != mContentView && mContentView.isDisplayControlBusy())
				bResult = true;
		}
		
		if(null != mContentView && !bResult)
			mContentView.onBackPressed();
		
		return bResult;
	}
	
	// progress dialog
	public class progressDialogListener implements HtcDialogManager.IDialogListener2
	{
		@Override
		public void onCancel() {
		}
		
		@Override
		public void onDismiss() {
			// Clearing the field lets the next showProgressDialog create a fresh dialog.
			mDialogProgressLoading = null;
		}
		
		@Override
		public boolean onBackPressed() {
			boolean bResult = onProgressBackPressed();
			return bResult;
		}
	}
	
	private HtcDialogManager.DLG_PROGRESS_LOAD mDialogProgressLoading = null;
	
	private void showProgressDialog(Bundle params)	{
		String szLoadingText = null;		
		if(null != params) {
			szLoadingText = params.getString("loading_text");
		}
		
		// A missing bundle, a missing key or an empty string all fall back to the default wait
		// message.
		if(null == szLoadingText || 0 == szLoadingText.length()) {
			szLoadingText = getString(R.string.gallery_wait_msg);
		}
		
		// Only one progress dialog exists at a time; while one is showing, the text of a new
		// request is ignored.
		if(null == mDialogProgressLoading) {
			mDialogProgressLoading = new HtcDialogManager.DLG_PROGRESS_LOAD(new progressDialogListener(), szLoadingText);
			mDialogProgressLoading.setCancelable(false);
			mDialogProgressLoading.setText(szLoadingText);
			mDialogProgressLoading.show(getFragmentManager(), "");
		}
	}
	
	private void hideProgressDialog() {
		if(null != mDialogProgressLoading) {
			try {
				// Any exception from dismiss is swallowed; the field is cleared by the listener's
				// onDismiss, not here.
				mDialogProgressLoading.dismiss();
			}
			catch(Exception e) {}
		}
	}
	
	protected int getTrimMemoryLevel() {
		// Passed unchanged to MemoryHelper.doTrimMemory together with the system level; subclasses
		// override it to supply their own value.
		return -1;
	}
	
	@Override
	public void onTrimMemory(int level) {
		MemoryHelper.doTrimMemory(this, level, getTrimMemoryLevel());
		super.onTrimMemory(level);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(null != mContentView)
			mContentView.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)	{
		// The container writes into outState before the framework saves the rest; on restore it
		// reads after super has run.
		if(null != mContentView)
			mContentView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
}
