/*
 * Forms the base scene for DLNA media browsing, adding message dispatch, network error dialogs, a
 * loading dialog and activity-result handling to GalleryBaseScene. All messages are ignored when
 * there is no scene control or the lifecycle state is 7. Otherwise the error messages 10087 and
 * 20141, the server-removed message 20122 and the scroll state 20303 are handled here, and the
 * rest go to the parent. Subclasses supply onScrollStateChanged, which receives each 20303 value.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.scene.GalleryBaseScene;
import com.htc.sunny2.widget2d.gridview.GridView2D;

public abstract class SceneDlnaMediaItem<VIEW> extends GalleryBaseScene<VIEW, AdapterDlnaMediumItem>
{
  private static final String LOG_TAG = SceneDlnaMediaItem.class.getSimpleName();

  /**
   * Passed to DLNAHelper.launchMediaServerDMC when the renderer changes. Nothing in this class
   * assigns it.
   */
  protected DLNAServerInfo mServerInfo = null;
  /**
   * onErrorCommunication fills these fields with resource strings just before
   * showDialogErrorCommunication uses them as the dialog's title and message.
   */
  protected String mErrorTitle = "";
  protected String mErrorReason = "";

  /**
   * Created on the first request to show it and reused afterwards.
   */
  private HtcProgressDialog mProgressLoad = null;

  protected boolean mFromGallery = false;


  public boolean onBroadcastMediaConnected(Context context, Intent intent)
  {
    return false;
  }

  public boolean onBroadcastMediaDisconnected(Context context, Intent intent)
  {
    return false;
  }

  public boolean onBroadcastReceive(Context context, Intent intent)
  {
    return false;
  }

  /**
   * Returns false for every message handled in this switch; only the parent's result is passed
   * through.
   */
  public boolean onMessage(Message msg)
  {
    if ((mSceneControl == null) || (7 == mSceneControl.activityLifeCycle())) return false;
    boolean bResult = false;

    switch (msg.what) {
    case 10087:
      Log.w(LOG_TAG, "[HTCAlbum][SceneDlnaMediaItem][onMessage]...");
      onErrorCommunication(msg);
      break;
    case 20122:
      onServerRemoved(msg);
      break;
    case 20141:
    	doServiceConnectionError();
    	break;
    case 20303:
      // msg.obj must hold an Integer; the grid scene's posters always box one.
      int nScrollState = (Integer) msg.obj;
      onScrollStateChanged(nScrollState);
      break;
    default:
      bResult = super.onMessage(msg);
      break;
    }
    return bResult;
  }

  protected void doServiceConnectionError()
  {
	  Log.d2(LOG_TAG, "[onServiceConnectionError][" + sceneIdentity() + "][doServiceConnectionError] onBackPressed");
	  onBackPressed();
  }


  /**
   * Removing every pending 20303 first means only the latest scheduled state survives. For
   * example, calling with 2000 and then 0 leaves just the zero-delay message.
   */
  protected void sendIDLEScrollState(int delayMillis)
  {
    if (Constants.DEBUG) {
      Log.d2(this.LOG_TAG, "[SceneDlnaMediaItem][sendIDLEScrollState] remove msg and resent delayMillis = ", delayMillis);
    }
    onRemoveMessage(20303);
    onPostMessage(20303, Integer.valueOf(0), delayMillis);
  }

  /**
   * Passing true creates the dialog if needed and shows it, and false dismisses it if showing.
   * Nothing happens when there is no scene control or activity.
   */
  public void enablePageProgressLoading(boolean bShow) {
    if (mSceneControl != null) {
      Activity activity = mSceneControl.activityReference();
      if (activity != null) {
        if (bShow) {
          if (mProgressLoad == null) {
            mProgressLoad = new HtcProgressDialog(activity);
            mProgressLoad.setMessage(activity.getResources().getString(R.string.dlna_loading_content));
          }
          if (!mProgressLoad.isShowing())
            mProgressLoad.show();
        }
        else if (mProgressLoad != null) {
          if (mProgressLoad.isShowing())
            mProgressLoad.dismiss();
        }
      }
    }
  }

  /**
   * Dismisses the loading dialog, then picks a dialog by Wi-Fi state. Without Wi-Fi it shows the
   * no-connection dialog; with Wi-Fi it shows the communication-problem dialog, whose OK button
   * goes back.
   */
  protected void onErrorCommunication(Message msg) {
    if (msg != null) {
      enablePageProgressLoading(false);
      Bundle bundleData = (Bundle)msg.obj;
      if (bundleData != null) {
        bundleData.getInt("error_id");
      }
      Activity activity = mSceneControl.activityReference();
      if ( null != activity ) {
        boolean netWorkAvailable = HelperUtil.isWifiActive(activity.getApplicationContext());
        if(!netWorkAvailable){          
          Dialog dlg = showDialogNoConnection();
          if(null != dlg ) dlg.show();
        }
        else {          
          mErrorTitle = activity.getResources().getString(R.string.communications_problem);
          mErrorReason = activity.getResources().getString(R.string.dlna_browser_content_fail);

          Dialog dlg = showDialogErrorCommunication();
          if(null != dlg ) dlg.show();
        }
      }      
    }
  }

  protected Dialog showDialogErrorCommunication()
  {
    Activity activity = mSceneControl.activityReference();

    Dialog dlg = null;

    if (activity != null) {
      HtcAlertDialog.Builder builder =
        new HtcAlertDialog.Builder(activity)
          .setTitle(mErrorTitle)
          .setMessage(mErrorReason);

      builder.setNeutralButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton) {
          onBackPressed();
        }
      });

      dlg = HtcAlertDialogHelper.create(false, builder);
    }

    return dlg;
  }

  protected Dialog showDialogNoConnection()
  {
    Activity activity = mSceneControl.activityReference();
    Dialog dlg = null;
    if (activity != null) {
      HtcAlertDialog.Builder builder =
        new HtcAlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.dlna_unable_to_connect))
        .setMessage(activity.getString(R.string.DLNA_CONNECTION_FAILED_CONTENT));

      // The settings button opens the wireless connection screen, and cancel finishes the whole
      // activity.
      builder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          AlbumLauncher.gotoWirelessConnection(mSceneControl.activityReference());
        }
      });

      builder.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          mSceneControl.activityReference().finish();
        }
      });

      dlg = HtcAlertDialogHelper.create(false, builder);
    }

    return dlg;
  }

  protected abstract void onScrollStateChanged(int paramInt);
  
  private void onServerRemoved(Message msg) {
  }

  /**
   * Only RESULT_OK with non-null data is processed. Request 5016 reads the "DMR" string extra, and
   * 5037 reads "itemIndex".
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode != Activity.RESULT_OK){
      Log.d2(LOG_TAG, "[onActivityResult][Ignore] result = ", resultCode,
        ", requestCode = ", requestCode);
      return;
    }

    if (null == data) {
      Log.d2(LOG_TAG, "[onActivityResult][Ignore] data is null");
      return;
    }

    if (requestCode == 5016) {
      String selectDMR = data.getStringExtra("DMR");
      if (selectDMR != null) {
        onDMRChanged(selectDMR);
      }
    }
    else if (5037 == requestCode) {
      // restore the grid scroll position from the returned item index
      if (mMainView != null && mMainView instanceof GridView2D) {
        GridView2D grid = (GridView2D) mMainView;
        // The default is the current first visible position, so a missing extra leaves the scroll
        // position unchanged.
        int index = data.getIntExtra("itemIndex", grid.getFirstVisiblePosition());
        grid.setSelection(index);
        if (Constants.DEBUG) {
          Log.d2(LOG_TAG, "[SceneDlnaMediaItem][onActivityResult][MSG_SYNC_UI_INFORMATION] index = ", index);
        }
      } else {
        Log.w(LOG_TAG, "[SceneDlnaMediaItem][onActivityResult][MSG_SYNC_UI_INFORMATION] mMainView = " + (mMainView == null));
      }

    }
  }

  /**
   * Does nothing unless both the scene control and the main view exist. Otherwise it runs the
   * parent handling first, then launches the DMC with this scene's server info and adapter.
   */
  protected void onDMRChanged(String DMR, int DMR_Type) {
    if ((mSceneControl != null) && (mMainView != null)) {
      super.onDMRChanged(DMR, DMR_Type);
        DLNAHelper.launchMediaServerDMC(mSceneControl.activityReference(), 
              DMR, DMR_Type, mServerInfo, (AdapterDlnaMediumItem) mAdapter,
              forcedFinishSelfWhenDMRChanged(), isForwardActivityResultToDMC());
    }
  }

  /**
   * Supplies the forced-finish flag passed to launchMediaServerDMC. It is false here, and
   * subclasses may override it.
   */
  protected boolean forcedFinishSelfWhenDMRChanged() {
    return false;
  }

  public boolean supportDLNA() {
    return true;
  }
}
