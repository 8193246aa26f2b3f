/*
 * Provides an abstract base for a scene: an object that holds a main view, an adapter and an
 * animation, and that a host drives through lifecycle callbacks (enter, bind, foreground,
 * background, unbind and leave). Each of those callbacks sets a boolean flag and a bit in the
 * shared mSceneState mask, and the isSecure queries and isSecureTo read them so the host can check
 * which steps have already run. Messages posted through the scene's Handler come back to
 * onMessage, which subclasses override. Animation calls are forwarded to the animation chosen in
 * onEnterScene, and their flags are cleared on every foreground or background move. Most other
 * callbacks are empty or return false for subclasses to override.
 */
package com.htc.sunny2.frameworks.base.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.animation.animationSetBase;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimationSecured;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.view.animation.SAnimationController;

/**
 * VIEW is whatever onCreateScene builds, and ADAPTER is the type the adapter is cast to in
 * setAdapter; subclasses must supply onCreateScene, onCreateSceneAnimation and onDestroyScene.
 */
public abstract class SunnyScene<VIEW,ADAPTER extends SceneAdapter> implements IActionBarControl, ISceneAnimationSecured, ISunnyScene<ADAPTER> {
	private final String LOG_TAG = "SunnyScene";
	/**
	 * Stays 0 until setId is called.
	 */
	private int mId = 0;
	/**
	 * Holds -1 until the first onPrepareAnimation records a state, so getAnimationState returns -1
	 * before any animation has been prepared.
	 */
	private int mAnimState = -1;

	protected VIEW 		mMainView = null;
	protected ADAPTER 	mAdapter = null;
	protected ISceneDisplayControl  mSceneControl = null;
	protected ISceneAnimation		mSceneAnimation	= null;

	/**
	 * Created once per scene, and getData returns this same instance each time, so every caller
	 * reads and writes one shared bundle.
	 */
	protected Bundle	mSceneBundle = new Bundle();
	/**
	 * Set by onCancelNewAdapter and never cleared in this class.
	 */
	protected boolean	mSceneCancelled = false;
	/**
	 * True only when the subclass supplied its own animation in onEnterScene.
	 */
	protected boolean	mSceneAnimationCust = false;
	/**
	 * Holds the result of the most recent onPrepareAnimation call.
	 */
	protected boolean	mSceneAnimationSupport = false;

	public SunnyScene() {
	}

	@Override
	public void setId( int nId ) {
		mId = nId;
	}

	@Override
	public int getId() {
		return mId;
	}

    @Override
    public final VIEW getMainView() {
        return mMainView;
    }

	@Override
	@SuppressWarnings( "unchecked" )
	public final void setAdapter( SceneAdapter adapter ) {
		// The cast is unchecked because of generic erasure, so the object is stored as given, and
		// a wrong class only shows up where a subclass uses it as its concrete adapter type.
		mAdapter = (ADAPTER) adapter;
	}

	@Override
	public final Bundle getData() {
		return mSceneBundle;
	}

	@Override
	public final void setSceneControl( ISceneDisplayControl sceneControl ) {
		mSceneControl = sceneControl;
	}
	
	public ISceneDisplayControl getSceneControl( ) {
		return mSceneControl;
	}

	@Override
	public boolean enableContextMenu() {
		return false;
	}

	@Override
	public boolean enableFullScreen() {
		return false;
	}

	/**
	 * Returns false while no scene control has been set.
	 */
	public final boolean enable3DScene( ) {
		boolean bStatus = false;
		if( mSceneControl != null )
			bStatus = mSceneControl.is3DEnvironmentEnabled();
		return bStatus;
	}

	//-----------------------------------
	// Scene Lifecycle
	//-----------------------------------

	private boolean mIsSecureOnPrepareOptionsMenu = false;
	/**
	 * Set once by onNewAdapter and onDestroyAdapter and never reset here.
	 */
	private boolean mIsSecureNewAdapter = false;
	private boolean mIsSecureDestroyAdapter = false;
	/**
	 * These four flags are cleared together by resetSecureAnimationState on each move to the
	 * foreground or the background.
	 */
	private boolean mIsAnimationPrepared = false;
	private boolean mIsAnimationCreated = false;
	private boolean mIsAnimationPlayed = false;
	private boolean mIsAnimationEnded = false;
	/**
	 * These six flags mirror the bits of mSceneState; only the foreground and background flags are
	 * ever cleared, and each is cleared when the other is set.
	 */
	private boolean mIsSceneEntered = false;
	private boolean mIsAdapterBound = false;
	private boolean mIsSceneSentToForeground = false;
	private boolean mIsSceneSentToBackground = false;
	private boolean mIsSceneAdapterUnbinded = false;
	private boolean mIsSceneLeft = false;
	// Bits: 1 entered, 2 bound, 4 foreground, 8 background, 0x10 unbound, 0x20 left
	private int mSceneState = 0;

	public abstract VIEW onCreateScene();

	public abstract ISceneAnimation onCreateSceneAnimation();

	@Override
	public void onEnterScene( Bundle savedInstanceState ) {
		// The view is created first because the default animation at the fallback below wraps
		// mMainView, and because a subclass's onCreateSceneAnimation can then read the new view.
		mMainView = onCreateScene();
		mSceneAnimation = onCreateSceneAnimation();
		// A null result from the subclass selects the default animationSetBase built on the main
		// view.
		if( mSceneAnimation == null ) {
			mSceneAnimation = new animationSetBase<VIEW>( mMainView );
			mSceneAnimationCust = false;
		} else {
			mSceneAnimationCust = true;
		}
		mIsSceneEntered = true;
		mSceneState |= 1;
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onEnterScene]: " + mSceneState );
	}

	@Override
	public void onSendToForeground( Bundle savedInstanceState ) {
		mIsSceneSentToForeground = true;
		// Foreground and background are exclusive: after enter and bind the mask is 3, foreground
		// makes it 7, and a later background clears bit 4 and sets bit 8, giving 11.
		mSceneState |= 4;
		mIsSceneSentToBackground = false;
		mSceneState &= ~8;
		// After this, the isSecureAnimation queries report only calls made since the latest
		// foreground or background move.
		resetSecureAnimationState();
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onSendToForeground]: " + mSceneState );
	}



    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * scene, so onMessage runs on that thread, and its boolean result is ignored.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		SunnyScene.this.onMessage( msg );
    	}
    };
    
    public Handler getHandler() {
    	return mHandler;
    }

	@Override
	public boolean onMessage( Message message ) {
		// should be delegated to children
		return false;
	}

	public void onPostMessage( int nMessageID ) {
		onPostMessage( nMessageID, null, 0 );
	}

	public void onPostMessage( int nMessageID, int nDelay ) {
		onPostMessage( nMessageID, null, nDelay );
	}

	@Override
	public void onPostMessage( int nMessageID, Object objInfo, int nDelay ) {
        // obtainMessage fills in only what and obj, leaving arg1 and arg2 at 0; a delay of 0
        // queues the message without waiting.
        if( mHandler != null )
            mHandler.sendMessageDelayed(mHandler.obtainMessage( nMessageID, objInfo ), nDelay);
	}

	public void onPostMessage(int nMessageID, int arg1, int arg2, Object objInfo, int nDelay ) {
        if( mHandler != null ) {
            Message msg = Message.obtain( mHandler, nMessageID, arg1, arg2, objInfo );
            // Delays of zero or below are sent at once through sendMessage instead of
            // sendMessageDelayed.
            if( nDelay > 0 )
                mHandler.sendMessageDelayed( msg, nDelay );
            else
                mHandler.sendMessage( msg );
        }
    }

	/**
	 * Removes every pending message with this id, whichever overload posted it.
	 */
	public void onRemoveMessage( int nMessageID ) {
	    if( mHandler != null )
	        mHandler.removeMessages( nMessageID );
	}

	@Override
	public void onBindAdapter() {
		// In non-full-screen mode, an SView main view has its current padding read and passed back
		// to setPadding; the four values themselves stay the same.
		if( !enableFullScreen() ) {
			if( mMainView instanceof SView ) {
                SView mainView3D = (SView)mMainView;
	            int left = mainView3D.getPaddingLeft();
	            int top = mainView3D.getPaddingTop();
	            int right = mainView3D.getPaddingRight();
	            int bottom = mainView3D.getPaddingBottom();
                mainView3D.setPadding( left, top, right, bottom );
			}
		}
		mIsAdapterBound = true;
		mSceneState |= 2;
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onBindAdapter]: " + mSceneState );
	}



	@Override
	public void onStart() {
		// should be delegated to children
	}

	@Override
	public void onResume() {
		// should be delegated to children
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		// should be delegated to children
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		// should be delegated to children
	}

	/**
	 * Marks the options-menu step as secure when the control invalidates the menu on data bind or
	 * the scene is in the foreground. mSceneControl must be set before this call, since it is
	 * dereferenced without a null check. The method returns false either way.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// should be delegated to children
		if( mSceneControl.isInvalidateOptionsMenuUponDataBind() || mIsSceneSentToForeground )
			mIsSecureOnPrepareOptionsMenu = true;
		return false;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		// should be delegated to children
		return false;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		// should be delegated to children
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// should be delegated to children
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// should be delegated to children
		return false;
	}

	@Override
	public void onPause() {
		// should be delegated to children
	}

	@Override
	public void onStop() {
		// should be delegated to children
	}

	@Override
	public void onUnbindAdapter() {
		// Unbinding does not clear the bound flag or bit 2, so the mask only accumulates bits;
		// after enter, bind and unbind it is 0x13.
		mIsSceneAdapterUnbinded = true;
		mSceneState |= 0x10;
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onUnbindAdapter]: " + mSceneState );
	}

	@Override
	public void onSendToBackground( Bundle savedInstanceState ) {
		mIsSceneSentToBackground = true;
		mSceneState |= 8;
		mIsSceneSentToForeground = false;
		mSceneState &= ~4;
		resetSecureAnimationState();
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onSendToBackground]: " + mSceneState );
	}

	public abstract void onDestroyScene( );

	@Override
	public void onLeaveScene( ) {
		// onDestroyScene runs before the leave flag and bit 0x20 are set, so isSecureLeaveScene is
		// still false while it runs.
		onDestroyScene( );
		mIsSceneLeft = true;
		mSceneState |= 0x20;
		if( Constants.DEBUG ) Log.d( LOG_TAG, "[HTCAlbum][SunnyScene][onLeaveScene]: " + mSceneState );
	}

	@Override
	public void onDestroy() {
		// should be delegated to children
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		// should be delegated to children
	}

	@Override
	public boolean enableConfigurationChangedInBackground() {
		return false;
	}

	@Override
	public boolean enableBroadcastReceiver( ) {
		return false;
	}

	@Override
	public boolean onBroadcastMediaConnected( Context context, Intent intent ) {
		// should be delegated to children
		return false;
	}

	@Override
	public boolean onBroadcastMediaDisconnected( Context context, Intent intent ) {
		// should be delegated to children
		return false;
	}

	@Override
	public boolean onBroadcastMediaScanStarted( Context context, Intent intent ) {
		// should be delegated to children
		return false;
	}

	@Override
	public boolean onBroadcastMediaScanFinished( Context context, Intent intent ) {
		// should be delegated to children
		return false;
	}

	@Override
	public boolean onBroadcastReceive( Context context, Intent intent ) {
		// should be delegated to children
		return false;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// should be delegated to children
	}

	@Override
	public void onNewAdapter( Bundle savedInstanceState ) {
		mIsSecureNewAdapter = true;
		// should be delegated to children
	}

	@Override
	public void onDestroyAdapter() {
		mIsSecureDestroyAdapter = true;
		// should be delegated to children
	}

	@Override
	public void onCancelNewAdapter() {
		// The cancel flag is set before the unload, and onUnloadData is called only when an
		// adapter has been stored.
		mSceneCancelled = true;
		if( mAdapter != null ) {
			mAdapter.onUnloadData();
		}
		// should be delegated to children
	}

	@Override
	public boolean onActionBackPressedOverride() {
		return false;
	}

	@Override
	public boolean isSecureOnPrepareOptionsMenu() {
		return mIsSecureOnPrepareOptionsMenu;
	}

	@Override
	public boolean isSecureOnNewAdapter() {
		return mIsSecureNewAdapter;
	}

	@Override
	public boolean isSecureOnDestroyAdapter() {
		return mIsSecureDestroyAdapter;
	}

	@Override
	public final String setSecuredSetAdapter( ADAPTER adapter ) {
		// Returns null when the identities match, and otherwise an error text; setAdapter runs in
		// every case, so a null or mismatched adapter is still stored.
		String szSecured = null;
		ADAPTER sceneAdapter = adapter;
		String szAdapterIdentity = adapterIdentity();
		// A null or empty identity from adapterIdentity is reported before the adapter is looked
		// at, even if the adapter itself is null.
		if( ( szAdapterIdentity == null ) || ( szAdapterIdentity.length( ) == 0 ) ) {
			szSecured = "Error identifier(null): ";
		} else {
			if( adapter == null ) {
				szSecured = "Error adapter(null): ";
				szSecured += szAdapterIdentity;
			} else {
				// equals is called on the known non-empty identity, so a null getIdentity result
				// becomes a mismatch message ending in "null" rather than throwing.
				if( !szAdapterIdentity.equals( sceneAdapter.getIdentity( ) ) ) {
					szSecured = "Mismatch identifier: ";
					szSecured += szAdapterIdentity+" : ";
					szSecured += sceneAdapter.getIdentity( );
				}
			}
		}
		setAdapter( adapter );
		return szSecured;
	}

	@Override
	public int getEnvironmentRenderOrder( ) {
		int nBaseOrder = 0;
		return nBaseOrder;
	}

	@Override
	public void onTriggerErrorReport() {
	}

	//-----------------------------------
	// Animation State
	//-----------------------------------


	@Override
	public boolean onPrepareAnimation( int nAnimState ) {
		// Needs onEnterScene to have run first, since mSceneAnimation is null until then; the
		// result is kept both in mSceneAnimationSupport and in the return value.
		boolean bResult = mSceneAnimation.onPrepareAnimation( nAnimState );
		mSceneAnimationSupport = bResult;
		mIsAnimationPrepared = true;
		mAnimState = nAnimState;
		return bResult;
	}

	@Override
	public Bundle onCreateAnimation( int nAnimState ) {
		// The bundle comes straight from the scene animation and is passed back unchanged; the
		// created flag is set even when that bundle is null.
		Bundle animationBundle = mSceneAnimation.onCreateAnimation( nAnimState );
		mIsAnimationCreated = true;
		return animationBundle;
	}

	@Override
	public void onStartAnimation( int nAnimState ) {
		// should be delegated to children
	}

	@Override
	public void onPlayAnimation( Bundle animIn, Bundle animOut, SAnimationController.AnimationListener aL ) {
		// The played flag is set after the call returns, so it stays false if the scene animation
		// throws.
		mSceneAnimation.onPlayAnimation( animIn, animOut, aL );
		mIsAnimationPlayed = true;
	}

	@Override
	public void onAnimationEnd( int nAnimState ) {
		// Forwards the end notification first, then marks the end step as reached.
		mSceneAnimation.onAnimationEnd( nAnimState );
		mIsAnimationEnded = true;
	}

	public int getAnimationState() {
		return mAnimState;
	}

	@Override
	public final boolean isSecureAnimationPrepare( ) {
		return mIsAnimationPrepared;
	}

	@Override
	public final boolean isSecureAnimationCreate( ) {
		return mIsAnimationCreated;
	}

	@Override
	public final boolean isSecureAnimationPlay( ) {
		return mIsAnimationPlayed;
	}

	@Override
	public final boolean isSecureAnimationEnd( ) {
		return mIsAnimationEnded;
	}

	/**
	 * Called only from the foreground and background moves; mAnimState and mSceneAnimationSupport
	 * are left as they were.
	 */
	private void resetSecureAnimationState() {
		mIsAnimationPrepared = false;
		mIsAnimationCreated  = false;
		mIsAnimationPlayed   = false;
		mIsAnimationEnded    = false;
	}

	//-----------------------------------
	// Scene state
	//-----------------------------------

	@Override
	public boolean isSecureEnterScene() {
		return mIsSceneEntered;
	}

	@Override
	public boolean isSecureSendToForeground() {
		return mIsSceneSentToForeground;
	}

	@Override
	public boolean isSecureBindAdapter() {
		return mIsAdapterBound;
	}

	@Override
	public boolean isSecureUnbindAdapter() {
		return mIsSceneAdapterUnbinded;
	}

	@Override
	public boolean isSecureSendToBackground() {
		return mIsSceneSentToBackground;
	}

	@Override
	public boolean isSecureLeaveScene() {
		return mIsSceneLeft;
	}

	// A transition is allowed only once its prerequisite state has been reached
	@Override
	public boolean isSecureTo( int nState ) {
		// Example: with mask 3 (entered and bound), isSecureTo(8) is false because bit 4 is clear,
		// isSecureTo(16) and isSecureTo(32) are true, and any other value such as 4 is always
		// true.
		boolean bResult = false;
		switch( nState ) {
		case 8:
			if( ( mSceneState & 4 ) != 0 ) bResult = true;
			break;

		case 16:
			if( ( mSceneState & 2 ) != 0 ) bResult = true;
			break;

		case 32:
			if( ( mSceneState & 1 ) != 0 ) bResult = true;
			break;

		default :
			bResult = true;
			break;
		}
		return bResult;
	}

	/**
	 * Exposes the raw bit mask to subclasses, using the bit layout noted beside the field.
	 */
	protected int sceneState() {
		return mSceneState;
	}

	//-----------------------------------
	// ActionBar control
	//-----------------------------------

	@Override
	public ISunnyActionBar actionBar() {
		// Returns null while no scene control is set; otherwise it looks up the action bar for the
		// control's activity reference.
		return ( mSceneControl == null ? null : SunnyActionBar.actionBar( mSceneControl.activityReference() ) );
	}

	@Override
	public String onUpdateActionBarTitle() {
		return null;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		return null;
	}

	@Override
	public boolean onEnableActionBarBackButton() {
		return false;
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
	public boolean onEnableActionBarUpdate() {
		// Uses the same condition as onPrepareOptionsMenu and sets the same secure flag when it
		// holds; it also needs mSceneControl to be non-null.
		boolean bResult = mSceneControl.isInvalidateOptionsMenuUponDataBind() || mIsSceneSentToForeground;
		if( bResult )
			mIsSecureOnPrepareOptionsMenu = true;
		return bResult;
	}

	@Override
	public void onInitDropdownList( ListPopupWindow dropdownList ) {
	}

	@Override
	public void onInitSearch( ActionBarSearch search ) {
	}

	//-----------------------------------
	// Fragment
	//-----------------------------------

	@Override
	public boolean onCreateFragmentDialog( int id, Bundle extras ) {
		return false;
	}

	@Override
	public boolean onDismissFragmentDialog( int fragmentId ) {
		return false;
	}

	@Override
	public boolean requestFocusFor3DScene() {
		// Gives the same answer as enable3DScene, so it is false whenever no scene control has
		// been set.
		return enable3DScene();
	}

}
