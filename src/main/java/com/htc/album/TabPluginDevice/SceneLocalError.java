/*
 * Shows an error screen for local albums in place of a media grid, with the message text coming
 * from ErrorMsgProvider. onCreateScene builds the ErrorViewManager as the scene's root view and
 * onNewAdapter creates and loads an AdapterLocalError. onSendToForeground attaches the view,
 * refreshes its text and turns adapter observation on; onSendToBackground undoes that, and
 * onLeaveScene destroys the view. A refresh, or a RESULT_OK from the collection selector (request
 * 5025), moves to SceneLocalFolder2D with cache loading disabled. Menu actions come from the
 * options menu, or under China Sense customization from a footer "more" button whose bubbles reuse
 * the same ids.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.ErrorMsgProvider;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.helper.ErrorViewManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class SceneLocalError extends SceneLocalBase2DwithZoePlayer<View,  AdapterLocalError>{

	/**
	 * Set in onCreateScene and set back to null in onLeaveScene, so the methods that touch it
	 * check for null first.
	 */
	protected ErrorViewManager mErrorViewManager = null;
	/**
	 * Records the action of the most recent media connected or disconnected broadcast.
	 */
	private String mMediaAction = null;

	@Override
	public String sceneIdentity() {
		return "SceneLocalError";
	}

	@Override
	public String adapterIdentity() {
		return "AdapterLocalError";
	}

	/**
	 * Builds the manager on the scene's activity and initializes it before returning;
	 * onCreateScene returns the result as the scene's root view.
	 */
	protected ErrorViewManager createErrorView() {

		Activity activity = mSceneControl.activityReference();
		ErrorViewManager mgr = new ErrorViewManager(activity);
		mgr.initialize(activity);
		return mgr;
	}

	@Override
	public View onCreateScene() {
		Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onCreateScene]: ");

		mErrorViewManager = createErrorView();
		return mErrorViewManager;
	}

	@Override
	public void onEnterScene(Bundle arg) {
		super.onEnterScene(arg);

		// Control bars are invalidated only under China Sense customization, the same condition
		// under which requestFooterBar asks for a footer bar.
		if(CustFeatureItem.enableChinaSenseCustomization()){
			invalidateControlBars();
		}
  	}

	@Override
	public void onNewAdapter(Bundle arg) {
		super.onNewAdapter(arg);

		final Activity activity = mSceneControl.activityReference();
		// Service type 31 and media type 1023 come from the overridable getters. Observer
		// notification and the refresh listener are set before onLoadData, and scene control
		// receives the adapter only after loading has started.
		mAdapter = new AdapterLocalError(activity, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
		mAdapter.enableObserverNotify();
		mAdapter.setRefreshAdapterListener(getRefreshAdapterListener());
		mAdapter.onLoadData();
		mSceneControl.setNewAdapter(this, mAdapter);
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		// A true "scenelocalerror_db_dirty" flag in the scene bundle starts a refresh as soon as
		// the adapter is bound; without the flag, no refresh starts here.
		if(mSceneBundle != null && mSceneBundle.getBoolean("scenelocalerror_db_dirty")){
			onStartRefreshAdapter(4, Boolean.TRUE, 0);
		}
	}

	@Override
	public boolean onActionBackPressedOverride() {
		Activity activity = mSceneControl.activityReference();
		// Back is always forwarded to the activity and reported as handled.
		activity.onBackPressed();
		return true;
	}

	@Override
	public String onUpdateActionBarTitle() {
		// Stays empty unless an action bar exists and its drawer is enabled.
		String title = "";
		ISunnyActionBar actionBar = actionBar();
		if (null != actionBar) {
			if (actionBar.isDrawerEnabled() == true) {
				Activity activity = mSceneControl.activityReference();
				title = activity.getResources().getString(R.string.collections_view_title);
			}
		}
		return title;
	}

	/**
	 * Picks the collection view from "scenelocalerror_previous_scene": "SceneLocalFolder2D" gives
	 * FOLDERS, and any other non-null value, for example "SceneLocalTimeline", gives TIMELINE. A
	 * missing bundle or key falls back to the app's default collection.
	 */
	protected CustAlbumCollection.ALBUM_COLLECTION getCurrentView(){
		CustAlbumCollection.ALBUM_COLLECTION collectionView;
		if(mSceneBundle != null){
			String from = mSceneBundle.getString("scenelocalerror_previous_scene");
			if(from != null){
				if("SceneLocalFolder2D".equals(from)){
					collectionView = CustAlbumCollection.ALBUM_COLLECTION.FOLDERS;
				}else{
					collectionView = CustAlbumCollection.ALBUM_COLLECTION.TIMELINE;
				}
				return collectionView;
			}
		}
		Activity activity = mSceneControl.activityReference();
		collectionView = CustAlbumCollection.getDefaultAlbumCollection(activity.getApplicationContext());
		return collectionView;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Cleared first so earlier items are not added twice. Under China Sense the menu stays
		// empty and the same actions are offered through the footer "more" button.
		menu.clear();
		if(CustFeatureItem.enableChinaSenseCustomization() == true) {
			return true;
		}
		if (mSceneControl == null) {
			Log.w("SceneLocalError", "[onPrepareOptionsMenu] mSceneControl is null");
			return false;
		}

		final Activity activity = mSceneControl.activityReference();
		if(activity == null){
			Log.w("SceneLocalError", "[onPrepareOptionsMenu] activity is null");
			return false;
		}

		// While any storage is not ready, the cleared menu is left empty and false is returned.
		boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady(activity);
		if(!bIsStorageReady) {
			Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]: exits 1 ");
			return false;
		}

		Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]... ");

		Intent intent = mSceneControl.activityIntent();
		boolean isPickMode = intent.getBooleanExtra("in_pickermode", false);
		if(isPickMode) {
			// avoid menu id conflict, skip add when picker mode
			Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]: picker mode skip...");
			return false;
		}

		CustAlbumCollection.ALBUM_COLLECTION collectionView = getCurrentView();
		// Show/hide albums is offered only in the folders view.
		if(collectionView == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS){
			menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
		}

		// The media server entry needs DLNA to be enabled and internal storage not to be in an
		// error state.
		if (!CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()) {
			menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
		}

		if(CustFeatureItem.isEnableVZWCloudService()){
			Drawable icon = CustFeatureItem.getVZWCloudIcon(activity);
			if(icon != null){
				// The literal ids 15 and 99 are the ones matched in onOptionsItemSelected and
				// onControlButtonClick.
				MenuItem vzwCloudMenu = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
				vzwCloudMenu.setIcon(icon);
				vzwCloudMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		// Search is always added once the earlier exits have been passed.
		MenuItem searchItem = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
		searchItem.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			return false;
		}

		if (Constants.DEBUG) Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onOptionsItemSelected]: " + item.getItemId());
		// Each branch launches something and then falls through to return false.
		final int nItemId = item.getItemId();
		if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == nItemId ) {
			Intent intent = new Intent();
			intent.setClass(activity, CollectionSelectorActivity.class);
			CustAlbumCollection.ALBUM_COLLECTION collectionView = getCurrentView();
			// The extra is true only when the current view is not folders.
			boolean enable = collectionView != CustAlbumCollection.ALBUM_COLLECTION.FOLDERS;
			intent.putExtra("key_exclude_non_physical_albums", enable);
			try {
				// Request code 5025 is matched in onActivityResult. A failure to start the
				// activity is logged rather than thrown.
				activity.startActivityForResult(intent, 5025);
			} catch(Exception e) {
				Log.w("SceneLocalError", "[onOptionsItemSelected] exception: " + e);
			}
		} else if (99 == nItemId) {
			AlbumLauncher.gotoSearch(activity);
		} else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == nItemId) {
			launchDMS(activity);
		} else if (15 == nItemId) {
			AlbumLauncher.launchVZWCloud(activity);
		} else if (100 == nItemId) {
			AlbumLauncher.launchMapView(activity);
		}
		return false;
	}

	@Override
	public void onSendToForeground(Bundle arg) {
		Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onSendToForeground]: ");

		// Runs after super. The view is attached only when scene control is itself a ViewGroup,
		// and mAdapter must already exist from onNewAdapter.
		super.onSendToForeground(arg);

		if (null != mErrorViewManager)
		{
			if (mSceneControl instanceof ViewGroup) {
				mErrorViewManager.attachTo((ViewGroup)mSceneControl);
			}
		}

		onUpdateErrorView();

		Activity activity = mSceneControl.activityReference();
		if(activity instanceof IDataSourceSwitchHost) {
			IDataSourceSwitchHost host = (IDataSourceSwitchHost)activity;
			// Data source updating stays off while this scene is in front; a media connected
			// broadcast turns it back on.
			host.enableDataSourceUpdating(false);
		}
		mAdapter.setEnableObserver(true);
	}

	@Override
	public void onSendToBackground(Bundle arg) {
		if (Constants.DEBUG) Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onSendToBackground]: ");
		// Undoes onSendToForeground in reverse: detach the view, stop adapter observation, then
		// call super.
		if (null != mErrorViewManager) {
			mErrorViewManager.detach();
		}
		mAdapter.setEnableObserver(false);
		super.onSendToBackground(arg);
	}

	@Override
	public void onLeaveScene() {
		if (Constants.DEBUG) Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onLeaveScene]: ");
		if (null != mErrorViewManager) {
			// Destroying the view and dropping the reference makes later null checks skip it.
			mErrorViewManager.onDestroy();
			mErrorViewManager = null;
		}
		super.onLeaveScene();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 5025:
				if (resultCode == Activity.RESULT_OK && mSceneControl != null){

					// Subclasses that override sceneIdentity do not navigate here.
					if ("SceneLocalError".equals(sceneIdentity())){
						Bundle bundle = new Bundle();
						bundle.putBoolean("disable_load_cache", true);
						// The returned extras are copied after the cache flag, so a
						// "disable_load_cache" in the result replaces the true set above.
						if(data != null){
							Bundle extra = data.getExtras();
							if(extra != null)
								bundle.putAll(extra);
						}
						mSceneControl.gotoScene(bundle, "SceneLocalFolder2D", true);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onPrepareAnimation(int animationState) {
		super.onPrepareAnimation(animationState);

		// Animation states 2 and 3 hide the error view. False is returned for every state.
		if ((3 == animationState || 2 == animationState)) {
			if (mErrorViewManager != null) {
				mErrorViewManager.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	public void onAnimationEnd(int animationState) {
		super.onAnimationEnd(animationState);

		ISunnyActionBar actionbar = actionBar();
		// Makes a hidden action bar visible again once any animation ends.
		if(actionbar != null && View.GONE == actionbar.getVisibility()){
			actionbar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBroadcastMediaConnected(Context context, Intent intent) {
		if(this.mSceneControl != null) {
			Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onBroadcastMediaConnected]");
			Activity activity = mSceneControl.activityReference();
			if(activity instanceof IDataSourceSwitchHost) {
				IDataSourceSwitchHost host = (IDataSourceSwitchHost)activity;
				// Connect turns data source updating on and returns false; disconnect turns it off
				// and returns true.
				host.enableDataSourceUpdating(true);
			}
			mMediaAction = intent.getAction();
		}

		return false;
	}

	@Override
	public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
		if(this.mSceneControl != null) {
			Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onBroadcastMediaDisconnected]");
			Activity activity = mSceneControl.activityReference();
			if(activity instanceof IDataSourceSwitchHost) {
				IDataSourceSwitchHost host = (IDataSourceSwitchHost)activity;
				host.enableDataSourceUpdating(false);
			}
			mMediaAction = intent.getAction();
		}
		return true;
	}

	public void onUpdateErrorView() {
		Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onUpdateErrorView]");

		// Invalidating the options menu makes onPrepareOptionsMenu check storage readiness again.
		mSceneControl.invalidateOptionsMenu();

		// Hardcoded to 1023, so overriding getAdapterMediaType does not change which error message
		// is chosen.
		int mediaType = 1023;
		ErrorMsgProvider.ErrorMsg emm = ErrorMsgProvider.getErrorState(mSceneControl.activityReference(), mediaType, true);
		if (null != mErrorViewManager){
			mErrorViewManager.setErrorText(mSceneControl.activityReference() ,emm.getMsg());
		}
	}

	@Override
	protected boolean onHandleRefreshAdapter(boolean bUpdate, Bundle bundle) {

		// Skips when there is no scene control, when a non-update refresh arrives with the
		// activity lifecycle at 4 or higher, or when there is no adapter.
		if (mSceneControl == null) {
			return false;
		} else if (bUpdate == false && 4 <= mSceneControl.activityLifeCycle()) {
			Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onHandleRefreshAdapter]: skip 1: " + sceneIdentity());
			return false;
		} else if (mAdapter == null) {
			return false;
		}
		// Stops any refresh in progress and stops observation before marking the collection
		// manager dirty and navigating, so the adapter does not react during the switch.
		onStopRefreshAdapter();

		mAdapter.setEnableObserver(false);

		CollectionManager<? extends AlbumCollection> albumSetLoader = getFragmentCollectionManager();
		if(albumSetLoader != null)
		{
			albumSetLoader.setDirty();
		}

		startOpeningScene(null);

		if (Constants.DEBUG) {
			Activity activity = mSceneControl.activityReference();
			boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady(activity);
			Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onHandleRefreshAdapter]: " + sceneIdentity() + " : " + bIsStorageReady);
		}

		// Returns true only when navigation to the folder scene was attempted.
		return true;
	}

	protected int getAdapterServiceType() {
		return 31;
	}

	protected int getAdapterMediaType(){
		return 1023;
	}

	/**
	 * The data argument is not read. The target is always SceneLocalFolder2D with
	 * "disable_load_cache" set to true.
	 */
	protected void startOpeningScene(Intent data) {
		if (mSceneControl == null) {
			Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][startOpeningScene]: mSceneControl is null");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("disable_load_cache", true);
		mSceneControl.gotoScene(bundle, "SceneLocalFolder2D", true);
	}

	@Override
	public void onImageRotated(Bundle bundle) {

	}

	@Override
	public void onCollectionItemsRemoved(Bundle bundle) {

	}

	@Override
	public boolean requestFooterBar() {
		// A footer bar is requested only under China Sense customization.
		boolean feature = CustFeatureItem.enableChinaSenseCustomization();
		return feature;
	}

	@Override
	public void onRefreshFooterBar(GalleryFooterBar footer) {
		if (footer == null) {
			Log.d("SceneLocalError","[SceneLocalError][onRefreshFooterBar]: footer is null");
		} else if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.d("SceneLocalError","[SceneLocalError][onRefreshFooterBar]: SceneControl or Activity null");
		} else {
			// Old views and buttons are removed before adding, so repeated refreshes never stack
			// buttons. The only button is "more" (id 17), and it is added only under China Sense.
			footer.getRootView().removeAllViews();
			footer.clear();
			footer.setDividerEnabled(false);

			ContextThemeWrapper themeContext = mSceneControl.activityReference();
			if (true == CustFeatureItem.enableChinaSenseCustomization()) {
				footer.addButton(themeContext, 0, 17, R.drawable.icon_btn_menu_light , R.string.footer_bar_more);
			}
		}
	}

	@Override
	public void onControlButtonClick(ControlButton<?> btn) {
		if (mSceneControl == null) {
			Log.w("SceneLocalError","[HTCAlbum][TimelineErrorScene][onControlButtonClick] mSceneControl is null...");
			return;
		}

		final Activity activity = mSceneControl.activityReference();
		if(activity == null) {
			Log.w("SceneLocalError","[HTCAlbum][TimelineErrorScene][onControlButtonClick] activity is null...");
			return;
		}

		// Ids are dispatched here only under China Sense. Any other id, including 201 when ShowMe
		// is not installed, goes to super.
		if (true == CustFeatureItem.enableChinaSenseCustomization()) {
			int id = btn.getId();
			if (17 == id) {
				showMoreButton(btn);
				return;
			} else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == id) {
				// Unlike the options menu path, no "key_exclude_non_physical_albums" extra is put
				// on this intent.
				Intent intent = new Intent();
				intent.setClass(activity, CollectionSelectorActivity.class);
				try {
					activity.startActivityForResult(intent, 5025);
				} catch(Exception e) {
					Log.w("SceneLocalError", "[onOptionsItemSelected] exception: " + e);
				}
				return;
			} else if (99 == id) {
				AlbumLauncher.gotoSearch(activity);
				return;
			} else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == id) {
				launchDMS(activity);
				return;
			} else if (15 == id) {
				AlbumLauncher.launchVZWCloud(activity);
				return;
			} else if (100 == id) {
				AlbumLauncher.launchMapView(activity);
				return;
			} else if (201 == btn.getId()) {
				if(CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
					AlbumLauncher.gotoShowMe(activity);
					return;
				}
			}
		}
		super.onControlButtonClick(btn);
	}

	/**
	 * Rebuilds the bubble list on every call: clear it, add search, then add show/hide albums,
	 * media server and ShowMe under the same conditions as the options menu. The ids match the
	 * ones onControlButtonClick handles.
	 */
	protected void showMoreButton(ControlButton<?> btn) {
		ControlButton<?> more = btn;

		if (
				(more == null) ||
						(mSceneControl == null) ||
						(mSceneControl.activityReference() == null)
		) {
			Log.e("SceneLocalError","[showMore]can't get context");
			return;
		}

		more.clearBubble();
		more.addBubble(99, 0, R.string.gallery_actionbar_search_hint);

		final Activity activity = mSceneControl.activityReference();

		CustAlbumCollection.ALBUM_COLLECTION collectionView = getCurrentView();
		if(collectionView == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS){
			more.addBubble(CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
		}

		if (
				(!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference())) && (!DeviceStorageManager.isInternalStorageStateError())
		) {
			more.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
		}

		if(CustFeatureItem.enableChinaSenseCustomization()){
			//add show me
			if(CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
				// Id 201 opens ShowMe in onControlButtonClick, which checks again that the package
				// is installed.
				more.addBubble(201, 0, R.string.landing_page_help);
			}
		}
	}

}
