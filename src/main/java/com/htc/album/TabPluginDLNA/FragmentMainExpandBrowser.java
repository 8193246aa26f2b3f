/*
 * Presents DLNA media servers as the root groups of an expandable list and lets the user drill
 * into their containers. Expanding a group starts a browse of that server's root or of a
 * container. The browse results arrive as handler messages in onMessageHandler, and
 * addChildrenToListView puts them under the group held in mCurItem. While the list is scrolling,
 * updates are parked and replayed once it is idle. An empty view and a progress dialog show the
 * search state, and a 30-second searching timer ends the search. When the activity is started with
 * the recovery action, setBrowseDirectory re-expands a saved directory path.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcListViewStyle;
import com.htc.album.R;
import com.htc.album.helper.HtcDialogManager;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.cc.widget.MoreExpandableHtcListView;
import com.htc.lib1.cc.widget.MoreExpandableItemInfo;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FragmentMainExpandBrowser extends FragmentMainExpandBrowserBase implements IDataSourceSwitchHost
{
	/**
	 * Picks the message the empty view shows. getEmptyMessage maps each value to a string, and
	 * mEmptyState keeps the last one so onResume can restart the search after WIFI_DISABLE.
	 */
	protected static enum EmptyViewState 
	{
		WIFI_DISABLE, SEARCH_SERVER, NO_SERVER,
	}

	private static final String TAG = "FragmentMainExpandBrowser";

	private RelativeLayout mLayoutTitle = null;
	private HtcEmptyView mLayoutEmptyView = null;	
	private MoreExpandableHtcListView mListView = null;
	private ListViewAdapterExpandBrowser mAdapter = null;	
	/**
	 * Root server entries. The list is replaced as a whole when a full server list arrives and is
	 * handed to the list view. The duplicate check for added servers, the thumbnail matching and
	 * hasItems all read it.
	 */
	private LinkedList<DLNAExpandableItemInfo> mItemList = null;

	/**
	 * mIsScrolling is set by the scroll listener. While it is true, addChildrenToListView parks
	 * the newest list in mDelayUpdateList and sets mIsIdleUpdateList, and the idle state replays
	 * it. Only the latest list is kept, so a second page that arrives during one scroll overwrites
	 * the first.
	 */
	private	boolean  				 mIsScrolling = false;
	private	boolean  				 mIsIdleUpdateList = false;
	private LinkedList<DLNAExpandableItemInfo>	mDelayUpdateList = null;
	
	/**
	 * Holds the "browse_info" bundle from the fragment arguments, set in initPageComponents.
	 */
	protected Object				 mItemRequested = null;
	/**
	 * When false, the next non-empty child list for mCurItem is appended. When true, it replaces
	 * the group's children through changeChildren. expandBrowse resets it for a group with no
	 * children; the first append and the recovery walk set it.
	 */
	protected boolean				 mChildAlreadyAppend = false;
	/**
	 * Passed to cancelBrowse before each new browse, on pause and on collapse all.
	 */
	protected long					 mCurStartIdx = 0;
	/**
	 * Filled by onErrorCommunication and read by the error dialogs, so it must be set before those
	 * dialogs are shown.
	 */
	protected String                 mErrorTitle = "";
	protected String                 mErrorReason = "";
	/**
	 * Set first in onDestroy, so handler messages and onMessageHandler calls that arrive later are
	 * dropped.
	 */
	protected boolean 				 mbDestroy = false;
	/**
	 * The group whose children the running browse fills; the recovery walk moves it down one level
	 * at a time.
	 */
	protected DLNAExpandableItemInfo mCurItem = null;
	EmptyViewState mEmptyState = EmptyViewState.NO_SERVER;
	
	/**
	 * Saves the current page info before the browse target changes, then starts the browse for the
	 * expanded group.
	 */
	private final MoreExpandableHtcListView.OnGroupExpandListener mOnGroupExpandListener = new MoreExpandableHtcListView.OnGroupExpandListener()
	{
		@Override
		public void onGroupExpand(int groupPosition) 
		{
			if (mAdapter != null) 
			{
				DLNAExpandableItemInfo item = (DLNAExpandableItemInfo) mAdapter.getItem(groupPosition);
				addCurrentPageInfo();
				if (Constants.DEBUG) 
				{
					Log.d2(TAG, "[DMSEXP][onGroupExpand] item = ", item != null ? item.getDetail() : null, ", groupPosition = ", groupPosition);
				}
				expandBrowse(item);
			}
		}
	};

	/**
	 * Drops the cached directory info of the collapsed container and restores the page info. If a
	 * group is still expanded and its browse never finished, its cancelled flag is still true.
	 * expandBrowse sets that flag, and only completion clears it, so that group is browsed again
	 * from the start. Otherwise the title progress stops.
	 */
	private final MoreExpandableHtcListView.OnGroupCollapseListener mOnGroupCollapseListener = new MoreExpandableHtcListView.OnGroupCollapseListener()
	{
		@Override
		public void onGroupCollapse(int groupPosition)
		{
			if (mAdapter != null)
			{
				DLNAExpandableItemInfo item = (DLNAExpandableItemInfo) mAdapter.getItem(groupPosition);
				if(item != null)
				{
					if (Constants.DEBUG)
					{
						Log.d2(TAG, "[DMSEXP][onGroupCollapse] item = ", item != null ? item.getDetail() : null, ", groupPosition = ", groupPosition);
					}
					removeChildrenDirectoryInfo(item.GetContainerID());
					getCurrentPageInfo();
					
					DLNAExpandableItemInfo expandItem = (DLNAExpandableItemInfo) mListView.getCurrentExpanded();
					if ((null != expandItem) && expandItem.IsContainer() && expandItem.getCancelled())
					{
						removeChildrenDirectoryInfo(expandItem.GetContainerID());
						expandBrowse(expandItem);
						Log.i(TAG, "[onGroupCollapseListener]:reBrowse: containerID:" + expandItem.GetContainerID());
					}
					else
					{
						showTitleProgression(false);
					}					
				}			
			}
		}
	};

	/**
	 * A child whose file type string is "2" or "4" opens the media list page. The click always
	 * returns false, so the list view still runs its own click handling.
	 */
	private final MoreExpandableHtcListView.OnChildClickListener mOnChildClickListener = new MoreExpandableHtcListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(MoreExpandableHtcListView parent, View v, int groupPosition, int childPosition, long id)
		{
			if(mAdapter != null)
			{
				int position = MoreExpandableItemInfo.getPosition(groupPosition, childPosition);
				DLNAExpandableItemInfo item = (DLNAExpandableItemInfo)mAdapter.getItem(position);
				if (item != null  && ("2".equals(item.GetFileType())|| "4".equals(item.GetFileType())))
				{
					Log.d(TAG, "onChildClick: virtual Gallery folder");
					onLaunchMediaListPage();
				}
			}
			return false;
		}
	};

	/**
	 * True from showProgressDialog until the dialog is dismissed. While it is true,
	 * showTitleProgression keeps host updating off.
	 */
	private boolean mIsProgressDialogShowing = false;
	/**
	 * onDismiss clears mDialogProgressLoading so showProgressDialog can build a new dialog.
	 * Pressing back stops the title progress and shows the no-server text without a dialog, but
	 * only while the activity is alive and not finishing.
	 */
	protected class ProgressingDialogCallback  implements HtcDialogManager.IDialogListener2
	{

		@Override
		public void onCancel()
		{				
		}

		@Override
		public void onDismiss()
		{
			mDialogProgressLoading = null;
			mIsProgressDialogShowing = false;
		}

		@Override
		public boolean onBackPressed()
		{
			if (Constants.DEBUG)
			{
				Log.d2(TAG, "[ProgressingDialogCallback][onBackPressed]:...");
			}
			Activity activity = getActivity();
			if(null != activity && !activity.isFinishing())
			{
				showTitleProgression(false);
				showEmptyView(EmptyViewState.NO_SERVER, false);
			}				
			else
			{
				Log.d2(TAG, "finish activity = ", (null == activity ? null : activity.isFinishing()));
			}

			return false;
		}
	}

	/**
	 * Tracks touch and fling scrolling. When the list becomes idle with an update pending, it
	 * queues one SYNC_CONTENT_IN_IDLE message with no delay. Earlier queued copies are removed
	 * first, so the parked list is replayed only once.
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScroll(AbsListView listView, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount)
		{
		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int nScrollState)
		{
			switch (nScrollState)
			{
				case SCROLL_STATE_IDLE:
					mIsScrolling = false;
					if(mIsIdleUpdateList)
					{
						mIsIdleUpdateList = false;
						if(null != mDelayUpdateList)
						{
							mHandler.removeMessages(SYNC_CONTENT_IN_IDLE);
							mHandler.sendEmptyMessageDelayed(SYNC_CONTENT_IN_IDLE, 0);
							Log.i(TAG, "[HTCAlbum][onScrollStateChange]SYNC_CONTENT_IN_IDLE");
						}
					}
					break;
				case SCROLL_STATE_FLING:
					mIsScrolling = true;
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					mIsScrolling = true;
					break;
			}
		}
	};

	/**
	 * Passes each message to onMessageHandler2 unless the fragment is already destroyed. That
	 * method acts only on SYNC_TIMER_SEARCH and SYNC_CONTENT_IN_IDLE.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(null != msg && !mbDestroy)
			{
				onMessageHandler2(msg);
			}
		}
	};

	public FragmentMainExpandBrowser()
	{

	}

	/**
	 * Forwards the flag to the host activity only when it implements the interface; otherwise the
	 * call does nothing. showTitleProgression drives the title progress through this method.
	 */
	@Override
	public void enableDataSourceUpdating(boolean bEnable)
	{
		Activity activity = getActivity();
		if(activity instanceof IDataSourceSwitchHost)
		{
			((IDataSourceSwitchHost)activity).enableDataSourceUpdating(bEnable);
		}
	}

	@Override
	public boolean onEnableActionBarBackButton()
	{
		return true;
	}

	/**
	 * Starts ActivityMainTabHost with ACTION_MAIN instead of leaving by default. A failed start is
	 * logged, and the method returns false.
	 */
	@Override
	public boolean onBackPressedOverride()
	{
		Activity activity = getActivity();
		Intent intent = new Intent();					
		intent.setAction(Intent.ACTION_MAIN);			
		intent.setClass(activity, ActivityMainTabHost.class);
		try
		{
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.w(TAG, "[onBackPressedOverride] exception: " + e);
		}
		return false;
	}

	/**
	 * Hands action bar back to the activity's own back handling and reports it as handled.
	 */
	@Override
	public boolean onActionBackPressedOverride()
	{
		getActivity().onBackPressed();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		enableDLNAControl(false);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Views are wired only when the gallery permission is granted. Otherwise the inflated layout
	 * is returned with mListView and mLayoutEmptyView left null, and the null checks in other
	 * methods cover that case.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		 super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.main_gallery_dlna_expandable_browser, container, false);
		if (isGalleryPermissionGranted())
		{
			initPageComponents(view);
		}
		else
		{
	        Log.d2(TAG, "[FragmentMainExpandBrowser][GalleryPermissionDeny] permissionDeny and this fragment is removed from gallery host.");
		}
		return view;
	}

	/**
	 * Three branches. With no Wi-Fi, it shows the Wi-Fi-disabled text, stops the timer and shows
	 * dialog 10028. With servers already listed, it shows the list. Otherwise a hidden empty view
	 * starts a new search with the progress dialog. A visible Wi-Fi-disabled message means Wi-Fi
	 * is back, so the search restarts with text only. A visible searching or no-server message is
	 * left as it is.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		if(!isNetworkAvailable())
		{
			showEmptyView(EmptyViewState.WIFI_DISABLE, false);
			stopSearchingTimer();	
			showFragmentDialog(10028, null);
		}
		else if(mItemList != null && mItemList.size() > 0)
		{		
			showListView();
		}
		else if(mLayoutEmptyView != null)
		{
			if (mLayoutEmptyView.getVisibility() != View.VISIBLE) 
			{
				showEmptyView(EmptyViewState.SEARCH_SERVER, true);
				startSearchingTimer();
				showTitleProgression(true);
			} 
			else if (EmptyViewState.WIFI_DISABLE.equals(mEmptyState))
			{
				showEmptyView(EmptyViewState.SEARCH_SERVER, false);
				startSearchingTimer();
				showTitleProgression(true);
			}
		}
		
	}
	
	/**
	 * cancelTimerSearch runs here too. A pause with no servers listed therefore leaves the
	 * no-server text, and onResume does not restart the search from that state.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();		
		stopSearchingTimer();
		cancelTimerSearch();
		cancelBrowse(mCurStartIdx);
		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onDestroy() 
	{
		// Set before super.onDestroy so no message handled during teardown touches the views,
		// which are released right after.
		mbDestroy = true;
		super.onDestroy();
		mAdapter = null;
		mListView = null;
		mItemList = null;
		Log.i(TAG, "onDestroy");
	}
	
	/**
	 * Each refresh re-arms the 30-second search timeout and turns the title progress on.
	 */
	@Override
	public void refreshServers()
	{
		super.refreshServers();
		startSearchingTimer();
		showTitleProgression(true);
	}

	/**
	 * Restarts the server search. If the list is showing with a group expanded, it drops that
	 * group's cached directory info and browses it again from the start.
	 */
	public void onRefresh()
	{
		Log.i(TAG, "onRefresh");
		if(mLayoutEmptyView.getVisibility() == View.VISIBLE)
		{
			showEmptyView(EmptyViewState.SEARCH_SERVER, true);
		}
		refreshServers();
		if(null != mListView && mListView.getVisibility() == View.VISIBLE)
		{
			int pos = mListView.getCurrentExpandedPosition();
			if (pos >= 0) 
			{
				DLNAExpandableItemInfo itemInfo = (DLNAExpandableItemInfo) mListView.getItemAtPosition(pos);
				removeChildrenDirectoryInfo(itemInfo.GetContainerID());
				expandBrowse(itemInfo);
			}
		}
	}

	/**
	 * Creates the adapter on a fresh mItemList and attaches all four listeners. It then enters the
	 * searching state with the progress dialog and a 30-second timeout. The optional "browse_info"
	 * argument bundle is kept in mItemRequested.
	 */
	public void initPageComponents(View viewRoot)
	{
		Activity activity = getActivity();
		Bundle bundleArg = getArguments();

		mLayoutEmptyView = (HtcEmptyView) viewRoot.findViewById(R.id.empty);
		mListView = (MoreExpandableHtcListView) viewRoot.findViewById(R.id.list);
		
		mItemList = new LinkedList<DLNAExpandableItemInfo>();
		mAdapter = new ListViewAdapterExpandBrowser(activity, mItemList);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnGroupExpandListener(mOnGroupExpandListener);
		mListView.setOnGroupCollapseListener(mOnGroupCollapseListener);
		mListView.setOnChildClickListener(mOnChildClickListener);
		mListView.setOnScrollListener(mOnScrollListener);

		CustHtcListViewStyle.setStyle(activity.getApplicationContext(), mListView, false);
		showEmptyView(EmptyViewState.SEARCH_SERVER, true);
		startSearchingTimer();
		showTitleProgression(true);
		 
		Bundle bundle = null;
		if (bundleArg != null)
		{
			bundle = (Bundle)bundleArg.getParcelable("browse_info");
		}
		if(bundle != null)
		{
			mItemRequested = (Object) bundle;
		}
	}

	/**
	 * A container item browses its own container. A non-container item with a server id browses
	 * the server's root "0" and records the server name and image. Both paths cancel the running
	 * browse, mark the item cancelled until completion and make it mCurItem before initBrowse(0,
	 * 0). An item with neither does nothing. A group with no children resets mChildAlreadyAppend,
	 * so its first page is appended.
	 */
	private void expandBrowse(DLNAExpandableItemInfo item)
	{
		if (item != null) 
		{
			if (item.getChildrenCount() == 0) 
			{
				mChildAlreadyAppend = false;
			}
			String serverID = item.GetId();
			String containerID = item.GetContainerID();

			if (item.IsContainer()) 
			{
				cancelBrowse(mCurStartIdx);
				item.setCancelled(true);
				mCurServerID = serverID;
				mCurContainerID = containerID;
				mCurContainerName = item.GetContainerName();
				mCurItem = item;
				initBrowse(0L, 0L);
				showTitleProgression(true);
			} 
			else if (serverID != null)
			{				
				cancelBrowse(mCurStartIdx);
				item.setCancelled(true);
				mCurServerID = serverID;
				mCurServerName = item.GetName();
				mCurServerImg = item.GetImgPath();
				// root container of the server
				mCurContainerID = "0";
				mCurContainerName = "";
				mCurItem = item;
				initBrowse(0L, 0L);
				showTitleProgression(true);
			} 
		}
	}
	/**
	 * Does nothing without mServiceManager. It records the current page info, then nests server
	 * id, server name and the exported directories under "browse_info" inside "dlna_bundle". These
	 * are the keys setBrowseDirectory reads back on recovery. It then opens ActivityMainMediaList
	 * with CLEAR_TOP and finishes this activity even when the start failed.
	 */
	private void onLaunchMediaListPage()
	{
		if (null != mServiceManager)
		{
			DLNAServiceDirectory serviceDirectory = mServiceManager.getServiceDirectory();
			DLNAServerInfo serverInfo = (DLNAServerInfo) mServiceManager.getServerInfo();
			addCurrentPageInfo();
			Log.i(TAG, "onLaunchMediaListPage : top:" + mCurrentPageInfo.getTopIndex() + 
											   ", bottom:" + mCurrentPageInfo.getBottomIndex());
			Bundle bundleNew = new Bundle();
			Bundle bunBrowse = new Bundle();
			
			if (null != serverInfo)
			{
				bunBrowse.putString("server_id", serverInfo.mID);
				bunBrowse.putString("server_name", serverInfo.mName);
			}
			if (null != serviceDirectory)
			{
				bunBrowse.putParcelableArrayList("directory_info", serviceDirectory.exportDirectories());
			}
			
			Activity activity = getActivity();
			bundleNew.putParcelable("browse_info", bunBrowse);

			Intent intent = new Intent();
			intent.putExtra("goto_scene", "SceneDlnaGridview2D");
			intent.putExtra("dlna_bundle", bundleNew);
			intent.setClass(activity, ActivityMainMediaList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try
			{
				activity.startActivity(intent);
			}
			catch (Exception e)
			{
				Log.w(TAG, "[onLaunchMediaListPage] exception: " + e);
			}
			activity.finish();
		}
	}
	
	/**
	 * Adds the item only when its id is not yet in the menu, so repeated prepare calls do not add
	 * duplicates.
	 */
	public void addMenu(Menu menu, int menuItemId, int menuItemTextId, int icon)
	{
		if (menu != null) 
		{
			MenuItem item = menu.findItem(menuItemId);
			if (item == null) 
			{
				menu.add(0, menuItemId, 0, menuItemTextId);
			}
		}
	}

	/**
	 * Top-of-folder and collapse-all are enabled only while a group is expanded. Refresh is
	 * disabled when there is no service manager or its connection has failed.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		addMenu(menu, CommonLocalMenuID.TOP_OF_FOLDER, R.string.top_of_folder, 0);
		addMenu(menu, CommonLocalMenuID.COLLAPSE_ALL, R.string.collapse_all, 0);
		addMenu(menu, CommonLocalMenuID.REFRESH, R.string.refresh, 0);
		

		if (mListView != null) 
		{
			MenuItem item = menu.findItem(CommonLocalMenuID.TOP_OF_FOLDER);
			if (item != null)
			{
				item.setEnabled(mListView.getCurrentExpanded() != null);
			}
			
			item = menu.findItem(CommonLocalMenuID.COLLAPSE_ALL);
			if (item != null)				
			{
				item.setEnabled(mListView.getCurrentExpanded() != null);
			}
			
			
			boolean isServiceConnectionError = (mServiceManager==null ? true : mServiceManager.isServiceConnectionError());
			
			item = menu.findItem(CommonLocalMenuID.REFRESH);
			if (item != null)				
			{
				item.setEnabled(isServiceConnectionError ? false : true);
			}
		}
		Log.w(TAG, "[HTCAlbum][ExapandBrowser]onPrepareOptionsMenu");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.w(TAG, "[HTCAlbum][ExapandBrowser]onMenuItemSelected");
		boolean bResult = false;
		int nItemId = item.getItemId();
		if (CommonLocalMenuID.REFRESH == nItemId)
		{
			onRefresh();
			bResult = true;
		}
		else if (CommonLocalMenuID.TOP_OF_FOLDER == nItemId)
		{
			goParentFolder();
			bResult = true;
		}
		else if (CommonLocalMenuID.COLLAPSE_ALL == nItemId)
		{
			collapseAll();
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Builds a dialog only when none exists. The dialog shows mLoadingText, which showEmptyView
	 * sets just before this call.
	 */
	@Override
	protected void showProgressDialog()
	{
		if (mDialogProgressLoading == null) 
		{
			mDialogProgressLoading = new HtcDialogManager.DLG_PROGRESS_LOAD(new ProgressingDialogCallback(), mLoadingText);
			mDialogProgressLoading.show(getFragmentManager(), "DLNA_showProgressDialog");
			mIsProgressDialogShowing = true;
		}
	}

	private String getEmptyMessage(EmptyViewState state)
	{
		return (EmptyViewState.SEARCH_SERVER.equals(state) ? getString(R.string.dlna_search_server)
		       : (EmptyViewState.NO_SERVER.equals(state) ? getString(R.string.dlna_no_server)
		       : (EmptyViewState.WIFI_DISABLE.equals(state)) ? getString(R.string.DLNA_WIFI_DISABLE) : null)
		       );
	}

	/**
	 * Records the state and hides the list. With a progress bar, the message moves into the
	 * progress dialog and the empty view's own text is cleared. Without one, the empty view shows
	 * the text and the dialog is hidden.
	 */
	public void showEmptyView(EmptyViewState state, boolean showProgressBar)
	{
		if(mLayoutEmptyView != null)
		{
			String text = getEmptyMessage(state);
			mEmptyState = state;
			mLayoutEmptyView.setVisibility(View.VISIBLE);
			if(mListView != null)
			{
				mListView.setVisibility(View.GONE);
			}
			if (showProgressBar)
			{
				mLoadingText = text;
				mLayoutEmptyView.setText(null);
				showProgressDialog();			
			}
			else 
			{
				mLayoutEmptyView.setText(text);
				hideProgressDialog();
				Log.i(TAG, "[HTCAlbum][FragmentMainExpandBrowser][showEmptyView]: ..." );
			}
		}
	}
	
	/**
	 * Finding servers ends the search, so the timeout is stopped before the list is shown.
	 */
	public void showListView()
	{
		stopSearchingTimer();
		if(mLayoutEmptyView != null)
		{
			mLayoutEmptyView.setVisibility(View.GONE);
			hideProgressDialog();
		}
		if(mListView != null)
		{
			mListView.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "[HTCAlbum][FragmentMainExpandBrowser][showListView]: ..." );
	}

	/**
	 * Treats the network as available only when HelperUtil reports Wi-Fi active.
	 */
	public boolean isNetworkAvailable()
	{
		return HelperUtil.isWifiActive(getActivity().getApplicationContext());
	}

	/**
	 * Shows whatever title and reason onErrorCommunication last stored.
	 */
	@Override
	protected void showDialogErrorCommunication()
	{
		HtcDialogManager.DLG_CONNECTION_ERROR dialog = new HtcDialogManager.DLG_CONNECTION_ERROR();
		dialog.setTitle(mErrorTitle);
		dialog.setMessage(mErrorReason);
		dialog.show(getFragmentManager(), "");
	}

	@Override
	protected void showDialogNoAuthorization()
	{
		HtcDialogManager.DLG_NO_AUTHORIZATION dialog = new HtcDialogManager.DLG_NO_AUTHORIZATION(null);
		dialog.setTitle(mErrorTitle);
		dialog.setMessage(mErrorReason);
		dialog.show(getFragmentManager(), "");
	}

	@Override
	protected void showDialogNoConnection()
	{
		// Confirming opens the wireless connection screen. Cancelling falls back to the
		// Wi-Fi-disabled message.
		HtcDialogManager.DLG_NO_CONNECTION dialog = new HtcDialogManager.DLG_NO_CONNECTION(new HtcDialogManager.IDialogListener()
		{
			@Override
			public void onConfirm()
			{
				AlbumLauncher.gotoWirelessConnection(FragmentMainExpandBrowser.this.getActivity());
			}

			@Override
			public void onCancel()
			{
				onConnectionCancel();
			}

			@Override
			public void onDismiss()
			{
			}
		});
		dialog.setTitle(getString(R.string.dlna_unable_to_connect));
		dialog.setMessage(getString(R.string.DLNA_CONNECTION_FAILED_CONTENT));
		dialog.show(getFragmentManager(), "");
	}

	protected void onConnectionCancel()
	{
		// Skips the update when the fragment has no activity or no resources to read.
		if (getActivity()==null || getResources()==null)
		{
			return;
		}
		showEmptyView(EmptyViewState.WIFI_DISABLE , false);
	}

	@Override
	protected void onMessageHandler(Message msg)
	{
		// Messages are ignored after destroy or while the activity is finishing.
		if(mbDestroy)
			return;

		Activity activity = getActivity();
		if(activity.isFinishing())
		{
			return;
		}
		LinkedList<DLNAExpandableItemInfo> tmpList = null;
		int size;
		switch (msg.what)
		{
			case 10087: // communication error
				onErrorCommunication(msg);
				showTitleProgression(false);
				break;
			case 20120: // server added
				// A server id that is already listed returns from the whole handler, so nothing is
				// refreshed. A new server gets the current list size as its index; with three
				// servers listed, it gets index 3 and is appended as the last root.
				if(null != mListView)
				{
					showListView();
					DLNAServerInfo itemAdd = (DLNAServerInfo) msg.obj;
					if(itemAdd == null)
					{
						Log.e(TAG, "SYNC_SERVER_ADD: null!!!");
						break;
					}
		
					size = mItemList.size();
					for(int i = 0; i < size; i++)
					{
						String serverID = mItemList.get(i).GetId();
						if(itemAdd.mID.equals(serverID))
						{
							return;
						}
					}
		
					LinkedList<DLNAExpandableItemInfo> tmpList1 = new LinkedList<DLNAExpandableItemInfo>();
					tmpList1.add(new DLNAExpandableItemInfo(itemAdd.mID, itemAdd.mName, null, size, true));
					mListView.appendRoot(tmpList1);
					refreshUI();
					showTitleProgression(false);
					Log.i(TAG, "[DMSEXP] SYNC_SERVER_ADD:" + itemAdd.mName + ", " + itemAdd.mID + ", " + tmpList1.size() + ", " + mListView.getCount());
				}
				break;
	
			case 20121: // server list added
				// An empty list clears the roots and restarts the search. Otherwise every server
				// becomes a root item indexed by its position.
				if(mListView != null && msg.obj != null)
				{
					List listServer = (List) msg.obj;
					size = listServer.size();
					Log.d(TAG, "[DMSEXP] SYNC_SERVER_ADD_LIST: size:" + size);
					if(size == 0)
					{
						mItemList = new LinkedList<DLNAExpandableItemInfo>();
						try
						{
							mListView.BlockingChangeRoot(mItemList);
						}
						catch(Exception e)
						{
							Log.w(TAG, "Blocking change root : " + e);
							mListView.changeRoot(mItemList);
						}
						refreshServers();
						break;
					}
		
					boolean isOK = false;
					try
					{							
						tmpList = new LinkedList<DLNAExpandableItemInfo>();
						for(int i = 0; i < size; i++)
						{
							DLNAServerInfo listItem = (DLNAServerInfo) listServer.get(i);
							tmpList.add(new DLNAExpandableItemInfo(listItem.mID, listItem.mName, listItem.mUriThumb, i, true));
							Log.i(TAG, "[DMSEXP] SYNC_SERVER_ADD_LIST:" + listItem.mName + ", " + listItem.mID);
						}
						isOK = true;
					}
					catch(Exception e)
					{
						Log.w2(TAG, "[SYNC_SERVER_ADD_LIST][NG]", e);
					}
					
					if(!isOK)
					{
						Log.w2(TAG, "[SYNC_SERVER_ADD_LIST][NG]: skip 1");
						break;
					}
					
					mItemList = tmpList;
					showListView();
					boolean bRecovery = true;
					// The blocking change is tried first. If it throws, changeRoot is used instead
					// and the saved directory is not recovered.
					try
					{
						mListView.BlockingChangeRoot(mItemList);
					}
					catch(Exception e)
					{
						Log.w2(TAG, "[SYNC_SERVER_ADD_LIST][NG]: skip 2");
						bRecovery = false;
						mListView.changeRoot(mItemList);
					}
		
					refreshUI();
					Log.d(TAG, "[DMSEXP] SYNC_SERVER_ADD_LIST: size:" + mAdapter.getCount());
		
					// Clears the page info before recovery rebuilds it from the saved directory.
					removePagesInfo();
					if(bRecovery)
					{
						setBrowseDirectory(tmpList);
					}
					showTitleProgression(false);
				}
				else
				{
					// Reached when there is no list view or no server list, so a new search starts
					// with the progress dialog.
					showEmptyView(EmptyViewState.SEARCH_SERVER, true);
					refreshServers();
				}
				break;
	
			case 20122: // server removed
				if(null != mListView)
				{
					showListView();
					DLNAServerInfo itemRemove = (DLNAServerInfo) msg.obj;
					if(itemRemove == null)
					{
						Log.e(TAG, "SYNC_SERVER_REMOVE: null!!!");
						break;
					}
		
					// Matches by server id and deletes only the first matching row.
					size = mItemList.size();
					for(int i = 0; i < size; i++)
					{
						String serverID = mItemList.get(i).GetId();
						if(itemRemove.mID.equals(serverID))
						{
							mListView.deleteItem(i);
							break;
						}
					}
					refreshUI();
					Log.i(TAG, "[DMSEXP] SYNC_SERVER_REMOVE:" + itemRemove.mName + ", " + itemRemove.mID);
				}
				break;
	
			case 20123: // content page received
				// The page may be parked instead of shown if the list is scrolling.
				tmpList = onContentUpdate((DLNAPageInfo) msg.obj);
				addChildrenToListView(tmpList);
				Log.i(TAG, "[DMSEXP] SYNC_CONTENT" + mbBrowseComplete);
				break;
	
			case 20124: // content browse completed
				if(null != mListView)
				{
					DLNAExpandableItemInfo itemInfo = (DLNAExpandableItemInfo) mListView.getCurrentExpanded();
					if (null != itemInfo)
					{
						// Uses the expanded group's current child count. Once the whole browse is
						// complete, the progress stops and the cancelled flag is cleared, so a
						// later collapse does not browse this group again.
						tmpList = onContentUpdateComplete((DLNAPageInfo) msg.obj, itemInfo.getChildrenCount());
						addChildrenToListView(tmpList);
						if(mbBrowseComplete)
						{
							showTitleProgression(false);
							itemInfo.setCancelled(false);
						}
						Log.i(TAG, "[DMSEXP] SYNC_CONTENT" + mbBrowseComplete);
					}
				}
				break;
	
			case 20125: // server thumbnail received
				// Walks the servers until the one whose thumbnail arrived. Each earlier server
				// without an image path gets a thumbnail request, and the loop stops at the match.
				// For example, with [A, B, C], A and B without images and B's thumbnail arriving,
				// A is requested, B gets its image and C is not visited.
				DLNAServerInfo item = (DLNAServerInfo) msg.obj;
				if(item != null)
				{
					size = mItemList.size();
					boolean isSetImgPath = false;
					for(int i = 0; i < size; i++)
					{
						DLNAExpandableItemInfo listItem = mItemList.get(i);
						if(listItem == null)
						{
							Log.e(TAG, "SYNC_PHOTO_SERVER: index:" + i + " is null");
						}
						else if(listItem.GetId() == null)
						{
							Log.e(TAG, "SYNC_PHOTO_SERVER server_id : index:" + i + " is null");
						}
						else
						{
							String listItemId = listItem.GetId();
							if((null == listItem.GetImgPath()) && !(listItemId.equals(item.mID)))
							{
								mServiceManager.requestServerThumbnail(listItemId);
								if (Constants.DEBUG)
								{
									Log.d(TAG, "[DMSEXP] SYNC:" + listItem.GetName());
								}
							}
		
							if(listItemId.equals(item.mID))
							{							
								listItem.SetImgPath(item.mUriThumb);
								refreshUI();
								isSetImgPath = true;
								Log.i(TAG, "[DMSEXP] SYNC_PHOTO_SERVER: " + listItem.GetName());
								break;
							}
						}
					}
					if(!isSetImgPath && Constants.DEBUG)
					{
						Log.d(TAG, "[DMSEXP] NG: " + item.mID + ", " + item.mName);
					}
				}
				break;

			case 20141: // service connection error
				Log.d2(TAG, "[" + TAG + "][onMessageHandler][onServiceConnectionError] SYNC_CONNECTION_ERROR");
				// Lost service leaves nothing to browse, so the dialog closes, the no-server text
				// shows and the server list is emptied.
				hideProgressDialog();
				showEmptyView(EmptyViewState.NO_SERVER, false);
				if(mItemList != null)
					mItemList.clear();
				break;
		}
	}


	/**
	 * Needs a list view, a current group and a list. While scrolling, the list is parked for the
	 * idle replay. Otherwise it is applied only when the current group is expanded and the list is
	 * non-empty. The first list is appended and later ones replace the children, and an empty list
	 * leaves the existing children unchanged.
	 */
	protected void addChildrenToListView(LinkedList<DLNAExpandableItemInfo> list)
	{
		if (null != mListView && null != mCurItem && null != list)
		{
			if (mIsScrolling)
			{
				Log.d(TAG, "[addChildrenToListView]: keep list and delay update bcz scrolling...");
				mDelayUpdateList = list;
				mIsIdleUpdateList = true;
			}
			else
			{
				boolean isCurrentItemGroupExpanded = mCurItem.isGroupExpanded();
				if (Constants.DEBUG)
				{
					Log.d2(TAG, "[DMSEXP][addChildrenToListView] mCurItem = ", mCurItem.getDetail(), ", list.size() = "
							, list.size(), (true == mChildAlreadyAppend) ? ", changeChildren" : ", appendChildren"
							, ", mCurItem.isGroupExpanded() = ", isCurrentItemGroupExpanded);
				}

				if (isCurrentItemGroupExpanded && null != list && list.size() > 0)
				{
					if (!mChildAlreadyAppend)
					{
						mChildAlreadyAppend = true;
						mListView.appendChildren(mCurItem, list);
					}
					else
					{
						mListView.changeChildren(mCurItem, list);
					}
				}
			}
		}
		else
		{
			Log.d2(TAG, "mListView =", mListView, ", mCurItem = ", mCurItem, ", list = ", list);
		}
	}

	protected void refreshUI() {
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Reads "error_id" from the message bundle. Id 801 stores the authorization texts and shows
	 * dialog 1034. Any other id shows dialog 10028 when Wi-Fi is off, without storing texts.
	 * Otherwise it stores the communication texts and shows dialog 10027.
	 */
	protected void onErrorCommunication(Message msg)
	{
		Bundle bundle = (Bundle) msg.obj;
		if (bundle != null)
		{
			int nErrorID = bundle.getInt("error_id");
			Log.w(TAG, "[HTCAlbum][FragmentMainExpandBrowser][onErrorCommunication]: Error Id:" + nErrorID);
			switch (nErrorID)
			{
				case 801: // authorization failed
				{
					mErrorTitle = getString(R.string.dlna_authorization_fail_title);
					mErrorReason = getString(R.string.dlna_authorization_fail_dms);
					showFragmentDialog(1034, null);	
					break;
				}
				default:
				{
					if(!HelperUtil.isWifiActive(getActivity().getApplicationContext()))
					{
						showFragmentDialog(10028, null);
					}
					else
					{
						mErrorTitle = getString(R.string.communications_problem);
						mErrorReason = getString(R.string.dlna_browser_content_fail);
						showFragmentDialog(10027, null);
					}
					break;
				}
			}
		}
	}

	/**
	 * While the progress dialog is showing, host updating stays off whatever the argument.
	 */
	public void showTitleProgression(boolean bEnable)
	{
		if(mIsProgressDialogShowing )
		{
			enableDataSourceUpdating(false);
		}else
		{
			enableDataSourceUpdating(bEnable);
		}
	}
	
	/**
	 * The running browse is cancelled before the groups collapse, so no later page arrives for a
	 * closed group.
	 */
	public void collapseAll() {
		Log.d(TAG, "Collpase to root");
		cancelBrowse(mCurStartIdx);
		if(mListView != null) {
			mListView.collapseAll();
		}
		showTitleProgression(false);
	}
	
	/**
	 * Only scrolls the list to the expanded group's row; nothing is collapsed.
	 */
	public void goParentFolder() {
		if(mListView != null) {
			Log.d(TAG, "Move to parent folder");
			int position = mListView.getCurrentExpandedPosition();
			if (position >= 0) {
				mListView.setSelection(position);
			}
		}
	}
	
	/**
	 * Codes that only mHandler sends and onMessageHandler2 handles.
	 */
	private static final int SYNC_TIMER_SEARCH = 1;
	private static final int SYNC_CONTENT_IN_IDLE = 20133;
	
	/**
	 * Removing the pending message first makes repeated calls push the deadline back instead of
	 * stacking timeouts. Calls at 0 s and 10 s give one timeout at 40 s.
	 */
	private void startSearchingTimer() {
		mHandler.removeMessages(SYNC_TIMER_SEARCH);
		mHandler.sendEmptyMessageDelayed(SYNC_TIMER_SEARCH, 30000L);
		Log.i(TAG, "startSearchingTimer");
	}
	
	private void stopSearchingTimer() {
		mHandler.removeMessages(SYNC_TIMER_SEARCH);
		Log.i(TAG, "stopSearchingTimer");
	}
	
	/**
	 * A timeout ends the search through cancelTimerSearch. The idle message replays a shallow copy
	 * of the parked list (LinkedList.clone) and then clears the parked reference.
	 */
	private void onMessageHandler2(Message msg)
	{
		switch (msg.what)
		{
			case SYNC_TIMER_SEARCH:
				Log.i(TAG, "searching timeout ...");
				cancelTimerSearch();
				break;
			case SYNC_CONTENT_IN_IDLE:
				Log.e(TAG, "[HTCAlbum] Update list when scroll idle.");
				if (null != mDelayUpdateList)
				{
					addChildrenToListView((LinkedList<DLNAExpandableItemInfo>) mDelayUpdateList.clone());
					Log.i(TAG, "[HTCAlbum] Update children list");
				}
				mDelayUpdateList = null;
				break;
		}
	}
	
	/**
	 * Ends the search state and shows the no-server text only when no server has been listed.
	 */
	private void cancelTimerSearch()
	{
		showTitleProgression(false);
		if(!hasItems())
		{
			showEmptyView(EmptyViewState.NO_SERVER, false);			
		}		
	}
	
	private boolean hasItems()
	{
		return (mItemList != null && mItemList.size() > 0);
	}
	
	/**
	 * Runs only when the activity was started with the recovery action and a "browse_info" bundle
	 * that has a server id. Entry 0 of directory_info is never read. From index 1, each level
	 * holds a container id, a name, a page number string and a page list. The matching server
	 * becomes mCurItem. Each level's recovered children are expanded without animation, its
	 * directory and page info are recorded, and the walk moves into the child named by the next
	 * level. The action is cleared at the end so recovery runs only once.
	 */
	private void setBrowseDirectory(LinkedList<DLNAExpandableItemInfo> serverList)
	{
		if((null == serverList) || (0 == serverList.size()))
		{
			return;
		}
		Activity parentActivity = getActivity();
		if(parentActivity != null)
		{
			Intent intent = parentActivity.getIntent();
			if((intent != null) && ("com.htc.album.action.DLNA_BROWSE_DMS_RECOVERY".equals(intent.getAction())))
			{
				Bundle bunBrowse = (Bundle) intent.getParcelableExtra("browse_info");
				if (bunBrowse != null)
				{
					mCurServerID = bunBrowse.getString("server_id");
					mCurServerName = bunBrowse.getString("server_name");
					if(mCurServerID != null)
					{
						ArrayList directoryInfo = bunBrowse.getParcelableArrayList("directory_info");
						int dirInfoSize = directoryInfo.size();
						// At least two entries are needed before the first level's id at index 1
						// is read.
						if(dirInfoSize >= 2)
						{
							int serverCount = serverList.size();
							mCurItem = null;
							for (int i = 0; i < serverCount; i++)
							{
								DLNAExpandableItemInfo item = serverList.get(i);
								if(mCurServerID.equals(item.GetId()))
								{
									mCurItem = item;
									break;
								}
							}
							
							if(null != mCurItem)
							{
								int index = 1;
								String childSelectedID = null;
								String childSelectedName = null;
								mCurContainerID = (String) directoryInfo.get(index);
								mCurContainerName = (String) directoryInfo.get(index+1);
								mbVirtualFolderAdd = false;
								
								// With 9 entries, levels start at 1 and 5. At level 1 the next
								// child comes from entries 5 and 6. At level 5 the index becomes
								// 9, which is not below 9, so no child is picked and the walk
								// ends.
								while(index < dirInfoSize)
								{
									if(null == mCurContainerID)
									{
										Log.w(TAG, "setBrowseDirectory: current container id invalid");
										break;
									}
									
									if(null == mCurItem)
									{
										Log.w(TAG, "setBrowseDirectory: current item invalid");
										break;
									}
									
									// each directory level takes four entries
									int curBrowseCacheIndex = index;
									index = index + 4;
									if(index < dirInfoSize)
									{
										childSelectedID = (String) directoryInfo.get(index);
										childSelectedName = (String) directoryInfo.get(index+1);
									}
									LinkedList<DLNAExpandableItemInfo> childrenList = new LinkedList<DLNAExpandableItemInfo>();
									// Fills childrenList for the current level and returns the
									// item that becomes the next level's group.
									DLNAExpandableItemInfo childSelectedItem = queryRecoveryContentList(childSelectedID, childrenList);
									if(null != mCurItem)
									{
										if(childrenList.size() > 0)
										{
											// A level whose page number does not parse, or whose
											// expansion throws, is only logged, and the walk still
											// moves on to the next child.
											try
											{
												mChildAlreadyAppend = true;
												mListView.expandAndSetChildrenWithOutAnimation(mCurItem, childrenList);
												Log.i(TAG, "[setBrowseDirecotry]ExpandChild"  
														+ " : Container: " + mCurItem.GetContainerName());
												addDirectoryInfo();
												addPagesInfo(Integer.parseInt((String) directoryInfo.get(curBrowseCacheIndex+2))
													, (ArrayList) directoryInfo.get(curBrowseCacheIndex+3));
											}
											catch(Exception e)
											{
												Log.e(TAG, "setBrowseDirectory error:" + e);
											}
										}
									}
									
									if(null != childSelectedID)
									{
										mCurContainerID = childSelectedID;
										mCurContainerName = childSelectedName;
										mCurItem = childSelectedItem;
										// Cleared after use, so a level with no following entries
										// ends the loop through the else branch.
										childSelectedID = null;
										continue;
									}
									else
									{
										break;
									}
								}
								
								// mbVirtualFolderAdd is reset before the walk, so this restores
								// page info only when the walk itself set it.
								if(mbVirtualFolderAdd)
								{
									getCurrentPageInfo();
								}
								else
								{
									Log.d(TAG, "[setBrowseDirectory] virtual folder not add.");
								}
								intent.setAction("");
							}
						}
					}
				}
			}
		}
	}
}
