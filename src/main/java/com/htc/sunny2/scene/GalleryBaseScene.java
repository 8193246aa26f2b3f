/*
 * Provides the shared base for gallery scenes, hooking a control-bar manager, system UI visibility
 * tracking, animation phases, error reporting and last-viewed-item bookkeeping into the SunnyScene
 * lifecycle. onEnterScene builds either a ControlBarManager for 3D scenes or an
 * OverlapLayoutManager and attaches it to a host view. The show and hide helpers, the fullscreen
 * hooks and onPrepareScreenControl all go through that manager, and onLeaveScene detaches it.
 * Animation states 0 and 1 phase the control bars in, and states 2 and 3 phase them out. The
 * selected item moves between scenes as three extras on the activity Intent: onLastViewItemUpdate
 * writes them, and onLastViewItemSync reads them and then clears them. Messages posted through the
 * scene handler come back through onMessage.
 */
package com.htc.sunny2.scene;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.helper.LocalBroadcastHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.collection.IFragmentCollectionManager;
import com.htc.album.modules.ui.ControlBarManager;
import com.htc.album.modules.ui.ControlBarManagerBase;
import com.htc.album.modules.ui.IControlBarHost;
import com.htc.album.modules.ui.OverlapLayoutManager;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IExtBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ITabFooterBarControl;
import com.htc.sunny2.frameworks.base.widgets.SunnyScene;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.view.ISViewDataChangeHandler;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.gridview.GridView2D;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Generic over the main view type and its SceneAdapter. Subclasses override hooks such as
 * defaultControlBarOn, onDefaultFooterBarOn, enableProgressLoading, onConfigMainViewLayout and
 * onExtBroadcastUpdate. The final helpers here check the control-bar manager for null before every
 * call, so they can run before onEnterScene.
 */
public abstract class GalleryBaseScene<VIEW, ADAPTER extends SceneAdapter> extends SunnyScene<VIEW, ADAPTER> implements
		ILocalBroadcastHandler, IControlBarHost, IExtBroadcastReceiver {

	protected final int TIMER_AUTOSHOW = 300;
	/**
	 * Set true at the end of onBindAdapter and false in onUnbindAdapter. onHandleErrorReport skips
	 * its report while it is false.
	 */
	protected boolean mIsBound = false;
	/**
	 * Created in onEnterScene and null before that, which is why each wrapper below checks it.
	 */
	protected ControlBarManagerBase mControlBarMgr = null;
	/**
	 * Put back to -1 by onPrepareAnimation for animation states 0 and 1.
	 */
	protected int mItemSelected = -1;

	/**
	 * Last orientation passed to onConfigMainViewLayout. Integer.MIN_VALUE matches no real
	 * orientation, so the first configLayoutMainView call always lays out.
	 */
	private int mOldOrientation = Integer.MIN_VALUE;
	/**
	 * Orientation captured in onPrepareAnimation. onSynchronizeScreenRotate compares against it to
	 * catch a rotation during the transition.
	 */
	private int mEntryOrientation = Configuration.ORIENTATION_UNDEFINED;
	protected HtcTvDisplayHelper.HtcTvDisplayListener mTVDisplayListener = null;
	/**
	 * Created only for fullscreen 3D scenes that have a decor view. When it is non-null, onResume,
	 * onPause and onSendToForeground install it again or remove it.
	 */
	protected View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = null;
	/**
	 * Set by onPause, so onResume installs the listener again only after a real pause and not on
	 * the first resume.
	 */
	private boolean mIsPausedBefore = false;
	protected RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Holds a broadcast that arrived while the scene state lacked bit 4; onSendToForeground
	 * replays it. Only the latest intent is kept, so an earlier deferred intent is overwritten.
	 */
	private boolean mExtPendingUpdate = false;
	private Intent mExtPendingIntent = null;

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		// Returns null, so this base supplies no ISceneAnimation of its own.
		return null;
	}

	public void setTVDisplayListener(HtcTvDisplayHelper.HtcTvDisplayListener tvListener) {
		mTVDisplayListener = tvListener;
	}

	/**
	 * Hook read by onEnterScene and onConfigurationChanged. When enableFullScreen is also true,
	 * both call WindowHelper.setSystemLayoutStable on the activity.
	 */
	protected boolean enableSystemLayoutStable() {
		return true;
	}

	@Override
	public void onEnterScene(Bundle savedInstanceState) {
		// The bundle is never left null, so later writers such as onLastViewItemReset can store
		// into it.
		mSceneBundle = savedInstanceState;
		if (null == mSceneBundle) {
			mSceneBundle = new Bundle();
		}
		ISceneDisplayControl control = mSceneControl;
		ControlBarManagerBase mgr;
		super.onEnterScene(savedInstanceState);
		// Hides the main view until onSendToForeground or onStartAnimation makes it visible again.
		setViewVisibility(false);
		// 3D scenes get a ControlBarManager. Other scenes get an OverlapLayoutManager, which also
		// receives the tab fragment when that fragment implements ITabFooterBarControl and null
		// otherwise.
		if (enable3DScene()) {
			mgr = new ControlBarManager(control.activityReference(), getHandler(), this);
		} else {
			ITabFooterBarControl tabFoot = null;
			if (control.tabFragmentReference() instanceof ITabFooterBarControl) {
				tabFoot = (ITabFooterBarControl) control.tabFragmentReference();
			}
			mgr = new OverlapLayoutManager(control.activityReference(), getHandler(), this, tabFoot);
		}
		mgr.attachActionBar(actionBar());
		// Default host for the bars. In fullscreen 3D mode it is replaced by the control view when
		// that view exists.
		ViewGroup root = control.sunnyHost();

		if (enable3DScene()) {
			if (enableFullScreen()) {
				ViewGroup viewGroup = control.controlView();
				if (null != viewGroup) {
					if (Constants.DEBUG) {
						Log.d("GalleryBaseScene",
								"[onEnterScene] Enable FullscreenMode Footer and register SystemUiVisibilityChangeListener");
					}
					root = viewGroup;
					mgr.enableFullscreenMode();

					// Use Activity to check instead of fragment
					View view = WindowHelper.getDecorView(control.activityReference());
					if (null != view) {
						// When the system bars come back while the control bars are hidden, the
						// listener cancels pending 20028 and 20055 and posts 20055 again, so only
						// one of them stays queued. If the system bars are hidden or the control
						// bars already show, it returns before reaching FullFilmView.
						mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								boolean isSystemBarHide = WindowHelper.isSystemBarHiding(visibility);
								if (Constants.DEBUG) {
									Log.d2("GalleryBaseScene", "[onSystemUiVisibilityChange], visibility = ",
											visibility, ",isSystemBarHide = ", isSystemBarHide);
								}
								if (true == isSystemBarHide || true == isControlBarShowing()) {
									if (Constants.DEBUG) {
										Log.d("GalleryBaseScene",
												"[onSystemUiVisibilityChange] SystemBar is hided or ControlBar is shown. isHide "
														+ isSystemBarHide);
									}
									return;
								}
								if (!isSystemBarHide) {
									if (Constants.DEBUG) {
										Log.d("GalleryBaseScene", "[onSystemUiVisibilityChange] show");
									}
									onRemoveMessage(20028);
									onRemoveMessage(20055);
									onPostMessage(20055);
								}

								// Reached only when the system bars are visible, so FullFilmView
								// always receives false from this listener.
								if (mMainView instanceof FullFilmView) {
									((FullFilmView) mMainView).onSystemUiVisibilityChange(isSystemBarHide);
								}
							}
						};
						view.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
						// Hands the manager the same decor view the listener is installed on.
						mgr.setDecorView(view);
					} else {
						Log.w("GalleryBaseScene", "[onEnterScene] Can't get Decor view from Activity.");
					}
				} else {
					Log.w("GalleryBaseScene", "[onEnterScene] Can't get indicatorView.");
				}
			}
			// In 3D mode the bars attach to root, which is the control view in fullscreen and the
			// sunny host otherwise. The non-3D branch attaches to the host's parent instead and
			// skips attaching when there is no host.
			mgr.attach(root);
		} else {
			if (root != null) {
				mgr.attach((ViewGroup) root.getParent());
			}

		}
		// Stored only after attaching. Until then the wrappers see null and do nothing.
		mControlBarMgr = mgr;
		if ((true == enableSystemLayoutStable()) && (true == enableFullScreen())) {
			if (control != null)
				WindowHelper.setSystemLayoutStable(control.activityReference());
		}
	}

	/**
	 * Does nothing unless isSecureSendToForeground is true and a scene control exists. It cancels
	 * both 20056 and 20057 so that only the newest request remains, then posts 20056, which
	 * onMessage turns into VISIBLE, or 20057, which becomes GONE. Example: a show followed quickly
	 * by a hide leaves only 20057 queued, so the view ends GONE.
	 */
	public void showControlView(boolean bShow) {
		if ((true == isSecureSendToForeground()) && (null != mSceneControl)) {
			if (bShow) {
				onRemoveMessage(20057);
				onRemoveMessage(20056);
				onPostMessage(20056);
			} else {
				onRemoveMessage(20056);
				onRemoveMessage(20057);
				onPostMessage(20057);
			}
		}
	}

	@Override
	public void onDestroyAdapter() {
		super.onDestroyAdapter();
		ADAPTER leaveAdapter = mAdapter;
		if (null != leaveAdapter) {
			leaveAdapter.notifyDestroyingAdapter();
		}
		if (null != mMainView) {
			final Object leaveView = mMainView;
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onDestroyAdapter]: ");
					// wait until FullFilmView has finished setting its media list
					if (leaveView instanceof FullFilmView) {
						((FullFilmView) leaveView).checkSetMediaListComplete_block();
					}
					Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onDestroyAdapter]: onUnloadData");
					if (null != leaveAdapter) {
						leaveAdapter.onUnloadData();
					}
				}
			}).start();
		}
	}

	@Override
	public void onSendToForeground(Bundle savedInstanceState) {
		super.onSendToForeground(savedInstanceState);
		// Registers for data-change notifications. onSendToBackground removes the registration
		// unless the adapter enables broadcast notify.
		if (mAdapter != null) {
			mAdapter.addSceneDataChangeNotify(this);
		}

		setViewVisibility(true);

		int nAnimState = getAnimationState();
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onSendToForeground]: " + sceneIdentity() + " : "
					+ nAnimState);
		}
		// States 0 and 1 set up the control bars here only when scene-animation support is off.
		// Otherwise the animation callbacks call onPrepareScreenControl.
		if (((1 == nAnimState) || (0 == nAnimState))
				&& (false == mSceneAnimationSupport)) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onSendToForeground]: onPrepareScreenControl... ");
			onPrepareScreenControl();
		}
		// Lays out again if the orientation changed after onPrepareAnimation captured it.
		onSynchronizeScreenRotate();

		// A pause or another scene may have replaced the decor view's listener, so it is installed
		// again. The early returns for a missing control or activity also skip the pending
		// broadcast replay below.
		if (null != mSystemUiVisibilityChangeListener) {
			if (null == mSceneControl) {
				return;
			}

			Activity activity = mSceneControl.activityReference();
			if (null == activity) {
				return;
			}

			View view = WindowHelper.getDecorView(activity);
			if (null != view) {
				if (Constants.DEBUG) {
					Log.d("GalleryBaseScene", "[onSendToForeground] SetOnSystemUiVisibilityChangeListener");
				}
				view.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
			}
		}
		// Replays a broadcast deferred by onExtBroadcastReceive. That call clears the pending
		// state only if the scene state now has bit 4 set; otherwise the broadcast stays pending.
		if (true == mExtPendingUpdate) {
			onExtBroadcastReceive(mExtPendingIntent);
		}
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		if (mAdapter != null)
			mAdapter.addSceneDataChangeNotify(this);

		// Lays out for the current orientation at bind time. Any exception, such as a missing
		// activity, is logged and swallowed, so binding still completes and mIsBound is still set.
		try {
			Configuration config = mSceneControl.activityReference().getResources().getConfiguration();
			configLayoutMainView(config);
		} catch (Exception e) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onBindAdapter]: " + e);
		}
		mIsBound = true;
	}

	@Override
	public void onUnbindAdapter() {
		super.onUnbindAdapter();
		if (null != mAdapter) {
			mAdapter.removeSceneDataChangeNotify(this);
		}
		mIsBound = false;
	}

	@Override
	public void onSendToBackground(Bundle savedInstanceState) {
		super.onSendToBackground(savedInstanceState);
		// Adapters that keep broadcast notify enabled stay registered while the scene is in the
		// background.
		if (mAdapter != null && mAdapter.enableBroadcastNotify() == false) {
			mAdapter.removeSceneDataChangeNotify(this);
		}

		// Sets the disable_animation extra back to false each time the scene goes to the
		// background.
		onDisableTransitionAnimation(false);

		int nAnimState = getAnimationState();
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onSendToBackground]: " + sceneIdentity() + " : "
					+ nAnimState);
		}
		// Mirrors onSendToForeground: states 2 and 3 phase the control bars out here when
		// scene-animation support is off.
		if (((3 == nAnimState) || (2 == nAnimState))
				&& (false == mSceneAnimationSupport)) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onSendToBackground]: onPrepareScreenControl... ");
			onPrepareScreenControl();
		}
	}

	@Override
	public void onLeaveScene() {
		// Detaches the bars before the superclass tears the scene down. This requires onEnterScene
		// to have created the manager.
		mControlBarMgr.detach();
		super.onLeaveScene();
	}

	@Override
	public void onDestroyScene() {
	}

	@Override
	public boolean onPrepareAnimation(int nAnimState) {
		boolean bResult = super.onPrepareAnimation(nAnimState);
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPrepareAnimation]: begin: " + sceneIdentity()
					+ " : " + nAnimState + " : " + bResult);
		}
		// Recorded for onSynchronizeScreenRotate.
		mEntryOrientation = mSceneControl.activityReference().getResources().getConfiguration().orientation;
		switch (nAnimState) {
		case 0:
			// For state 0 with a true superclass result, the view is hidden unless the scene data
			// sets anim_pinching.
			if (bResult) {
				// pinching
				if (!getData().getBoolean("anim_pinching", false))
					setViewVisibility(false);
			}

			if (-1 != mItemSelected)
				mItemSelected = -1;
			break;
		case 1:
			if (-1 != mItemSelected)
				mItemSelected = -1;
			break;
		case 2:
			// For states 2 and 3, the view is hidden at once when the disable_animation intent
			// extra is set.
			if (isDisableTransitionAnimation() == true)
				setViewVisibility(false);
			break;
		case 3:
			if (isDisableTransitionAnimation() == true)
				setViewVisibility(false);
			break;
		}
		// configLayoutMainView lays out only when the orientation differs from mOldOrientation, so
		// repeating it here costs little when nothing rotated.
		try {
			Configuration config = mSceneControl.activityReference().getResources().getConfiguration();
			configLayoutMainView(config);
		} catch (Exception e) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPrepareAnimation]: " + e);
		}
		Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPrepareAnimation]: end... ");
		return bResult;
	}

	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onCreateAnimation]1: " + sceneIdentity() + " : "
					+ nAnimState);
		}
		Bundle bundle = super.onCreateAnimation(nAnimState);
		// States 0 and 1 move the view to the stored last-viewed item before the animation is
		// built, so the view lands on the item the previous scene showed.
		if ((1 == nAnimState) || (0 == nAnimState)) {
			onLastViewItemSync();
		}
		return bundle;
	}

	@Override
	public void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener listener) {
		super.onPlayAnimation(animIn, animOut, listener);
		// Control-bar setup is skipped here when scene animation is both customized and supported.
		if ((true == mSceneAnimationCust) && (true == mSceneAnimationSupport)) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPlayAnimation]: skip...");
			return;
		}
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPlayAnimation]: onPrepareScreenControl: "
					+ sceneIdentity());
		}
		onPrepareScreenControl();
	}

	@Override
	public void onStartAnimation(int nAnimState) {
		// back end
		if (null != mAdapter) {
			// Paired with onSceneAnimationEnd in onAnimationEnd, so the adapter sees both edges of
			// each animation.
			mAdapter.onSceneAnimationBegin();
		}
		// front end
		setViewVisibility(true);
		// Skipped when scene animation is customized but not supported. This is the opposite
		// mSceneAnimationSupport value from the skip in onPlayAnimation.
		if ((true == mSceneAnimationCust) && (false == mSceneAnimationSupport)) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onStartAnimation]: skip...");
			return;
		}
		if (Constants.DEBUG) {
			Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onStartAnimation]: onPrepareScreenControl: "
					+ sceneIdentity());
		}
		onPrepareScreenControl();

		// Non-fullscreen scenes in states 0 and 1 ask the control to invalidate the options menu
		// once data binds.
		if (false == enableFullScreen()) {
			if ((1 == nAnimState) || (0 == nAnimState)) {
				mSceneControl.invalidateOptionsMenuUponDataBind();
			}
		}
	}

	@Override
	public void onAnimationEnd(int nAnimState) {
		super.onAnimationEnd(nAnimState);
		ISunnyActionBar actionBar = actionBar();
		// Fullscreen scenes put the action bar's top margin back to 0, replacing the status bar
		// offset set by onPrepareEnterFullscreenMode.
		if (enableFullScreen() && null != actionBar() && null != actionBar) {
			actionBar.setTopMargin(mSceneControl.activityReference(), 0);
		}
		switch (nAnimState) {
		// State 3 hides the main view once its animation has finished.
		case 3:
			setViewVisibility(false);
			break;
		}
		if (null != mAdapter) {
			mAdapter.onSceneAnimationEnd();
		}
	}

	/**
	 * Compares against the orientation from onPrepareAnimation rather than mOldOrientation.
	 * configLayoutMainView then still skips the layout if mOldOrientation already matches.
	 */
	protected final void onSynchronizeScreenRotate() {
		// screen rotation
		Configuration config = mSceneControl.activityReference().getResources().getConfiguration();
		if (mEntryOrientation != config.orientation) {
			configLayoutMainView(config);
		}
	}

	/**
	 * When defaultControlBarOn is true, shows both bars if onDefaultFooterBarOn is true, and
	 * otherwise shows the header only with the footer hidden. When defaultControlBarOn is false,
	 * hides all bars.
	 */
	protected void onPhaseInScreenControl(int nAnimState) {
		boolean isShowDefault = defaultControlBarOn();
		if (true == isShowDefault) {
			if (true == onDefaultFooterBarOn()) {
				showControlBars();
			}
			else {
				showHeaderlBar();
				hideFooterControlBar();
			}
		} else {
			hideControlBars();
		}
		Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPhaseInScreenControl]: " + sceneIdentity() + " : "
				+ defaultControlBarOn() + " : " + onDefaultFooterBarOn());
	}

	/**
	 * Without the customization flag, the footer is always hidden. With it, when a tab fragment
	 * exists and the foreground scene is an IControlBarHost, the footer is hidden only if that
	 * scene does not want its footer on by default, so a following scene that wants the footer
	 * keeps it. Every other case hides the footer.
	 */
	protected void onPhaseOutScreenControl(int nAnimState) {
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            ISunnyScene foregoundScene = mSceneControl.getForegroundScene();
            Fragment tabFragment = mSceneControl.tabFragmentReference();
            if (tabFragment != null && foregoundScene instanceof IControlBarHost) {
                boolean defaultFooterOn = ((IControlBarHost) foregoundScene).onDefaultFooterBarOn();
                if(defaultFooterOn == false) {
                    hideFooterControlBar();
                }
            } else {
                hideFooterControlBar();
            }
        } else {
            hideFooterControlBar();
        }
	}

	/**
	 * Reads the current animation state. States 0 or 1 phase in, 2 or 3 phase out, and any other
	 * value does nothing.
	 */
	private void onPrepareScreenControl() {
		int nAnimState = getAnimationState();
		if ((1 == nAnimState) || (0 == nAnimState)) {
			onPhaseInScreenControl(nAnimState);
		} else if ((3 == nAnimState) || (2 == nAnimState)) {
			onPhaseOutScreenControl(nAnimState);
		}
	}

	/**
	 * Defaults: no footer bar is requested, none is created, refresh does nothing, and the footer
	 * is on by default. Subclasses override these.
	 */
	@Override
	public boolean requestFooterBar() {
		return false;
	}

	@Override
	public GalleryFooterBar onCreateFooterBar(int nPageID) {
		return null;
	}

	@Override
	public void onRefreshFooterBar(GalleryFooterBar footerBar) {
	}
	
	@Override
	public boolean onDefaultFooterBarOn(){
		return true;
	}

	/**
	 * These wrappers forward to the control-bar manager and do nothing before onEnterScene creates
	 * it.
	 */
	protected final void createFooterBarWithoutThreadCheck(int nPageID, boolean isShowControlBar) {
		if (null != mControlBarMgr) {
			mControlBarMgr.createFooterBarWithoutThreadCheck(nPageID, isShowControlBar);
		}
	}

	protected final void createFooterBar(int nPageID, boolean isShowControlBar) {
		if (null != mControlBarMgr) {
			mControlBarMgr.createFooterBar(nPageID, isShowControlBar);
		}
	}

	protected final void createControlBar(int nHeaderID, int nFooterID) {
		if (null != mControlBarMgr) {
			mControlBarMgr.createControlBar(nHeaderID, nFooterID);
		}
	}

	protected final void setEnableInvalidateWhenShow(boolean enable) {
		if (null != mControlBarMgr) {
			mControlBarMgr.setEnableInvalidateWhenShow(enable);
		}
	}

	public final GalleryFooterBar getFooterBar() {
		return (null == mControlBarMgr) ? null : mControlBarMgr.getFooterBar();
	}

	/**
	 * Returns the manager's footer container only when it is a ControlBarContainer. Any other
	 * ViewGroup, or a missing manager, gives null.
	 */
	protected final ControlBarContainer getFooterContainer() {
		ViewGroup view = (null == mControlBarMgr) ? null : mControlBarMgr.getFooterContainer();
		view = view instanceof ControlBarContainer ? (ControlBarContainer) view : null;
		return (ControlBarContainer) view;
	}

	protected final void invalidateControlBarsWithoutThreadCheck() {
		if (null != mControlBarMgr) {
			mControlBarMgr.invalidateControlBarsWithoutThreadCheck();
		}
	}

	protected final void invalidateControlBars() {
		if (null != mControlBarMgr) {
			mControlBarMgr.invalidateControlBars();
		}
	}

	/**
	 * Also queues the control view to become visible through showControlView before the bars show.
	 */
	protected final void showControlBars() {
		if (null != mControlBarMgr) {
			showControlView(true);
			mControlBarMgr.showControlBars();
		}
	}
	
	protected final void showHeaderlBar() {
	    if (null != mControlBarMgr) {
	        mControlBarMgr.showHeaderControlBar();
	    }
	}

	/**
	 * Unlike showControlBars, this leaves the control view's visibility unchanged. It is not
	 * final, so subclasses can extend it.
	 */
	protected void hideControlBars() {
		if (null != mControlBarMgr) {
			mControlBarMgr.hideControlBars();
		}
	}
	
	protected final void hideFooterControlBar() {
	    if (null != mControlBarMgr) {
	        mControlBarMgr.hideFooterControlBar();
	    }
	}

	/**
	 * Decides from the state before toggling. If the bars are hidden they will show, so the
	 * control view is shown. If they are showing, the control view is hidden only when
	 * shouldHideControlViewWhileHidingControlBars allows it. The manager toggles afterwards.
	 */
	protected void toggleControlBarsVisibility() {
		if (null != mControlBarMgr) {
			boolean bShouldShowControlBar = !mControlBarMgr.isControlBarShowing() ? true : false;
			if (true == bShouldShowControlBar) {
				showControlView(true);
			} else if ((false == bShouldShowControlBar) && (true == shouldHideControlViewWhileHidingControlBars())) {
				showControlView(false);
			}
			mControlBarMgr.toggleControlBarsVisibility();
		}
	}

	protected boolean shouldHideControlViewWhileHidingControlBars() {
		return true;
	}

	/**
	 * Reports false while no manager exists.
	 */
	protected final boolean isControlBarShowing() {
		return (null == mControlBarMgr) ? false : mControlBarMgr.isControlBarShowing();
	}

	/**
	 * Whether the control bars are shown when the scene phases in.
	 */
	protected boolean defaultControlBarOn() {
		return true;
	}

	@Override
	public void onControlButtonClick(ControlButton<?> buttonView) {
	}

	@Override
	public void onBubblePopped() {
	}

	@Override
	public void onBubbleDismissed() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only after a previous onPause. It installs the listener that onPause removed. If
		// the system bars are currently visible, it calls setupSystemBarByView with that state,
		// cancels 20055 and 20028, and posts 20028 once.
		if (null != mSystemUiVisibilityChangeListener && null != mSceneControl) {
			if (mIsPausedBefore) {
				View view = WindowHelper.getDecorView(mSceneControl.activityReference());
				if (null != view) {
					view.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);

					boolean isCurrentHide = WindowHelper.isSystemBarHiding(view.getSystemUiVisibility());
					if (false == isCurrentHide) {
						if (Constants.DEBUG) {
							Log.d("GalleryBaseScene", "[onResume] Update SystemUiVisibility - hide bars");
						}
						WindowHelper.setupSystemBarByView(view, isCurrentHide);
						onRemoveMessage(20055);
						onRemoveMessage(20028);
						onPostMessage(20028);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Set before the superclass runs so onResume knows to restore the listener. Removing the
		// listener stops system UI changes from posting messages while paused.
		mIsPausedBefore = true;
		if (null != mSystemUiVisibilityChangeListener && null != mSceneControl) {
			View view = WindowHelper.getDecorView(mSceneControl.activityReference());
			if (null != view) {
				view.setOnSystemUiVisibilityChangeListener(null);
			}
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Constants.DEBUG)
			Log.d2("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onConfigurationChanged]: ", sceneIdentity(),
					", orientation: ", newConfig.orientation);
		// Lays out only on an orientation change, then applies stable system layout again for
		// fullscreen scenes.
		configLayoutMainView(newConfig);
		if ((null != mSceneControl) && (true == enableSystemLayoutStable()) && (true == enableFullScreen())) {
			WindowHelper.setSystemLayoutStable(mSceneControl.activityReference());
		}
	}

	/**
	 * Returns true only when the orientation differs from mOldOrientation. It then lets the
	 * subclass lay out, passes the configuration to the footer bar and stores the new orientation.
	 * Example: the first portrait call after MIN_VALUE returns true; an immediate second portrait
	 * call returns false and does nothing.
	 */
	private boolean configLayoutMainView(Configuration newConfig) {
		boolean bResult = false;
		if (mOldOrientation == newConfig.orientation) {
			if (Constants.DEBUG)
				Log.d2("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][configLayoutMainView]: ", sceneIdentity(),
						", no ori changed: ", newConfig.orientation);
		} else {
			onConfigMainViewLayout(newConfig);

			GalleryFooterBar footerBar = getFooterBar();
			if (null != footerBar) {
				footerBar.onConfigurationChange(newConfig);
			}
			mOldOrientation = newConfig.orientation;
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Empty hook for subclasses to lay out the main view for a new orientation.
	 */
	protected void onConfigMainViewLayout(Configuration newConfig) {
	}

	@Override
	public void notifyDataSetInvalidated() {

	}

	@Override
	public void notifyDataSetChanged() {
		// Passes a whole-set change to a main view that handles data changes, then schedules an
		// error report so the count and dirty state are checked again. notifyDataChangedAt below
		// passes a single index and schedules no report.
		if (mMainView instanceof ISViewDataChangeHandler) {
			((ISViewDataChangeHandler) mMainView).notifyMediaDataChange();
		}
		onTriggerErrorReport();
	}

	@Override
	public void notifyDataChangedAt(int Index) {
		if (mMainView instanceof ISViewDataChangeHandler) {
			((ISViewDataChangeHandler) mMainView).notifyMediaDataChange(Index);
		}
	}

	/*
	 * bIsLoading true : StartUpdate false : EndUpdate
	 */
	@Override
	public void onNotifyUpdating(boolean bIsLoading) {
		// Only the end of an update, signalled by false, triggers an error report.
		if (false == bIsLoading) {
			onTriggerErrorReport();
		}
	}

	@Override
	public void onNotifyUpdateComplete() {
		// Re-bind the adapter.
		if (null != mSceneControl) {
			// Passes this scene with its current adapter. Nothing happens without a scene control.
			mSceneControl.setNewAdapter(this, mAdapter);
		}
	}

	/**
	 * Reports the adapter's item count and a dirty flag to the scene control under
	 * scene_error_report and scenelocalerror_db_dirty. It skips while unbound, without a control,
	 * when isSecureSendToBackground is true, or when the activity life-cycle value is 4 or more.
	 * The dirty flag is computed only when bCheckAdapterRefresh is true: a load in progress, or an
	 * observed change on an ObserverAdapter, sets it. Example: 0 items during a load gives 0 and
	 * true; no adapter gives 0 and false.
	 */
	protected void onHandleErrorReport(boolean bCheckAdapterRefresh) {
		if ((false == mIsBound) || (null == mSceneControl)) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onHandleErrorReport]: exit 1: " + sceneIdentity()
					+ " : " + "skipped...");
			return;
		}
		if ((true == isSecureSendToBackground()) || (4 <= mSceneControl.activityLifeCycle())) {
			Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onHandleErrorReport]: exit 2: " + sceneIdentity()
					+ " : " + "skipped...");
			return;
		}
		int nCount = 0;
		boolean bDbDirty = false;
		if (null != mAdapter) {
			if (true == bCheckAdapterRefresh) {
				if (true == mAdapter.isLoadingInProgress()) {
					Log.w("GalleryBaseScene", "[onHandleErrorReport]: databaseDirty 1: " + sceneIdentity());
					bDbDirty = true;
				}
				if (mAdapter instanceof ObserverAdapter) {
					ObserverAdapter oAdapter = (ObserverAdapter) mAdapter;
					if (true == oAdapter.isObservedDataChange()) {
						Log.w("GalleryBaseScene", "[onHandleErrorReport]: databaseDirty 2: " + sceneIdentity());
						bDbDirty = true;
					}
				}
			}
			nCount = mAdapter.getCount();
		}
		if (0 == nCount) {
			if (Constants.DEBUG) {
				Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onHandleErrorReport]: " + sceneIdentity()
						+ " : " + nCount);
			}
		}
		if (null != mSceneControl) {
			Bundle bundle = new Bundle();
			bundle.putInt("scene_error_report", nCount);
			bundle.putBoolean("scenelocalerror_db_dirty", bDbDirty);
			mSceneControl.onNotifyErrorResult(sceneIdentity(), bundle);
		}
	}

	@Override
	public boolean onMessage(Message msg) {
		// Ignores all messages when there is no control or the life-cycle value is 7. Unknown ids
		// go to the superclass, and every path returns false.
		if ((null == mSceneControl) || (7 == mSceneControl.activityLifeCycle())) {
			return false;
		}
		ViewGroup viewGroup;
		switch (msg.what) {
		case 10020:
			onEnableProgressLoading(true);
			break;
		case 10024:
			onEnableProgressLoading(false);
			break;
		case 20036:
			onHandleErrorReport(true);
			break;
		case 20056:
			viewGroup = mSceneControl.controlView();
			// The visibility is changed only when it differs, so repeated 20056 or 20057 messages
			// cost nothing.
			if ((null != viewGroup) && (View.VISIBLE != viewGroup.getVisibility())) {
				viewGroup.setVisibility(View.VISIBLE);
			}
			break;
		case 20057:
			viewGroup = mSceneControl.controlView();
			if ((null != viewGroup) && (View.GONE != viewGroup.getVisibility())) {
				viewGroup.setVisibility(View.GONE);
			}
			break;
		default:
			super.onMessage(msg);
			break;
		}
		return false;
	}

	/**
	 * Tags each local broadcast with the context's hashCode under key_local_broadcast_sender_id. A
	 * null context sends nothing.
	 */
	protected final void notifyImageRotated(Context context, String path, int orientation, long sortBase) {
		if (null != context) {
			Bundle data = new Bundle(4);
			data.putInt("key_local_broadcast_sender_id", context.hashCode());
			data.putString("key_notify_image_rotated_path", path);
			data.putInt("key_notify_image_rotated_orientation", orientation);
			data.putLong("key_notify_image_rotated_sort_base", sortBase);
			LocalBroadcastHelper.notifyImageRotated(context, data);
		}
	}

	protected final void notifyCollectionItemRemoved(Context context, String collectionType, String collectionId) {
		if (null != context) {
			Bundle data = new Bundle();
			data.putInt("key_local_broadcast_sender_id", context.hashCode());
			// The type and id are added only when non-null, so receivers must allow either key to
			// be absent.
			if (null != collectionType) {
				data.putString("key_collection_remove_type", collectionType);
			}
			if (null != collectionId) {
				data.putString("key_collection_remove_id", collectionId);
			}
			LocalBroadcastHelper.notifyCollectionItemRemoved(context, data);
		}
	}

	protected final void notifyReload(Context context) {
		if (null != context) {
			Bundle data = new Bundle(1);
			data.putInt("key_local_broadcast_sender_id", context.hashCode());
			LocalBroadcastHelper.notifyReload(context, data);
		}
	}

	@Override
	public void onTriggerErrorReport() {
		// Cancels any pending 20036 before posting a new one with zero delay. A burst of triggers
		// therefore collapses into one report, which onMessage handles through
		// onHandleErrorReport(true).
		onRemoveMessage(20036);
		int nDelay = 0;
		onPostMessage(20036, null, nDelay);
	}

	@Override
	public final void onPrepareEnterFullscreenMode() {
		// Pushes the action bar down by the status bar height and hides the control bars. Without
		// an action bar nothing happens, and the bars stay as they are.
		ISunnyActionBar actionBar = actionBar();
		if (null != actionBar) {
			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPrepareEnterFullscreenMode]: "
						+ sceneIdentity());
			}
			int nStatusBarHeight = WindowHelper.getWindowStatusBarHeight(mSceneControl.activityReference());
			actionBar.setTopMargin(mSceneControl.activityReference(), nStatusBarHeight);
			mControlBarMgr.hideControlBars();
		}
	}

	@Override
	public final void onPrepareLeaveFullscreenMode() {
		// Sets the margin back to 0 but does not show the bars again.
		ISunnyActionBar actionBar = actionBar();
		if (null != actionBar) {
			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onPrepareLeaveFullscreenMode]: "
						+ sceneIdentity());
			}
			actionBar.setTopMargin(mSceneControl.activityReference(), 0);
		}
	}

	@Override
	public void onEnterFullscreenMode() {
	}

	/**
	 * Default false, so onEnableProgressLoading returns at once unless a subclass opts in.
	 */
	public boolean enableProgressLoading() {
		return false;
	}

	public void onEnableProgressLoading(boolean bEnable) {
		if (false == enableProgressLoading()) {
			return;
		}
		if ((null == mSceneControl) || (7 == mSceneControl.activityLifeCycle())) {
			return;
		}
		// Any pending 20038 is cancelled first. The do/while(false) that follows lets each break
		// leave early.
		onRemoveMessage(20038);

		do {
			IFragmentDialog dialog = null;

			// get the reference
			Activity activity = mSceneControl.activityReference();
			if (activity.isFinishing()) {
				break;
			}
			// The dialog host is the scene's fragment when it implements IFragmentDialog. The
			// activity is used only when there is no fragment at all.
			Fragment fragment = mSceneControl.mfragmentReference();
			if (null != fragment) {
				if (fragment instanceof IFragmentDialog) {
					dialog = (IFragmentDialog) fragment;
				}
			} else if (activity instanceof IFragmentDialog) {
				dialog = (IFragmentDialog) activity;
			}
			try {
				if (true == bEnable) {
					// Falls back to R.string.gallery_wait_msg when the subclass text is null or
					// empty. Showing and dismissing both use dialog id 10020, and dialog
					// exceptions are logged, not thrown.
					String szMessage = getProgressLoadingText();
					if ((null == szMessage) || (0 == szMessage.length())) {
						szMessage = activity.getString(R.string.gallery_wait_msg);
					}
					Bundle bundle = new Bundle();
					bundle.putString("loading_text", szMessage);
					if (null != dialog) {
						dialog.showFragmentDialog(10020, bundle);
					}
				} else {
					if (null == dialog) {
						break;
					}
					dialog.dismissFragmentDialog(10020);
				}
			} catch (Exception e) {
				Log.w("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onEnableProgressLoading]: " + e);
			}
		} while (false);
	}

	public String getProgressLoadingText() {
		return null;
	}

	/**
	 * Writes the flag into the activity intent, where isDisableTransitionAnimation reads it back.
	 * The write is shared by every scene using that intent.
	 */
	protected void onDisableTransitionAnimation(boolean bDisable) {
		if (null != mSceneControl) {
			Intent intent = mSceneControl.activityIntent();
			intent.putExtra("disable_animation", bDisable);
			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onDisableTransitionAnimation]: " + bDisable);
			}
		}
	}

	/**
	 * Returns false when there is no scene control or the extra is absent.
	 */
	protected boolean isDisableTransitionAnimation() {
		boolean bResult = false;
		do {
			if (null == mSceneControl) {
				break;
			}
			Intent intent = mSceneControl.activityIntent();
			bResult = intent.getBooleanExtra("disable_animation", false);
			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][isDisableTransitionAnimation]: " + bResult);
			}
		} while (false);
		return bResult;
	}

	/**
	 * Clears the three last-viewed values to index -1, an empty path and sort base -1, in both the
	 * activity intent and mSceneBundle. A later onLastViewItemSync then sees -1 and does nothing.
	 */
	protected void onLastViewItemReset() {
		if (null != mSceneControl) {
			Intent intent = mSceneControl.activityIntent();
			intent.putExtra("last_viewed_photo_index", (0 - 1));
			intent.putExtra("last_viewed_photo_path", "");
			intent.putExtra("last_viewed_photo_sort_base", (long)(0 - 1));

			if (null != mSceneBundle) {
				mSceneBundle.putInt("last_viewed_photo_index", (0 - 1));
				mSceneBundle.putString("last_viewed_photo_path", "");
				mSceneBundle.putLong("last_viewed_photo_sort_base", (long)(0 - 1));
			}

			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onLastViewItemReset]: " + sceneIdentity());
			}
		}
	}

	protected void onLastViewItemUpdate() {
		if (null != mSceneControl) {
			Intent intent = mSceneControl.activityIntent();
			// Main views of other types leave the position at -1. The path and sort base are then
			// taken from the adapter at that position.
			int nPosition = -1;
			if (mMainView instanceof HeaderGridView) {
				HeaderGridView view = (HeaderGridView) mMainView;
				nPosition = view.getSelectedItemPosition();
			} else if (mMainView instanceof GridView2D) {
				GridView2D view = (GridView2D) mMainView;
				nPosition = view.getSelectedItemPosition();
			}

			else if (mMainView instanceof FullFilmView) {
				FullFilmView view = (FullFilmView) mMainView;
				nPosition = view.getSelectedItemPosition();
			}
			String path = getAdapterItemPath(nPosition);
			long sortBase = getAdapterItemSortBase(nPosition);
			intent.putExtra("last_viewed_photo_index", nPosition);
			intent.putExtra("last_viewed_photo_path", path);
			intent.putExtra("last_viewed_photo_sort_base", sortBase);
			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onLastViewItemUpdate]: " + sceneIdentity()
						+ " : " + nPosition);
			}
		}
	}

	/**
	 * Same three keys as the intent version, written into the given bundle. A null bundle is
	 * ignored.
	 */
	protected void onLastViewItemUpdate(Bundle intent, int nIndex, String szPath, long sortBase) {
		if (null != intent) {
			intent.putInt("last_viewed_photo_index", nIndex);
			intent.putString("last_viewed_photo_path", szPath);
			intent.putLong("last_viewed_photo_sort_base", sortBase);

			if (Constants.DEBUG) {
				Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onLastViewItemUpdate]: " + sceneIdentity()
						+ " : " + nIndex);
			}
		}
	}

	/**
	 * Does nothing while the stored index is -1. Otherwise it finds the item again by path and
	 * sort base, falls back to the stored index when there is no match, moves the view to it, and
	 * resets the extras so this runs once per stored item. Example: a stored index 5 whose path
	 * now sits at 3 syncs to 3; if the path is gone, 5 is used.
	 */
	protected void onLastViewItemSync() {
		if (null != mSceneControl) {
			Intent intent = mSceneControl.activityIntent();
			int nPosition = intent.getIntExtra("last_viewed_photo_index", -1);
			if (-1 != nPosition) {
				String path = intent.getStringExtra("last_viewed_photo_path");
				long sortBase = intent.getLongExtra("last_viewed_photo_sort_base", -1);
				nPosition = getMatchedAdapterItemIndex(path, sortBase, nPosition);
				if (-1 >= nPosition) {
					nPosition = intent.getIntExtra("last_viewed_photo_index", -1);
				}

				if (mMainView instanceof HeaderGridView) {
					HeaderGridView view = (HeaderGridView) mMainView;
					view.onLastViewItemSync(nPosition);
				} else if (mMainView instanceof GridView2D) {
					GridView2D view = (GridView2D) mMainView;
					view.onLastViewItemSync(nPosition);
				}

				else if (mMainView instanceof FullFilmView) {
					FullFilmView view = (FullFilmView) mMainView;
					view.setSelection(nPosition);
				}
				if (Constants.DEBUG) {
					Log.d("GalleryBaseScene", "[HTCAlbum][GalleryBaseScene][onLastViewItemSync]: " + sceneIdentity()
							+ " : " + nPosition);
				}
				onLastViewItemReset();
			}
		}
	}

	/*
	 * Copies the last viewed item extras from one intent to another.
	 */
	public static void onLastViewItemSyncIntent(Intent src, Intent dest) {

		// Nothing happens if either intent is null. Missing source extras are copied as index -1,
		// a null path and sort base -1.
		if ((null != src) && (null != dest)) {
			int nPosition = src.getIntExtra("last_viewed_photo_index", -1);
			String path = src.getStringExtra("last_viewed_photo_path");
			long sortBase = src.getLongExtra("last_viewed_photo_sort_base", -1);
			dest.putExtra("last_viewed_photo_path", path);
			dest.putExtra("last_viewed_photo_index", nPosition);
			dest.putExtra("last_viewed_photo_sort_base", sortBase);
		}
	}

	/**
	 * Fills the path and sort base from the adapter item at nPosition, so the receiver can find
	 * the item again after reordering.
	 */
	protected void onLastViewItemSyncIntent(int nPosition, Intent dest) {
		if (null != dest) {
			dest.putExtra("last_viewed_photo_index", nPosition);
			dest.putExtra("last_viewed_photo_path", getAdapterItemPath(nPosition));
			dest.putExtra("last_viewed_photo_sort_base", getAdapterItemSortBase(nPosition));
		}
	}

	/**
	 * Gives an empty string when the adapter has no GalleryMedia at the position.
	 */
	private String getAdapterItemPath(int nPosition) {
		String path = "";
		GalleryMedia mediaData = getAdapterItem(nPosition);
		if (null != mediaData) {
			path = mediaData.getDataPath();
		}
		return path;
	}

	/**
	 * Gives -1 when the adapter has no GalleryMedia at the position.
	 */
	private long getAdapterItemSortBase(int nPosition) {
		long sortBase = -1;
		GalleryMedia mediaData = getAdapterItem(nPosition);
		if (null != mediaData) {
			sortBase = mediaData.getSortBase();
		}
		return sortBase;
	}

	/**
	 * Returns defaultIndex when the item there already has the path. Otherwise it binary-searches
	 * all adapter items with a GalleryMedia key holding path and sortBase. It returns -1 for an
	 * empty or null path, no GalleryMedia at defaultIndex, an empty adapter, any item that is not
	 * a GalleryMedia, or no hit.
	 */
	protected final int getMatchedAdapterItemIndex(final String path, final long sortBase, int defaultIndex) {
		int index = -1;
		boolean bMatchAdapterItem = false;
		do {
			if ((null == path) || (true == path.equals(""))) {
				break;
			}
			GalleryMedia mediaData = getAdapterItem(defaultIndex);
			if (null == mediaData) {
				break;
			}
			String adapterItemPath = mediaData.getDataPath();
			if (null != adapterItemPath) {
				bMatchAdapterItem = adapterItemPath.equals(path);
			}
			if (true == bMatchAdapterItem) {
				index = defaultIndex;
				break;
			}
			SceneAdapter adapter = mAdapter;
			if (null == adapter) {
				break;
			}
			int nAdapterSize = adapter.getCount();
			if (nAdapterSize <= 0) {
				break;
			}
			// The copy stops at the first item that is not a GalleryMedia, and the size check
			// below then abandons the search.
			ArrayList<GalleryMedia> list = new ArrayList<GalleryMedia>(nAdapterSize);
			for (int i = 0; i < nAdapterSize; ++i) {
				Object obj = adapter.getItem(i);
				if (false == (obj instanceof GalleryMedia)) {
					break;
				}
				list.add((GalleryMedia) obj);
			}
			if (nAdapterSize != list.size()) {
				break;
			}
			// Only the sort base and path are overridden in the key. The search finds the item
			// only if GalleryMedia's comparison rests on those values and the adapter items are in
			// that same order.
			GalleryMedia targetMeida = new GalleryMedia() {

				@Override
				public long getSortBase() {
					return sortBase;
				}

				@Override
				public String getDataPath() {
					return path;
				}
			};
			// Collections.binarySearch returns a negative insertion-point encoding when the key is
			// absent, which leaves the index at -1.
			int nBinaryResult = Collections.binarySearch(list, targetMeida);
			if (0 <= nBinaryResult) {
				index = nBinaryResult;
			}
		} while (false);
		return index;
	}

	/**
	 * Returns null when there is no adapter or the item is not a GalleryMedia.
	 */
	private GalleryMedia getAdapterItem(int nPosition) {
		GalleryMedia mediaData = null;
		SceneAdapter adapter = mAdapter;
		if (null != adapter) {
			Object obj = adapter.getItem(nPosition);
			if (obj instanceof GalleryMedia) {
				mediaData = (GalleryMedia) obj;
			}
		}
		return mediaData;
	}

	/**
	 * DLNA defaults: no support, an empty renderer callback, output index 0, no forwarding of
	 * results and no custom bundle.
	 */
	public boolean supportDLNA() {
		return false;
	}

	public void onDMRSelected(String name, String udn, int options) {
	}

	protected void onMediaOutput() {
		if (mSceneControl != null) {
			// Launches media output on the scene's activity. Without a scene control it only logs
			// a warning.
			DLNAHelper.launchMediaOutput(mSceneControl.activityReference());
		} else {
			Log.w("GalleryBaseScene", "[onMediaOutput] mSceneControl = " + mSceneControl);
		}
	}

	protected final void onDMRChanged(String name) {
		// Passes the current getDLNAOutputIndex value on to the two-argument hook.
		onDMRChanged(name, getDLNAOutputIndex());
	}

	protected void onDMRChanged(String name, int dlna_outputIndex) {
	}

	protected int getDLNAOutputIndex() {
		return 0;
	}

	protected boolean isForwardActivityResultToDMC() {
		return false;
	}

	protected Bundle onDMCCusomizeBundle() {
		return null;
	}

	protected final int getOldOrientation() {
		return mOldOrientation;
	}

	/**
	 * Changes visibility only when it differs from the request. An SView uses its boolean
	 * visibility, and any other main view is cast to View and switched between VISIBLE and GONE. A
	 * null main view does nothing.
	 */
	public final void setViewVisibility(boolean bSet) {
		do {
			if (null == mMainView) {
				break;
			}
			if (mMainView instanceof SView) {
				SView SView3D = (SView) mMainView;
				if (SView3D.isVisible()) {
					if (false == bSet) {
						SView3D.setVisibility(false);
					}
				} else if (true == bSet) {
					SView3D.setVisibility(true);
				}
			} else {
				View view = (View) mMainView;
				if (view.getVisibility() == View.VISIBLE) {
					if (false == bSet) {
						view.setVisibility(View.GONE);
					}
				} else if (true == bSet) {
					view.setVisibility(View.VISIBLE);
				}
			}
		} while (false);
	}
	
	/**
	 * Returns the fragment's collection manager when the fragment implements
	 * IFragmentCollectionManager, otherwise null.
	 */
	protected CollectionManager<? extends AlbumCollection> getFragmentCollectionManager() {
		CollectionManager<? extends AlbumCollection> manager = null;
		Fragment fragment = (mSceneControl != null) ? mSceneControl.mfragmentReference() : null;
		if (fragment != null && fragment instanceof IFragmentCollectionManager) {
			manager = ((IFragmentCollectionManager) fragment).getCollectionManager();
		}
		Log.d2("GalleryBaseScene", "[CollectionManager][getFragmentCollectionManger] manager = " + manager);
		return manager;
	}

	protected void postDataToShoeboxIfNeed(GalleryCollection galleryCollection) {
		if (null != galleryCollection) {
			String type = galleryCollection.getType();
			// Only collections of type collection_highlight post actions to MediaWeightHandler,
			// and only when the activity is available.
			boolean isHighlightCollection = "collection_highlight".equals(type);
			if (isHighlightCollection) {
				ISceneDisplayControl sceneControl = mSceneControl;
				if (null == sceneControl)
					return;
				Activity activity = sceneControl.activityReference();
				if (null != activity) {
					MediaWeightHandler.postActionsToEngine(activity);
				}
			}
		}
	}

	@Override
	public final void onExtBroadcastReceive(Intent intent) {
		// When bit 4 of sceneState is set, runs the update now and clears the pending state;
		// otherwise it stores the intent for onSendToForeground to replay. Example: states 4 or 5
		// update at once, while state 3 defers.
		int nSceneState = sceneState();

		// defer the update until the scene state has bit 4 set
		if ((nSceneState & 4) == 0) {
			mExtPendingUpdate = true;
			mExtPendingIntent = intent;
		} else {
			onExtBroadcastUpdate(intent);

			mExtPendingUpdate = false;
			mExtPendingIntent = null;
		}

	}

	/**
	 * Empty hook that receives each broadcast once the scene state allows it.
	 */
	public void onExtBroadcastUpdate(Intent intent) {

	}

	// observers
	@Override
	public void dispatchOnDataChange(Bundle bundle) {
		ADAPTER adapter = (ADAPTER) mAdapter;
		// Only ObserverAdapter instances receive the bundle. Otherwise a warning logs whether the
		// adapter was null.
		if (null != adapter && adapter instanceof ObserverAdapter) {
			((ObserverAdapter) adapter).onDataChange(bundle);
		} else {
			Log.w2("GalleryBaseScene", "[onCollectionChange] dispatch fail. isNull(adapter) = ", adapter == null);
		}
	}

	@Override
	public void onNotifyReload(int flag, Bundle intent) {
		// do nothing
	}

	@Override
	public void onImageRotated(Bundle intent) {
		// do nothing
	}

	@Override
	public void onCollectionItemsRemoved(Bundle intent) {
	}

}
