/*
 * Shows the folders and media of one DLNA server as a 2D grid and handles what the user opens from
 * it. onNewAdapter creates the grid adapter, and the lifecycle callbacks bind, resume or unbind
 * the DLNA service around it. Tapping a page entry loads the previous or next page; tapping an
 * image or video opens a viewer or the video player. Before leaving or pausing,
 * cancelAllRequestingContent stops thumbnail downloads and the pending browse and clears the
 * load-more flag. mServerInfo, restored in onEnterScene, supplies the title, the browse-cancel
 * target and the video launch extras, so onEnterScene must run before those are used.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GalleryActivityDlnaCaller;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;

import java.util.ArrayList;

/**
 * scene for the grid view of DLNA medium on the DLNA server.
 */
public class SceneDlnaGridview2D extends SceneDlnaGridviewBase2D {

	/**
	 * The class's hash code, given to the adapter through setSceneType each time the scene comes
	 * to the foreground with a working service connection.
	 */
	private final int SCENE_ID = SceneDlnaGridview2D.class.hashCode();
	/**
	 * Set true in onStart and onResume and false in onPause and onStop; onScrollStateChanged
	 * forwards scroll positions to the adapter only while this is true.
	 */
	private boolean bContainerActivityForeground = true;

	/**
	 * Only stores the TV display listener in the inherited field; the adapter is created later in
	 * onNewAdapter.
	 */
	public SceneDlnaGridview2D(HtcTvDisplayHelper.HtcTvDisplayListener tvListener) {
		mTVDisplayListener = tvListener;
	}

	@Override
	public void onNotifyUpdating(boolean bIsLoading) {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onNotifyUpdating] bIsLoading:" + bIsLoading);
		super.onNotifyUpdating(bIsLoading);
		// Whatever the base class does with the loading state, this scene hides the page progress
		// indicator here; refreshFolder is the only place that turns it on.
		enablePageProgressLoading(false);
	}

	@Override
	public void onNotifyUpdateComplete() {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onNotifyUpdateComplete]");
		super.onNotifyUpdateComplete();
		enablePageProgressLoading(false);
	}

	@Override
	public void onNewAdapter(Bundle savedInstanceState) {
		Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onNewAdapter][DLNAFlow]: ...");
		super.onNewAdapter(savedInstanceState);

		// The scene registers itself for data-change notifications before the bundle is applied
		// and loading starts, so updates from this first load reach onNotifyUpdating and
		// onNotifyUpdateComplete.
		mAdapter = new AdapterDlnaGridview(mSceneControl.activityReference());
		mAdapter.addSceneDataChangeNotify(this);
		mAdapter.setDataBundle(savedInstanceState);
		mAdapter.onLoadData();
	}

	@Override
	public String sceneIdentity() {
		return "SceneDlnaGridview2D";
	}

	@Override
	public String adapterIdentity() {
		return "AdapterDlnaGridview";
	}

	@Override
	public void onSendToForeground(Bundle savedInstanceState) {
		Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onSendToForeground]: ...");
		super.onSendToForeground(savedInstanceState);
		if(mAdapter!=null){
			mAdapter.setSceneQuality(true);
			mAdapter.setHandler(getHandler());
			// After a failed service connection the scene only reports the error and skips the
			// scene type, browse and refresh steps below.
			if(mAdapter.isServiceConnectionError()){
				doServiceConnectionError();
			}else{
				mAdapter.setSceneType(SCENE_ID);	
				// With a live service, browsing resumes directly; otherwise the service is bound
				// first.
				if(mAdapter.isServiceActive())
					((AdapterDlnaGridview)mAdapter).continueBrowseDown();
				else
					mAdapter.bindDLNAService();	
				Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onSendToForeground][DLNAFlow]: trigger refresh...");
				sendIDLEScrollState(1000);
			}
		}
	}

	@Override
	public void onStart() {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onStart][DLNAFlow]:start...");
		super.onStart();
		bContainerActivityForeground = true;
		// Rebinds the service that onStop unbinds.
		if(mAdapter!=null)mAdapter.bindDLNAService();
	}

	@Override
	public void onResume() {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onResume][DLNAFlow]:resume...");
		super.onResume();
		bContainerActivityForeground = true;
		sendIDLEScrollState(1000);
		// Browsing resumes only if the service is still active.
		if(mAdapter.isServiceActive())
			((AdapterDlnaGridview)mAdapter).continueBrowseDown();
	}

	@Override
	public void onPause() {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onPause][DLNAFlow]:pause...");
		super.onPause();
		bContainerActivityForeground = false;
		// Pausing cancels outstanding requests but keeps the service bound; unbinding waits for
		// onStop.
		cancelAllRequestingContent();
	}

	@Override
	public void onStop() {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onStop][DLNAFlow]:stop...");
		super.onStop();
		bContainerActivityForeground = false;
		cancelAllRequestingContent();
		if(mAdapter!=null)mAdapter.unBindDLNAService();
	}

	@Override
	public void onEnterScene(Bundle savedInstanceState) {
		Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onEnterScene][DLNAFlow]");
		super.onEnterScene(savedInstanceState);

		if(savedInstanceState != null){

			// The directory list starts with the current directory's index as a string at element
			// 0, followed by four entries per directory.
			ArrayList importInfo = savedInstanceState.getParcelableArrayList("directory_info");
			if(mServerInfo == null)
				mServerInfo = new DLNAServerInfo();

			// Server ID and name are read even when the directory list is missing;
			// Bundle.getString yields null for absent keys.
			mServerInfo.mID = savedInstanceState.getString("server_id");
			mServerInfo.mName = savedInstanceState.getString("server_name");

			if(importInfo!=null){
				// Directory n's ID is at 4n+1 and its name at 4n+2. For example, index "2" gives
				// 2<<2 = 8, so the ID is at 9 and the name at 10. The list must hold at least 4n+3
				// entries, and element 0 must parse as an int, or parseInt throws
				// NumberFormatException.
				int nIndexCurrentDirectory = (Integer.parseInt((String) importInfo.get(0)));
				mServerInfo.mMediumID =  (String) importInfo.get((nIndexCurrentDirectory<<2)+1) ;
				mServerInfo.mMediumName = (String) importInfo.get((nIndexCurrentDirectory<<2)+2) ;
			}else{
				Log.d2("SceneDlnaGridview2D", "[SceneDlnaGridview2D][onEnterScene] null importInfo.");
			}
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onEnterScene]: Directories: " + (importInfo==null?null:importInfo.size()));
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onEnterScene]: " + mServerInfo.mName );
		}
	}

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		return null;
	}

	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		Bundle animationBundle = super.onCreateAnimation(nAnimState);

		// Reports the animation as ready as soon as the base bundle is built, because this scene
		// has no animation of its own.
		if(mSceneControl!=null)
			mSceneControl.onNotifyAnimationReady();

		return animationBundle;
	}

	@Override
	public String onUpdateActionBarTitle(){
		// Uses the current directory name restored in onEnterScene, or null if nothing was
		// restored.
		return mServerInfo==null?null:mServerInfo.mMediumName;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle(){
		return "";
	}

	@Override
	public boolean onEnableActionBarBackButton(){
		return true;
	}

	@Override
	public boolean onActionBackPressedOverride(){
		// The action-bar back button takes the same route as the hardware back key, relaunching
		// the browser activity.
		onBackPressed();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Removes whatever the base class added, so refresh is the only entry; its ID 6 matches
		// control button 6, and both call refreshFolder.
		menu.clear();
		Activity act = (Activity)mSceneControl.activityReference();
		act.getApplicationContext();
		// 6: refresh menu item
		menu.add(0, 6, 0, R.string.refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case  6:{
				refreshFolder();
			}
			break;

			default:
				break;
		}
		// Returns true even for unknown item IDs.
		return true;
	}

	@Override
	public void onBindAdapter(){
		Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onBindAdapter][DLNAFlow]: ...");
		super.onBindAdapter();
		// Attaches the adapter before the scroll listener and decoding start, then asks for a
		// delayed idle scroll state so the grid refreshes after binding.
		mMainView.setAdapter(mAdapter);
		mMainView.setOnLayoutScrollListener(new GridView2DScrollListener());
		trigger2DDecode();
		invalidateControlBars(); 

		// Make scene refresh
		sendIDLEScrollState(2000);
	}
		
	@Override
	public void onUnbindAdapter(){
		Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onUnbindAdapter]: ...");
		// Detaches the layout listener and adapter before the base unbinds, then clears the plain
		// scroll listener as well.
		mMainView.setOnLayoutScrollListener(null);
		mMainView.setAdapter(null);
		super.onUnbindAdapter();
		mMainView.setOnScrollListener(null);
	}

	@Override
	public void onSendToBackground(Bundle savedInstanceState) {
		Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onSendToBackground]: ...");
		super.onSendToBackground(savedInstanceState);
		cancelAllRequestingContent();
		// Going to the background cancels requests and unbinds the service, as onStop does.
		if(mAdapter!=null)mAdapter.unBindDLNAService();
	}

	@Override
	public void onControlButtonClick(ControlButton<?> button) {
		if (Constants.DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onControlButtonClick]: " + button.getId());
		}

		switch (button.getId()) {
			case 0:
			// Buttons 0 and 19 both go back; button 17 only clears the badge bubble through
			// showMore.
			case 19:	onBackPressed(); break;
			case 6:	refreshFolder(); break;
			case 17:	showMore(button); break;

			default:
				break;
		}
	}
	
	/**
	 * Asks the adapter to reload the folder and shows the progress indicator. The order matters:
	 * onNotifyUpdating(false) ends by hiding the progress, so enabling it must come after that
	 * call.
	 */
	private void refreshFolder() {
		if(mAdapter!=null){
			mAdapter.refreshFolder();
			onNotifyUpdating(false);
			enablePageProgressLoading(true);
			((AdapterDlnaGridview)mAdapter).setInvalidateAdapter(true);
		}
	}

	private void showMore(ControlButton<?> moreBtn) {
		// Does nothing beyond logging if the button or the activity is unavailable.
		if (moreBtn == null || mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.e(sceneIdentity(), "[showMore]can't get context");
			return;
		}

		moreBtn.clearBubble();
	}

	//==========================================================================================
	// Grid Scrolling Management.
	//==========================================================================================

	@Override
	protected void onScrollStateChanged(int scrollState) {
		super.onScrollStateChanged(scrollState);
		if(mAdapter!=null && mMainView!=null){
			if(bContainerActivityForeground){
				if (Constants.DEBUG)
					Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onScrollStateChange]:" + scrollState);
				// The visible count is last minus first plus one; for example, first 12 and last
				// 23 give 12 visible cells.
				mAdapter.setScrollState(scrollState, mMainView.getFirstVisiblePosition(), (mMainView.getLastVisiblePosition() - mMainView.getFirstVisiblePosition() + 1));
			}else{
				Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onScrollStateChagne]: scene activity is push to background");
			}
		}
	}

	@Override
	protected void onItemSelected(int nIndex) {
		IMediaData objItem = mAdapter.getItem(nIndex);
		if (objItem == null) {
			Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemSelected]:" + nIndex);
			return;
		}

		// Grid entries are either page-navigation markers or media; other item types are ignored.
		if (objItem instanceof DLNAPageInfo) {
			onItemClickPageInfo((DLNAPageInfo) objItem);
		} else if (objItem instanceof DLNAMediumInfo) {
			onItemClickMediumInfo(nIndex, (DLNAMediumInfo) objItem);
		}
	}

	public void onItemClickPageInfo(DLNAPageInfo pageInfo) {
		// check if the current page data already loading before
		if(true == pageInfo.getIntermediate()){
			Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: already loading...");
			return;
		}
		
		// check if the direct load more is still loading processing.
		AdapterDlnaGridview gridAdapter = null;
		if(null != mAdapter){
			gridAdapter = (AdapterDlnaGridview)mAdapter;
		}
		if(null != gridAdapter){
			// The adapter's load-more flag allows only one page load at a time. It is set before
			// the page request starts, and this scene clears it only in
			// cancelAllRequestingContent.
			if(gridAdapter.getLoadMoreState()){
				Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: request loading processing...");
				return;
			}
			gridAdapter.setLoadMoreState(true);
		}
		
		// trigger the load more.
		if(-1 == pageInfo.getDirection()){
			onPageUp();
			Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: start loading up...");
		}else if(1 == pageInfo.getDirection()){
			onPageDown();
			Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: start loading down...");
		}else{
			Log.w(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: page direction wrong...");
		}
	}

	public void onItemClickMediumInfo(int nIndex, DLNAMediumInfo mediumInfo) {
		if (Constants.DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: " + mediumInfo.mType);
		}
		// "2": image, "4": video
		if ("2".equals(mediumInfo.mType) || "4".equals(mediumInfo.mType)) {
			onGoToActivityView(nIndex, mediumInfo);
		}
	}
	
	@Override
	protected boolean forcedFinishSelfWhenDMRChanged() {
		// Returning false keeps this scene open when the DMR changes.
		return false;
	}
	
	protected void onGoToActivityView(int nIndex, DLNAMediumInfo mediumInfo) {
		if (Constants.DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][onGoToActivityView]: " + mediumInfo.mType);
		}

		final Context context = ((Activity)mSceneControl.activityReference()).getApplicationContext();
		// While DLNA playback runs, a tap is handed to onDMRChanged with the running DMR instead
		// of opening a local viewer.
		if (DLNAHelper.isDLNAPlaying(context)) {
			String dmr = DLNAHelper.getRunningDMR(context);
			onDMRChanged(dmr, nIndex);
		} else if (mAdapter != null){
			final DLNADirectoryInfo dirInfo = (DLNADirectoryInfo)mAdapter.getDirectoryInfo();
			// Nothing opens without directory info for the current folder.
			if(dirInfo!=null){
				final DLNAServiceDirectory serviceDirectory = (DLNAServiceDirectory)mAdapter.getServiceDirectory();
				if ("2".equals(mediumInfo.mType)) {
					onGoToViewImage(nIndex, dirInfo, serviceDirectory, mediumInfo);
				} else if("4".equals(mediumInfo.mType)) {
					onGoToViewVideo(nIndex, dirInfo, serviceDirectory, mediumInfo);
				}
			}
		}
	}
	
	public void onGoToViewImage(int nIndex, DLNADirectoryInfo dirInfo, DLNAServiceDirectory serviceDirectory, DLNAMediumInfo mediumInfo) {
		// Outstanding thumbnail and browse requests are cancelled before the image viewer takes
		// over.
		cancelAllRequestingContent();
		GalleryActivityDlnaCaller.navigateTo((Activity)mSceneControl.activityReference(), mSceneBundle, serviceDirectory, dirInfo, mediumInfo, true);
	}


	public void onGoToViewVideo(int nIndex, DLNADirectoryInfo dirInfo, DLNAServiceDirectory serviceDirectory, DLNAMediumInfo mediumInfo) {
		// Build directory stack.
		ArrayList<Object> objList = null;
		if(serviceDirectory != null){
			// Without a service directory the list stays null and is passed on as null both to the
			// location string and to the bundle.
			objList = serviceDirectory.exportDirectories();
		}
		String location = DLNAServiceDirectory.exportDirectoriesToStringURI(objList);
		cancelAllRequestingContent();
		Bundle bunBrowse = new Bundle();
		// Requires mServerInfo, set in onEnterScene, to be non-null.
		bunBrowse.putString("key_bucket_id", mServerInfo.mID);
		bunBrowse.putString("key_folder_name", mServerInfo.mName);
		bunBrowse.putString("location", location );
		bunBrowse.putParcelableArrayList("directory_info", (ArrayList) objList);
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mediumInfo.mUri));

		try {
			if (Constants.DEBUG) {
				Log.d(sceneIdentity(), "Launch Video Player " + mediumInfo.mUri);
			}

			// An explicit component is targeted. If that player is not installed,
			// startActivityForResult throws, and the catch below only logs. setDataAndType keeps
			// the same URI but always declares video/3gpp as the type.
			intent.setClassName("com.htc.video", "com.htc.video.ViewVideo");
			intent.setDataAndType(Uri.parse(mediumInfo.mUri), "video/3gpp");
			intent.putExtra("landscape", true);
			intent.putExtra("launcher", 0);
			intent.putExtra("DLNA_SERVER", mServerInfo.mID);
			intent.putExtra("DLNA_CONTENT", mediumInfo.mID );
			intent.putExtra("DLNA_CONTENT_TITLE", mediumInfo.mName);
			intent.putExtra("DLNA_CONTAINER", dirInfo.getID());
			// Carries the server, folder and directory stack with the launch.
			intent.putExtra("Extras", bunBrowse);
			intent.putExtra("dmc_mode", 1);
					
			Log.i(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D][LaunchVideo]:" + mediumInfo.mName);

			// Request code 0 is not handled by onActivityResult below, so its result goes to the
			// base class.
			mSceneControl.activityReference().startActivityForResult(intent, 0);
		} catch (Exception e) {
			Log.w(sceneIdentity(), "Launch Video Player failed " + e);
		}

	}

	@Override
	public GalleryFooterBar onCreateFooterBar(int nFooterResId) {
		return null;
	}
	
	@Override
	public boolean requestFooterBar(){
		return false;
	}
	
	public void onPageUp(){
		if(null != mAdapter){
			// Loads the previous page, then marks the adapter for a layout refresh.
			mAdapter.browsePreviousPage();
			// refresh layout
			((AdapterDlnaGridview)mAdapter).setInvalidateAdapter(true);
		}
	}
	
	public void onPageDown(){
		if(null != mAdapter){
			// Loads the next page, then marks the adapter for a layout refresh.
			mAdapter.browseNextPage();
			// refresh layout
			((AdapterDlnaGridview)mAdapter).setInvalidateAdapter(true);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Cancels requests before checking the scene control, so even an early false return still
		// stops pending downloads.
		cancelAllRequestingContent();
		boolean bExit = false;
		if (mSceneControl == null){
			return bExit;
		}
		Activity activity = (Activity)mSceneControl.activityReference();
		if (activity == null){
			return bExit;
		}
		Intent intent = new Intent();
		intent.setClass(activity, ActivityMainExpandBrowser.class);
		Intent actIntent = activity.getIntent();
		if (actIntent != null) {
			// The browser is relaunched with the same direct-mode and browse-mode extras that
			// started this activity.
			intent.putExtra("directmode", actIntent.getIntExtra("directmode", 0));
			intent.putExtra("browse_mode", actIntent.getBooleanExtra("browse_mode", false));
			if (mSceneBundle != null) {
				Bundle Extras = new Bundle();
				Extras.putString("server_id", mSceneBundle.getString("server_id"));
				Extras.putString("server_name", mSceneBundle.getString("server_name"));
				if (mAdapter != null) {
					// Prefers the live directory stack from the adapter and falls back to the
					// saved bundle only when there is no adapter. If the adapter has no service
					// directory, no stack is sent.
					DLNAServiceDirectory serviceDirectory = (DLNAServiceDirectory)mAdapter.getServiceDirectory();
					if(serviceDirectory != null){
						Extras.putParcelableArrayList("directory_info", serviceDirectory.exportDirectories());
					}
				} else {
					Extras.putParcelableArrayList("directory_info", mSceneBundle.getParcelableArrayList("directory_info"));
				}
				intent.putExtra("browse_info", Extras);
				// This action is set only when server info is available to restore.
				intent.setAction("com.htc.album.action.DLNA_BROWSE_DMS_RECOVERY");
			}
		}
		// CLEAR_TOP brings an existing browser instance forward instead of stacking a new one.
		// This activity finishes even if the launch throws, and true is returned only after that.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			((Activity)activity).startActivity(intent);
		} catch (Exception e) {
			Log.w(sceneIdentity(), "[onBackPressed] exception: " + e);
		}
		((Activity)activity).finish();
		bExit = true;
		return bExit;
	}
	
	private void cancelAllRequestingContent() {
		if (mAdapter != null) {
			Log.d(sceneIdentity(), "[HTCAlbum][SceneDlnaGridview2D]cancelRequestingContent");
			mAdapter.cancelThumbnailDownloadRequests();		
			AdapterDlnaGridview gridAdapter = (AdapterDlnaGridview)mAdapter;
			DLNAServerInfo lastserverInfo = null;
			if (null != mServerInfo) {
				lastserverInfo = mServerInfo;
				// A browse is cancelled only when server info exists, targeting its current
				// directory ID with 0L.
				gridAdapter.browseCancel(lastserverInfo.mID, lastserverInfo.mMediumID, 0L);
			}
			// Clears the load-more flag so a later page-entry tap is accepted again.
			gridAdapter.setLoadMoreState(false);
		}
	}
	
	@Override
	public boolean onMessage(Message msg){
		switch(msg.what){
			// Message 20100 resumes browsing; false is returned in both branches.
			case 20100:{
				if(mAdapter!=null)
					((AdapterDlnaGridview)mAdapter).continueBrowseDown();
			}
			break;
			default:
				super.onMessage(msg);
				break;
		}
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 5037) {
			Intent intent = null;
			boolean process = false;
			// The last viewed item is synced only when the viewer returned OK with data and the
			// scene control still provides an activity intent.
			if (resultCode == Activity.RESULT_OK && data != null && mSceneControl != null) {
				intent = (Intent)mSceneControl.activityIntent();
				if (intent != null) {
					process = true;
				}
			}
			
			if (process) {
				onLastViewItemSyncIntent(data, intent);
				onLastViewItemSync();
			} else {
				Log.w2(sceneIdentity(), "[onActivityResult] resultCode = ", resultCode, ", data = ", (data == null), ", activityIntent = ", intent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

}
