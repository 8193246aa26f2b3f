package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.GalleryPlugin.PluginSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.galleryplugin.interfaces.IQuickTips;
import com.htc.galleryplugin.utility.HyperlapsePluginUtil;
import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> 
		implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    private final boolean DEBUG;

    private boolean mDrmDecoded;
    private DrmFileNameBar mDrmFileNameBar;
    private boolean mIsBypassPinCode;
    private ViewGroup mContentTypeIndicator; 
    private boolean mNeedContentTypeIndicatorFadeIn = false;
    protected boolean mIsLaunchPlayer;
    private LoadingController mLoadingController;
    private LaunchZoeV1VideoTask mLaunchZoeV1VideoTask;
    private ArrayList<PluginSpecWrapper> mPluginList;
    private GetPluginListTask mGetPluginListTask;
    
	/**
	 * Plays or opens the item at position. Only a tap on the content type indicator launches
	 * anything. Without it, the method just resets mIsLaunchPlayer to false after the null checks.
	 */
	private void playOrLaunchMedia(int position, boolean bTapOnIndicator) {
        MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "adapter is null");
			return;
		}
		
		GalleryMedia image = adapter.getItem(position);
        if (image == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "image is null");
			return;
		}
           
		ISceneDisplayControl usc = mSceneControl;
		if (usc == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "sceneControl is null");
			return;
		}
			
		Activity activity = usc.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "activity is null");
			return;
		}

		GalleryCollection c = adapter.getCollection();
		Bundle bundle = new Bundle();
		bundle.putInt("index_id", position);
		bundle.putInt("collection_source", c.getSourceType());
		bundle.putString("folder_type", c.getType());
		bundle.putString("key_folder_name", c.getDisplayName());
		bundle.putString("key_bucket_id", c.getId());
		bundle.putString("position", String.valueOf(position));
		// With the PIN-code bypass, the bundle also carries the extras that tell the launched app
		// to relaunch Gallery on the timeline.
		if (mIsBypassPinCode) {
			bundle = appendRelaunchGalleryData(bundle);
		}

		// Reset before the tap check, so a non-tap call always leaves the flag false. Each
		// launching branch below sets it back to true.
		mIsLaunchPlayer = false;
		if (!bTapOnIndicator) {
			return;
		}

		// Branch order matters. A cloud video goes to PPManager before any of the local checks,
		// and a non-Zoe video is handled before the Zoe branch sees it.
		if (image.isCloud() && image.isVideo()) {
			PPManager ppMgr = new PPManager(activity);
			ppMgr.playVideo(activity, image);
		} else if (image.isSemiVideo(activity)) {
			String mime = image.getMimeType();
			Uri mpImageUri = MediaProviderHelper.convertToMPUri(image.getUri(), mime);
			if (mpImageUri == null || mime == null) {
				Log.w("SceneLocalPhotoFullscreen", "[playOrLaunchMedia] semi video uri: " + mpImageUri + " mime: " + mime);
				return;
			}
			Intent intentSemiVideo = new Intent();
			intentSemiVideo.setDataAndType(mpImageUri, mime);
			// In bypass mode the viewer starts in a new, cleared task, and this activity is
			// finished after the launch attempt, even if the launch threw.
			if (mIsBypassPinCode) {
				intentSemiVideo.putExtra("key_gallery_extras", bundle.getBundle("key_gallery_extras"));
				intentSemiVideo.putExtra("need_relaunch_gallery", true);
				intentSemiVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			try {
				//For Semi-Video
				HyperlapsePluginUtil.launchForSemiVideo(activity, intentSemiVideo, 5052);
			} catch (Exception e) {
				Log.w("SceneLocalPhotoFullscreen", "[playOrLaunchMedia] launch fail for semi-video: "+e);
			}
			if (mIsBypassPinCode) {
				activity.finish();
			}
		} else if (image.isVideo() && !image.isZoe()) {
			if (image.isDrm()) {
				mDrmDecoded = false;
			}
			mIsLaunchPlayer = true;
			MenuManager.launchVideo(activity, image, (AlbumCollection)c, bundle);
		} else if (image.isZoe()) {
		 	mIsLaunchPlayer = true;
			// A Zoe item that is not itself a video opens its companion video, looked up from the
			// data path. If no companion is found, nothing is launched.
			if (!image.isVideo()) { // open Zoe video
				String zoeVideoPath = ImageManager.getZoeVideo(image.getDataPath());
				if (zoeVideoPath != null) {
					launchZoeV1Video(activity, zoeVideoPath, (AlbumCollection)c, bundle);
			    }
			} else { // open the video directly
				MenuManager.launchVideo(activity, image, (AlbumCollection)c, bundle);
			}
		} else if (showDrmConsumeDialog(position, image)) {
			mIsLaunchPlayer = true;
		} else {
			if (image.isPanoramaPlus()) {
				mIsLaunchPlayer = true;
				launchPanoramaViewer();
			} else if (image.is3DMacro()) {
				mIsLaunchPlayer = true;
				launch3DMacroViewer();
			}
		}
	}
	private void launchZoeV1Video(Activity activity, String zoeVideoPath, AlbumCollection c, Bundle bundle) {
		if(Constants.DEBUG){
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][launchZoeV1Video]");
		}
		checkAndStopLaunchZoeV1VideoTask();
		mLaunchZoeV1VideoTask = new LaunchZoeV1VideoTask(activity, zoeVideoPath, c, bundle);
		mLaunchZoeV1VideoTask.execute();

	}
	
	/**
	 * The task is cancelled and dropped whenever it exists, unless it is both cancelled and
	 * finished already. This keeps an older launch from completing after a newer one starts.
	 */
	private synchronized void checkAndStopLaunchZoeV1VideoTask() {
		if (mLaunchZoeV1VideoTask != null && (!mLaunchZoeV1VideoTask.isCancelled() || mLaunchZoeV1VideoTask.getStatus() != AsyncTask.Status.FINISHED)) {
			mLaunchZoeV1VideoTask.cancel(true);
			mLaunchZoeV1VideoTask = null;
		}
	}
	
	/**
	 * Looks up the MediaStore Files row whose DATA column equals filePath and returns its external
	 * content URI, for example id 42 gives .../external/file/42. Returns null if there is no row
	 * or the query throws. The cursor is always closed.
	 */
	private static Uri getContentUri(Context context, String filePath) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					MediaStore.Files.getContentUri("external"), new String[] { MediaStore.Files.FileColumns._ID }, MediaStore.Files.FileColumns.DATA + "=? ", new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				Uri baseUri = MediaStore.Files.getContentUri("external");
				return Uri.withAppendedPath(baseUri, "" + id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) { cursor.close(); }
		}
		return null;
	}
	
	@Override
	protected boolean isForwardActivityResultToDMC() {
		return true;
	}
	
    private void startVirtualOperation(int processType, final AlbumCollection sourceCollection, final GalleryMedia media) {
        if (mSceneControl == null || mAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] scene control/adapter is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] activity is null");
            return;
        }
        
        VirtualAlbumOperationManager.startVirtualOperation(activity, processType, sourceCollection, media, null);
    }
    
    /**
     * Returns true only when the indicator was actually hidden. That happens only in portrait, for
     * a selected item that shows the indicator.
     */
    private boolean doHideContentTypeIndicatorTemporary(Activity activity) {
        boolean bIsContentTypeIndicatorHidden = false;

        if(activity == null || activity.isFinishing() || mMainView == null || mAdapter == null) {
            return bIsContentTypeIndicatorHidden;
        }

        int selectedItemPosition = mMainView.getSelectedItemPosition();
        GalleryMedia image = mAdapter.getItem(selectedItemPosition);
        if (!needToshowContentTypeIndicator(image)) {
            return bIsContentTypeIndicatorHidden;
        }

        int orientation;
        try {
            Context context = activity.getApplicationContext();
            orientation = context.getResources().getConfiguration().orientation;
        }catch (Exception e) {
            Log.w("SceneLocalPhotoFullscreen", "[setSystemLayoutStable] Can't get orientation.");
            return bIsContentTypeIndicatorHidden;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bIsContentTypeIndicatorHidden = true;
            showContentTypeIndicator(false);
            // A fade-in is scheduled only when the view is not full screen and zoomed. Removing
            // message 20042 before posting it keeps one pending fade-in, 250 ms after the latest
            // hide.
            if (!mMainView.isFullScreenAndZoomed()) {
                mNeedContentTypeIndicatorFadeIn = true;
                // message 20042: fade the content type indicator back in
                onRemoveMessage(20042);
                onPostMessage(20042, 250);
            }
        }
        
        return bIsContentTypeIndicatorHidden;
    }

    /**
     * Control views are hidden only when none of the three overlays is visible. A null overlay
     * counts as not visible.
     */
    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        boolean bContentTypeIndicatorVisible = (mContentTypeIndicator != null && mContentTypeIndicator.getVisibility() == View.VISIBLE);
        boolean bLoadingControlVisible = (mLoadingController != null && mLoadingController.getVisibility() == View.VISIBLE);
        boolean bDrmFileNameBarVisible = (mDrmFileNameBar != null && mDrmFileNameBar.getVisibility() == View.VISIBLE);
        return (!bContentTypeIndicatorVisible && !bLoadingControlVisible && !bDrmFileNameBarVisible);
    }

	@Override
	public void onImageRotated(Bundle bundle) {
        if (null != bundle) {
            int orientation = bundle.getInt("key_notify_image_rotated_orientation");
            // -1 is the "missing" marker for sortBase, so rotations without a sort base or path
            // are rejected. A missing orientation reads as 0.
            long sortBase = bundle.getLong("key_notify_image_rotated_sort_base", -1L);
            String path = bundle.getString("key_notify_image_rotated_path");
            
            if (null != path && -1 != sortBase) {
                int indexUpdated = getMatchedAdapterItemIndex(path, sortBase, 0);
                // A negative index means no adapter item matched, and the rotation is only logged.
                if (indexUpdated >= 0) {
                    updateMainViewAndAdapterForImageRotate(mAdapter, orientation, indexUpdated, true);
                }
                Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] orientation/path/sortBase/index= "
                        +orientation + ","+path+","+sortBase+","+indexUpdated );
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] illegal parameter");
            }
        }
	}

    /**
     * The new rotation is stored on the item before the view refresh. bFlag picks the adapter's
     * change notification over this scene's own.
     */
    private void updateMainViewAndAdapterForImageRotate(MediaListAdapter adapter, int orientation, int updatedIndex, boolean bFlag) {
        FullFilmView ffv = mMainView;
        if (null != adapter && null != ffv) {
            GalleryMedia mi = adapter.getItem(updatedIndex);
            if (null != mi) {
                mi.setDegreesRotated(orientation);
            }
            final int flagNone = 0;
            ffv.onMediaItemRefreshIHT(updatedIndex, flagNone);
            if (true == bFlag) {
                adapter.notifyDataChangedAt(updatedIndex);
            } else {
                notifyDataChangedAt(updatedIndex);
            }            
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][updateImageRotate] illegal parameter");
        }
    }

    protected void loadCreatorPluginList() {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: mSceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: Activity is null");
            return;
        }

        // The application context lets the background task avoid holding the activity.
        Context context = activity.getApplicationContext();
        if (null == context) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: context is null");
            return;
        }
        // Any earlier plugin-list task is cancelled so its result cannot overwrite this one.
        checkAndStopTask();
        mGetPluginListTask = new GetPluginListTask(context, new GetPluginListCallBack());
        mGetPluginListTask.execute();
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<PluginSpecWrapper> data) {
            // A null or empty result keeps the previous plugin list. The control bars are rebuilt
            // only when a new list arrives.
            if (null != data && data.size() > 0) {
                mPluginList = data;
                invalidateControlBars();
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
            }
        }

        @Override
        public void onCancelled() {

        }
    }
    
    /**
     * Same rule as the Zoe task: keep the task only if it is both cancelled and finished.
     */
    private synchronized void checkAndStopTask() {
        if (mGetPluginListTask != null && (!mGetPluginListTask.isCancelled() || mGetPluginListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetPluginListTask.cancel(true);
            mGetPluginListTask = null;
        }
    }

    /**
     * The range is inclusive, so ids 300 and 400 both count. The button id minus 300 is the index
     * into mPluginList.
     */
    private boolean isCreateViewControlButtonID(int buttonId) {
        boolean bIsValidCreatorButtonId = false;
        // creator plugin buttons use ids 300..400
        if (buttonId >= 300 && buttonId <= 400) {
            bIsValidCreatorButtonId = true;
        }
        return bIsValidCreatorButtonId;
    }

    private void gotoCreator(Uri source, String mimeType, PluginSpecWrapper wrapper, Bundle collectionData, Bundle extraBundle) {
        if (null == source || null == mimeType || null == wrapper || null == collectionData) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: parameter is null. Skip");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: activity is null. Skip");
            return;
        }

        final Uri uri = MediaProviderHelper.convertToMPUri(source, mimeType);
        Intent intent = new Intent();
        intent.setDataAndType(uri, mimeType);
        
        // 5052 is the default request code. The photo enhancer uses 32520 instead.
        int requestCode = 5052;
        String feature = wrapper.getFeature();
        if ("print_studio".equals(feature)) {
            int initialSize = 1;
            Bundle bundle = new Bundle(initialSize);
            bundle.putBoolean("key_request_native_uri", true);
            intent.putExtra("key_gallery_extras", bundle);
            intent.putExtra("key_picker_action", "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM");

            if (null != collectionData) {
                intent.putExtra("key_bundle_collection",collectionData);
            }
        } else if ("photo_enhancer".equals(feature)) {
            // Degree defaults to 0 when no extra bundle is given. A RAW shot turns off the
            // enhancer redirect.
            requestCode = 32520;
            int degree = 0;
            boolean isRAWShot = false;
            if (null != extraBundle) {
                degree = extraBundle.getInt("degree", 0);
                isRAWShot = extraBundle.getBoolean("is_raw_shot", false);
            }
            intent.putExtra("degree", degree);
            intent.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());
            if(isRAWShot) {
                intent.putExtra("com_htc_photoenhancer_key_redirect", false);
            }
        }

        try {
            wrapper.launch(activity, intent, requestCode);
        } catch (Exception e) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: exception : ", e);
        }

        // The usage count is logged after the launch attempt, whether or not launch threw. The
        // "unknown" tag is never logged.
        String biTag = wrapper.getBITag();
        if (null != biTag && !biTag.equals("unknown")) {
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.CREATE_VIEW, biTag);
        }
    }

  /**
   * Button ids whose tip has been shown. The last entry belongs to the popup currently on screen.
   * This list must be non-null before prepareQuickTips or invalidateQuickTipsIfNeeded runs.
   */
  private ArrayList<Integer> mQuickTipsShownButtonId;
  private QuickTipPopup mQuickTipPopup;
    
  /**
   * At most one tip is shown per call, for the first eligible button not already in
   * mQuickTipsShownButtonId.
   */
  private void prepareQuickTips(int visibility) {
      if (null == mSceneControl) {
          return;
      }
      
      Activity activity = mSceneControl.activityReference();
      if (null == activity) {
          return;
      }
      
      // Any open tip is dismissed even when the footer is being hidden, so a tip never outlives
      // its button.
      if (null != mQuickTipPopup) {
          mQuickTipPopup.dismiss();
          mQuickTipPopup = null;
      }
      
      if (View.VISIBLE != visibility) {
          return;
      }
      
      GalleryFooterBar<FooterButton> footerBar = (GalleryFooterBar<FooterButton>) getFooterBar();
      if (null == footerBar) {
          return;
      }
      
      SparseArray<FooterButton> buttons = footerBar.getButtons();
      if (null == buttons || buttons.size() == 0) {
          return;
      }
      
      int createSize = 0;
      if (null != mPluginList) {
          createSize = mPluginList.size();
      }
      
      final int size = buttons.size();
      for (int i = 0; i < size; i ++) {
          FooterButton fb = buttons.valueAt(i);
          if (null == fb || null == fb.getButton()) {
              continue;
          }
          
          View buttonView = fb.getButton();
          String viewText = null;
          IQuickTips quickTipsInfo = null;
          int buttonId = fb.getId();

          if (mQuickTipsShownButtonId.contains(buttonId)) {
              continue;
          }

          // Only creator plugin buttons supply tip info, so other buttons never get a tip.
          if (isCreateViewControlButtonID(buttonId)) {

              if (0 == createSize) {
                  continue;
              }

              int creatorPluginButtonIdOffset = 300;
              int idx = buttonId - creatorPluginButtonIdOffset;

              // Example: id 302 maps to plugin index 2. It is skipped when the list has 2 or fewer
              // entries.
              if (idx < 0 || idx >= createSize) {
                  continue;
              }

              PluginSpecWrapper wrapper = mPluginList.get(idx);
              if (null != wrapper) {
                  viewText = wrapper.getTitle();
                  quickTipsInfo = wrapper.getQuickTipsCallback();
              }
          } 

          if (null == quickTipsInfo || !quickTipsInfo.canShow()) {
              continue;
          }
          
          mQuickTipPopup = showQuickTipPopup(activity, quickTipsInfo, buttonView, viewText);
          mQuickTipsShownButtonId.add(buttonId);
          // Cancels the pending 20028 message, since a tip is now on screen.
          onRemoveMessage(20028);
          break;
      }
  }
  
  private QuickTipPopup showQuickTipPopup(Activity activity, IQuickTips quickTipsInfo, View buttonView, String viewText) {
      QuickTipPopup quickTips = new QuickTipPopup(activity);
      quickTips.setText(quickTipsInfo.getText());
      quickTips.setImage(quickTipsInfo.getImage());
      QuickTipsUserDismissListener cancelListener = new QuickTipsUserDismissListener();
      cancelListener.setDismissCallback(quickTipsInfo, viewText);
      quickTips.setOnUserDismissListener(cancelListener);
      QuickTipsDismissListener dismissListener = new QuickTipsDismissListener();
      dismissListener.setDismissCallback(quickTipsInfo);
      quickTips.setOnDismissListener(dismissListener);
      quickTips.showAsDropDown(buttonView);
      // The plugin is told the tip is shown only after it is anchored below the button.
      quickTipsInfo.onShown();
      return quickTips;
  }

  private class QuickTipsUserDismissListener implements PopupBubbleWindow.OnUserDismissListener {
      private IQuickTips mQuickTipUserDismissCallback = null;
      private String mViewText = null;

      public void setDismissCallback(IQuickTips quickTipsInfo, String viewText) {
          mQuickTipUserDismissCallback = quickTipsInfo;
          mViewText = viewText;
      }

      /**
       * A user dismissal reports true, posts 20028 after 5000 ms, and at once tries the next
       * button's tip. The callback is cleared so a repeated dismiss does nothing.
       */
      @Override
      public void onDismiss() {
          if (Constants.DEBUG)
              Log.d2("SceneLocalPhotoFullscreen", "[QuickTipsUserDismissListener][onDismiss]: ",
                      mViewText, ", ", (mQuickTipUserDismissCallback != null));
          if (mQuickTipUserDismissCallback != null) {
              mQuickTipUserDismissCallback.onDismissed(true);
              onPostMessage(20028, null, 5000);
              prepareQuickTips(View.VISIBLE);
          }
          mQuickTipUserDismissCallback = null;
      }
  }
  
  private class QuickTipsDismissListener implements PopupBubbleWindow.OnDismissListener {
      private IQuickTips mQuickTipDismissCallback = null;

      public void setDismissCallback(IQuickTips quickTipsInfo) {
          mQuickTipDismissCallback = quickTipsInfo;
      }

      /**
       * Any dismissal reports false. The callback is cleared so it fires at most once.
       */
      @Override
      public void onDismiss() {
          if (mQuickTipDismissCallback != null) {
              mQuickTipDismissCallback.onDismissed(false);
          }
          mQuickTipDismissCallback = null;
      }
  }

  /**
     * invalidate quick tips if needed
     */
    private void invalidateQuickTipsIfNeeded() {
        if (null == mQuickTipPopup) {    
            return;
        }
        // The listeners are removed before dismissing, so this forced dismiss is not reported to
        // the plugin as a dismissal.
        mQuickTipPopup.setOnUserDismissListener(null);
        mQuickTipPopup.setOnDismissListener(null);
        mQuickTipPopup.dismiss();
        mQuickTipPopup = null;
        
        // The last shown id is dropped so that button's tip can be shown again. This relies on it
        // being the id of the popup just dismissed.
        if (mQuickTipsShownButtonId.size() > 0) {
			mQuickTipsShownButtonId.remove(mQuickTipsShownButtonId.size() - 1);
        }
        
        onPostMessage(20028, null, 5000);
        prepareQuickTips(View.VISIBLE);
    }

    /**
     * A null bundle is replaced with a new one. Any existing key_gallery_extras is overwritten
     * with the timeline collection. The semi-video launch reads these extras back.
     */
    private Bundle appendRelaunchGalleryData(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Bundle extras = new Bundle();
        extras.putInt("collection_source", 1);
        extras.putString("collection_type", "COLLECTION_TIMELINE_MEDIAS");
        extras.putString("collection_id", "COLLECTION_TIMELINE_MEDIAS");
        bundle.putBundle("key_gallery_extras", extras);
        bundle.putBoolean("need_relaunch_gallery", true);
        return bundle;
    }

}
