package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
  protected ShareMenuManager mShareManager;
  private boolean mSkipHideControlBarFlow;

  private ViewGroup mContentTypeIndicator;
  private boolean mNeedContentTypeIndicatorFadeIn;
  private AlphaAnimation mIndicatorFadeInAnimation;

  protected FileOperationManager mFileOPMgr;
  private DimensionShareHelper mDimensionLinkHelper;

  // Zoe and online image processors
  protected ZoeImageProcessorManager mZoeImageProcessorManager;
  protected ZoeImageProcessorListener mZoeImageProcessorListener;
  protected OnlineImageProcessorManager mOnlineImageProcessorManager;
  protected OnlineImageProcessorListener mOnlineImageProcessorListener;
  private GalleryMedia mCompareGalleryMedia;

  // Indicate URI after effect operation.
  private Uri mEffectedUri;
  boolean mDoReloadWhenLoadComplete;
  private Intent mShareData;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult] + ");
    Activity activity = (mSceneControl == null) ? null : mSceneControl.activityReference();

    // Handled before the result checks, so it runs on any result code. Removing the pending 20028
    // before posting keeps a single hide timer, restarted at 5000 ms.
    if (requestCode == 32520) {
      // back from effect: show control bars and hide them again after 5 secs
      mSkipHideControlBarFlow = true;
      onRemoveMessage(20028);
      showControlBars();
      onPostMessage(20028, null, 5000);
    }

    // Result code 3 and a cancel are both treated as no change. Any other result broadcasts a
    // reload tagged with this activity's hashCode as the sender id.
    if (requestCode == 5225) {
      if (3 != resultCode && Activity.RESULT_CANCELED != resultCode) {
        if (activity != null && activity instanceof ActivityMainTabHost) {
          ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;

          Bundle bundle = new Bundle();
          bundle.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
          actMainTabHost.onNotifyReload(0, bundle);
        }

        // RESULT_OK posts a back action so the scene is left. Other accepted results stay here and
        // resync the adapter with the collection.
        if (Activity.RESULT_OK == resultCode) {
          onPostBack();
          Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode, ", requestCode = ", requestCode);
        } else {
          MediaListAdapter adapter = mAdapter;
          GalleryCollection gCollection = (adapter == null) ? null : adapter.getCollection();

          if (null == gCollection) {
            Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode, ", requestCode = ", requestCode, ", isNull(mAdapter) = ", (null == mAdapter));
          } else {
            adapter.setObservedDataChange(); // for synchronize adapter and backend collection system
            adapter.setIntermediateDataBundle(null);
            Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode, ", requestCode = ", requestCode);
          }
        }
      } else {
        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode, ", requestCode = ", requestCode);
      }
    } else if (Activity.RESULT_OK == resultCode) {
      switch (requestCode) {
        case 5050:
        case 5051:
          MediaListAdapter adapter = mAdapter;
          if (null == data || null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]data or adapter is null");
          } else {
            String strUri = data.getStringExtra("data");
            if (strUri==null) {
              Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]strUri is null");
            } else {
            // The new uri is recorded on the collection and the intermediate bundle is cleared.
            // The reload is deferred via mDoReloadWhenLoadComplete until the current load
            // completes.
            mEffectedUri = Uri.parse(strUri);

            GalleryCollection collection = mAdapter.getCollection();
            collection.setNewAddedUri(mEffectedUri);
            adapter.setIntermediateDataBundle(null);
            mDoReloadWhenLoadComplete = true;
          }
          }
          break;

        case 5052:
          onActivityResult_GalleryPlugin(data);
          break;

        case 5208:
          if(null == data){
          Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
          }else{
          String targetLocation = data.getStringExtra("file_operation_target_folder_location");
          if (mFileOPMgr != null) {
            mFileOPMgr.doCopyMoveOperation(targetLocation);
          }
          }
          break;

        case 32512:
          onActivityResult_CROP_NONE(resultCode, data);
          break;

        case 32520:
          onActivityResult_EFFECT(resultCode, data);
          break;

        // Stored until startShare consumes it. startShare clears the field, so one result triggers
        // at most one share.
        case 34819:
          mShareData = data;
          break;

        case 55536:
          if(null == data){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][RESULT_PHOTO_DMC]data is null");
            break;
          }
          // Falls back to the currently selected position when the result carries no "itemIndex".
          int newIndex = data.getIntExtra("itemIndex", mMainView.getSelectedItemPosition());
          onLastViewItemSyncIntent(newIndex, mSceneControl.activityIntent());
          gotoFragment(null, getThumbnailSceneId(), true);
          break;

        default:
          break;
      }

      Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][RotateListener][onActivityResult] - ");
    }
  }

  /**
   * Runs only when view, adapter, activity and pending share data all exist. mShareData is cleared
   * before any later early return, so a failed share is not retried with the same data.
   */
  private void startShare() {
    if(null == mSceneControl){
      Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. mSceneControl=null");
      return;
    }
    Activity activity = mSceneControl.activityReference();
    if ((mMainView != null) && (mAdapter != null) && (activity != null) && (mShareData != null)) {
      Intent data = mShareData;
      Log.d("SceneLocalPhotoFullscreen", "[startShare] share data=" + data);
      mShareData = null;

      int selectedPos = mMainView.getSelectedItemPosition();
      GalleryMedia image = mAdapter.getItem(selectedPos);
      // Prefers the item matching mCompareGalleryMedia over the selected position when the adapter
      // still holds it (index > -1). The selection may have moved since the share began.
      synchronized (mCompareGalleryMedia) {
        int newPos = mAdapter.getMediaIndex(mCompareGalleryMedia);
        if (newPos > -1) {
          image = mAdapter.getItem(newPos);
        }
      }

      if (image == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] can't share: media is null!");
        return;
      }

      IComparableRI ri = mShareManager.convertRI(activity, data);
      if (ri == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, ri=null");
        return;
      }

      Intent shareIntent = ri.createIntent();
      if (shareIntent == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
        return;
      }

      shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);

      // Sharing via collection skips the Zoe and cloud processors below. Every such share takes
      // the isShareMemory branch.
      boolean isShareMemory = ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) ? true : false;

      // Zoe is tested before cloud, so a media item that is both goes through the Zoe processor.
      if ((mZoeImageProcessorManager != null) && (image.isZoe() == true) && (true != isShareMemory)) {
        int shareType = ri.getSupportType();
        // The nfc package gets share type 65537 in place of the type reported by ri.
        if ("com.android.nfc".equals(ri.getPackageName())) {
          shareType = 65537;
        }
        mShareManager.onPrepareZoeShareIntent(shareIntent, -1, shareType);

        mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
        mZoeImageProcessorManager.OnMenuItemSelected(2, image, shareIntent);
      } else if ((mOnlineImageProcessorManager != null) && (image.isCloud() == true) && (true != isShareMemory)) {
        mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
        mOnlineImageProcessorManager.OnMenuItemSelected(2, image, shareIntent);
      } else if (true == isShareMemory) {
        onPrepareShareMemory(shareIntent, image);
        // A failure to start the share activity is only logged. The gallery intro is still
        // prepared afterwards.
        try {
          activity.startActivity(shareIntent);
        } catch (Exception e) {
          Log.w("SceneLocalPhotoFullscreen", "[onClickShareItemSelected] exception: " + e);
        }
        GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
      } else {
        MenuManager.doShareSingleMedia(activity, shareIntent, image.getUri(), image.getMimeType());
      }

    } else {
      Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. activity="+activity+", mShareData"+mShareData);
    }
  }

  /**
   * Scans the returned file path synchronously as image/jpeg. If "filePath" is absent, nothing is
   * scanned.
   */
  protected void onActivityResult_CROP_NONE(int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE] + ");

    if (mSceneControl == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]mSceneControl is null");
      return;
    }
    Activity activity = mSceneControl.activityReference() ;
    if(activity == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]activity is null");
      return;
    }
    if(null == data){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]data is null");
      return;
    }

    Bundle extras = data.getExtras();
    String dst_file_path = extras.getString("filePath");
    if (dst_file_path != null) {
      MediaScannerRes.SyncScanSingleFile(activity, dst_file_path, "image/jpeg");
    }

    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE] - ");
  }

  protected void onActivityResult_EFFECT(int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT] + ");

    if (mSceneControl == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]mSceneControl is null");
      return;
    }
    Activity activity = mSceneControl.activityReference() ;
    if(activity == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]activity is null");
      return;
    }
    if(null == data){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]data is null");
      return;
    }

    Bundle extras = data.getExtras();
    if(extras == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]extras is null");
      return;
    }
    // Orientation of saved path has been changed.
    int orientation = data.getIntExtra("degree", 0);
    String dst_file_path = extras.getString("filePath");

    MediaListAdapter adapter = mAdapter;
    if (adapter == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT] adapter is null");
      return;
    }
    // compare the saved path to find the post-effect media item
    if (dst_file_path != null && mCompareGalleryMedia != null) {
      boolean bIsTheSamePath = false;
      int newPos = -1;
      synchronized (mCompareGalleryMedia) {
        if (dst_file_path != null && dst_file_path.equals(mCompareGalleryMedia.getDataPath())) {
          bIsTheSamePath = true;
        }
        newPos = adapter.getMediaIndex(mCompareGalleryMedia);
      }

      if (bIsTheSamePath) {
        if (newPos > -1) {
          GalleryMedia media = adapter.getItem(newPos);
          updateMainViewAndAdapterForImageRotate(adapter, orientation, newPos, true);
          // Stays -1 when the adapter has no media at newPos. The rotate notification is still
          // sent.
          long sortBase = -1;
          if (media != null) {
            sortBase = media.getSortBase();
          } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]media is null,index= " + newPos);
          }
          notifyImageRotated(activity, dst_file_path, orientation, sortBase);
        }
      } else {
        // cross one image(pre-edit) to the other(post-edit)
        String newUri = data.getAction();
        mEffectedUri = Uri.parse(newUri);
        GalleryCollection collection = mAdapter.getCollection();
        collection.setNewAddedUri(mEffectedUri);
        adapter.setIntermediateDataBundle(null);
        mDoReloadWhenLoadComplete = true;
      }
    }

    // notify adapter that the observed content has changed
    adapter.setObservedDataChange();
  }

  /**
   * Only the first uri of the delete and add lists is used. Extra entries are only logged, and
   * count is reused for both lists. The reload flag is set once both the collection and the extras
   * exist, even if all three uris are absent.
   */
  protected void onActivityResult_GalleryPlugin(Intent data) {
    MediaListAdapter adapter = mAdapter;
    if (null == data || null == adapter) {
      Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] data or adapter is null");
    } else {
      GalleryCollection collection = adapter.getCollection();
      if (collection == null) {
        Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] collection is null");
        return;
      }

      Bundle bundle = data.getExtras();
      if (bundle == null) {
        Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] extras is null");
        return;
      }

      Uri targetUri = (Uri) bundle.getParcelable("key_result_target");
      Uri delUri = null;
      Uri addUri = null;
      int count = 0;
      ArrayList<Uri> delUriArray = bundle.getParcelableArrayList("key_result_delete");
      ArrayList<Uri> addUriArray = bundle.getParcelableArrayList("key_result_add");
      if (delUriArray != null) {
        count = delUriArray.size();
        if (count > 0) {
          delUri = delUriArray.get(0);
          if (count > 1) {
            Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delete uri count is " + count);
          }
        }
      }
      if (addUriArray != null) {
        count = addUriArray.size();
        if (count > 0) {
          addUri = addUriArray.get(0);
          if (count > 1) {
            Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] add uri count is " + count);
          }
        }
      }

      if (delUri != null) {
        // A deleted uri that the adapter cannot map to a local index removes nothing.
        int pos = adapter.getLocalMediaIndexByUri(delUri);
        if (pos >= 0) {
          GalleryMedia galleryMedia = adapter.getItem(pos);
          if (galleryMedia != null) {
            ArrayList<GalleryMedia> arrayList = new ArrayList<GalleryMedia>(1);
            arrayList.add(galleryMedia);
            collection.setRemoveResult(arrayList);
          }
        } else {
          Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri position not found.");
        }
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri is " + delUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri is null");
      }

      if (addUri != null) {
        collection.setNewAddedUri(addUri);
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] addUri is " + addUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] addUri is null");
      }

      // mEffectedUri is only overwritten when a target uri is returned. Otherwise the previous
      // value is kept.
      if (targetUri != null) {
        mEffectedUri = targetUri;
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] targetUri is " + targetUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] targetUri is null");
      }

      adapter.setIntermediateDataBundle(null);
      mDoReloadWhenLoadComplete = true;
    }
  }

  @Override
  public int getEnvironmentRenderOrder() {
    return 3;
  }

  /**
   * Hides the system UI on the UI thread, since callers may run elsewhere. Skipped when the scene
   * is gone or the activity is finishing.
   */
  private void onHideDownloadStatus() {
    if (null == mSceneControl) {
      // that means scene is not available
      return;
    }
    final Activity activity = mSceneControl.activityReference();
    if (activity != null) {
      if (!activity.isFinishing()) {
        
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            WindowHelper.hideSystemUI(activity);
          }
        });
      }
    }
  }
  
  
  @Override
  protected void hideControlBars() {
    super.hideControlBars();
    onHideDownloadStatus();
  }
  
  @Override
  protected void toggleControlBarsVisibility() {
    // The system UI is hidden only when the bars are showing, i.e. when the toggle below will hide
    // them. This is done before super toggles, while the state is still readable.
    if(mControlBarMgr != null) {    
      boolean isShowing = mControlBarMgr.isControlBarShowing();
      if (true == isShowing) {
        onHideDownloadStatus(); 
      }
    }
    super.toggleControlBarsVisibility();
  }
  
  /**
   * Returns false without handling anything once the scene control is gone or the activity is
   * missing or finishing. Message codes not listed here fall through to super.
   */
  @Override
  public boolean onMessage(Message message) {
    boolean returnValue = true;

    if (mSceneControl == null) {
      return false;
    }
    Activity activity = mSceneControl.activityReference();
    if (activity == null || activity.isFinishing()) {
      return false;
    }

    switch (message.what) {
      case 5034:
        // arg1 is the adapter index. Corrupted or missing items are not recorded.
        GalleryMedia img = mAdapter.getItem(message.arg1);
        if (img != null && !img.isCorrupted()) {
          MediaWeightHandler.pushAction((int) img.Id(), 12, img.isVideo(), 1, img.isCorrupted());
        }
        break;
      case 20702:
        if (mDimensionLinkHelper != null) {
          mDimensionLinkHelper.dimissDimensionDialog();
        }
        showShare(null, (GalleryMedia) message.obj);
        break;
      case 20028:
        // The content-type indicator is hidden only when no temporary hide took place and the view
        // is full screen and zoomed. The control bars are hidden in every case.
        if (!doHideContentTypeIndicatorTemporary(activity))
          if (mMainView.isFullScreenAndZoomed())
            showContentTypeIndicator_inUIThread(false);
        hideControlBars();
        showDrmFileNameBar(false, false);
        mMainView.hideDRMIndicator();

        onHideDownloadStatus();
        break;
      case 20040:
        break;
      case 20042:
        // The fade-in plays only once per request flag. cancel and reset restart the animation
        // from its first frame.
        if (mNeedContentTypeIndicatorFadeIn && mIndicatorFadeInAnimation != null) {
          mIndicatorFadeInAnimation.cancel();
          mIndicatorFadeInAnimation.reset();
          if (mContentTypeIndicator instanceof View)
            mContentTypeIndicator.startAnimation(mIndicatorFadeInAnimation);
          mNeedContentTypeIndicatorFadeIn = false;
        }
        showContentTypeIndicator_inUIThread(true);
        break;
      case 20043:
        mNeedContentTypeIndicatorFadeIn = false;
        if (mIndicatorFadeInAnimation != null) {
          mIndicatorFadeInAnimation.cancel();
          mIndicatorFadeInAnimation.reset();
        }
        showContentTypeIndicator_inUIThread(false);
        break;
      case 20045:
        // Extreme-quality decoding is requested only on full HD or higher displays.
        if (LayoutConstants.isFULLHDOrHigher(activity.getApplicationContext())) {
          onDecodeExtremeQuality(message);
        }
        break;
      case 20055:
        // hide the control bars again if the screen is untouched for 5 secs
        onRemoveMessage(20028);
        onPostMessage(20028, null, 5000);

        showContentTypeIndicator_inUIThread(true);
        showControlBars();

        MediaListAdapter adapter = mAdapter;
        if (adapter != null) {
          boolean isSingleCollection = (adapter != null && adapter.getCollection() instanceof SingleCollection) ? true : false;
          boolean isCurrentMediaDRM = false;
          FullFilmView mainView = mMainView;
          if (mainView != null) {
            // retrieve current media item
            GalleryMedia mediaData = adapter.getItem(mainView.getSelectedItemPosition());
            if (mediaData != null) {
              isCurrentMediaDRM = mediaData.isDrm();
            }
            // The DRM file-name bar and indicator appear only for DRM media outside a single-item
            // collection.
            if (isSingleCollection == false && isCurrentMediaDRM == true) {
              showDrmFileNameBar(true, false);
              mainView.showDRMIndicator(true);
            }
          }
        }
        break;
      case 20063:
        invalidateIndicatorForCameraFeature();
        break;
      case 20303:
        onScrollStateChange(message);
        break;
      default:
        returnValue = super.onMessage(message);
    }
    return returnValue;
  }
  
  private void onDecodeExtremeQuality(Message message) {
    if(mMainView != null) {
      // obj must be an Integer; any other type makes this cast throw. A request for an item that
      // is no longer selected is ignored.
      int itemIndex  = (Integer) message.obj;
      int selectedItemPosition = mMainView.getSelectedItemPosition();
      if(itemIndex == selectedItemPosition) {
        if(!mMainView.setExtremeQualityItemIndex(itemIndex)) {
          Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
        }
      }
    }
  }

}
