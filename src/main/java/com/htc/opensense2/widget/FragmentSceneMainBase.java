/*
 * Hosts a SunnyContainerView as a fragment's root view and relays the fragment's lifecycle, menu,
 * activity-result, message and broadcast callbacks to it, doing nothing or falling back when the
 * container has not been built yet. Broadcasts that arrive while the container reports a lifecycle
 * value of 4 or more are held and replayed in onResume. Action bar queries are answered by the
 * container's foreground scene when it implements IActionBarConfig. Dialog requests go to the
 * container first, then fall back to built-in progress, connection-error and no-connection
 * dialogs. Receiver registration and removal both go through getActivity, so neither does anything
 * while the fragment is detached.
 */
package com.htc.opensense2.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumMain.TVBaseFragment;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarDropList;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarSearch;
import com.htc.sunny2.frameworks.base.interfaces.IBroadcastReceiverHost;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.IExtBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.IScreenDisplay;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ISunnySceneFactory;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.scene.GalleryBaseScene;

public abstract class FragmentSceneMainBase extends TVBaseFragment implements ISunnySceneFactory, IScreenDisplay,
		IActionBarControl, IBroadcastReceiverHost, IDataSourceSwitchHost, ILocalBroadcastHandler, IMessengerHost,
		IFragmentDialog, IExtBroadcastReceiver, IMPaneControl
{
	private final String LOG_TAG = FragmentSceneMainBase.class.getSimpleName();

	/**
	 * Assigned in createContainerView and null before the view exists; every forwarding method
	 * checks it, so early callbacks are dropped, return defaults, or use the fallback in
	 * onActivityResult.
	 */
	protected SunnyContainerView mContentView = null;
	
	private int	 mMediaState = -1;

	/**
	 * Both error dialog fields are static, so one dialog reference is shared by all instances of
	 * this class and its subclasses; each show method creates a dialog only while its field is
	 * null, and the matching listener's onDismiss clears it.
	 */
	private static HtcDialogManager.DLG_NO_CONNECTION mDlgErrorNoConnection = null;
	private static HtcDialogManager.DLG_CONNECTION_ERROR mDlgErrorConnection = null;
	/**
	 * Non-null from showProgressDialog until the listener's onDismiss; hideProgressDialog does not
	 * clear it, so a new progress dialog cannot be shown until that dismissal callback has run.
	 */
	private HtcDialogManager.DLG_PROGRESS_LOAD mDialogProgressLoading = null;
	
	/**
	 * Holds only the latest skipped broadcast, because each deferred intent overwrites the
	 * previous one; it is replayed and cleared in onResume and cleared in onDestroy.
	 */
	private Intent mLastBroadcastIntent = null;
	
	/**
	 * Null means not registered; registerBroadcastReceiver uses this to avoid registering twice.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
	 * it routes every message, including those queued by onPostMessage, to onMessage.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			FragmentSceneMainBase.this.onMessage(msg);
		}
	};

	/**
	 * A single listener instance is shared by every progress dialog this fragment shows.
	 */
	private progressDialogListener mProgressDialogListener = new progressDialogListener();

	/**
	 * One receiver type serves all three registrations below, so screenshot, media and scan
	 * broadcasts all reach the same dispatcher.
	 */
	private class sceneBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onBroadcastReceiveDispatcher(context, intent);
		}
	}
	
	@Override
	public void registerBroadcastReceiver()
	{
		if (mBroadcastReceiver == null)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				mBroadcastReceiver = new sceneBroadCastReceiver();
				IntentFilter intentFilterScreanshot = new IntentFilter();
				// The first registration accepts the screenshot-saved actions added by HelperUtil,
				// and only from senders that hold the given permission.
				HelperUtil.addToMonitorScreenshotSaved(intentFilterScreanshot);
				activity.registerReceiver(mBroadcastReceiver, intentFilterScreanshot,
						"com.htc.permission.APP_PLATFORM", null);

				IntentFilter intentFilter = new IntentFilter();
				DeviceStorageManager.addToMonitorMediaConnect(intentFilter);
				DeviceStorageManager.addToMonitorMediaDisconnect(intentFilter);
				DeviceStorageManager.addToMonitorMediaScan(intentFilter);
				// With a data scheme declared, this filter matches only intents whose data URI
				// uses file:, which is why the scan actions are also registered once more below
				// without a scheme.
				intentFilter.addDataScheme("file");
				activity.registerReceiver(mBroadcastReceiver, intentFilter);
				// the media manager sends its scan broadcasts without data (path in extra "filePath"): a filter without scheme
				IntentFilter scanFilter = new IntentFilter();
				DeviceStorageManager.addToMonitorMediaScan(scanFilter);
				// RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver, limited to
				// senders holding the given permission.
				activity.registerReceiver(mBroadcastReceiver, scanFilter, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM", null,
						Context.RECEIVER_EXPORTED);
			}
		}
	}

	@Override
	public void unregisterBroadcastReceiver()
	{
		// When the activity is null the field stays set, so a later call can still unregister it.
		if (mBroadcastReceiver != null)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				// One unregisterReceiver call removes every filter registered for this receiver
				// object, covering all three registrations.
				activity.unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			}
		}
	}

	@Override
	public boolean onBroadcastReceiveDispatcher(Context context, Intent intent)
	{
		boolean bResult = false;
		// A container that does not implement IBroadcastReceiverHost gets nothing: the intent is
		// neither dispatched nor stored, and false is returned.
		if (mContentView instanceof IBroadcastReceiverHost)
		{
			// A lifecycle value below 4 dispatches at once; for example 3 hands the intent to the
			// container, while 4 or more stores it and returns false.
			if (mContentView != null && 4 > mContentView.activityLifeCycle())
			{
				bResult = mContentView.onBroadcastReceiveDispatcher(context, intent);
			}
			else
			{
				// keep the intent and replay it on resume
				Log.w(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][onBroadcastReceiveDispatcher]: skip ...");
				mLastBroadcastIntent = intent;
			}
		}
		return bResult;
	}

	@Override
	public void enableDataSourceUpdating(boolean bEnable)
	{
	}

	@Override
	public void fullscreenMode(boolean bEnable)
	{
		Activity activity = getActivity();
		// An activity that implements IScreenDisplay decides fullscreen itself; any other activity
		// has its window changed directly by WindowHelper.
		if (activity != null && activity instanceof IScreenDisplay)
		{
			((IScreenDisplay) activity).fullscreenMode(bEnable);
		}
		else
		{
			WindowHelper.showFullscreen(activity, bEnable);
		}
	}

	/**
	 * Hook called from createContainerView when the activity was started with one of the camera
	 * view actions; subclasses override it to prepare fullscreen.
	 */
	public void onPrepareFullscreenMode()
	{
		;// do nothing
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The value returned by super is discarded, so the fragment's root is always the newly
		// built container.
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup contentView = (ViewGroup) createContainerView();
		return contentView;
	}

	protected View createContainerView()
	{
		Activity activity = getActivity();
		// A new container is built each time the view is created, replacing any earlier one, and
		// it is wired to the activity, this fragment as scene factory, and the shared Handler
		// before any scene exists.
		mContentView = new SunnyContainerView(activity);
		// The 3D setting comes from the subclass hook enable3DScene, and the second flag from a
		// customization feature check.
		mContentView.setup3DEnvironment(enable3DScene(), CustFeatureItem.isCMCCRCSEnabled(activity));
		mContentView.setActivityReference(activity);
		mContentView.setFragmentReference(this);
		mContentView.setSceneFactory(this);
		mContentView.setHandler(getHandler());
		// Both options are subclass hooks that return false by default.
		if (enableSceneRandomized())
			mContentView.enableSceneRandomized();
		if(enableStrictMemoryMode())
			mContentView.enableStrictMemoryMode();

		Intent intent = activity.getIntent();
		if (intent != null)
		{
			String action = intent.getAction();
			// Any of these six camera launch actions triggers onPrepareFullscreenMode before any
			// scene is created.
			if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)
					|| "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action)
					|| "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)
					|| "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)
					|| "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)
					|| "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action))
			{
				onPrepareFullscreenMode();
			}

			// Called for any non-null launch intent; the boolean it returns is ignored here.
			checkCallerIntent(intent);
		}
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without gallery permission no scene is created and the saved state is not passed on, so
		// the container stays empty.
		if (!isGalleryPermissionGranted()) {
			Log.d2(LOG_TAG, "[onActivityCreated][GalleryPermissionDeny] permissionDeny and this fragment is removed from gallery host.");
		} else {
			// Saved state is handed to the container before onCreateScene, so scenes created there
			// can restore from it.
			if (mContentView != null)
				mContentView.setSavedInstanceState(savedInstanceState);
			onCreateScene();
		}
	}

	/**
	 * Subclass hook that inspects the launching intent; the default accepts it.
	 */
	protected boolean checkCallerIntent(Intent caller)
	{
		return true;
	}

	@Override
	public boolean onCreateScene(Intent newIntent)
	{
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mContentView != null)
			mContentView.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mContentView != null)
			mContentView.onResume();

		// The deferred broadcast is replayed only after mContentView.onResume(); if the dispatcher
		// defers it again, the next line clears it and it is dropped.
		if (null != mLastBroadcastIntent)
		{
			onBroadcastReceiveDispatcher(getActivity().getApplicationContext(), mLastBroadcastIntent);
		}
		mLastBroadcastIntent = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The container saves its state before super, so its entries are in the bundle when the
		// fragment state is written.
		if (mContentView != null)
			mContentView.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		// The container pauses first and any progress dialog is then dismissed, so no loading
		// dialog stays up while the fragment is paused.
		if (mContentView != null)
			mContentView.onPause();
		hideProgressDialog();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		if (mContentView != null)
			mContentView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		// The container is destroyed here, but the field keeps its reference until a later
		// onCreateView replaces it.
		if (mContentView != null)
			mContentView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		mLastBroadcastIntent = null;
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][onConfigurationChanged] new orientation: "
				+ newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		if (mContentView != null)
			mContentView.onNotifyConfigurationChanged(newConfig);
	}

	@Override
	public boolean onBackPressedOverride()
	{
		boolean bResult = false;
		Activity activity = getActivity();
		// Returns what the container's onBackPressed reports, or false when the fragment is
		// detached or has no container.
		if (activity != null && mContentView != null)
		{
			bResult = mContentView.onBackPressed();
			int count = mContentView.getSceneCount();
			if (!bResult && 2 > count && !activity.isFinishing())
			{
				bResult = false;
			}
		}
		return bResult;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (mContentView != null)
			mContentView.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bResult = false;
		if (mContentView != null)
			bResult = mContentView.onContextItemSelected(item);
		return bResult;
	}

	/**
	 * Lets the content view prepare the menu before super.onPrepareOptionsMenu().
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mContentView != null)
			mContentView.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = false;
		if (mContentView != null)
			bResult = mContentView.onOptionsItemSelected(item);
		return bResult;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mContentView != null)
		{
			mContentView.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.w(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][onActivityResult]: ResultStore -> requestCode: "
					+ requestCode);
			// With no container to receive it, the result is stored through OnSaveInstanceHelper
			// so onAttach can replay it later.
			OnSaveInstanceHelper.onSaveActivityResult(getActivity(), requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		Bundle b = null;
		// A stored result is read back and passed to onActivityResult, using the request code,
		// result code and data stored under these bundle keys.
		if ((b = OnSaveInstanceHelper.onRestoreActivityResult(activity)) != null)
		{
			Log.d(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][onAttach]: ResultRecovery: "
					+ getClass().getSimpleName());
			onActivityResult(b.getInt("key_act_reqcode"), b.getInt("key_act_rescode"),
					(Intent) b.getParcelable("key_act_reqdata"));
		}
	}
	
	/**
	 * Subclass hook that decides which container check onProgressBackPressed uses; the default
	 * selects isDisplayControlBusy.
	 */
	protected boolean enableProgressInterrupt()
	{
		return false;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	@Override
	public boolean onMessage(Message message)
	{
		boolean bResult = false;
		// The message is forwarded to the container, but this method returns false in every case.
		if (mContentView != null)
		{
			int what = message.what;
			mContentView.onMessage(message);
		}
		return bResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPostMessage(int nMessageID, Object obj, int delayMillis)
	{
		if (mHandler != null)
		{
			// Queues a message whose what is nMessageID and whose obj is obj, delivered to
			// onMessage after delayMillis milliseconds.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), delayMillis);
		}
	}

	@Override
	public ISceneDisplayControl getSceneDisplayControl()
	{
		// Returns null before the view has been created.
		return mContentView;
	}

	/**
	 * This and the following hooks default to no error scene, no 3D, no randomized scenes and no
	 * strict memory mode; subclasses override them to turn these on.
	 */
	@Override
	public boolean enableErrorScene()
	{
		return false;
	}

	@Override
	public boolean isInErrorScene()
	{
		return false;
	}


	public void gotoErrorScene(Bundle extras)
	{
		;// do nothing
	}

	@Override
	public void onUpdateErrorScene()
	{
		;// do nothing
	}

	@Override
	public boolean enable3DScene()
	{
		return false;
	}


	public boolean enableSceneRandomized()
	{
		return false;
	}

	public boolean enableStrictMemoryMode() { return false; }

	@Override
	public boolean showFragmentDialog(int dialogID, Bundle extras)
	{
		boolean bResult = false;

		if (mContentView != null)
		{
			int lifeCycle = mContentView.activityLifeCycle();
			// At lifecycle value 4 or more the request is refused outright and the fallback
			// dialogs below are not tried; with no container at all, the fallback is still used.
			if (4 <= lifeCycle)
			{
				Log.w(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][showFragmentDialog]: Block showing dialog");
				return bResult;
			}
			else
			{
				bResult = mContentView.onCreateFragmentDialog(dialogID, extras);
			}
		}

		if (!bResult)
		{
			// IDs the container did not handle map to built-in dialogs; for example 10020 with
			// "loading_text" in extras shows a progress dialog with that text, and any other
			// unknown ID returns false.
			switch (dialogID)
			{
			case 10039:
				showDialogErrorCommunication();
				bResult = true;
				break;
			case 10028:
				showDialogNoConnection(extras);
				bResult = true;
				break;
			case 10020:
				showProgressDialog(extras);
				bResult = true;
				break;
			}
		}

		return bResult;
	}

	@Override
	public boolean dismissFragmentDialog(int dialogID)
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			bResult = mContentView.onDismissFragmentDialog(dialogID);
		}

		if (!bResult)
		{
			switch (dialogID)
			{
			// IDs 10020 and 10024 both close the built-in progress dialog.
			case 10020:
			case 10024:
				hideProgressDialog();
				bResult = true;
				break;
			}
		}
		return bResult;
	}

	/**
	 * Listener for the built-in progress dialog; it tracks dismissal and routes the back key to
	 * onProgressBackPressed.
	 */
	public class progressDialogListener implements HtcDialogManager.IDialogListener2
	{
		public progressDialogListener()
		{
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onDismiss()
		{
			// Clearing the reference lets the next showProgressDialog create a new dialog.
			mDialogProgressLoading = null;
		}

		@Override
		public boolean onBackPressed()
		{
			// The value returned here is what the listener reports for the back key.
			boolean bResult = onProgressBackPressed();
			if (Constants.DEBUG)
				Log.d(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][onDismiss]: " + bResult);
			return bResult;
		}
	}

	/**
	 * Decides whether a back press during the progress dialog is blocked: if the chosen container
	 * check reports busy, true is returned and nothing else happens; otherwise the back press goes
	 * to the container and false is returned. For example, with the default hook and
	 * isDisplayControlBusy false, the container's onBackPressed runs and the result is false.
	 */
	protected boolean onProgressBackPressed()
	{
		boolean bResult = false;
		if (mContentView == null)
			return bResult;
		
		if (enableProgressInterrupt())
		{
			bResult = mContentView.isSceneChangeLocked();
		}
		else
		{
			bResult = mContentView.isDisplayControlBusy();
		}

		if (!bResult)
		{
			mContentView.onBackPressed();
		}
		
		return bResult;
	}
	
	private void showProgressDialog(Bundle extras)
	{
		String szMessage = null;
		if (extras != null)
			szMessage = extras.getString("loading_text");
		// Null extras, a missing "loading_text" key, or an empty string all fall back to the
		// gallery_wait_msg resource.
		if (szMessage == null || szMessage.length() == 0)
			szMessage = getString(R.string.gallery_wait_msg);

		// While a dialog is already shown, later calls are ignored, even when they ask for
		// different text.
		if (null == mDialogProgressLoading)
		{
			mDialogProgressLoading = new HtcDialogManager.DLG_PROGRESS_LOAD(mProgressDialogListener, szMessage);
			// Not cancelable, so it closes only through hideProgressDialog or a dismissal; back
			// presses reach the listener's onBackPressed.
			mDialogProgressLoading.setCancelable(false);
			mDialogProgressLoading.show(getFragmentManager(), "");
		}
	}
	
	private void hideProgressDialog()
	{
		if (mDialogProgressLoading != null)
		{
			// Any exception from dismiss is swallowed; the reference is cleared only by the
			// listener's onDismiss.
			try
			{
				mDialogProgressLoading.dismiss();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Clears the shared static reference on dismiss so a later communication error can show the
	 * dialog again.
	 */
	HtcDialogManager.IDialogListener mCommunicationCallback = new HtcDialogManager.IDialogListener()
	{
		public void onConfirm()
		{
		}

		public void onCancel()
		{
		}

		public void onDismiss()
		{
			mDlgErrorConnection = null;
		}
	};
	
	protected void showDialogErrorCommunication()
	{
		if (null == mDlgErrorConnection)
		{
			mDlgErrorConnection = new HtcDialogManager.DLG_CONNECTION_ERROR(mCommunicationCallback);
			mDlgErrorConnection.show(getFragmentManager(), "");
			Log.d(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][showDialogErrorCommunication]: show...");
		}
	}

	private void onGotoWirelessConnection()
	{
		// Reads the activity of the currently shown no-connection dialog to open the wireless
		// connection screen.
		AlbumLauncher.gotoWirelessConnection(mDlgErrorNoConnection.getActivity());
	}

	/**
	 * Confirming opens the wireless connection screen; dismissing finishes the activity that hosts
	 * the dialog and clears the shared static reference.
	 */
	HtcDialogManager.IDialogListener	mConnectionCallback	= new HtcDialogManager.IDialogListener()
															{

																public void onConfirm()
																{
																	onGotoWirelessConnection();
																}

																public void onCancel()
																{
																}

																public void onDismiss()
																{
																	if (mDlgErrorNoConnection != null)
																	{
																		Activity activity = mDlgErrorNoConnection.getActivity();
																		if (activity != null)
																		{
																			activity.finish();
																		}
																		mDlgErrorNoConnection = null;
																	}
																}
																

															};

	protected void showDialogNoConnection(Bundle extras)
	{
		if (null == mDlgErrorNoConnection)
		{
			// The listener is passed both to the constructor and to setCallback.
			mDlgErrorNoConnection = new HtcDialogManager.DLG_NO_CONNECTION(mConnectionCallback);
			mDlgErrorNoConnection.setCallback(mConnectionCallback);
			mDlgErrorNoConnection.show(getFragmentManager(), "DLG_NO_CONNECTION");

			Log.d(LOG_TAG, "[HTCAlbum][FragmentSceneMainBase][showDialogNoConnection]: show...");
		}
	}	
	
	@Override
	protected void onDMRSelected(String UDN, String friendlyName, int FilterType)
	{
		try
		{
			// A missing foreground scene, or one without DLNA support, ends the call; an
			// unsupported renderer type shows a message but is still passed on to the scene.
			GalleryBaseScene tvScene = getForegroundScene();
	
			if (null == tvScene)
			{
				Log.d(LOG_TAG, "[onDMRSelected][DLNAMediaOutput] Null ForegroundScene!!");
				return;
			}

			if (!tvScene.supportDLNA())
			{
				Log.d(LOG_TAG, "[onDMRSelected][DLNAMediaOutput] scene's requestTVDisplay false");
				return;
			}

			if (!DLNAHelper.isSupportedDLNARenderer(FilterType))
			{
				DLNAHelper.showDLNARendererNotSupportMessage(getActivity(), UDN, friendlyName, FilterType);
				Log.d2(LOG_TAG, "[onDMRSelected][DLNAMediaOutput] not support renderer. filterType = ", FilterType);
			}
			tvScene.onDMRSelected(UDN, friendlyName, FilterType);
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, "[onDMRSelected][DLNAMediaOutput] Null ForegroundScene");
		}
	}

	/**
	 * Returns null when there is no container, when the foreground scene is not a
	 * GalleryBaseScene, or when the lookup throws.
	 */
	public GalleryBaseScene getForegroundScene()
	{
		GalleryBaseScene tvScene = null;
		try
		{
			if (mContentView != null)
			{
				ISunnyScene scene = mContentView.getForegroundScene();
				if (scene != null && scene instanceof GalleryBaseScene)
				{
					tvScene = (GalleryBaseScene) scene;
				}
			}
		}
		catch (Exception ex)
		{
			Log.w(LOG_TAG, "[getForegroundScene] ex : " + ex);
		}
		return tvScene;
	}
	
	@Override
	public ISunnyActionBar actionBar()
	{
		// The action bar belongs to the hosting activity, not to a scene.
		return SunnyActionBar.actionBar(getActivity());
	}

	/**
	 * Like the action bar methods below, this asks the foreground scene and returns false or null
	 * when there is no container or the scene does not implement IActionBarConfig.
	 */
	@Override
	public boolean onEnableActionBarUpdate()
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				bResult = ((IActionBarConfig) sunnyScene).onEnableActionBarUpdate();
			}
		}
		return bResult;
	}

	@Override
	public boolean onEnableActionBarAppButton()
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				bResult = ((IActionBarConfig) sunnyScene).onEnableActionBarAppButton();
			}
		}
		return bResult;
	}

	@Override
	public boolean onEnableActionBarSearch()
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				bResult = ((IActionBarConfig) sunnyScene).onEnableActionBarSearch();
			}
		}
		return bResult;
	}

	@Override
	public String onUpdateActionBarTitle()
	{
		String title = null;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				title = ((IActionBarConfig) sunnyScene).onUpdateActionBarTitle();
			}
		}
		return title;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle()
	{
		String title = null;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				title = ((IActionBarConfig) sunnyScene).onUpdateActionBarSecondaryTitle();
			}
		}
		return title;
	}

	@Override
	public boolean onEnableActionBarBackButton()
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				bResult = ((IActionBarConfig) sunnyScene).onEnableActionBarBackButton();
			}
		}
		return bResult;
	}

	@Override
	public void onInitDropdownList(ListPopupWindow dropdownList)
	{
		// Dropdown and search setup are passed to the foreground scene, which prepares the given
		// widget itself.
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				((IActionBarDropList) sunnyScene).onInitDropdownList(dropdownList);
			}
		}
	}

	@Override
	public void onInitSearch(ActionBarSearch actionBarSearch)
	{
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				((IActionBarSearch) sunnyScene).onInitSearch(actionBarSearch);
			}
		}
	}

	@Override
	public boolean onActionBackPressedOverride()
	{
		boolean bResult = false;
		if (mContentView != null)
		{
			ISunnyScene sunnyScene = mContentView.getForegroundScene();
			if (sunnyScene != null && sunnyScene instanceof IActionBarConfig)
			{
				bResult = ((IActionBarConfig) sunnyScene).onActionBackPressedOverride();
			}
		}
		return bResult;
	}

	/**
	 * These notifications go straight to the container with no lifecycle check or deferral.
	 */
	@Override
	public void onImageRotated(Bundle extras)
	{
		if (mContentView != null)
			mContentView.onImageRotated(extras);
	}

	@Override
	public void onCollectionItemsRemoved(Bundle extras)
	{
		if (mContentView != null)
			mContentView.onCollectionItemsRemoved(extras);
	}
	
	@Override
	public void onNotifyReload(int reason, Bundle extras)
	{
		if (mContentView != null)
			mContentView.onNotifyReload(reason, extras);
	}

	/** IExtBroadcastReceiver */
    @Override
    public final void onExtBroadcastReceive(Intent intent)
    {
    	// Final, so subclasses cannot change it; unlike onBroadcastReceiveDispatcher, these
    	// broadcasts are never deferred by lifecycle state.
    	if(mContentView!=null)
    	{
    		mContentView.onExtBroadcastReceive(intent);
    	}
    }

    /**
     * Subclass hook; the default returns false.
     */
    public boolean isFragmentControlDataChange()
    {
    	return false;
    }
}
