/*
 * Builds and fires intents that hand a local photo, burst shot, local video or media-server item
 * to an external DMC activity, packing the renderer ID, start item and the source collection or
 * server directory into extras. The launch paths first check that the collection or server data
 * they need is present and that DLNA is not turned off by customization; failures to start an
 * activity are only logged. Capability checks read bit flags from the DLNA service's permission
 * code and from a renderer's protocol info, and getRunningDMR and isDLNAPlaying use them to find a
 * running mirror renderer. notifyGalleryFinish broadcasts an action that each registered
 * DLNAReceiver answers by finishing its own activity.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DLNAHelper {
	private static final String TAG = "DLNAHelper";

	private static final String ACTION_LAUNCH_DLNA_PHOTO = "com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC";
	private static final String ACTION_LAUNCH_LOCAL_PHOTO = "com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC";
	private static final String ACTION_LAUNCH_LOCAL_BURSTSHOT = "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC";
	/**
	 * Request codes come back to the launching activity's onActivityResult: this one for local and
	 * burst-shot photos, REQUEST_CODE_DLNA for media-server photos.
	 */
	private static final int REQUEST_CODE_PHOTO_DMC = 55536;
	private static final int REQUEST_CODE_DLNA = 5037;
	/**
	 * Item ID shared by both addMediaOutputButton overloads, so a menu and a control button report
	 * the same selection.
	 */
	private static final int MENU_ID_HTC_CONNECT = 78;

	/**
	 * Adapts the service callbacks to three abstract hooks; the callbacks are final so subclasses
	 * cannot bypass the error-to-connected mapping below.
	 */
	public abstract static class GalleryDLNAServiceStatusListener implements HtcDLNAServiceManager.DLNAServiceStatusListener {
		@Override
		public final void onServiceConnected() {
			onDLNAServiceConnected();
		}
		@Override
		public final void onServiceDisconnected() {
			onDLNAServiceDisconnected();
		}
		@Override
		public final void onServiceConnectionError(int code, String reason) {
			// Errors that do not mark DLNA as unavailable still count as a connected service.
			boolean isSupportDLNAFeature = hasDLNACapability(code);
			if (Constants.DEBUG) {
				Log.d2("GalleryDLNAServiceStatusListener", "[DLNAHelper][onServiceConnectionError] code = ", code, ", reason = ", reason, ", isSupportDLNAFeature = ", isSupportDLNAFeature);
			}
			// For example, code 2 has bit 0 clear and is reported as connected, while code 1 or 3
			// goes to the error hook.
			if (isSupportDLNAFeature) {
				onDLNAServiceConnected();
			} else {
				onDLNAServiceConnectionError(code, reason);
			}
		}

		protected abstract void onDLNAServiceConnected();
		protected abstract void onDLNAServiceConnectionError(int code, String reason);
		protected abstract void onDLNAServiceDisconnected();
	}

	/**
	 * Starts the burst-shot DMC for a result; when the collection is null or DLNA is disabled
	 * nothing is sent and nothing is logged.
	 */
	public static void launchBurstShotDMC(Activity actv , String renderer, int startPhotoID, GalleryCollection collection) {
		if (collection != null && !CustFeatureItem.isDisableDLNA(actv)) {
			Intent supportIntent = new Intent(DLNAHelper.ACTION_LAUNCH_LOCAL_BURSTSHOT);
			Bundle supportExtras = new Bundle();
			supportExtras.putBoolean("from_gallery", true);
			supportExtras.putString("Render", renderer);
			supportExtras.putInt("photoId", startPhotoID);
			supportExtras.putParcelable("collection_info", collection);
			collection.saveToPerference();
			supportIntent.putExtras(supportExtras);
			try {
				actv.startActivityForResult(supportIntent, REQUEST_CODE_PHOTO_DMC);
			} catch (Exception e) {
				Log.w(TAG, "[launchBurstShotDMC] exception: "+e);
			}
			if (Constants.DEBUG) {
				Log.d2(TAG, "[launchBurstShotDMC] renderer = ", renderer, ", photoid = ", startPhotoID);
			}
		}
	}

	/**
	 * media must be non-null here. Videos and Zoe items go to the video DMC, which finishes the
	 * tab hierarchy, and isForwardActivityResultToDMC is used only for photos.
	 */
	public static void doLaunchLocalDMC(Activity actv, String renderer, GalleryMedia media, GalleryCollection collection, boolean isForwardActivityResultToDMC, Bundle externalBundle) {
		boolean isVideo = (media.isVideo() || media.isZoe());
		if (isVideo) {
			launchLocalVideoDMC(actv, renderer, media, collection, externalBundle);
		} else {
			// Narrowed to int because the photo DMC reads "photoId" as an int extra.
			int itemID = (int)media.Id();
			launchLocalPhotoDMC(actv, renderer, itemID, collection, isForwardActivityResultToDMC, externalBundle);
		}
	}

	public static void launchLocalPhotoDMC(Activity actv, String renderer, int startPhotoID, GalleryCollection collection, boolean isReqeustForwardResult, Bundle externalBundle) {
		if (collection != null && !CustFeatureItem.isDisableDLNA(actv)) {
			Intent supportIntent = new Intent(DLNAHelper.ACTION_LAUNCH_LOCAL_PHOTO);
			// A caller-supplied bundle is written into directly, so it ends up holding these keys
			// too.
			Bundle supportExtras = externalBundle != null ? externalBundle : new Bundle();
			supportExtras.putInt("collection_source",  collection.getSourceType());
	        supportExtras.putString("folder_type", collection.getType());
	        supportExtras.putString("key_folder_name", collection.getDisplayName());
	        supportExtras.putString("key_bucket_id", collection.getId());
	        supportExtras.putParcelable("collection_info", collection);
	        collection.saveToPerference();

			supportExtras.putBoolean("from_gallery", true);
			supportExtras.putString("Render", renderer);
			supportExtras.putInt("photoId", startPhotoID);
			supportIntent.putExtras(supportExtras);
			if (isReqeustForwardResult) {
				// The DMC answers this activity's caller directly, so forward the result.
				supportIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				try {
					actv.startActivity(supportIntent);
				} catch (Exception e) {
					Log.w(TAG, "[launchLocalPhotoDMC] exception: "+e);
				}
				// Runs even if startActivity threw, so this activity closes either way.
				actv.finish();
			} else {
				try {
					// Without forwarding, the result returns here under REQUEST_CODE_PHOTO_DMC.
					actv.startActivityForResult(supportIntent, REQUEST_CODE_PHOTO_DMC);
				} catch (Exception e) {
					Log.w(TAG, "[launchLocalPhotoDMC] exception: "+e);
				}
			}

			if (Constants.DEBUG) {
				Log.d2(TAG, "[launchLocalPhotoDMC] folderType = ", collection.getType(), ", folderName = ", collection.getDisplayName(), ", bucketID = ", collection.getId(), ", renderer = ", renderer, ", photoid = ", startPhotoID);
			}
		}
	}

	/**
	 * A plain video uses its own data path; an item that is Zoe but not video is mapped through
	 * ImageManager.getZoeVideo to its video file. Null media sends nothing.
	 */
	public static void launchLocalVideoDMC(Activity actv, String renderer, GalleryMedia media, GalleryCollection collection, Bundle externalBundle) {
		if (media != null) {
			String videoPath = media.getDataPath();
			if (!media.isVideo() && media.isZoe()) {
				videoPath = ImageManager.getZoeVideo(videoPath);
			}
			launchLocalVideoDMC(actv, renderer, videoPath, collection, externalBundle);
		}
	}

	public static void launchLocalVideoDMC(Activity actv, String renderer, String videoPath, GalleryCollection collection, Bundle externalBundle) {
		if (collection != null && !CustFeatureItem.isDisableDLNA(actv)) {
			Intent supportIntent = new Intent("com.htc.video.dmc.VideoDMC");
			Bundle supportExtras = externalBundle != null ? externalBundle : new Bundle();
			if (collection != null) {
				supportExtras.putInt("collection_source",  collection.getSourceType());
				supportExtras.putString("folder_type", collection.getType());
				supportExtras.putString("key_folder_name", collection.getDisplayName());
				supportExtras.putString("key_bucket_id", collection.getId());
			}
			// Collection keys travel nested under "Extras", while dmc_mode, filepath, from_gallery
			// and Render are top-level extras.
			supportIntent.putExtra("Extras", supportExtras);
			Bundle extras = new Bundle();
			// Mode 0 for a local file path; the media-server path sets mode 1.
			extras.putInt("dmc_mode", 0);
			extras.putString("filepath", videoPath);
			extras.putBoolean("from_gallery", true);
			extras.putString("Render", renderer);
			supportIntent.putExtras(extras);
			// Starts the player as the root of a fresh task, clearing any task it would join.
			supportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			collection.saveToPerference();
			try {
				actv.startActivity(supportIntent);
			} catch (Exception e) {
				Log.w(TAG, "[launchLocalVideoDMC] exception: "+e);
			}

			// Finish the outermost activity of the tab hierarchy
		 	Activity tab = actv.getParent();
		 	Activity topTab = (tab == null) ? null: tab.getParent();
			// Walks at most two parents: actv inside a tab inside a top tab finishes the top tab;
			// actv with one parent finishes that parent; actv with no parent finishes itself.
			tab = (topTab == null) ? ((tab== null) ? actv : tab) : topTab;
			tab.finish();
			if (Constants.DEBUG) {
				Log.d2(TAG, "[launchLocalVideoDMC] folderType = ", collection.getType(), ", folderName = ", collection.getDisplayName(), ", bucketid = ", collection.getId(), ", video = ", videoPath, ", renderer = ", renderer);
			}
		}
	}

	/**
	 * Every precondition sits in a nested check, and any missing piece (server info, adapter,
	 * item, directory, current page, service directory) makes the call return without launching or
	 * logging.
	 */
	public static void launchMediaServerDMC(Activity actv, final String renderer, final int itemIndex, DLNAServerInfo dlnaServerInfo, AdapterDlnaMediumItem adapter, boolean forceActivityFinish, boolean isReqeustForwardResult) {
		if (actv != null && dlnaServerInfo != null && adapter != null && !CustFeatureItem.isDisableDLNA(actv)) {
			DLNAMediumInfo dlnaMediumInfo = (DLNAMediumInfo) adapter.getItem(itemIndex);
			if (dlnaMediumInfo != null) {
				String contentID = dlnaMediumInfo.mID;
				boolean isVideo = "4".equals(dlnaMediumInfo.mType);
				boolean isPhoto = "2".equals(dlnaMediumInfo.mType);
				// Items of any other type are ignored.
				if (isVideo || isPhoto) {
					DLNADirectoryInfo dlnaDirInfo = (DLNADirectoryInfo) adapter.getDirectoryInfo();
					if (dlnaDirInfo != null) {
						DLNAPageInfo pageInfo = dlnaDirInfo.getPageCurrent();
						if (pageInfo != null) {
							DLNAServiceDirectory serviceDir = (DLNAServiceDirectory) adapter.getServiceDirectory();
							if (serviceDir != null) {

								// Exported once and reused both as the "directory_info" list and
								// as the source of the video's filepath URI.
								ArrayList list = serviceDir.exportDirectories();

								Bundle extras = new Bundle();
								extras.putString("server_name", dlnaServerInfo.mName);
								extras.putString("container", dlnaServerInfo.mMediumID);
								// The current page's top and bottom indexes and its direction are
								// sent along with the tapped itemIndex.
								extras.putLong("startIdx", pageInfo.getTopIndex());
								extras.putLong("endIdx", pageInfo.getBottomIndex());
								extras.putInt("direction", pageInfo.getDirection());
								extras.putParcelableArrayList("directory_info", list);
								extras.putBoolean("from_gallery", true);
								extras.putInt("itemIndex", itemIndex);
								extras.putString("Render", renderer);

								if (Constants.DEBUG) {
									Log.d2(TAG, "[launchMediaServerDMC] mName = ", dlnaServerInfo.mName, ", mID = ", dlnaServerInfo.mID, ", serverInfo.mMediumID = ", dlnaServerInfo.mMediumID,
										   ", contentID = ", contentID, ", startIdx = ", pageInfo.getTopIndex(), ", endIdx = ", pageInfo.getBottomIndex(), ", direction = ", pageInfo.getDirection());
								}

								Intent intent = null;
								// start video player remotely
								if (isVideo) {
									intent = new Intent("com.htc.video.dmc.VideoDMC");
									intent.setAction("com.htc.video.dmc.VideoDMC");
									intent.putExtra("dmc_mode", 1);

									String uriStringPath = serviceDir.exportDirectoriesToStringURI(list);
									// "filepath" is only set when the URI export succeeds, but
									// "location" below is written even when it is null.
									if (uriStringPath!= null) {
										extras.putString("filepath", uriStringPath);
									}
									extras.putString("Server", dlnaServerInfo.mID);
									extras.putString("content", contentID);

									Bundle localExtras = new Bundle();
									localExtras.putString("folder_type", dlnaDirInfo.getName());
									localExtras.putString("key_bucket_id", dlnaServerInfo.mID);
									localExtras.putString("key_folder_name", dlnaServerInfo.mName);
									localExtras.putString("location", uriStringPath);
									localExtras.putParcelableArrayList("directory_info", list);

									intent.putExtra("Extras", localExtras);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

								} else {
									intent = new Intent(ACTION_LAUNCH_DLNA_PHOTO);
									extras.putString("server_id", dlnaServerInfo.mID);
									extras.putString("content_id", contentID);
									// CLEAR_TOP is set with setFlags, so the forward flag later is
									// ORed in to keep it.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
								intent.putExtras(extras);
								try {
									// Videos always use a plain startActivity into a new task;
									// photos either forward the caller's result or start for a
									// result under REQUEST_CODE_DLNA.
									if (!isVideo) {
										if (isReqeustForwardResult) {
											// The DMC answers this activity's caller directly, so forward the result.
											intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
											actv.startActivity(intent);
											actv.finish();
										} else {
											actv.startActivityForResult(intent, REQUEST_CODE_DLNA);
										}
									} else {
										actv.startActivity(intent);
									}
								} catch (Exception e) {
									Log.w(TAG, "[launchMediaServerDMC] e = "+e);
								}

								// Finish the outermost activity of the tab hierarchy
								if (forceActivityFinish) {
									Activity tab = actv.getParent();
									Activity topTab = (tab == null) ? null: tab.getParent();
									tab = (topTab == null) ? ((tab== null) ? actv : tab) : topTab;
									tab.finish();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the device-chooser service in an explicit package; a SecurityException and any other
	 * exception are logged separately, and a null context only logs.
	 */
	public static void launchMediaOutput(Context context) {
		if (context != null) {
			Intent mediaIntent = new Intent("com.htc.mediaoutput.choosedevice");
			mediaIntent.setPackage("com.htc.wifidisplay");
			try {
				context.startService(mediaIntent);
			} catch (SecurityException e) {
				Log.w2(TAG, "[launchMediaOutput] SecurityException: ", e);
			} catch (Exception e) {
				Log.w2(TAG, "[launchMediaOutput][NG] e = ", e);
			}
		} else {
			Log.w(TAG, "[launchMediaOutput] context = "+context);
		}
	}

	/**
	 * Bit 0 set means no DLNA capability: code 0 or 6 gives true, code 1 or 7 gives false.
	 */
	public static boolean hasDLNACapability(int code) {
		return (code & 1) == 0;
	}

	/**
	 * Returns null when the permission code has bit 0 set, when either call throws, or when the
	 * helper itself returns null; code stays 0 in the debug log if checkPermissions throws.
	 */
	public static String getRunningDMR(Context context) {
		String dmrID = null;
		int code = 0;
		try {
			code = HtcDLNAServiceManager.checkPermissions(context, false);
			if (hasDLNACapability(code)) {
				dmrID = HtcTvDisplayHelper.getDMRMirrorRendererID(context, 6);
			}
		} catch (Exception ex) {
			Log.d2(TAG, "[getRunningDMR] ex = ", ex);
		}
		if (Constants.DEBUG) {
			Log.d2(TAG, "[getRunningDMR] dmr = ", dmrID, ", dlnaCapability = ", code);
		}
		return dmrID;
	}

	/**
	 * Both null and empty count as invalid; any non-empty string, even whitespace, is valid.
	 */
	public static boolean isValidateDMR(String dmrID) {
		return (dmrID != null && !dmrID.equals(""));
	}

	public static boolean isDLNAPlaying(Context context) {
		String dmrID = getRunningDMR(context);
		boolean isDLNARunning = isValidateDMR(dmrID);
		return isDLNARunning;
	}

	/**
	 * True when bit 1 or bit 2 is set: 2, 4 and 6 pass, while 0 and 1 do not.
	 */
	public static boolean isSupportedDLNARenderer(int protocolInfo) {
		return ((protocolInfo & 2) > 0 || ((protocolInfo & 4) > 0));
	}

	public static void showDLNARendererNotSupportMessage(Context context, String renderer_id, String renderer_name, int protocol_info) {
		if (context == null) {
			Log.w2(TAG, "[showDLNARendererNotSupportMessage] context is null");
			return;
		}
		// Formats renderer_name into the string resource and shows it as a short toast; a null
		// context returns after a warning.
		final String strText = String.format(context.getString(R.string.dmc_renderer_not_support), renderer_name);
		Toast.makeText(context, strText , Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only for the two browse actions; a null intent or null action gives false.
	 */
	public static boolean isFromDMC(Intent actvIntent) {
		boolean res = false;
		if (actvIntent != null) {
			String action = actvIntent.getAction();
			res = (action != null && ("com.htc.album.action.DLNA_BROWSE_LOCAL".equals(actvIntent.getAction())
					|| "com.htc.album.action.DLNA_BROWSE_DMS".equals(actvIntent.getAction())));
		}
		return res;
	}

	/**
	 * Added under the same DLNA-enabled check as the Menu overload below.
	 */
	public static void addMediaOutputButton(Context context, ControlButton<?> cb) {
		if (!CustFeatureItem.isDisableDLNA(context)) {
			cb.addBubble(DLNAHelper.MENU_ID_HTC_CONNECT, 0, R.string.menu_htc_connect);
		}
	}

	public static void addMediaOutputButton(Context context, Menu menu) {
		if (!CustFeatureItem.isDisableDLNA(context)) {
			menu.add(0, DLNAHelper.MENU_ID_HTC_CONNECT, 0, R.string.menu_htc_connect);
		}
	}

	/** Broadcasts a request for Gallery activities to finish. */
	public static void notifyGalleryFinish(Context context) {
		if (context != null) {
			final Intent killer = new Intent("com.htc.album.DLNA_SERVICE_ACTIVITY");
			context.sendBroadcast(killer);
			if (Constants.DEBUG) {
				Log.d(TAG, "[notifyGalleryFinish]");
			}
		} else {
			Log.w(TAG, "[notifyGalleryFinish] null context");
		}
	}

	/**
	 * Holds the activity through a WeakReference so the receiver does not keep it alive; once the
	 * activity is collected, the broadcast is ignored. The receiver does not register itself.
	 */
	public static class DLNAReceiver extends BroadcastReceiver {
		WeakReference<Activity> mActvityRef = null;

		public DLNAReceiver(Activity activity) {
			mActvityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored, and only the activity given to the constructor is
			// finished.
			if ("com.htc.album.DLNA_SERVICE_ACTIVITY".equals(intent.getAction())) {
				Activity actv = mActvityRef.get();
				if (actv != null) {
					Log.w2(TAG, "[DLNAReceiver][onReceive] Finish Acitivty when DMC launched !!", actv);
					actv.finish();
				}
			}
		}

	};
}
