/*
 * Presents DLNA media items in a fullscreen film view and keeps its on-screen control bars
 * auto-hiding. onCreateScene builds the view, configures its image preparator and attaches
 * listeners for pan/zoom, scrolling, item clicks, keys and ActionBar menu visibility;
 * onDestroyScene detaches most of them again. Hiding goes through message 20028, posted with a
 * 5000 ms delay and cancelled whenever a menu pops up, the bars are toggled or a D-pad up/down key
 * arrives. Listener callbacks ending in IRT post their UI work through runOnUiThread, while
 * onResume and onPause switch the view's preparator on and off.
 */
package com.htc.album.TabPluginDLNA;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

public abstract class SceneDlnaFullscreenBase extends SceneDlnaMediaItem<FullFilmView>
{
	private final String	LOG_TAG							= SceneDlnaFullscreenBase.class.getSimpleName();
	/**
	 * When true, the next onImageBoundsUpdateIRT call counts as a change even if the bounds are
	 * identical; that call clears the flag.
	 */
	private boolean			mOrientationHasChanged			= false;

	/**
	 * Created in onCreateScene and read again in onEnterImageIRT, so it stays null if the scene
	 * was never created with an activity.
	 */
	private ImageGetterPreparatorImpl		mFullFilmViewPreparator	= null;

	/** Listener instance of view item click event */
	private OnItemClickListener	 mOnItemClickListener 	= new OnItemClickListener();
	/** Listener instance of ActionBar's visibility changed */
	private ActionBar.OnMenuVisibilityListener	mActionBarVisibilityListener	= null;
	/** Listener instance of key event clicked */
	private OnKeyEventClickListener	mOnKeyEventClickListener		= new OnKeyEventClickListener();

	/**
	 * The control bars start visible when the scene opens.
	 */
	@Override
	protected boolean defaultControlBarOn() {
		return true;
	}

	/**
	 * Whether enable FullScreen mode or NOT.
	 * @return Return ture if enable, or false is disable.
	 */
	@Override
	public boolean enableFullScreen() {
		return true;
	}
	/**
	 * Returns null when the activity reference is missing, so callers must cope with no view. The
	 * preparator is given the view as its update listener before the view is handed the
	 * preparator.
	 */
	@Override
	public FullFilmView onCreateScene() {
		Log.d(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] + ");
		FullFilmView fullfilmview = null;
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.e(LOG_TAG, "Activity is null");
		}
		else {
			Context context = activity.getApplicationContext();
			GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
			fullfilmview = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
			mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
			Bundle inValue = new Bundle();
			// These two values are passed to the preparator's init together with the sunny
			// context.
			inValue.putInt("TEXTURE_MAX_COUNT", 7);
			inValue.putInt("FULL_FILM_FLAG", 1);
			mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue);
			mFullFilmViewPreparator.setUpdateListener(fullfilmview);
			fullfilmview.setPreparation(mFullFilmViewPreparator);
			fullfilmview.setPanZoomListener(new FullscreenZoomListener());
			fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
			fullfilmview.setOnItemClickListener(mOnItemClickListener);
			fullfilmview.setOnKeyEventClickListener(mOnKeyEventClickListener);

			// A visible menu cancels the pending hide; a dismissed menu reschedules it 5000 ms
			// later, so the bars never vanish under an open menu.
			mActionBarVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
				@Override
				public void onMenuVisibilityChanged(boolean isVisible){
					if(isVisible){
						onBubblePopped();
					}else{
						onBubbleDismissed();
					}
				}
			};
			// The activity is fetched again here rather than reused from the local variable; a
			// missing ActionBar only logs an error, and the view is still returned.
			final ActionBar actionBar = mSceneControl.activityReference().getActionBar();
			if (actionBar == null) {
				Log.e(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] -: ActionBar is null");
			} else {
				// Add a listener to actionBar when ActionBar visibility changed
				actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);
				Log.d(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] - ");
			}
		}
		return fullfilmview;
	}

	/**
	 * The menu listener is removed and its field nulled, so a second call skips removal. mMainView
	 * is dereferenced without a check, so it must be set when this runs.
	 */
	@Override
	public void onDestroyScene() {
		if (mActionBarVisibilityListener != null && mSceneControl != null) {
			Activity activity = mSceneControl.activityReference();
			ActionBar actionBar = (activity != null) ? activity.getActionBar() : null;
			if (actionBar != null) {
				actionBar.removeOnMenuVisibilityListener(mActionBarVisibilityListener);
			}
			mActionBarVisibilityListener = null;
		}
		mMainView.setPanZoomListener(null);
		mMainView.setOnScrollListener(null);
		mMainView.setOnItemClickListener(null);
		super.onDestroyScene();
	}

	/**
	 * Lets the view's preparator resume work while the scene is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mMainView != null) {
			mMainView.resumePreparator(true);
		}
	}

	/**
	 * Stops the preparator after the base class pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mMainView != null) {
			mMainView.resumePreparator(false);
		}
	}

	/**
	 * Runs on the UI thread, posted from onEnterImageIRT, so the options menu is rebuilt for the
	 * image just entered.
	 */
	protected void onEnterImageIHT(int index) {
		if (mSceneControl != null) {
			mSceneControl.invalidateOptionsMenu();
		}
		else {
			Log.d(LOG_TAG, "mSceneControl is null");
		}
	}

	/**
	 * The two checks together reduce to scrollState == 2; any other state leaves the bars
	 * unchanged.
	 */
	protected void onScrollStateChange(int scrollState) {
		if(0 != scrollState  &&  // In case of not idle, when a users swipe the fullfilmview 
			2 == scrollState){  // quickly, hide the control bars
			hideControlBars();
		}
	}
	
	/**
	 * Example with width 500, height 1000 and position (0,0): wSection is 100 and hSection is 200,
	 * so a hit needs x from 101 to 299 and y from 201 to 599.
	 */
	private boolean isHitIndicator(int posX, int posY) {
		// The view is split into five sections on each axis; a hit is a point
		// within one section of the 2/5 mark both horizontally and vertically.
		int wSection = mMainView.getWidth() / 5;
		int hSection = mMainView.getHeight() / 5;
		int top = (int) mMainView.getPosition().mY;
		int left = (int) mMainView.getPosition().mX;
		boolean hitX = false;
		boolean hitY = false;
	
		hitX = Math.abs(posX - left - wSection * 2) < wSection;
		hitY = Math.abs(posY - top - hSection * 2) < hSection;
	
		if (hitX && hitY) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true for the two bar messages it handles itself; every other message goes to the
	 * superclass, whose result is returned.
	 */
	@Override
	public boolean onMessage(Message message) {
		boolean returnValue = true;
		switch (message.what) {
			case 20028: // hide the auto-hide on-screen bars
				hideControlBars();
				break;
			case 20055: // show the auto-hide on-screen bars
				// The show request is skipped while the bars are up, because toggling would hide
				// them instead.
				if (!isControlBarShowing()) {
					toggleControlBars(true);
				} else {
					if(Constants.DEBUG){
						Log.d(LOG_TAG, "[onMessage][REQUEST_SHOW_AUTOHIDE_ONSCREEN_BAR] ControlBar is showing, skip.");
					}
				}
				break;
			default:
				returnValue = super.onMessage(message);
				break;
		}
		return returnValue;
	}
	
	/**
	 * Cancelling the pending hide keeps the bars up while the bubble or menu is open.
	 */
	@Override
	public void onBubblePopped() {
		onRemoveMessage(20028);
	}
	
	/**
	 * Restarts the 5000 ms countdown once the bubble or menu is gone.
	 */
	@Override
	public void onBubbleDismissed() {
		onPostMessage(20028,null,5000); 
	}
	
	/**
	 * A tap always toggles the bars: it shows them with a hide timer if hidden, and hides them if
	 * shown.
	 */
	protected void onItemSelected(int index) {
		toggleControlBars(true);
	}
	
	/**
	 * Show/Hide the Actionbar(LLightWaveBar)
	 * 
	 * @param showControlBar Schedule auto-hiding when the bars go from hidden to shown.
	 */
	private void toggleControlBars(boolean showControlBar) {
		// Any pending hide is cancelled first, so at most one is queued. Going from hidden to
		// shown with showControlBar false leaves no timer, so the bars stay until hidden another
		// way.
		onRemoveMessage(20028);
		if (false == isControlBarShowing()) {
			// if it changes from hide to show, schedule hiding task.
			if (showControlBar){
				onPostMessage(20028,null,5000);
			}
		}
		toggleControlBarsVisibility();
	}
	
	/**
	 * Reads the tap position from the view's click info, using (0,0) when there is no motion
	 * event, then runs onItemSelected on the UI thread; with no activity the click is dropped.
	 */
	private class OnItemClickListener implements FullFilmView.OnItemClickListener{
		/**
		 * Indicate that an item in this could be selected 
		 */
		public void onItemClick(SView view, final int position) {
			int posX = 0;
			int posY = 0;
			MotionEvent motionEvent = ((FullFilmView)view).getItemClickInfo().motionEvent;
			if(motionEvent != null){
				posX = (int)motionEvent.getX();
				posY = (int)motionEvent.getY();
			}
			isHitIndicator(posX, posY);
			final int nIndex = position;
			if ((mSceneControl != null) && (null != mSceneControl.activityReference())) {
				mSceneControl.activityReference().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onItemSelected(nIndex);	
					}
				});
			}
		}
	}
	
	/**
	 * Forwards each scroll-state change as message 20303 with no delay, boxing the state as an
	 * Integer; it is ignored until both view and adapter exist.
	 */
	private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
		@Override
		public void onScrollStateChanged(FullFilmView view, final int scrollState) {
			if ((mMainView == null) || (mAdapter == null)) {
				return;
			}
			onPostMessage(20303, Integer.valueOf(scrollState), 0);
		}
	
		@Override
		public void onScroll(FullFilmView view, int currentIndex) {
		}
	}
	
	/**
	 * Listener for handling animation when user zooms image from fullscreen view.
	 */
	private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
		/**
		 * The four flags record which gesture is active; each begin callback sets its flag and
		 * each end callback clears it.
		 */
		private boolean		mIsZooming		= false;
		private boolean		mIsPanning		= false;
		private boolean		mIsAligning		= false;
		private boolean		mIsFlinging		= false;
		/**
		 * Last bounds seen by onImageBoundsUpdateIRT; the -1 index makes the first update with a
		 * real index count as a change.
		 */
		private int					mItemIndex		= -1;
		private int					mLeft			= 0;
		private int					mTop			= 0;
		private int					mWidth			= 0;
		private int					mHeight			= 0;
		private float				mZoomFactor		= 0;
		@SuppressWarnings("unused")
		private int					mIndex			= -1;
		
		/**
		 * The UI work and the preparator reset both depend on an activity. The reset only runs
		 * when the preparator is also a FullFilmViewPreparator.
		 */
		@Override
		public void onEnterImageIRT(final int itemIndex) {
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onEnterImageIRT] + ");
			final int nIndex = itemIndex;
			if ((null != mSceneControl) && (null != mSceneControl.activityReference())) {
				mSceneControl.activityReference().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onEnterImageIHT(nIndex);
					}
				});
				if (mFullFilmViewPreparator != null && mFullFilmViewPreparator instanceof FullFilmViewPreparator){
					mFullFilmViewPreparator.resetStopHQDecodeSincePurge();
				}
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onEnterImageIRT] - ");
			}
		}
		
		@Override
		public void onLeaveImageIRT(final int leaveIndex, final int nextIndex) {}
		
		/**
		 * When isRecover is true, neither the flag nor the animation callback is touched, and
		 * onZoomEndIRT does the same.
		 */
		@Override
		public void onZoomBeginIRT(final boolean isRecover) {
			// called when zoom operation starts.
			if (true != isRecover) {
				mIsZooming = true;
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onZoomBeginIRT]:  ");			
				onAnimationBeginIRT();
			}
		}
		
		@Override
		public void onZoomEndIRT(final boolean isRecover) {
			if (true != isRecover) {
				mIsZooming = false;
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onZoomEndIRT]:  ");			
				onAnimationEndIRT();
			}
		}
		
		@Override
		public void onPanBeginIRT() {
			// called when pan operation starts.
			mIsPanning = true;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onPanBeginIRT]:  ");
			onAnimationBeginIRT();
		}
		
		@Override
		public void onPanEndIRT() {
			// called when pan operation ends.
			mIsPanning = false;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onPanEndIRT]:  ");
			onAnimationEndIRT();
		}
		
		@Override
		public void onAlignBeginIRT() {
			// called when align operation starts.
			mIsAligning = true;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onAlignBeginIRT]:  ");
			onAnimationBeginIRT();
		}

		@Override
		public void onAlignEndIRT() {
			// called when align operation ends.
			mIsAligning = false;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onAlignEndIRT]:  ");
			onAnimationEndIRT();
		}

		@Override
		public void onImageBoundsUpdateIRT(final int itemIndex, final int left, final int top, final int width, final int height, final float zoomFactor) {
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] + ");
			// Any one differing field counts as a change. Example: the same item and position with
			// zoom going from 1.0 to 1.5 updates the cache, while a repeat call with 1.5 only logs
			// "returned".
			if (mOrientationHasChanged ||
					mItemIndex != itemIndex ||
					mLeft != left ||
					mTop != top ||
					mWidth != width ||
					mHeight != height ||
					mZoomFactor != zoomFactor) {
				mOrientationHasChanged = false;
				mItemIndex = itemIndex;
				mLeft = left;
				mTop = top;
				mWidth = width;
				mHeight = height;
				mZoomFactor = zoomFactor;
				if ((mSceneControl != null) && (null != mSceneControl.activityReference())) {
					mSceneControl.activityReference().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
					Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] - ");
				}
			} else {
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
			}
		}

		@Override
		public void onFlingBeginIRT() {
			mIsFlinging = true;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onFlingBeginIRT]:  ");
			onAnimationBeginIRT();
		}

		@Override
		public void onFlingEndIRT() {
			mIsFlinging = false;
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onFlingEndIRT]:  ");
			onAnimationEndIRT();
		}

		public void onAnimationBeginIRT() {
			if ((mSceneControl != null) && (null != mSceneControl.activityReference())) {
				mSceneControl.activityReference().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		public void onAnimationEndIRT() {
			if ((mSceneControl != null) && (null != mSceneControl.activityReference())) {
				mSceneControl.activityReference().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	}
	
	/**
	 * Only D-pad up and down are handled; other key codes fall through the switch with no effect.
	 */
	private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener{

		@Override
		public void handleKeyEventIHT(int iKeyEvent){
			switch(iKeyEvent) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// The pending hide is always cancelled. Hidden bars are shown without a new
					// timer, while bars already shown simply stay up.
					onRemoveMessage(20028);
					if(!isControlBarShowing()){
						toggleControlBars(false);
					}
					break;
			}
		}
		
		@Override
		public void onKeyEventClickIRT(int iKeyEvent, int iPosition) {}
	}

	/**
	 * The item sent to the DLNA output is the view's currently selected position.
	 */
	@Override
	protected int getDLNAOutputIndex() {
		return mMainView.getSelectedItemPosition();
	}

	/**
	 * Activity results are always forwarded for this scene.
	 */
	@Override
	protected boolean isForwardActivityResultToDMC(){
		return true;
	}
}
