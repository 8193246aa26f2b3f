/*
 * Drives the fullscreen, one-item-at-a-time viewer for photos browsed on a DLNA media server, on
 * top of SceneDlnaFullscreenBase. The scene reads the server and current directory from the
 * incoming bundle and builds an AdapterDlnaFullscreen that loads the items. It binds the DLNA
 * service in onStart and unbinds it in onStop. Footer buttons, menu items and handler messages all
 * lead to the same refresh, details and back actions. A LoadingControl overlay is shown while the
 * current item's media quality is not 1, and its placement follows the screen orientation. The
 * details flow posts a request to the adapter, then builds an Intent for a details screen from the
 * content details that come back.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetFullscreenview;
import com.htc.album.R;
import com.htc.album.helper.GalleryActivityDlnaCaller;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;

import java.util.ArrayList;

public class SceneDlnaFullscreen extends SceneDlnaFullscreenBase
{
	/**
	 * The class object's hash code is used as the scene's id; onSendToForeground passes it to the
	 * adapter through setSceneType.
	 */
	static final int SCENE_ID = SceneDlnaFullscreen.class.hashCode();

	@Override
	public void onStart()
	{
		// Binding here pairs with the unbind in onStop, so the service is held only while the
		// scene is started.
		if (mAdapter != null)
			mAdapter.bindDLNAService();

		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onStart]...");
	};

	@Override
	public void onStop()
	{
		if (mAdapter != null)
			mAdapter.unBindDLNAService();

		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onStop]...");
	};

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the base refresh, the view is asked to retry the current video if it failed to
        // load before.
        if(mMainView != null) {
        	mMainView.pushRetryCurrentFailVideoEventIHT();
        }
    }

	@Override
	public void notifyDataChangedAt(int nIndex)
	{
		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][notifyDataChangedAt]: " + nIndex);

		// Pushes the change to the view first, then stops the page progress that onRefresh
		// started, then updates the loading overlay.
		mMainView.notifyMediaDataChange(nIndex);

		enablePageProgressLoading(false);

		AdapterDlnaFullscreen adapter = (AdapterDlnaFullscreen) mAdapter;
		if (adapter != null)
		{
			DLNAMediumInfo medium = (DLNAMediumInfo) adapter.getItem(nIndex);
			if (medium != null)
			{
				int quality = medium.getMediaQuality();
				if (mLoadingControl != null)
				{
					// Quality 1 hides the loading overlay; any other value, for example 0, shows
					// it.
					enableLoading(quality != 1);
				}
			}
		}
	}

	@Override
	public void onNotifyUpdateComplete()
	{
		Log.i("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onNotifyUpdateComplete]");
		super.onNotifyUpdateComplete();
	};

	@Override
	public void onNewAdapter(Bundle bundle)
	{
		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onNewAdapter]: ...");
		super.onNewAdapter(bundle);
        // The order matters: the scene registers as a listener before the bundle is set and
        // loading starts, so no data notification is missed.
        mAdapter = new AdapterDlnaFullscreen( mSceneControl.activityReference() );
        mAdapter.addSceneDataChangeNotify(this);
        mAdapter.setDataBundle(bundle);
        mAdapter.onLoadData();
	} 

	@Override
	public String sceneIdentity()
	{
		return "SceneDlnaFullscreen";
	}

	@Override
	public String adapterIdentity()
	{
		return "AdapterDlnaFullscreen";
	}

	@Override
	public boolean onBackPressed()
	{
		// 1. While zoomed in fullscreen, the back event only unzooms the view.
		// 2. On a service connection error, it always goes back.
		if (!mAdapter.isServiceConnectionError() && mMainView.isFullScreenAndZoomed())
		{
			mMainView.unzoomCenter();
			//handled
			return true;
		}

		// Not zoomed, or the service connection failed: leave the scene.
		return onBack();
	}

	public boolean onBack()
	{
		// Stays false on every path, so onBack never reports the event as consumed.
		boolean bResult = false;

		boolean bIsFullScreen = mMainView.isFullScreen();
		// When the view is not fullscreen, the transition animation is turned off before
		// navigating away.
		if (!bIsFullScreen)
			onDisableTransitionAnimation( true );

        // Records the last viewed item before leaving, so the browsing scene can restore its
        // place.
        onLastViewItemUpdate();

		// Navigates back to the directory listing with the adapter's current service directory and
		// directory info, passing mFromGallery as read in onCreateScene.
		GalleryActivityDlnaCaller.navigateTo(mSceneControl.activityReference(), mSceneBundle,
				(DLNAServiceDirectory) mAdapter.getServiceDirectory(),
				(DLNADirectoryInfo) mAdapter.getDirectoryInfo(), null,
				mFromGallery);

		return bResult;
	}
	
	@Override
	protected boolean forcedFinishSelfWhenDMRChanged()
	{
		return true;
	}
	/**
	 * Created in onEnterScene. Until then it is null, and every user of it here except
	 * onConfigurationChanged checks for null first.
	 */
	private LoadingControl mLoadingControl = null;

	@Override
	public void onEnterScene(Bundle bundle)
	{
		super.onEnterScene(bundle);

		if (bundle != null)
		{
			// The directory_info list is a header followed by four-entry records. Entry 0 is the
			// current directory's index as a string. Record k keeps its medium ID at k*4+1 and its
			// name at k*4+2. For example, index "1" reads the ID at 5 and the name at 6.
			ArrayList importInfo = bundle.getParcelableArrayList("directory_info");

			// An existing server info is reused and overwritten; with a null bundle the previous
			// values remain.
			if (mServerInfo == null)
			{
				mServerInfo = new DLNAServerInfo();
			}
			mServerInfo.mID = bundle.getString("server_id");
			mServerInfo.mName = bundle.getString("server_name");
			int nIndexCurrentDirectory = Integer.parseInt((String) importInfo.get(0));
			mServerInfo.mMediumID = (String) importInfo
					.get(nIndexCurrentDirectory * 4 + 1);
			mServerInfo.mMediumName = (String) importInfo
					.get(nIndexCurrentDirectory * 4 + 2);

			if (Constants.DEBUG)
			{
				Log.d("SceneDlnaFullscreen",
						"[HTCAlbum][SceneDlnaFullscreen][onEnterScene]: "
								+ "Directories: " + importInfo.size());
				Log.d("SceneDlnaFullscreen",
						"[HTCAlbum][SceneDlnaFullscreen][onEnterScene]: "
								+ mServerInfo.mName);
			}
		}

		createFooterBar( 1, defaultControlBarOn() );

		// [NOTE]
        // The loading control is added to the scene's control view here.
        Activity context = mSceneControl.activityReference();
        ViewGroup overlay = mSceneControl.controlView();
        mLoadingControl = new LoadingControl( context );

        // [NOTE]
        // In landscape it sits at the parent bottom, otherwise it is anchored to the footer bar.
        int nRelativeViewID = 0;
        int nOrient = context.getResources().getConfiguration().orientation;
        if ( nOrient == Configuration.ORIENTATION_LANDSCAPE )
        	mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
	    else
	    {
            ControlBarContainer container = getFooterContainer();
            // In portrait the overlay is anchored to the footer bar's id, or to nothing when there
            // is no footer container.
            nRelativeViewID = ( container != null ) ? container.getId() : 0;
            // The two-argument addRule with 0 removes any bottom alignment left from an earlier
            // landscape layout.
            mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0 );
	    }

        mLoadingControl.attach( overlay, nRelativeViewID );
	}
	
	@Override
	public FullFilmView onCreateScene()
	{
		Log.i("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onCreateScene]");

		FullFilmView fullFilmview = super.onCreateScene();
		
		Intent activityIntent = null;
		if (mSceneControl != null)
		{
			activityIntent = mSceneControl.activityIntent();

			if(activityIntent != null)
			{
				// The from_gallery flag defaults to false and is later handed to
				// GalleryActivityDlnaCaller in onBack.
				mFromGallery = activityIntent.getBooleanExtra("from_gallery", false);
				return fullFilmview;
			}
		}

		// Reached only when the scene control or its intent is missing; mFromGallery then keeps
		// its earlier value.
		Log.w2("SceneDlnaFullscreen", "[onCreateScene] mSceneControl = ",mSceneControl!=null,", activityIntent = ",activityIntent!=null);

		return fullFilmview;
	}

	@Override
	public void onLeaveScene()
	{
        if ( mLoadingControl != null )
        	mLoadingControl.setVisibility( View.GONE );

		super.onLeaveScene();
	}

	@Override
	public String onUpdateActionBarTitle()
	{
		String szTitle = null;

		// The action bar title is the current directory's name, or null before any server info is
		// set.
		if (mServerInfo != null)
		{
			szTitle = mServerInfo.mMediumName;
		}

		return szTitle;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle()
	{
		String szSubText = null;
		
		if (mMainView != null && mAdapter != null)
        {
        	// Shows a 1-based position over the item count; for example, position 0 of 12 items
        	// gives "1/12".
        	szSubText = (mMainView.getSelectedItemPosition()+1)+"/"+Integer.toString(mAdapter.getCount());
        }
		
		return szSubText;
	}
	
	@Override
	public boolean onEnableActionBarBackButton()
	{
		return true;
	}
	
	@Override
	public boolean onActionBackPressedOverride()
	{
		onBackPressed();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The menu is cleared after the base class prepares it, so only the media output entry and
		// Details (id 11) remain.
		menu.clear();
		
        Activity activity = mSceneControl.activityReference();
    	DLNAHelper.addMediaOutputButton( activity, menu );

		menu.add( 0, 11, 0, R.string.footer_bar_details );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = true;

		switch (item.getItemId())
		{
		// Ids 6, 11 and 78 map to refresh, details and media output; every id, handled or not,
		// returns true.
		case 6:
		    onRefresh();
			break;
			
		case 11:
		    onRequestDetails();
            break;
        case 78:
            onMediaOutput();
            break;
		}
		return bResult;
	}

	@Override
	public ISceneAnimation onCreateSceneAnimation()
	{
		return new animationSetFullscreenview(mMainView);
	}

	@Override
	public boolean onPrepareAnimation(int nAnimState)
	{
		boolean bResult = super.onPrepareAnimation(nAnimState);
		
		// Any pending message 20028 is dropped before an animation starts; onAnimationEnd drops it
		// again for state 0.
		onRemoveMessage( 20028 );

		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onPrepareAnimation]" + nAnimState);

		// The base result is forced to false unless a scene named SceneDlnaGridview2D exists.
		boolean isFromGridView = mSceneControl.isSceneExist("SceneDlnaGridview2D");
		if (!isFromGridView)
			bResult = false;

		switch (nAnimState)
		{
		case 2:
		case 3:
		{
			// Animation states 2 and 3 redraw the control bars.
			invalidateControlBars();
		}
			break;
			
		default:
			break;
		}

		return bResult;
	}

	@Override
	public Bundle onCreateAnimation(int nAnimState)
	{
		Bundle animationBundle = super.onCreateAnimation(nAnimState);

		// Callback that the animation was ready
		if (mSceneControl != null)
		{
			// The scene control is told the animation is ready as soon as its bundle has been
			// built.
			mSceneControl.onNotifyAnimationReady();
		}

		return animationBundle;
	}

	@Override
	public void onAnimationEnd(int nAnimState)
	{
		super.onAnimationEnd(nAnimState);

		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onAnimationEnd]"
							+ nAnimState);

		switch (nAnimState)
		{
		case 0:
		{
			onRemoveMessage(20028);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onSendToForeground(Bundle bundle)
	{
		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onSendToForeground]: ...");
		super.onSendToForeground(bundle);

		// This parses the same directory_info layout as onEnterScene, and also builds mLocation.
		ArrayList importInfo = bundle.getParcelableArrayList("directory_info");

		// A fresh server info replaces any earlier one, so fields from a previous visit do not
		// carry over.
		mServerInfo = new DLNAServerInfo();
		mServerInfo.mID = bundle.getString("server_id");
		mServerInfo.mName = bundle.getString("server_name");

		int nIndexCurrentDirectory = Integer.parseInt((String) importInfo.get(0));
		mServerInfo.mMediumID = (String) importInfo.get(nIndexCurrentDirectory * 4 + 1);
		mServerInfo.mMediumName = (String) importInfo.get(nIndexCurrentDirectory * 4 + 2);
		mServerInfo.mLocation = "/";

		if (importInfo.size() > 2)
		{
			// This joins entries 2, 6, 10 and so on, which is the name slot of each record, into a
			// path. For example, names "Photos" and "Trip" give "/Photos/Trip/". With two or fewer
			// entries the location stays "/".
			for (int i = 2; i < importInfo.size(); i += 4)
			{
				mServerInfo.mLocation += (String) importInfo.get(i) + "/";
			}
		}

		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onSendToForeground]: mediumID: "
							+ mServerInfo.mMediumID);
		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onSendToForeground]: mediumName: "
							+ mServerInfo.mMediumName);
		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onSendToForeground]: "
							+ "Directories: " + importInfo.size());

		if (mMainView != null)
		{
			// Sunny scene animation
			mMainView.setPosition(0f, 0f, 0f);
			mMainView.setAlpha(1f);
		}

		if (mAdapter != null)
		{
			// The adapter is pointed at this scene's handler. The scene id is passed on only when
			// the service connection has not failed; otherwise the error path runs instead.
			mAdapter.setSceneQuality(false);
			mAdapter.setHandler( getHandler() );

			if (mAdapter.isServiceConnectionError())
				doServiceConnectionError();
			else mAdapter.setSceneType(SCENE_ID);
		}
	}

	@Override
	public void onBindAdapter()
	{
		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onBindAdapter]: ...");
		super.onBindAdapter();

		String contentId = mSceneBundle.getString("DLNA_CONTENT");
		// Finds the position of the content ID passed in the scene bundle, so the view opens on
		// the item the user picked.
		int nIndex = mAdapter.getItemIndex(contentId);

		((FullFilmView) mMainView).setMediaListIHT(mAdapter, nIndex);

		if (Constants.DEBUG)
			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onBindAdapter]: nIndex: " + nIndex);

		// An idle scroll state is scheduled with 2000, presumably a delay in milliseconds, so the
		// adapter gets a settled position once the list is bound.
		sendIDLEScrollState(2000);
	}

	@Override
	public void onUnbindAdapter()
	{
		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onUnbindAdapter]: ...");
		// Detaches the adapter from the view, pairing with setMediaListIHT in onBindAdapter.
		super.onUnbindAdapter();
		((FullFilmView) mMainView).setMediaListIHT(null);
	}

	@Override
	public void onSendToBackground(Bundle bundle)
	{
		Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onSendToBackground]: ...");
		// Put the code here to release the resource while this scene will be
		// send to the background
		if (mLoadingControl != null)
			mLoadingControl.setVisibility(View.GONE);
		super.onSendToBackground(bundle);
	}

	/**
	 * The value 17 is the footer "more" button id handled in onControlButtonClick.
	 */
	private static final int ITEM_ID_MORE = 17;

    public void onRefresh()
    {
        if ( mAdapter != null && mMainView != null )
        {
            int nIndex = mMainView.getSelectedItemPosition();
            // Only the selected item is reloaded. Page progress stays on until notifyDataChangedAt
            // reports that item's change.
            mAdapter.refreshSinglePhoto( nIndex );

            onNotifyUpdating( false );

            enablePageProgressLoading( true );
        }
    }
    
    public void onRequestDetails()
    {
        DLNAMediumInfo mediumInfo = (DLNAMediumInfo) mAdapter.getItem( mMainView.getSelectedItemPosition() );
        // Posts request 20021 to the adapter with the selected medium. onShowDetails separately
        // handles message 20116, whose obj carries the content details.
        mAdapter.onPostMessage( 20021,
                mediumInfo, 0 );
    }
    
    public void onShowDetails(Message message)
    {
        Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onShowDetails]: ");
        DLNAMediumInfo mediumInfo = (DLNAMediumInfo) mAdapter.getItem(mMainView.getSelectedItemPosition());
        
        // The selection may have no item behind it. In that case the details message is dropped
        // with a warning.
        if(mediumInfo == null)
        {
            Log.w("SceneDlnaFullscreen", "[onShowDetails][NG]: mediumInfo = " + mediumInfo);
            return;
        }
        
        DLNAContentItemDetails details = (DLNAContentItemDetails) message.obj;
        if (details != null)
        {
            // The file path is the server location built in onSendToForeground plus the item's
            // file name, for example "/Photos/Trip/" + "a.jpg".
            String filepath = mServerInfo.mLocation + details.getFileName();
            // Each nullable detail is replaced with one fixed string, because CreateExtraParam
            // returns null if any argument is null. Source and mode are fixed as "remote" and
            // "image".
            Intent i = DetailDlgParams.CreateExtraParam( "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a",
                "remote",//source
                filepath,
                "image",//media_type,
                details.getContentDate() == null ? "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" : details.getContentDate(),
                Long.toString(details.getContentSize()),
                details.getContentResolution() == null ? "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" : details.getContentResolution(),
                details.getContentType() == null ? "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" : details.getContentType(),
                details.getContentStatus() == null ? "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" : details.getContentStatus(),
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*Manufacture*/
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*Model*/
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*Duration*/
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*FrameRate*/
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*Bitrate*/
                mediumInfo.getThumbnailPath() == null ? "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" : mediumInfo.getThumbnailPath(),
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a", /*Filename*/
                "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a"); /*extra99*/

            if (i != null && mSceneControl != null)
            {
            	Activity activity = mSceneControl.activityReference();
            	if( activity != null ){
                    // startActivity is wrapped so a failure to launch, such as no activity
                    // matching the action, is only logged.
                    try
                    {
                        activity.startActivity(i);
                    }
                    catch(Exception e)
                    {
                        Log.w("SceneDlnaFullscreen", "[onShowDetails] exception: " + e);
                    }
            	}
            }
        }
    }

	@Override
	public void onControlButtonClick(ControlButton<?> button)
	{
		if (Constants.DEBUG) Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onControlButtonClick]: " + button.getId());
		switch (button.getId())
		{
		case ITEM_ID_MORE:
			showMore(button);
			break;
		// Ids 0 and 19 both leave the scene through onBack directly, bypassing the unzoom step in
		// onBackPressed.
		case 0:
        case 19:
            onBack();
            break;
        // The value 6 is the same id that onOptionsItemSelected routes to onRefresh, and the value
        // the footer bar passes to addButton.
        case 6:
        	onRefresh();
            break;
        case 11:
            onRequestDetails();
            break;
		default:
			break;
		}
	}

	private void showMore(ControlButton<?> moreBtn)
	{
		Context context = null;
		if (moreBtn != null && mSceneControl != null)
		{
			context = mSceneControl.activityReference();
		}

		if (moreBtn != null && context != null)
		{
			// Old bubbles are cleared first so repeated taps do not stack duplicate Details
			// entries; the added entry uses id 11 like the menu.
			moreBtn.clearBubble();
			moreBtn.addBubble(11, 0, R.string.footer_bar_details);
		} else
		{
			Log.e("SceneDlnaFullscreen", "[showMore]can't get context");
		}
	}

    @Override
    protected void onScrollStateChanged(int scrollState)
    {
        super.onScrollStateChange(scrollState);

        if (mAdapter != null && mMainView != null)
        {
        	int index = (int) mMainView.getSelectedItemPosition();

    		if (Constants.DEBUG)
    			Log.d("SceneDlnaFullscreen", "[HTCAlbum][SceneDlnaFullscreen][onScrollStateChanged]:"
    							+ "nIndex :" + index);

            // Forwards the scroll state and the selected index to the adapter together with a
            // fixed 3.
            mAdapter.setScrollState(scrollState, index, 3);
        }
    }
	
	@Override
	public boolean onMessage(Message message)
	{
	    switch (message.what)
	    {
	        // Message 20116 opens details. Every other message goes to the base handler, and false
	        // is returned in all cases.
	        case 20116:
	            onShowDetails(message);
	            break;
	        default:
	            super.onMessage(message);
	    }
		
	    return false;
	}

	@Override
	public GalleryFooterBar onCreateFooterBar(int nFootBarID)
	{
		Log.d("SceneDlnaFullscreen", "[HtcAlbum][SceneDlnaFullscreen][onCreateFooterBar]  ");
		Context context = mSceneControl.activityReference();
		// Footer type 1 with style mode 8, no divider and a single refresh button.
		GalleryFooterBar footerbar = GalleryFooterBar.makeFooter(context, 1);
		footerbar.setBackgroundStyleMode( 8 );
		footerbar.setDividerEnabled(false);

		footerbar.addButton(context, 0, 6,
				R.drawable.icon_btn_updates_dark, R.string.refresh);

		return footerbar;
	}

	@Override
	public boolean requestFooterBar()
	{
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mMainView!=null)
		{
			// The tile decoder was marked invalid in onPause and is made valid again here. A video
			// that failed while paused is then retried.
			TileDecoder tileDecoder = mMainView.getTileDecoder();
			
			if(tileDecoder!=null)
			{
				tileDecoder.setValid(true);
			}
			mMainView.pushRetryCurrentFailVideoEventIHT();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mMainView != null)
		{
			// [NOTE] Purge all textures including video
			mMainView.purgeTextureMapsForMemory(true);

			TileDecoder tileDecoder = mMainView.getTileDecoder();
			if (tileDecoder != null)
			{
				tileDecoder.setValid(false);
				tileDecoder.freeBitmapRegionDecoder();
			}

			mMainView.purgeTileTextures();

			if (mMainView.isFullScreenAndZoomed())
				mMainView.unzoomCenter();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf)
	{
	    // This keeps the same placement rule as onEnterScene, but only when a footer container
	    // exists; otherwise the overlay's rules are left unchanged.
	    ControlBarContainer container = getFooterContainer();
        if ( container != null )
        {
            int nID = container.getId();
            if ( conf.orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                // In landscape the overlay drops its anchor above the footer and sits at the
                // parent bottom.
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ABOVE, 0 );
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            }
            else
            {
                // In portrait the overlay sits above the footer and its bottom alignment is
                // cleared, so the two rules do not conflict.
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ABOVE, nID );
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0 );
            }
        }
	    
		super.onConfigurationChanged(conf);
	}

	@Override
	protected void onEnterImageIHT(int index)
	{
		super.onEnterImageIHT(index);

		// The same quality check as notifyDataChangedAt runs each time the user moves to a new
		// image.
		AdapterDlnaFullscreen adapter = (AdapterDlnaFullscreen) mAdapter;
		if (adapter != null)
		{
			DLNAMediumInfo medium = (DLNAMediumInfo) adapter.getItem(index);
			if (medium != null)
			{
				int quality = medium.getMediaQuality();
				if (mLoadingControl != null)
				{
					enableLoading(quality != 1);
				}
			}
		}
	}

	private void enableLoading(boolean isEnable)
	{
		if (mLoadingControl != null)
		{
			mLoadingControl.setVisibility(isEnable ? View.VISIBLE : View.GONE);
			// The control view is shown whenever loading is on. When loading turns off, the
			// control view is hidden only if the control bars are not showing. For example, with
			// quality 1 and the bars visible, only the overlay is hidden.
			if (isEnable || !isControlBarShowing())
			{
				showControlView(isEnable);
			}
		}
	}

	@Override
	public void onDMRSelected(String rendererID, String rendererName , int filterType)
	{
		// Only renderer filter types that DLNAHelper reports as supported switch renderers;
		// forcedFinishSelfWhenDMRChanged returns true for this scene.
		if ( DLNAHelper.isSupportedDLNARenderer( filterType ) )
			onDMRChanged( rendererID );
	} 

	@Override
	protected boolean shouldHideControlViewWhileHidingControlBars()
	{
		// The control view is kept while the loading overlay is visible, so hiding the bars does
		// not hide the loading indicator.
		return mLoadingControl == null || mLoadingControl.getVisibility() != View.VISIBLE;
	}
	
	public static class DetailDlgParams
    {
        public static Intent CreateExtraParam(
                String callername01,
                String source02,
                String filepath03,
                String mode04,
                String date05,
                String size06,
                String resolution07,
                String type08,
                String status09,
                String manufacture10,
                String model11,
                String duration12,
                String framerate13,
                String bitrate14,
                String thumbnail15,
                String filename16,
                String extra99
        )
        {
            
            // Any null argument makes the method return null instead of an Intent; the caller
            // checks for null before starting an activity.
            if(
                    callername01==null ||
                    source02==null ||
                    filepath03==null ||
                    mode04==null||
                    date05==null||
                    size06==null||
                    resolution07==null||
                    type08==null||
                    status09==null||
                    manufacture10==null||
                    model11==null||
                    duration12==null||
                    framerate13==null||
                    bitrate14==null||
                    thumbnail15==null||
                    filename16==null||
                    extra99==null
            )
            {
                return null;
            }
            
            Intent intent = new Intent("android.intent.action.VIEW", null);
            // The action set here replaces the VIEW action given to the constructor. The extras
            // carry version "1", one key per argument, and a fullscreen flag.
            intent.setAction("com.htc.album.action.LAUNCH_DetailsView");
            intent.putExtra("PARAMVERSION", "1");
            intent.putExtra("CALLERNAME", callername01);
            intent.putExtra("SOURCE", source02);
            intent.putExtra("FILEPATH", filepath03);
            intent.putExtra("MODE", mode04);
            intent.putExtra("DATE", date05);
            intent.putExtra("SIZE", size06);
            intent.putExtra("RESOLUTION", resolution07);
            intent.putExtra("TYPE", type08);
            intent.putExtra("STATUS", status09);
            intent.putExtra("MANUFACTURE", manufacture10);
            intent.putExtra("MODEL", model11);
            intent.putExtra("DURATION", duration12);
            intent.putExtra("FRAMERATE", framerate13);
            intent.putExtra("BITRATE", bitrate14);
            intent.putExtra("THUMBNAIL", thumbnail15);
            intent.putExtra("FILENAME", filename16);
            intent.putExtra("EXTRA99", extra99);
            intent.putExtra("fullscreen", true);
            return intent;
        }

    }
}
