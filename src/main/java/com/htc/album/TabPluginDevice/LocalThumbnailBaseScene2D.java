/*
 * Drives a thumbnail grid scene: it builds a HeaderGridView, attaches a media cache manager that
 * decodes thumbnails by slot index, and sends each decoded or released bitmap back to the grid
 * cell or to an optional header. When shown, the header uses the virtual slot
 * THUMBNAIL_HEADER_INDEX (-1) and mirrors adapter item 0, and the lookup, cache-set, bitmap,
 * player and rotation methods all map that slot. The cache manager is created in onCreateScene
 * only after the header has been decided, pauses and resumes with the scene, and is released on
 * destroy. A one-way flag stops header playback once the header scrolls away, its player stops, or
 * the scene stops. Subclasses supply onItemSelected and may hook data binding.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.addons.zeroediting.ZeroEditingPreviewPlayerHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.player.IPlayer;
import com.htc.album.modules.player.gifpreview.GifPreviewPlayer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ThumbnailHeaderWrapMediaCacheManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

import java.util.ArrayList;

public abstract class LocalThumbnailBaseScene2D extends
		CollectionBaseScene2D<HeaderGridView> implements MediaCacheManager.CacheDataProvider<GalleryMedia>, MediaCacheManager.IBitmapRetrieverListener, ILayoutBinderPrototype {

	/**
	 * Non-null only while the header is shown; many methods test it to decide whether slot -1
	 * means the header.
	 */
	protected ThumbnailHeaderViewItem mHeaderView;

	/**
	 * Created once per scene in onCreateCacheManager and set to null in onDestroyScene, so every
	 * use checks for null first.
	 */
	protected IMediaCacheManager mCacheManager;
	/**
	 * Virtual slot for the header, outside the adapter's 0-based positions; getMediaAt and
	 * onImageRotated map it to adapter item 0.
	 */
	protected final int THUMBNAIL_HEADER_INDEX = -1;
	/**
	 * One-way latch: once set true, header playback stays off (onCreatePlayer returns null for
	 * bit-1 modes, getPlayList skips the header). Only this class writes it, and it never sets it
	 * back to false.
	 */
	private boolean mTriggerStopVH = false;
	/**
	 * Makes addHeaderLandCacheset idempotent, so the landscape header cache sets are added at most
	 * once even across repeated rotations.
	 */
	private boolean mAddHeaderLandCacheset = false;

	/**
	 * Starts at -1 so the first scroll-state message is always stored.
	 */
	protected int mScrollState = -1;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Grid clicks go straight to the subclass hook with the adapter position.
			onItemSelected(view, position);
		}

	};


    protected abstract void onItemSelected(View view, int position);

	protected IGridItem2DDataBindListener<IItemLayoutBinder> mIGridItem2DDataBindListener = new IGridItem2DDataBindListener<IItemLayoutBinder>() {

		@Override
		public void onItemBindMediaData(int position,
				IItemLayoutBinder layoutBinder, GalleryMedia media) {
			onGridItem2DDataBindMedia(position, layoutBinder, media);
		}
	};

	/**
	 * Empty hook that subclasses override; it runs for each grid cell as the view binds media to
	 * it.
	 */
	protected void onGridItem2DDataBindMedia(int position, IItemLayoutBinder layoutBinder, GalleryMedia media) {

	}

	private void onLoadingOrDecodingThumbnails(int msgObject) {
	}

	@Override
	public boolean onMessage(Message msg) {
		// Handles only the scroll-state and decoding codes here and forwards any other code to the
		// parent. The result is false in every case.
		switch (msg.what) {
			case 20303:
				onScrollStateChanged(msg);
			    break;
			case 20601:
				onLoadingOrDecodingThumbnails(msg.arg1);
				break;
			default:
				super.onMessage(msg);
				break;
		}
		return false;
	}

	private void trigger2DDecode() {
		// Can be reached through notifyDataSetChanged before the view or cache exists, or after
		// destroy, so it simply returns then.
		if ( mMainView == null || mCacheManager == null ) {
			return;
		}
		int firstVisiblePos = mMainView.getFirstVisiblePosition();
		// Restarts decoding from the first visible cell so thumbnails on screen are cached first
		// after the data changes.
		mCacheManager.startPrecacheAt(firstVisiblePos, false);
	}
	
	@Override
	public void onControlButtonClick(ControlButton<?> button) {
	}
	
	private void onScrollStateChanged(Message msg) {
		// msg.obj must be an Integer, or the cast throws. A repeated state is ignored, so only
		// real transitions update mScrollState.
		int currentState = ((Integer)msg.obj).intValue();
		if (mScrollState == currentState) {
			return;
		}
		mScrollState = currentState;
    }
	
	@Override
	public HeaderGridView onCreateScene() {
		Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onCreateScene]: ..." );
		final Activity activity = mSceneControl.activityReference();
		if( activity == null ){
			Log.w( "LocalThumbnailBaseScene2D" , "Activity is null");
			return null;
		}

		// The header has to be decided before onCreateCacheManager below, because that method
		// picks the header-aware cache manager only when mHeaderView is non-null.
		final HeaderGridView mainView = createMainView(activity);
		mainView.setLayoutBinder(this);
		mainView.setOnItemClickListener(mOnItemClickListener);
		mainView.setBindMediaDataListener(mIGridItem2DDataBindListener);

		if (CustFeatureItem.enableHeaderGridView()) {
			if (isShowHeaderView()) {
				if (mHeaderView == null) {
					// The header is kept across scene recreations. Its click launches the
					// highlight activity with the adapter's current collection and the header's
					// orientation.
					mHeaderView = new ThumbnailHeaderViewItem(activity, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final GalleryCollection lastCollection = ((MediaListAdapter) mAdapter).getCollection();								
							ZeroEditingPreviewPlayerHelper.launchVideoHighlightActivity(activity, mHeaderView.getConfigOrientation(),lastCollection);						
						}
					});
				}
				mainView.setHeader(mHeaderView);
				mainView.setHeaderScrollListener(new HeaderGridView.OnHeaderScrollListener() {
		
					@Override
					public void onHeaderScroll(boolean isHeaderViewOnScreen) {
						// While the header is visible, decoding is aimed at the header slot.
						if (isHeaderViewOnScreen && mCacheManager != null) {
							mCacheManager.startPrecacheAt(-1, true);
						}

						// The first time the header leaves the screen, the latch is set and
						// playback is reset, so scrolling back later does not restart header
						// playback.
						if (!mTriggerStopVH && (isHeaderViewOnScreen == false)) {
							mTriggerStopVH = true;
							resetPlaybackPlayer();
						}
					}
				});
			}

			// Intro animation is read from the scene bundle, and only when header grid support is
			// enabled.
			if (mSceneBundle != null && mSceneBundle.getBoolean("start_intro_animation", false)) {
				mainView.enableIntroAnimation();
			}
		}

		onCreateCacheManager(activity);
		// bindCacheManager goes through getMainView() rather than the local mainView;
		// onBindAdapter calls it again.
		bindCacheManager();
		mainView.attach(mSceneControl, this);

		return mainView;
	}

	private void bindCacheManager() {
		HeaderGridView mainView = getMainView();
		if (mainView != null) {
			mainView.setCacheManagerReference(mCacheManager);
		}
	}

	protected HeaderGridView createMainView(Activity activity) {
		HeaderGridView gridView = new HeaderGridView(activity);
		return gridView;
	}

	protected void onCreateCacheManager(Activity activity) {
		if (mCacheManager == null) {
			if (mHeaderView != null) {
				// The header-aware manager also gets the portrait header sets. Landscape header
				// sets are added now only if the activity is already in landscape; otherwise
				// onConfigurationChanged adds them later.
				mCacheManager = new ThumbnailHeaderWrapMediaCacheManager<GalleryMedia>(activity, this, this);
				mCacheManager.addCacheSet(114);
				mCacheManager.addCacheSet(115);

				Configuration config = LayoutConstants.getConfig(activity);
				if (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					addHeaderLandCacheset();
				}
			} else {
				mCacheManager = new MediaCacheManager<GalleryMedia>(activity, this, this);
			}

			mCacheManager.addCacheSet(117);
			mCacheManager.addCacheSet(123);
			// Both pools hold one scan window of thumbnails: for example, 20 on-screen items times
			// a page size of 3 would give 60 entries each.
			mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
			mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
		}
		// Runs on every call, including when the manager already existed.
		mCacheManager.catchAccessTokenExpiredError(true);
	}

    // for Gif Preview
	@Override
	public void onPlayerStopped(int index, IPlayer player, int finalState) {
		// Only modes with bit 1 set (the header slot and slot -2) can latch playback off here, and
		// only when the final state is 1.
		int cachedMode = getEnablePlayerMode(index);
		if ((cachedMode & 1) == 1) {
			if (!mTriggerStopVH && (finalState == 1)) {
				mTriggerStopVH = true;
			}
		}
		super.onPlayerStopped(index, player, finalState);
	}

	private void addHeaderLandCacheset() {
		// Needs both a header and a manager; the flag prevents registering the same sets twice.
		if (mCacheManager != null && mHeaderView != null && !mAddHeaderLandCacheset) {
			mCacheManager.addCacheSet(112);
			mCacheManager.addCacheSet(113);
			mAddHeaderLandCacheset = true;
		}
	}

	protected boolean isShowHeaderView() {
		// False unless the China customization is off and zero editing is enabled for the
		// activity. Even then the answer depends on bit 1 of the header slot's player mode, which
		// getEnablePlayerMode sets for slot -1.
		boolean displayZOEGridViewHeader = false;
		Context activity = null;
		
		ISceneDisplayControl sceneControl = mSceneControl;
		if (sceneControl != null) {
			activity = sceneControl.activityReference();
		}

		if (!CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.enableZeroEditing(activity)) {
			int playBackMode = getEnablePlayerMode(THUMBNAIL_HEADER_INDEX);
			
			displayZOEGridViewHeader = ((playBackMode & 1) == 1);
		}
		return displayZOEGridViewHeader;
    }
	
	@Override
	public void onDestroyScene() {
		// Tears down the view first, then the cache manager that feeds it, then the header, and
		// only then lets the parent clean up.
		if (mMainView != null) {
			mMainView.setOnCreateContextMenuListener(null);
			mMainView.detach();
			mMainView = null;
		}
		if (mCacheManager != null) {
			mCacheManager.release();
			mCacheManager = null;
		}

		if (mHeaderView != null) {
			mHeaderView.release();
			mHeaderView = null;
		}

		super.onDestroyScene();
	}

	@Override
	public void onBindAdapter() {
		// Binds the manager again here, as the view may not yet have been reachable through
		// getMainView during onCreateScene.
		bindCacheManager();
	    super.onBindAdapter();
		if (mMainView != null) {
			mMainView.setAdapter(mAdapter);
			// Restores the first visible position only if it is still inside the new data, e.g.
			// index 40 is skipped when the adapter holds 30 items.
			int index = getStartupIndex();
			// Update slot information
			if (index >= 0 && index < mAdapter.getCount())
				mMainView.setSelection(index);
			// Header thumbnail is requested only after the adapter is attached, since it reads
			// item 0.
			getBitmapForHeaderView();
		} else {
			if(Constants.DEBUG) {
				Log.w("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBindAdapter],no mainView");
			}
		}
	}

	private void getBitmapForHeaderView() {
		if (mHeaderView != null && mCacheManager != null && mAdapter != null) {
			// Header shows item 0, so an empty adapter leaves it without an image.
			GalleryMedia media = mAdapter.getItem(0);
			if (media != null) {
				GalleryBitmapDrawable drawable = mCacheManager.getBitmap(THUMBNAIL_HEADER_INDEX);
				if (drawable != null) {
					mHeaderView.onBitmapUpdate(media, drawable);
				} else {
					// On a cache miss, decoding is queued for the header slot and the bitmap
					// arrives later through onBitmapUpdate with slot -1.
					mCacheManager.startPrecacheAt(THUMBNAIL_HEADER_INDEX, false);
				}
			}
		}
	}

	protected int getStartupIndex() {
		// Defaults to 0 when no view exists, so the first item is selected.
		return mMainView == null ? 0 : mMainView.getFirstVisiblePosition();
	}

	@Override
	public void onSendToBackground(Bundle bundle) {
		super.onSendToBackground(bundle);
		if (mCacheManager != null) {
			mCacheManager.pause();
		}
	}

	@Override
	public void onSendToForeground(Bundle bundle) {
		super.onSendToForeground(bundle);
		if (mCacheManager != null) {
			mCacheManager.resume();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The first switch to landscape registers the landscape header cache sets that
		// getCacheSetID returns for slot -1.
		if (!mAddHeaderLandCacheset && newConfig !=  null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			addHeaderLandCacheset();
		}
	}

	@Override
	protected void onConfigMainViewLayout(Configuration newConfig) {
		super.onConfigMainViewLayout(newConfig);
		boolean isConfigurationChanged = false;

		// A real orientation change triggers a full view relayout; otherwise only the column count
		// is updated.
		if (getOldOrientation() != newConfig.orientation) {
			isConfigurationChanged = true;
		}
		onUpdateMainViewLayout(newConfig, isConfigurationChanged);
		mAdapter.setSectionColumnNumber(LayoutConstants.getGridViewNumColumns(newConfig));

		if (mCacheManager != null && mHeaderView != null) {
			// Header images are cached per orientation, so the header slot is refreshed to reload
			// from the matching cache set.
			mCacheManager.refresh(THUMBNAIL_HEADER_INDEX, true);
		}

		if (mHeaderView != null) {
			mHeaderView.onNotifyConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCacheManager != null) {
			mCacheManager.resume();
		}
	}

	@Override
	public void onPause() {
		// Caching is paused before the parent pauses, the reverse of onResume, where it resumes
		// after the parent.
		if (mCacheManager != null) {
			mCacheManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stopping the scene latches header playback off for the rest of this object's life.
		if (!mTriggerStopVH) {
			mTriggerStopVH = true;
		}
		super.onStop();
	}

	@Override
	public String adapterIdentity() {
		return "MediaListAdapter";
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (mCacheManager != null) {
			// Positions may have shifted, so the cache's index table is reset before decoding
			// restarts from the visible range.
			mCacheManager.resetIndexTable();
		}
		trigger2DDecode();
	}

	@Override
	public boolean enableContextMenu() {
		return true;
	}

	protected final void onUpdateMainViewLayout(Configuration newConfig, boolean isConfigurationChanged) {
		HeaderGridView mainView = mMainView;
		if (mainView != null && newConfig != null && mSceneControl != null) {
			int numColumns = getNewColumnNum(newConfig);
			if (isConfigurationChanged) {
				mainView.onConfigMainViewLayout(newConfig, numColumns);
			} else {
				mainView.setNumColumns(numColumns);
			}

		}
	}

	protected int getNewColumnNum(Configuration newConfig) {
		return LayoutConstants.getGridViewNumColumns(newConfig);
	}

	@Override
	public boolean onBroadcastMediaScanStarted(Context context, Intent intent) {
		Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBroadcastMediaScanStarted]:... ");
		return false;
	}

	@Override
	public boolean onBroadcastReceive(Context context, Intent intent) {
		boolean bRet = true;
		// screenshot
		if (HelperUtil.isScreenshotSaved(intent)) {
			Log.d("LocalThumbnailBaseScene2D", "[HTCAlbum][LocalThumbnailBaseScene2D][onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
			if (intent != null && mCacheManager != null) {
				String fileLocation = intent.getStringExtra("file_location");
				mCacheManager.refresh(fileLocation, true);
			} else {
				bRet = false;
			}
		}
		return bRet;
	}

	@Override
	public int getCacheSetID(int slotIndex, int quality) {
		int cacheSetID = -1;
		// Header slot: quality 1 gives 114 in portrait or 112 in landscape, quality 2 gives 115 or
		// 113. Any other orientation or quality leaves -1. With no scene control, portrait is
		// assumed.
		if (slotIndex == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
			int orientation = Configuration.ORIENTATION_PORTRAIT;
			if (mSceneControl != null) {
				Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
				if (config != null) {
					orientation = config.orientation;
				}
			}
			switch (quality) {
				case 1:
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						cacheSetID = 114;
					} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						cacheSetID = 112;
					}
					break;
				case 2:
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						cacheSetID = 115;
					} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						cacheSetID = 113;
					}
					break;
				default:
					break;
	
			}
		} else {
			// Grid slot: -1 when no media exists there; otherwise quality 1 gives 117 and quality
			// 2 gives 123, matching the sets always registered in onCreateCacheManager.
			GalleryMedia media = getMediaAt(slotIndex);
			if (media == null) {
				return cacheSetID;
			}
			switch (quality) {
				case 1:
					cacheSetID = 117;
					break;
				case 2:
					cacheSetID = 123;
					break;
			}
		}
		return cacheSetID;
	}

	@Override
	public int getCount() {
		int iReturn = 0;
		if (mAdapter != null) iReturn = mAdapter.getCount();
		return iReturn;
	}

	@Override
	public GalleryMedia getMediaAt(int slotIndex) {
		GalleryMedia media = null;
		if (mAdapter != null) {
			// Slot -1 maps to item 0 only while the header exists; otherwise the index goes to the
			// adapter unchanged.
			if ( slotIndex == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
				media = mAdapter.getItem(0);
			} else {
				media = mAdapter.getItem(slotIndex);
			}
		}
		return media;
	}

	@Override
	public int getOnScreenItemSize() {
		return LayoutConstants.getThumbnailOnScreenItemSize();
	}

	@Override
	public int getScanPageSize() {
		return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
	}

	@Override
	public boolean allowParallelDecodeAt(int slotIndex) {
		// Only the header slot may decode in parallel with grid cells.
		return slotIndex == THUMBNAIL_HEADER_INDEX && mHeaderView != null;
	}

	@Override
	public ILayoutBinder onCreateViewItem(int position, int configuration) {
		Activity activity = mSceneControl.activityReference();
		
		return new LocalThumbnailsItem2D(activity);
	}

	@Override
	public void onBitmapUpdate(int slotIndex, GalleryBitmapDrawable bitmap, int width, int height, int quality) {
		// Routes by slot: the header gets the bitmap together with item 0's media, and any other
		// slot goes to the grid cell.
		if (slotIndex == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
			GalleryMedia media = mAdapter.getItem(0);
			if (media != null) {
				mHeaderView.onBitmapUpdate(media, bitmap);
			}
		} else if (mMainView != null) {
			mMainView.onBitmapUpdate(slotIndex, bitmap, width, height, quality);
		}
	}

	@Override
	public void onBitmapReleased(int slotIndex, int quality) {
		if (slotIndex == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
			mHeaderView.onBitmapReleased(slotIndex, quality);
		} else if (mMainView != null) {
			mMainView.onBitmapReleased(slotIndex, quality);
		}
	}

	@Override
	public AlbumCollection getCollectionAt(int index) {
		AlbumCollection collection = null;
		// The index is ignored: while the header is shown, the adapter's collection is returned if
		// it is an AlbumCollection, and null otherwise.
		if (isShowHeaderView()) {
			if (mAdapter != null) {
				final GalleryCollection lastCollection = ((MediaListAdapter) mAdapter).getCollection();
				if (lastCollection != null && lastCollection instanceof AlbumCollection) {
					collection = (AlbumCollection) lastCollection;
				}
			}
		}
		return collection;
	}

    @Override
    public ViewGroup getZoeViewGroup(int index, int enablePalyerMode, final IPlayer player) {
        ViewGroup textureContainer = null;
        // The header plays into its own texture container; grid slots use the parent's lookup.
        if (index == THUMBNAIL_HEADER_INDEX) {
        	if ( mHeaderView != null ) {
        		textureContainer = (ViewGroup)mHeaderView.findViewById(R.id.thumbnail_texture);
        	}
        } else {
            textureContainer = super.getZoeViewGroup(index, enablePalyerMode, player);
        }
        return textureContainer;
    }

	@Override
	protected int getEnablePlayerMode(int position) {
		int enablePalyerMode = 0;
		
		// Result is a bit mask. Slot -1 gives 1, positions 0 and above give 2 when ZOE play is
		// enabled, and slot -2 gives 1, or 3 with ZOE play. Anything else gives 0.
		if (position == THUMBNAIL_HEADER_INDEX){
			enablePalyerMode = 1;
		} else if (position >= 0 && true == CustFeatureItem.enablePlayZOE()) {
			enablePalyerMode = 2;
		} else if (position == -2){
			enablePalyerMode = 1;
			if (true == CustFeatureItem.enablePlayZOE()) {
				enablePalyerMode |= 2;
			}
		} 
		return enablePalyerMode;
	}

    @Override
	public IPlayer onCreatePlayer(int index, IPlayer reusePlayer) {
        IPlayer retPlayer = null;
        int cachedMode = getEnablePlayerMode(index);

        // For bit-1 modes, once the latch is set no player is created, so header and GIF playback
        // end for good.
        if ((cachedMode & 1) == 1) {
            if (mTriggerStopVH) {
                if(Constants.DEBUG) {
                    Log.d("LocalThumbnailBaseScene2D", "[onCreatePlayer] GIF play completed: " + index);
                }
                return retPlayer;
            }
        }
        retPlayer = super.onCreatePlayer(index, reusePlayer);
        return retPlayer;
	}

    @Override
    public void getPlayList(int[] out_visibleRange, ArrayList<Integer> out_playlist) {
        super.getPlayList(out_visibleRange, out_playlist);
        if (!mTriggerStopVH) {
            // While the header is on screen and playback is not latched off, the header slot
            // starts the visible range and is put at the front of the playlist.
            if (mMainView.isHeaderViewOnScreen()) {
                out_visibleRange[0] = THUMBNAIL_HEADER_INDEX;
                out_playlist.add(0, out_visibleRange[0]);
            }
        }
    }

    @Override
    protected boolean prepareGifPreviewData(GifPreviewPlayer gifPlayer, GalleryCollection galleryCollection) {
        boolean bRet = false;
        // Fails when the player, collection or its data is missing, or when no media object list
        // is returned.
        if (gifPlayer == null || galleryCollection == null || galleryCollection.getData() == null) {
            return bRet;
        }
        ArrayList<MediaObject> mediaObjectList = galleryCollection.getMediaObjectList(100);
        if (mediaObjectList != null) {
            gifPlayer.bindExpandList(mediaObjectList);
            bRet = true;
        }
        return bRet;
    }

    @Override
    protected int getCacheSetIdForGifPreview() {
        // Portrait gives 140; landscape or any other orientation gives 138. With no scene control,
        // portrait is assumed.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (mSceneControl != null) {
            Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
            if (config != null) {
                orientation = config.orientation;
            }
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 140;
        } else {
            return 138;
        }
    }

	@Override
    protected boolean enableGifPreparingTimeout() {
        return false;
    }

	@Override
    public void onImageRotated(Bundle data) {
        if (data == null) {
            return;
        }
        String imgPath = data.getString("key_notify_image_rotated_path");
        if (imgPath == null) {
            return;
        }
        final MediaListAdapter adapter = mAdapter;
        final IMediaCacheManager cacheMgr = mCacheManager;
        if (cacheMgr == null || adapter == null) {
            return;
        }
        // The cache maps a file path to every slot that shows it, so one rotation can update both
        // the header and a grid cell.
        ArrayList<Integer> indexes = cacheMgr.getIndexMap(imgPath);
        if (indexes != null) {
            final int newRotation = data.getInt("key_notify_image_rotated_orientation");
            for (Integer index : indexes) {
                if (index != null) {
                    if(index == THUMBNAIL_HEADER_INDEX && mHeaderView != null) {
                        // The header slot stands for adapter item 0, so it is rewritten before the
                        // adapter lookup and the change notice.
                        index = 0;
                    }
                    GalleryMedia medium = adapter.getItem(index);
                    if (medium != null) {
                        medium.setDegreesRotated(newRotation);
                    }
                    adapter.notifyDataChangedAt(index);
                }
            }
        }
    }


}
