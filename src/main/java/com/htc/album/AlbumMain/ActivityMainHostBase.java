/*
 * Hosts a single content fragment in one frame container and forwards action bar queries, back
 * presses, activity results, memory trims and broadcasts to it whenever it implements the matching
 * interface. onCreate picks the window feature, restores the saved intent, builds the action bar
 * and then either reuses or creates the fragment, or, without the essential permissions, removes
 * it and waits for onEssentialPermissionGranted. The field mContentHost is the shared state that
 * nearly every method reads; startFragment, replaceFragment and getContentHost set it, and
 * removeHostFragment clears it. Local broadcasts become handler messages 20138, 20139 and 20140,
 * which onMessage hands to the fragment. Subclasses opt into broadcast listening through the
 * boolean hook methods.
 */
package com.htc.album.AlbumMain;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.helper.LocalBroadcastHelper;
import com.htc.album.helper.MemoryHelper;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.modules.ui.widget.PagerTabBase;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.common.HtcPaneManager;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarDropList;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarSearch;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.IExtBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentFactory;
import com.htc.sunny2.frameworks.base.interfaces.IGalleryPermission;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.IScreenDisplay;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnySceneFactory;
import com.htc.sunny2.frameworks.base.interfaces.ITabControl;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.frameworks.utils.WindowHelper;

import java.util.Set;

abstract public class ActivityMainHostBase extends HtcDrawerActivity implements ILocalBroadcastHandler, IDataSourceSwitchHost, 
	IFragmentFactory, IMessengerHost, IScreenDisplay, ITabFragmentDisplayControl {
	
	private final String LOG_TAG = "ActivityMainHostBase";
	
	protected SunnyActionBar mActionBar = null;
	/**
	 * Starts at -1 so that the first enableDataSourceUpdating call is never skipped, whichever
	 * value it is given.
	 */
	protected int mProgressBarState = -1;
	/**
	 * Fragment in the content frame; may point at a fragment whose add or replace transaction has
	 * not run yet, because commits are asynchronous.
	 */
	protected Fragment mContentHost = null;
	
	/**
	 * Handed to HtcPaneManager in onPrepareOptionsMenu; any exception from the back handling is
	 * logged here rather than thrown out of the click.
	 */
	private View.OnClickListener mActionBarBackkeyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ActivityMainHostBase.this.onActionBarBackPressed();
			} catch (Exception e) {
				Log.w(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onActionBarBackPressed]: " + e);
			}
		}
	};
	/**
	 * Every message posted through onPostMessage ends up in onMessage; onDestroy clears its queue.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ActivityMainHostBase.this.onMessage(msg);
		}
	};
    /**
     * Created only when registerFileOperationFinishListener runs, and reset to null once
     * unregistered.
     */
    private BroadcastReceiver mFileOperationFinish = null;

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			final Bundle b = intent.getExtras();
			if(b == null)
				return;

			// ignore broadcasts sent by this activity itself
			final int broadcastSenderId = b.getInt("key_local_broadcast_sender_id");
			// The sender id is compared with this activity's hashCode; a bundle without the key
			// reads as 0.
			if (ActivityMainHostBase.this.hashCode() != broadcastSenderId){
				final String action = intent.getAction();

				if("com.htc.album.action.NOTIFY_IMAGE_ROTATED".equals(action)){
					// Dropping a pending message of the same id before posting coalesces bursts:
					// three reload broadcasts that arrive before the handler runs produce one
					// reload.
					onRemoveMessage(20138);
					onPostMessage(20138, b, 0);
				}else if("com.htc.album.action.NOTIFY_RELOAD".equals(action)){
					onRemoveMessage(20139);
					onPostMessage(20139, b, 0);
				}else if("com.htc.album.action.NOTIFY_COLLECTION_REMOVED".equals(action)){
					onRemoveMessage(20140);
					onPostMessage(20140, b, 0);
				}
			}
		}
	};
	
	@Override
	protected void onDrawerMenuOpened(){
		super.onDrawerMenuOpened();
		// The pinch tooltip is hidden while the drawer covers the content and shown again in
		// onDrawerMenuClosed.
		if(mContentHost instanceof ScaleGestureManager.IPinchQuickTips)
			((ScaleGestureManager.IPinchQuickTips)mContentHost).onDismissTooltip(false);
	}
	
	@Override
	protected void onDrawerMenuClosed(){
		super.onDrawerMenuClosed();
		if(mContentHost instanceof ScaleGestureManager.IPinchQuickTips)
			((ScaleGestureManager.IPinchQuickTips)mContentHost).onDisplayTooltip(this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// dynamic adjustment the root layout with different position/size
		LayoutConstants.updateParamsListItems(this);        

		// The window feature is requested before super.onCreate, since Android rejects feature
		// requests once content has been added.
		if (onEnableActionBarOverlay()) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		} else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}

		if (savedInstanceState != null) {
			// Puts the intent saved in onSaveInstanceState back into getIntent(), so
			// createFragment rebuilds the same scene from the same extras.
			OnSaveInstanceHelper.restoreIntent(getIntent(), savedInstanceState);
		}
		
		super.onCreate(savedInstanceState);

		// initialize ActionBar and status bar
		initActionBar();
		initStatusBar();

		// enable the drawer toggle
		if (enableDrawer()) {
			mActionBar.setDrawerEnabled(true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityMainHostBase.this.toggleDrawer();
				}
			});
		}
		
		// After recreation the fragment manager has already restored the old fragment into the
		// container, so it is found here and not added a second time.
		mContentHost = getContentHost();
		if(isAllEssentialPermissionGranted()){
			if (mContentHost == null) {
	            startFragment(createFragment());
			}
		}else{
			// Without permission the fragment is told, removed and the permission requested;
			// onEssentialPermissionGranted performs the deferred creation.
			if(mContentHost != null && (mContentHost instanceof IGalleryPermission))
				((IGalleryPermission) mContentHost).setGalleryPermission(false);
			removeHostFragment();
			requestEssentialPermission();
			//we will call getContentHost() after onEssentialPermissionGranted;
		}
			
		if(!CustFeatureItem.isGalleryRunnable()){
	    }

		// Both registrations depend on overridable hooks that return false by default, so a plain
		// subclass registers nothing.
		if(requestRegisterFileOperationListener())
			registerFileOperationFinishListener();
		
		registerLocalBroadcastReceiver();
    }
	
	/**
	 * Prefers the cached field; otherwise looks up whatever fragment sits in the content
	 * container, which may be null.
	 */
	private Fragment getContentHost(){
		Fragment content = null;
		if(mContentHost != null){
        	content = mContentHost;
        }else{
	        FragmentManager fragMgr = getFragmentManager();
	        if(fragMgr != null){
	            content = fragMgr.findFragmentById(fragmentContentId());
	        }
		    if (content != null) {
		        Log.d(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][getContentHost] get the old fragment");
		    }
        }
		return content;
	}
	
	@SuppressWarnings("boxing")
	private boolean isLauncherIntent(Intent intent) {
		boolean res = false;

		if (intent == null) {
			return res;
		}

		Set<String> tmpCategories = intent.getCategories();

		if ((Intent.ACTION_MAIN.equals(intent.getAction()))
			&& (null != tmpCategories)
			&& (tmpCategories.contains(Intent.CATEGORY_LAUNCHER))) {
			res = true;
		}

		return res;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// On this path the new intent is not stored with setIntent, so getIntent() still returns
		// the previous one.
		if(!isAllEssentialPermissionGranted()){
			Log.d2(LOG_TAG, "[ActivityMainHostBase][GalleryPermission] onNewIntent. Permission not granted.");
			if (mContentHost != null && (mContentHost instanceof IGalleryPermission))
				((IGalleryPermission) mContentHost).setGalleryPermission(false);
			removeHostFragment();
			super.onNewIntent(intent);
			return;
		}
		
		// update intent from new one
		setIntent(intent);

		mContentHost = getContentHost();
		if (null == mContentHost) {
			startFragment(createFragment());
			if (Constants.DEBUG)
				Log.d(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onNewIntent]: create fragment...");
		} else {
			// A launcher intent leaves the current screen as it is; any other intent rebuilds the
			// fragment from the new extras and swaps it in.
			if (!isLauncherIntent(intent)) {
				Fragment f = createFragment();
				FragmentManager fragmgr = getFragmentManager();
				if (null != fragmgr && null != f) {
					replaceFragment(f);
					if (Constants.DEBUG)
						Log.d(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onNewIntent]: replace: " + getClass().getSimpleName());
				} else {
					if (Constants.DEBUG)
						Log.d(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onNewIntent]: skip...");
				}
			} else {
				if (Constants.DEBUG)
					Log.d(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onNewIntent]: already recreated: " + getClass().getSimpleName());
			}
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// Extra tabs are trimmed when the activity merely goes to the background, not when it is
		// finishing.
		if(!isFinishing() && (mContentHost instanceof ITabControl))
			((ITabControl)mContentHost).removeRestTabs();
		super.onPause();
	}
    
	@Override
	protected void onDestroy() {
        // Unregistration evaluates the same hooks as registration in onCreate, so those hooks must
        // return the same values at both times.
        unregisterLocalBroadcastReceiver();
		if(requestRegisterFileOperationListener())
			unregisterFileOperationFinishListener();
		super.onDestroy();

		// Cleared after super.onDestroy so any pending 20138 to 20140 messages are dropped instead
		// of reaching a fragment on a destroyed activity.
		if (null != mHandler) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Returns false only when the request is not 5008, carries no restore_finish_activity flag,
	 * and there is no content fragment; every other path returns true.
	 */
	protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) {

		boolean result = true;

		switch (requestCode) {
			case 5008: // show camera request
				HelperUtil.onHandleResultShowCamera(this, resultCode, data);
				break;
				
			default:
				// A child that finished with restore_finish_activity makes this activity finish
				// too, passing the same flag and action up so the chain unwinds.
				if((data != null) && data.getBooleanExtra("restore_finish_activity", false)){
					Intent it = new Intent();
					it.setAction(data.getAction());
					it.putExtra("restore_finish_activity", true);
					this.setResult(RESULT_OK, it);
					this.finish();
					break;
				}

				if (null != mContentHost) {
					// A fragment still waiting on its commit cannot take the result, so it is
					// stored through OnSaveInstanceHelper instead of being lost.
					if (mContentHost.isAdded()) {
						mContentHost.onActivityResult(requestCode, resultCode, data);
					} else {
						Log.w(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][onActivityResultExt]: ResultStore -> requestCode: " + requestCode);
						OnSaveInstanceHelper.onSaveActivityResult(this, requestCode, resultCode, data);
					}

				} else {
					result = false;
				}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The boolean from onActivityResultExt is discarded here; subclasses can call it directly
		// when they need it.
		onActivityResultExt(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressedOverride() {
		boolean result = false;
		// Returns false, letting the default back handling run, unless the fragment implements
		// IMPaneControl and consumes the press.
		if (null != mContentHost && mContentHost instanceof IMPaneControl) {
			result = ((IMPaneControl)mContentHost).onBackPressedOverride();
		}
		return result;
	}

	@Override
	public void finish() {
		super.finish();
		// For a pager host the scene owner is the visible tab fragment, not the pager itself, so
		// the share adapter reference is released from that tab.
		Fragment f = mContentHost;
        if( mContentHost != null 
        		&& mContentHost instanceof PagerTabBase ) {
        	f = ((PagerTabBase)mContentHost).getCurrentTabFragment();
        }
        if( f != null && f instanceof ISunnySceneFactory ) {
        	ISceneDisplayControl sdc = ((ISunnySceneFactory)f).getSceneDisplayControl();
        	if( sdc != null )
        		sdc.removeShareAdapterRef();
        }
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// All items are dropped each time so HtcPaneManager rebuilds the action bar from the
		// fragment's current answers to the IActionBarConfig queries.
		menu.clear();
		HtcPaneManager.onPrepareHtcActionBar(this, this, mActionBarBackkeyListener);
		return true;
	}

	public Bundle createFragmentBundle() {
		Intent intent = getIntent();
        // The whole extras bundle of the current intent becomes the fragment arguments; null when
        // there is no intent.
        return intent != null ? intent.getExtras() : null;
	}

	public Fragment createFragment() {
		Fragment f = null;
		Intent intent = getIntent(); 
		if (intent != null) {
		    // The scene is chosen by the goto_scene extra, which is null when the intent lacks it;
		    // the result is null when there is no intent.
		    f = fragmentFactory(intent.getStringExtra("goto_scene"));
		    // Arguments are set only on a fragment that is not yet added, since Android refuses
		    // setArguments on an active fragment.
		    if (f.isAdded()) {
		        Log.w(LOG_TAG, "[HTCAlbum][ActivityMainHostBase][createFragment] The fragment already active: " + f);
		    } else {
		        f.setArguments(createFragmentBundle());
		    }
		}
		return f;
	}

	public int fragmentContentId() {
		// This id is the single container used for lookup, add and replace, so all three must
		// agree on it.
		return StatusBarUtil.getCustomFrameLayoutId(this);
	}

	public void replaceFragment(Fragment replacedFragment) {
		if (replacedFragment != null) {
			// The field is updated before the commit runs, so for a short time it names a fragment
			// that isAdded() still reports as not attached.
			mContentHost = replacedFragment;
			FragmentManager fragmgr = getFragmentManager();
			FragmentTransaction fragtr = fragmgr.beginTransaction();
			fragtr.replace(fragmentContentId(), replacedFragment); 
			fragtr.commit();
		}
	}

	public void startFragment(Fragment addFragment) {
		if (addFragment != null) {
			// Uses add rather than replace, so callers first check that the container has no
			// fragment.
			mContentHost = addFragment;
			FragmentManager fragmgr = getFragmentManager();
			FragmentTransaction fragtr = fragmgr.beginTransaction();
			fragtr.add(fragmentContentId(), addFragment); 
			fragtr.commit();
		}
	}

	@Override
	public void gotoFragment(Bundle bundle, String cmd, boolean historyBack) {
	}

	@Override
	@SuppressLint("NewApi")
	public void fullscreenMode(boolean isFullScreen) {
		WindowHelper.showFullscreen(this, isFullScreen);
	}

	@Override
	public SunnyActionBar actionBar() {
		return mActionBar;
	}

	@Override
	public boolean onEnableActionBarOverlay() {
		return false;
	}

	@Override
	public ISunnyActionBar initActionBar() {
		// Repeated calls reuse the wrapper; it stays null when the window has no action bar, which
		// is why enableDataSourceUpdating checks it.
		if (null != mActionBar) {
			return mActionBar;
		}

		ActionBar ab = getActionBar();
		if (null != ab) {
			mActionBar = new SunnyActionBar(this, ab);
		}

		return mActionBar;
	}

	@Override
	public String onUpdateActionBarTitle() {
		String titlename = null;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			titlename = ((IActionBarConfig)mContentHost).onUpdateActionBarTitle();
		}
		if (null == titlename) {
			// The title is never null: a missing host or a null answer becomes an empty string.
			titlename = "";
		}
		return titlename;
	}
	
    @Override	
	public String onUpdateActionBarSecondaryTitle() {
		String titlename = null;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			titlename = ((IActionBarConfig)mContentHost).onUpdateActionBarSecondaryTitle();
		}
		// Unlike the main title, a null secondary title is passed through unchanged.
		return titlename;
	}

	@Override
	public boolean onEnableActionBarBackButton() {
		boolean result = false;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			result = ((IActionBarConfig)mContentHost).onEnableActionBarBackButton();			
		}
		return result;
	}

	@Override
	public void onActionBarBackPressed() {
        // The activity finishes unless the fragment reports that it handled the action bar back
        // press itself.
        if (!onActionBackPressedOverride()) {
			finish();
		}
	}

	@Override
	public boolean onEnableActionBarAppButton() {
		boolean result = false;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			result = ((IActionBarConfig)mContentHost).onEnableActionBarAppButton();			
		}
		return result;
	}

	@Override
	public boolean onEnableActionBarSearch() {
		boolean result = false;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			result = ((IActionBarConfig)mContentHost).onEnableActionBarSearch();			
		}
		return result;
	}

	@Override
	public boolean onEnableActionBarUpdate() {
		boolean result = false;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			result = ((IActionBarConfig)mContentHost).onEnableActionBarUpdate();			
		}
		return result;
	}

	@Override
	public boolean onActionBackPressedOverride() {

		boolean result = false;
		if (null != mContentHost && mContentHost instanceof IActionBarConfig) {
			result = ((IActionBarConfig)mContentHost).onActionBackPressedOverride();
		}

		return result;
	}

	@Override
	public void onInitDropdownList(ListPopupWindow listPopupWindow) {
		if (null != mContentHost && mContentHost instanceof IActionBarDropList) {
			((IActionBarDropList)mContentHost).onInitDropdownList(listPopupWindow);
		}
	}

	@Override
	public void onInitSearch(ActionBarSearch searchWidget) {
		if (null != mContentHost && mContentHost instanceof IActionBarSearch) {
			((IActionBarSearch)mContentHost).onInitSearch(searchWidget);
		}
	}

	@Override
	public void enableDataSourceUpdating(boolean refreshTasks) {

		// mProgressBarState: -1 reset, 0 finished, 1 loading;
		// skips repeated requests for the same state

		if( mActionBar == null ) {
			return;
		}
		
		// Only state changes reach the action bar: calls of true, true, then false show the
		// progress once, skip the second call, then hide it.
		if ((mProgressBarState == 0) && (!refreshTasks)) {
			return;
		} else if ((mProgressBarState == 1) && refreshTasks) {
			return;
		}

		if (refreshTasks) {
			mActionBar.setProgressVisibility(View.VISIBLE);
		} else {
			mActionBar.setProgressVisibility(View.GONE);
		}

		if (refreshTasks) {
			mProgressBarState = 1;
		} else {
			mProgressBarState = 0;
		}

	}

	@Override
	public boolean onMessage(Message msg) {
		boolean bResult = true;
		// Returns true for the three broadcast ids and false for anything else; the rotation and
		// removal cases act only when the payload is a Bundle.
		switch (msg.what) {
			case 20138: // image rotated
				if (msg.obj instanceof Bundle) {
					onImageRotated((Bundle)msg.obj);
				}
				break;
			case 20139: // reload
				// The reload payload is not used; the fragment always receives flag 0 and null
				// data.
				onNotifyReload(0, null);
				break;
			case 20140: // collection removed
				if (msg.obj instanceof Bundle) {
					onCollectionItemsRemoved((Bundle)msg.obj);
				}
				break;				
				
			default:
				bResult = false;
				break;
		}
		return bResult;
	}

	@Override
	public void onPostMessage(int nMessageID, Object objMessageParam, int delay) {
		if (null != mHandler) {
			Message msg = mHandler.obtainMessage(nMessageID, objMessageParam);
			// The delay is in milliseconds; the broadcast receiver posts with 0, meaning as soon
			// as the queue allows.
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	public void onRemoveMessage(int nMessageID) {
		if (null != mHandler) {
			mHandler.removeMessages(nMessageID);
		}
	}

	protected int getTrimMemoryLevel(){
		// Default of -1 is passed to MemoryHelper as this activity's trim level; subclasses
		// override it.
		return -1;
	}
	
	@Override
	public void onTrimMemory(int level) {
		MemoryHelper.doTrimMemory(this, level, getTrimMemoryLevel());
		super.onTrimMemory(level);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with restoreIntent in onCreate so a recreated activity keeps the intent it last
		// handled.
		OnSaveInstanceHelper.saveCurrentIntent(getIntent(), outState);

	    super.onSaveInstanceState( outState );
	}

	protected boolean requestRegisterFileOperationListener() {
		return false;
	}

    private void registerFileOperationFinishListener() {
        if( mFileOperationFinish == null ) {
            // The null check keeps a second call from registering another receiver.
            mFileOperationFinish = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    if( context == null || intent == null ) {
                        return;
                    }
                    
                    // Only fragments implementing IExtBroadcastReceiver receive the intent;
                    // otherwise it is dropped.
                    if( mContentHost != null
                    		&& mContentHost instanceof IExtBroadcastReceiver ) ((IExtBroadcastReceiver)mContentHost).onExtBroadcastReceive( intent );
                }
            };
            
            final IntentFilter filter = new IntentFilter();
            filter.addAction( "com.htc.intent.action.gallery_fileoperationfinish" );
            try {
                // Registered with a broadcast permission, so only senders holding that permission
                // are delivered; a failure is only logged and the field stays set.
                registerReceiver( mFileOperationFinish, filter, "com.htc.sense.permission.album.GENERAL", null );
            } catch( Exception e ) {
                Log.w( LOG_TAG, "[ActivityMainHostBase] registerFileOperationFinishListener() " + e );
            }
        }
    }
    
    private void unregisterFileOperationFinishListener() {
        if( mFileOperationFinish != null ) {
            if( Constants.DEBUG ) Log.d( LOG_TAG, "unregisterFileOperationFinishListener mFileOperationFinish " );
            try {
                unregisterReceiver( mFileOperationFinish );
            } catch( Exception e ) {
                Log.w( LOG_TAG, "[ActivityMainHostBase] unregisterFileOperationFinishListener() " + e );
            }
            // Cleared even when unregisterReceiver threw, so a later register call starts over.
            mFileOperationFinish = null;
        }
    }
    
    @Override
    protected boolean requestMeasureStatusBarHeight() {
    	// With the drawer enabled the status bar height is not measured; otherwise the parent
    	// decides.
    	return enableDrawer() ? false : super.requestMeasureStatusBarHeight(); 
    }
    
    private void registerLocalBroadcastReceiver(){
    	boolean needRegister = false;
    	IntentFilter intentFilter = null;
    	// Only the actions whose hooks return true are added to the filter; when none do, nothing
    	// is registered.
    	if(enableRegisterImageRotatedListener()){
    		if(!needRegister)
    			intentFilter = new IntentFilter();
    		needRegister = true;
    		intentFilter.addAction("com.htc.album.action.NOTIFY_IMAGE_ROTATED");
    	}
    	if(enableRegisterCollectionRemovedListener()){
    		if(intentFilter == null)
    			intentFilter = new IntentFilter();
    		needRegister = true;
    		intentFilter.addAction("com.htc.album.action.NOTIFY_COLLECTION_REMOVED");
    	}
    	if(enableRegisterReloadListener()){
    		if(intentFilter == null)
    			intentFilter = new IntentFilter();
    		needRegister = true;
    		intentFilter.addAction("com.htc.album.action.NOTIFY_RELOAD");
    	}
    	if(needRegister)
    		LocalBroadcastHelper.registerReceiver(this, mLocalBroadcastReceiver, intentFilter);
    }

    private void unregisterLocalBroadcastReceiver(){
    	if(enableRegisterImageRotatedListener() || enableRegisterCollectionRemovedListener() || enableRegisterReloadListener())
    		LocalBroadcastHelper.unregisterReceiver(this, mLocalBroadcastReceiver);
    }
    
    protected boolean enableRegisterReloadListener(){
    	return false;
    }

	protected boolean enableRegisterCollectionRemovedListener() {
		return false;
	}
    
	protected boolean enableRegisterImageRotatedListener(){
		return false;
	}
	
	@Override
	public final void onNotifyReload(int flag, Bundle data) {
		final Fragment f = mContentHost;
		if (f instanceof ILocalBroadcastHandler) {
			((ILocalBroadcastHandler) f).onNotifyReload(flag, data);
		}
	}

	@Override
	public void onCollectionItemsRemoved(Bundle data) {
        final Fragment f = mContentHost;
		if (f instanceof ILocalBroadcastHandler) {
			((ILocalBroadcastHandler) f).onCollectionItemsRemoved(data);
		}
	}

	@Override
	public void onImageRotated(Bundle data) {
        final Fragment f = mContentHost;
		if (f instanceof ILocalBroadcastHandler) {
			((ILocalBroadcastHandler) f).onImageRotated(data);
		}
	}
	
	@Override 
	protected boolean isTransparentActionBar() {
		boolean isTransparentActionBar = false;
		// The action bar is transparent only when the host is a scene factory that has its 3D
		// scene enabled.
		if (mContentHost != null && mContentHost instanceof ISunnySceneFactory && ((ISunnySceneFactory)mContentHost).enable3DScene()) {
			isTransparentActionBar = true;
		}
		return isTransparentActionBar;
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onEssentialPermissionGranted() {
		// Runs the creation deferred in onCreate or onNewIntent, then switches the action bar mode
		// because the new fragment decides transparency.
		mContentHost = getContentHost();
        if (Constants.DEBUG)
            Log.d2(LOG_TAG, "[GalleryPermission][onEssentialPermissionConfirm] isNull(mContentHost) = ", (mContentHost == null));
        if(mContentHost == null)
            startFragment(createFragment());
        SunnyActionBar.switchActionBarMode(this, isTransparentActionBar());
	}
	
	@SuppressWarnings("boxing")
	private void removeHostFragment(){
		if(mContentHost != null){
			FragmentManager fragMgr = getFragmentManager();
	    	FragmentTransaction fragTrans = fragMgr.beginTransaction();
	        // The fragment is detached and removed in one transaction, and the field is cleared at
	        // once so the delegating methods stop reaching it.
	        fragTrans.detach(mContentHost);
	        fragTrans.remove(mContentHost);
	        fragTrans.commit();
	        mContentHost = null;
		}else {
			Log.d2(LOG_TAG, "[GalleryPermission][removeHostFragment] isNull(mContentHost) = ", (mContentHost == null));
		}
	}

    @Override
    protected void updateThemeBackground(Configuration newConfig) {
    	super.updateThemeBackground(newConfig);
    	// Only a TabFragmentBase host has a tab bar whose background needs refreshing after the
    	// theme changes.
    	if (mContentHost instanceof TabFragmentBase) {
    		((TabFragmentBase)mContentHost).updateTabBarBackground();
    	}
    }

	@Override
	public Fragment tabFragmentReference() {
		// Returns the host only when it is a pager tab container; any other fragment gives null.
		if (mContentHost instanceof PagerTabBase) {
			return mContentHost;
		}
		return null;
	}
}
