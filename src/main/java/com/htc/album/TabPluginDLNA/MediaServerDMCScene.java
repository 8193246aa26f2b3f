/*
 * Runs fullscreen playback of photos from a media server. The launch intent's server, content and
 * container values become a remote playlist, and the item chosen in the adapter is sent to the
 * DLNA manager to play. The adapter's DLNA service binding follows start/stop and
 * foreground/background. mDMCExtras holds the server id, name and directory path: onSaveData
 * stores them when launched from the gallery, onLoadData restores them otherwise, and
 * getBackIntent uses them to reopen the same directory.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.AbsListView;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNARemotePlaylistInfo;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MediaServerDMCScene extends DMCBaseScene<AdapterDlnaMediumItem>{

	public class AdapterMediaServerDMC extends AdapterDlnaFullscreen {
		public AdapterMediaServerDMC(Activity activity) {
			super(activity);
		}
		@Override
		public String getIdentity() {
			return "AdapterMediaServerDMC";
		}
	}

	public MediaServerDMCScene(Context context) {
		super(context);
	}

	@Override
	public String sceneIdentity() {
		return "MediaServerDMCScene";
	}

	@Override
	public String adapterIdentity() {
		return "AdapterMediaServerDMC";
	}

	@Override
	protected void onPlayIndexChanged(long lPlayIndex) {
		super.onPlayIndexChanged(lPlayIndex);
		if (mAdapter != null) {
			// Reports the new play index to the adapter as an idle scroll position, the same call
			// onScrollStateChanged makes with the selected row.
			mAdapter.setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE, (int) lPlayIndex, 3);
		}
	}

	@Override
	protected void playItemAt(int selectedIndex) {
		if (mAdapter != null) {
			DLNAMediumInfo DLNAItem = (DLNAMediumInfo) mAdapter.getItem(selectedIndex);

			if (DLNAItem != null) {
				// The item's mID is the content ID given to the DLNA manager; a null adapter or
				// item means nothing is played.
				String contentID = DLNAItem.mID;
				mDLNAManager.play(contentID);

				if (Constants.DEBUG) {
					Log.d("MediaServerDMCScene", "[GalleryDLNA][playItemAt] selectedIndex = " + selectedIndex + ", contentID = " + contentID);
				}
			}
		}
	}

	@Override
	protected String getLaunchAction() {
		return "com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC";
	}

	@Override
	protected Intent getBackIntent() {
		// Rebuilds the browse request from mDMCExtras so that going back reopens the server and
		// directory path; these values can be null when onLoadData found nothing stored.
		Intent toDMS = new Intent("com.htc.album.action.DLNA_BROWSE_DMS");
		toDMS.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle browseInfo = new Bundle();
		browseInfo.putString("server_id", mDMCExtras.getString("server_id"));
		browseInfo.putString("server_name", mDMCExtras.getString("server_name"));
		browseInfo.putParcelableArrayList("directory_info", mDMCExtras.getParcelableArrayList("directory_info"));
		toDMS.putExtra("browse_info", browseInfo);
		toDMS.putExtra("browse_mode", true);
		return toDMS;
	}

	@Override
	protected AdapterDlnaMediumItem createAdapter(Bundle bundle) {
		mAdapter = new AdapterMediaServerDMC(mSceneControl.activityReference());
		mAdapter.setDataBundle(bundle);
		return mAdapter;
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();

		// Removing any pending 20303 message before posting it leaves a single one, due 2000 ms
		// after the latest bind.
		onRemoveMessage(20303);
		onPostMessage(20303, 0, 2000);
	}

	@Override
	protected void setDataSource(int index) {
		Intent callIntent;
		DLNARemotePlaylistInfo plinfo = new DLNARemotePlaylistInfo();
		try
		{
			callIntent = mSceneControl.activityIntent();
			plinfo.setServerID(callIntent.getStringExtra("server_id"));
		    plinfo.setContentID(callIntent.getStringExtra("content_id"));
		    plinfo.setContainerID(callIntent.getStringExtra("container"));
		    plinfo.setFilterCapability(2);
		    // The interval extra is in seconds, so 5 becomes 5000 ms; missing index and direction
		    // extras default to -1.
		    plinfo.setDurationMillis(callIntent.getIntExtra("interval", 0)*1000);
		    plinfo.setStartIndex(callIntent.getLongExtra("startIdx", -1));
		    plinfo.setEndIndex(callIntent.getLongExtra("endIdx", -1));
		    plinfo.setDirection(callIntent.getIntExtra("direction", -1));

		    if (Constants.DEBUG)
			{
				Log.d("MediaServerDMCScene", "[GalleryDLNA][setDataSource]: ContentID: "+ plinfo.getContentID());
			}
		}
		catch (Exception e)
		{
			// Returning here skips mDLNAManager.setDataSource, so no playlist is sent when reading
			// the intent fails.
			Log.e("MediaServerDMCScene", "[GalleryDLNA][setDataSource]: set data NG !");
			return;
		}
		mDLNAManager.setDataSource(plinfo);
	}

	@Override
	public void onSendToForeground(Bundle extra) {
		super.onSendToForeground(extra);

		// Each return to the foreground rebinds the DLNA service and gives the adapter this
		// scene's handler; onSendToBackground and onStop unbind it.
		if (mAdapter != null) {
			mAdapter.bindDLNAService();
			mAdapter.setSceneQuality(false);
			mAdapter.setHandler(getHandler());
			mAdapter.setSceneType(SceneDlnaFullscreen.SCENE_ID);
		}
	}

	@Override
	public void onSendToBackground(Bundle nextExtra) {
		mAdapter.unBindDLNAService();
		super.onSendToBackground(nextExtra);
	}

	@Override
	public void onStart() {
		// onStart and onStop pair binding with unbinding and do not call the base methods.
		if (mAdapter != null) {
			mAdapter.bindDLNAService();
		}
		Log.d("MediaServerDMCScene", "[onStart]...");
	}

	@Override
	public void onStop() {
		if (mAdapter != null) {
			mAdapter.unBindDLNAService();
		}
		Log.d("MediaServerDMCScene", "[onStop]...");
	}

	@Override
	protected void onScrollStateChanged(int scrollState) {
		super.onScrollStateChanged(scrollState);

		if (mAdapter != null && mMainView != null) {
			int selectedIndex = mMainView.getSelectedItemPosition();
			mAdapter.setScrollState(scrollState, selectedIndex, 3);
		}
	}

	@Override
	public String onUpdateActionBarTitle() {
		String think = "";
		// any failure while looking up the selected item leaves the title empty
		try {
			DLNAMediumInfo item = (DLNAMediumInfo) mAdapter.getItem(mMainView.getSelectedItemPosition());
			think = item == null? "" : item.mName;
		} catch (Exception e) {
		}

		return think;
	}

	@Override
	protected void onLoadData(Intent launchIntent,SharedPreferences pres,boolean fromGallery){
		if (!fromGallery) {
			// For a launch from outside the gallery, the server id and name come from preferences
			// and the directory path from the file saveDirectoryInfo writes; missing values are
			// stored as null.
			mDMCExtras.putString("server_id", pres.getString("server_id", null));
			mDMCExtras.putString("server_name", pres.getString("server_name", null));
			mDMCExtras.putParcelableArrayList("directory_info", (ArrayList) loadDirectoryInfo());
		}
	}

	@Override
	protected void onSaveData(SharedPreferences.Editor edit){
		// Only a gallery launch persists its extras; this is the state onLoadData restores for
		// later non-gallery launches.
		if (mFromGallery) {
			edit.putString("server_id", mDMCExtras.getString("server_id"));
			edit.putString("server_name", mDMCExtras.getString("server_name"));
			saveDirectoryInfo(mDMCExtras.getParcelableArrayList("directory_info"));
		}
	}

	@Override
	protected Bundle getFullFilmViewExtras()
	{
		Bundle inValue = new Bundle();
		inValue.putInt("TEXTURE_MAX_COUNT", 7);
		return inValue;
	}

	private void saveDirectoryInfo(ArrayList<?> lists) {
		// A null or empty list writes nothing, so a file from an earlier save stays in place.
		if (lists != null && lists.size() > 0) {
			FileOutputStream fos = null;
			try {
				fos = mSceneControl.activityReference().
								openFileOutput("directory_info", Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The whole list is written as one object, which loadDirectoryInfo reads back with
				// a single readObject.
				oos.writeObject(lists);
			} catch (Exception e) {
				Log.w("MediaServerDMCScene","[saveDirectoryInfo]",e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					Log.w("MediaServerDMCScene","[saveDirectoryInfo]",e);
				}
			}
		}
	}

	private ArrayList<?> loadDirectoryInfo() {
		FileInputStream fis = null;
		ArrayList<?> alObj = null;
		// Any failure, including a missing file, is logged and leaves the result null instead of
		// throwing.
		try {
			fis = mSceneControl.activityReference().openFileInput("directory_info");
			ObjectInputStream ois = new ObjectInputStream(fis);
			alObj = (ArrayList<?>) ois.readObject();
		} catch (Exception e) {
			Log.w("MediaServerDMCScene","[loadDirectoryInfo]",e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				Log.w("MediaServerDMCScene","[loadDirectoryInfo]",e);
			}
		}
		return alObj;
	}
}
