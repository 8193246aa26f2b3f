/*
 * Builds and shows a details dialog for one gallery item. A public entry method picks one of three
 * AsyncTask subclasses: local media, pre-filled detail parameters, or DRM rights. Each subclass
 * gathers label/value rows into a DetailsInfo in doInBackground. On the UI thread the shared base
 * task inflates a scroll view holding a title item plus one two-line item per row, then hands it
 * to the subclass's showResult, which builds and shows the dialog. Thumbnail decoding and reverse
 * geocoding run as side tasks; the base task tracks them and cancels them on dismissal or
 * cancellation.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.album.AlbumUtility.ExifUtil;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.DetailDlgParams;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumsCollectionManager;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.app.OnActionModeChangedListener;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItemReversed2LineText;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DateTimeManager;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HDKUtil;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageUtils;
import com.htc.sunny2.common.FilePerformanceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds at most one details task at a time in mDetailTask. Callers start a task through a
 * showImageDetails_ method and tear it down with clear().
 */
public class DetailsViewHelper {

	/**
	 * The latest task started. Each successful show request replaces it after clear() has
	 * cancelled the previous one, and clear() sets it to null; isShowing() reads its dialog state.
	 */
	private DetailsViewAsyncTaskBase mDetailTask = null;
	private static final String TAG = "[DetailsViewHelper]";

	/**
	 * 
	 * @param pos the detailed image's position inside adapter
	 * @param curImage detailed image
	 * @return true if the details task was started
	 */
	public boolean showImageDetails_FromLocal(Activity activity, int pos, GalleryMedia curImage, MediaListAdapter adapter, boolean viewSingle,
			MenuManager.IEndDlgCallBack callback, boolean isEditable) {
		// Delegates with a null bundle, so mShowFilePath keeps its default of true.
		return showImageDetails_FromLocal(activity, pos, curImage, adapter, viewSingle, callback, isEditable, null);
	}

	/**
	 * 
	 * @param pos the detailed image's position inside adapter
	 * @param curImage detailed image
	 * @return true if the details task was started
	 */
	public boolean showImageDetails_FromLocal(Activity activity, int pos, GalleryMedia curImage, MediaListAdapter adapter, boolean viewSingle,
			MenuManager.IEndDlgCallBack callback, boolean isEditable, Bundle bundle) {
		// Read once so the refusal check and the log agree. While a dialog from an earlier task is
		// still on screen, the request is refused instead of stacking a second dialog.
		boolean isshowing = isShowing();
		Log.i(TAG, "[showImageDetails_FromLocal][+] " + pos + ", , " + viewSingle + ", " + isEditable + ", " + isshowing);
		boolean started;
		if (activity == null || curImage == null || adapter == null || isshowing) {
			Log.e(TAG, "[showImageDetails_FromLocal] Reference is null. activity = " + activity + ", curImage = " + curImage + ", adapter = " + adapter
					+ ", isShowing() = " + isshowing);
			started = false;

		} else {
			// A task can still sit here after its dialog closed, or while it is loading in the
			// background. clear() cancels it and dismisses any dialog before the new task takes
			// its place.
			if (mDetailTask != null) { // prevent someone not cancel the mDetailTask
				clear();
			}

			// The task runs getDetailsViewData off the UI thread, then builds and shows the dialog
			// in onPostExecute. Returning true only means the task was started; a cancelled or
			// failing task still shows nothing.
			mDetailTask = new DetailsViewAsyncTask_FromLocal(activity, pos, curImage, adapter, viewSingle, callback, isEditable, bundle);
			mDetailTask.execute();
			Log.i(TAG, "[showImageDetails_FromLocal][-] ");
			started = true;
		}
		return started;
	}

	public boolean showImageDetails_FromDetailDlg(Activity activity, MenuManager.IEndDlgCallBack callback, DetailDlgParams detailParams, boolean viewSingle) {

		boolean isshowing = isShowing();
		Log.i(TAG, "[showImageDetails_FromDetailDlg][+] " + detailParams + ", " + viewSingle + ", " + isshowing);
		boolean started;
		if (activity == null || detailParams == null || isshowing) {
			Log.e(TAG, "[showImageDetails_FromDetailDlg] activity = " + activity + ", detailParams = " + detailParams + ", isShowing() = " + isshowing);
			started = false;
		} else {
			if (mDetailTask != null) { // prevent someone not cancel the mDetailTask
				clear();
			}

			// Rows copied from DetailDlgParams are read-only, so this dialog gets the non-editable
			// title layout and no rename field.
			final boolean isEditable = false;
			mDetailTask = new DetailsViewAsyncTask_FromDetailDlg(activity, callback, detailParams, viewSingle, isEditable);
			mDetailTask.execute();
			Log.i(TAG, "[showImageDetails_FromDetailDlg][-]");
			started = true;
		}

		return started;
	}

	public boolean showImageDetails_FromDRMProtectInfo(Activity activity, GalleryMedia curImage) {
		boolean started = false;
		boolean isshowing = isShowing();
		Log.i(TAG, "[showImageDetails_FromDRMProtectInfo][+]");
		// Unlike the other entry points, this one does not refuse while a dialog is showing: it
		// only logs that state and replaces the current task through clear(). Non-DRM media are
		// rejected because the task casts the media to a DRM media type.
		if (activity == null || curImage == null || !curImage.isDrm()) {
			Log
					.e(TAG, "[showImageDetails_FromDRMProtectInfo] activity = " + activity + ", curImage = " + curImage + ", isShowing() = " + isshowing);
			if (curImage != null) {
				Log.e(TAG, "[showImageDetails_FromDRMProtectInfo] must be drm. curImage.isDrm() = " + curImage.isDrm());
			}
			started = false;

		} else {
			if (mDetailTask != null) { // prevent someone not cancel the mDetailTask
				clear();
			}

			final boolean isEditable = false;
			mDetailTask = new DetailsViewAsyncTask_FromDRMProtectInfo(activity, curImage, isEditable);
			mDetailTask.execute();
			Log.i(TAG, "[showImageDetails_FromDRMProtectInfo][-]");
			started = true;
		}

		return started;
	}

	/**
	 * Cancels the current task and dismisses its dialog. Exceptions thrown during that teardown
	 * are logged and swallowed. The field is set to null only when forceDismiss returns normally.
	 */
	public void clear() {
		try {
			if (mDetailTask != null) {
				mDetailTask.forceDismiss();
				mDetailTask = null;
			}
		} catch (Exception e) {
			Log.d2(TAG, "[DetailsViewHelper] e = ", e);
		}
	}

	/**
	 * True only while the current task's dialog is on screen. A task still gathering data in the
	 * background counts as not showing.
	 */
	public boolean isShowing() {
		return (mDetailTask != null ? mDetailTask.isDialogShowing() : false);
	}

	//----------------------------------------------------------------------------------------------
	private ViewGroup getTwoLineText_ListItem(Context context, LayoutInflater Inflater, ViewGroup parent, ImageInfo info) {
		// Inflates one details row against parent without attaching it, so the caller decides
		// where it goes: getDetailsView appends it, GeocoderTask inserts it at an index. Returns
		// null when the inflater or the inner text view is missing.
		ViewGroup twolinetext_listitem = null;
		if (Inflater == null) {
			Log.e(TAG, "[DetailsViewHelper] Inflater is null.");
			return twolinetext_listitem;
		}

		twolinetext_listitem = (ViewGroup) Inflater.inflate(R.layout.specific_gallery_detailsview_listitem_twoline_text, parent, false);

		if (twolinetext_listitem == null) {
			Log.e(TAG, "[DetailsViewHelper]twolinetext_listitem is null");
			return null;
		}
		HtcListItemReversed2LineText twolinetext = ((HtcListItemReversed2LineText) twolinetext_listitem.findViewById(R.id.two_linetext));

		if (twolinetext == null) {
			Log.e(TAG, "[DetailsViewHelper]twolinetext is null. inflate fail.");
			return null;
		}
		// The value (mContent) becomes the primary text and the label (mTitle) the secondary text,
		// the reverse of ImageInfo's constructor argument order.
		twolinetext.setPrimaryText(info.mContent);
		twolinetext.setSecondaryText(info.mTitle);

		return twolinetext_listitem;
	}

	//----------------------------------------------------------------------------------------------
	private static void RetrieveVideoDetailsInfo(Context context, DetailsInfo detailsViewDataInfo, GalleryMedia video) {
		// Appends resolution, duration, bit rate and type rows for a video read through
		// MediaMetadataRetriever. Each numeric field is parsed in its own try, so one absent or
		// non-numeric value drops only that row. Called from the local task's background work,
		// never on the UI thread.
		if (context == null || detailsViewDataInfo == null || video == null) {
			Log.e(TAG, "[setupDefaultVideoDetailRows] Null reference. " + "context = " + context + ", detailsViewDataInfo = " + detailsViewDataInfo
					+ ", video = " + video);
			return;
		}
		// The retriever is released in the finally block whether setDataSource or a lookup
		// succeeds or throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(video.getDataPath());

			int video_wid = 0;
			int video_hgt = 0;

			try {
				// Get the resolution from Metadata
				String foo1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String foo2 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				// extractMetadata gives null for an absent key, and Integer.parseInt(null) throws
				// NumberFormatException. The catch resets both sides to 0, so no resolution row is
				// added.
				video_wid = Integer.parseInt(foo1);
				video_hgt = Integer.parseInt(foo2);
			} catch (NumberFormatException ex) {
				video_wid = 0;
				video_hgt = 0;
				Log.d(TAG, "Get METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT ex = " + ex);
			}
			// DRM videos never get a resolution row here, and both width and height must be
			// positive.
			if (!video.isDrm() && video_wid > 0 && video_hgt > 0) {
				String foo1 = video_wid + "x" + video_hgt; // Format:1280x720
				detailsViewDataInfo.AddInfo(context.getString(R.string.property_resolution), foo1);
			}

			try {
				// Get the duration	from Metadata
				String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // Orig Unit: ms(milli second)
				// Duration metadata is in milliseconds, which formatDuration expects; for example
				// "95000" becomes 1 minute 35 seconds.
				int dur = Integer.parseInt(str);
				str = formatDuration(context, dur);
				detailsViewDataInfo.AddInfo(context.getString(R.string.property_duration), str);
			} catch (NumberFormatException ex) {
				Log.d(TAG, "Get METADATA_KEY_DURATION ex = " + ex);
				ex.printStackTrace();
			}

			// Get the bitrate from Metadata
			try {
				String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				long bitRate = Long.parseLong(value);
				// Below one million bps the value is whole kbps by integer division, e.g. 256500
				// becomes 256. From one million up it is fractional Mbps, e.g. 4500000 becomes
				// 4.5. Locale.US fixes the decimal separator.
				if (bitRate < 1000000L) { // Here, we treat 1k = 1000
					value = String.format(Locale.US, context.getString(R.string.details_kbps), bitRate / 1000L); // Unit: bps(bit per second)
				} else {
					value = String.format(Locale.US, context.getString(R.string.details_mbps), bitRate / 1000000.0); // Unit: bps(bit per second)
				}
				detailsViewDataInfo.AddInfo(context.getString(R.string.property_bit_rate), value);
			} catch (NumberFormatException ex) {
				Log.d(TAG, "Get METADATA_KEY_BITRATE ex = " + ex);
				ex.printStackTrace();
			}

			// The file type falls back to the media's MIME type
			String value = "";
			if (value == null || value == "") {
				value = video.getMimeType();
			}
			detailsViewDataInfo.AddInfo(context.getString(R.string.property_type), value);
		} catch (RuntimeException ex) {
			Log.d(TAG, "RetrieveVideoDetailsInfo ex = " + ex);
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				Log.d(TAG, "RetrieveVideoDetailsInfo : finally ex = " + ex);
				ex.printStackTrace();
			}
		}
	}

	/** Converts a millisecond duration to a display string */
	public static String formatDuration(Context activity, int durationMs) {
		// Splits whole seconds into hours, minutes and seconds, dropping any sub-second remainder.
		// A null context returns an empty string.
		String durationStr;
		if (activity == null) {
			Log.e(TAG, "[formatDuration] Null activity found!!");
			return "";
		}
		if (Constants.DEBUG)
			Log.d("fullscreen", "durationMs " + durationMs);
		// Example: 3725400 ms is 3725 s, giving 1 h, (3725-3600)/60 = 2 min and 3725-3720 = 5 s,
		// so the hour format is used. 95000 ms gives 0 h and uses the minutes:seconds format.
		int duration = durationMs / 1000; //Original unit is millisecond
		int hours = duration / 3600;
		int minutes = (duration - hours * 3600) / 60;
		int seconds = duration - (hours * 3600 + minutes * 60);

		if (hours == 0) {
			durationStr = String.format(Locale.US, activity.getString(R.string.details_ms), minutes, seconds);
		} else {
			durationStr = String.format(Locale.US, activity.getString(R.string.details_hms), hours, minutes, seconds);
		}
		return durationStr;
	}

	//----------------------------------------------------------------------------------------------
	protected class GeocoderTask extends AsyncTask<Void, Void, String> {
		/**
		 * Reverse-geocodes the photo's coordinates in the background and inserts one location row
		 * into mViewContainer at mLocationIndex. showResult registers it in mHeavyTasks, so
		 * dismissing the dialog cancels it.
		 */
		private Context mContext = null;
		private double mLatitude = 0.0;
		private double mLongitude = 0.0;
		private ViewGroup mViewContainer = null;
		private int mLocationIndex = 0;

		/**
		 * Used by the detail-parameters task. Index 0 puts the location row before every other
		 * child of the container, including the title item.
		 */
		GeocoderTask(Context ctx, double latitude, double longitude, ViewGroup viewContainer) {
			mContext = ctx;
			mLatitude = latitude;
			mLongitude = longitude;
			mViewContainer = viewContainer;
			mLocationIndex = 0;
		}

		/**
		 * mLocationIndex is the child position where the address row is inserted once it arrives.
		 */
		GeocoderTask(Context ctx, double latitude, double longitude, ViewGroup viewContainer, int index) {
			mContext = ctx;
			mLatitude = latitude;
			mLongitude = longitude;
			mViewContainer = viewContainer;
			mLocationIndex = index;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Log.i(TAG, "[GeocoderTask][doInBackground][+]");

			String text = null;

			if (mContext == null || mViewContainer == null) {
				Log.e(TAG, "[GeocoderTask][doInBackground] null reference. " + "mContext = " + mContext + "mViewContainer = " + mViewContainer);
				return text;
			}
			// Geocoder.getFromLocation blocks, which is why the lookup runs here off the UI
			// thread.
			Geocoder geocoder = new Geocoder(mContext);
			try {

				// Requests at most one result and appends the highest-index address line of each
				// returned address. An empty list yields an empty string, which onPostExecute
				// treats like a failure.
				List<Address> address = geocoder.getFromLocation(mLatitude, mLongitude, 1);
				StringBuilder sb = new StringBuilder();
				for (Address addr : address) {
					int index = addr.getMaxAddressLineIndex();
					sb.append(addr.getAddressLine(index));
				}
				text = sb.toString();
			} catch (IOException ex) {
				Log.e(TAG, "[GeocoderTask][doInBackground]Geocoder exception: ", ex);
			} catch (RuntimeException ex) {
				Log.e(TAG, "[GeocoderTask][doInBackground]Geocoder exception: ", ex);
			}

			Log.i(TAG, "[GeocoderTask][doInBackground][-]");

			return text;
		}

		@Override
		protected void onPostExecute(String result) {

			Log.i(TAG, "[GeocoderTask][onPostExecute][+]");
			// A null or empty address, or a missing container, means no row is inserted; the rest
			// of the dialog stays as built.
			if (result == null || result.length() == 0 || mViewContainer == null) {
				Log.e(TAG, "[GeocoderTask][onPostExecute][NG] result is null " + result + ", mViewContainer = " + mViewContainer);
			} else {

				//--------------------------------------------------
				LayoutInflater Inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewGroup listItem = getTwoLineText_ListItem(mContext, Inflater, mViewContainer, new ImageInfo(mContext
						.getString(R.string.details_image_location), result));

				if (listItem != null) {
					// The index must not exceed the container's current child count. Example from
					// the local task: with five rows collected before the coordinates, the index
					// is 6; since the title item sits at child 0, the address lands just before
					// the latitude row.
					mViewContainer.addView(listItem, mLocationIndex);
				} else {
					Log.e(TAG, "[GeocoderTask][onPostExecute] listItem is null");
				}
				//--------------------------------------------------
				Log.i(TAG, "[GeocoderTask][onPostExecute][-]");
			}

		}
	};

	//----------------------------------------------------------------------------------------------
	private class ImageInfo {
		/**
		 * One label/value pair: mTitle is the property label and mContent the value shown for it.
		 */
		public String mTitle;
		public String mContent;

		public ImageInfo(String title, String content) {
			mTitle = title;
			mContent = content;
		}
	}

	//----------------------------------------------------------------------------------------------
	// note: image/video info use ImageInfo
	private class DetailsInfo {

		/**
		 * Rows in display order; getDetailsView turns each entry into one list item in this same
		 * order.
		 */
		public ArrayList<ImageInfo> mInfo = new ArrayList<ImageInfo>();
		/**
		 * Text shown in the title item. The local task stores the name without its extension here
		 * and the extension in mImageSubFileName; the rename listener joins them again.
		 */
		public String mImageFileName = "";
		//xx.png >> .png is SubImageFileName, xx is ImageFileName
		public String mImageSubFileName = "";
		/**
		 * 255 marks a coordinate as unset. Both must differ from it for isLatLongLegal to pass,
		 * and that check gates the GeocoderTask.
		 */
		public double mLatitude = 255;
		public double mLongitude = 255;
		/**
		 * Child position in the details container where the geocoded address row is inserted.
		 */
		public int mLocationIndex = 0;

		public ArrayList<ImageInfo> getInfo() {
			return mInfo;
		}

		public void AddInfo(String name, String content) {
			mInfo.add(new ImageInfo(name, content));
		}

		public int getInfoSize() {
			return mInfo.size();
		}

		public void setImageFileName(String fn) {
			mImageFileName = fn;
		}

		public void setImageSubFileName(String fn) {
			mImageSubFileName = fn;
		}

		public void setLatLong(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}

		/**
		 * True only after setLatLong stored values other than 255 for both coordinates; 255 lies
		 * outside valid latitude and longitude ranges.
		 */
		public boolean isLatLongLegal() {
			return mLatitude != 255 && mLongitude != 255;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public void setLocationIndex(int index) {
			mLocationIndex = index;
		}

		public int getLocationIndex() {
			return mLocationIndex;
		}
	}

	//----------------------------------------------------------------------------------------------
	protected class DetailsViewAsyncTask_FromLocal extends DetailsViewAsyncTaskBase {
		/**
		 * Task for an item from the gallery adapter. In the background it reads path, date, size,
		 * resolution, type, protection, coordinates and EXIF. When editable, it offers a rename
		 * that RenameThread carries out. mCurImage is the described item and mPos its adapter
		 * position.
		 */
		private GalleryMedia mCurImage = null;
		MediaListAdapter mAdapter = null;
		boolean mViewSingle = false;
		public MenuManager.IEndDlgCallBack mIDlgEndCallBack = null;
		/**
		 * The bundle key "show_file_path" can turn this off. It only matters when mViewSingle is
		 * true, where it decides between a URI-derived path and no path row.
		 */
		private boolean mShowFilePath = true;
		private int mPos;

		DetailsViewAsyncTask_FromLocal(Activity activity, int pos, GalleryMedia curImage, MediaListAdapter adapter, boolean viewSingle,
				MenuManager.IEndDlgCallBack callback, boolean isEditable, Bundle bundle) {
			super(activity, isEditable);
			mPos = pos;
			mCurImage = curImage;
			mAdapter = adapter;
			mViewSingle = viewSingle;
			mIDlgEndCallBack = callback;
			if (bundle != null) {
				mShowFilePath = bundle.getBoolean("show_file_path", true);

			}
		}

		/**
		 * Media must be local file and not be part of mediaGroup
		 */
		@Override
		protected boolean isEditable() {
			// Rename is offered only when the caller allowed editing, mViewSingle is false, the
			// item is not a media group, not DRM and not cloud, and secondary-storage write
			// permission is held. getDetailsView and showResult both call this, so the layout and
			// the buttons agree.
			boolean isEditable = mIsEditable && !mCurImage.isMediaGroup() && !mCurImage.isDrm() && !mViewSingle
					&& HDKUtil.hasWriteSecondStoragePermission(mActivity) && !mCurImage.isCloud();

			if (Constants.DEBUG)
				Log.d(TAG, "[DetailsViewAsyncTask_FromLocal] isEditable = " + String.valueOf(isEditable));
			return isEditable;
		}

		protected GalleryMedia getMedia() {
			GalleryMedia gm = null;
			// mCurImage is declared as GalleryMedia, so the instanceof test fails only for null,
			// which is then returned.
			if (mCurImage instanceof GalleryMedia) {
				gm = (GalleryMedia) mCurImage;
			} else {
				Log.w2(TAG, "[DetailsViewHelper] Not GalleryMedia. mCurImage = ", mCurImage);
			}
			return gm;
		}

		@Override
		protected void showResult(ScrollView scrollview, DetailsInfo result) {
			Log.i(TAG, "[DetailsViewAsyncTask_FromLocal][showResult][+]");
			if (scrollview == null || result == null) {
				Log.e(TAG, "[onPostExecute] scrollview = " + scrollview + ", result = " + result);
				return;
			}
			Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][showResult] get imageView");
			// The tile image belongs to the title item added by getDetailsView, so it is looked up
			// through the scroll view.
			HtcListItemTileImage tileImage = (HtcListItemTileImage) scrollview.findViewById(R.id.detailsview_image);
			if (tileImage != null) {
				tileImage.getTileImage().setBackgroundResource(R.drawable.common_photo_frame);
			}

			Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][showResult] start DecodeThumbTask");
			// Starts the thumbnail decode. The listener fills the tile image later and falls back
			// to an icon when decoding fails.
			trigger2DDecode(tileImage, mCurImage.isDrm());

			ViewGroup scrollview_container = (ViewGroup) scrollview.findViewById(R.id.details_view_container);

			// Geocoding starts only when getDetailsViewData stored coordinates. The task is
			// tracked so dismissing the dialog cancels it.
			if (result.isLatLongLegal()) {
				Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][showResult] start GeocoderTask");
				GeocoderTask geotask = new GeocoderTask(mActivity, result.getLatitude(), result.getLongitude(), scrollview_container, result
						.getLocationIndex());
				geotask.execute();
				mHeavyTasks.add(geotask);
			}

			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(mActivity).setTitle(R.string.details_panel_title).setView(scrollview);

			if (isEditable()) {
				// This field exists only in the editable title layout, which getDetailsView
				// inflated because isEditable() was true there too.
				final EditText editText = (EditText) scrollview.findViewById(R.id.details_image_title);
				final String imgName = result.mImageFileName;
				final String imgSubName = result.mImageSubFileName;

				dialogBuilder.setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK handling. DRM items or a hidden field just close. An unchanged
						// trimmed name closes. An empty name shows an error toast and closes.
						// Otherwise the original extension is appended and the rename runs in the
						// background.
						if (mCurImage.isDrm()) {
							dialog.dismiss();
						} else {
							if (editText.getVisibility() != View.VISIBLE) {
								dialog.dismiss();
							} else {
								String newName = editText.getText().toString();
								newName = newName.trim();

								if (newName.equals(imgName)) {
									dialog.dismiss();
								} else if (newName.equals("") || newName.equals(" ")) {
									Toast.makeText(mActivity, R.string.rename_null_error, Toast.LENGTH_LONG).show();
									dialog.dismiss();
								} else {
									// Example: base name "IMG_1" edited to "Beach" with extension
									// ".jpg" is renamed to "Beach.jpg".
									newName = newName + imgSubName;
									renameFile(mActivity, mAdapter, mPos, mCurImage, imgName, newName, imgSubName);
									dialog.dismiss();
								}
							}
						}
					}
				}).setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				mDetailsDialog = HtcAlertDialogHelper.create(false, dialogBuilder);

				mDetailsDialog.setOnActionModeChangedListener(new OnActionModeChangedListener() {
					@Override
					public void onActionModeStarted(ActionMode mode) {
						HelperUtil.setActionModeBackground(mActivity, mode);
					}
				});

				SafeShow(mDetailsDialog);
				final HtcAlertDialog detailDlg = mDetailsDialog;
				SafeShow(detailDlg);

				// The buttons exist once the dialog has been shown. OK and its divider start
				// hidden, so only Cancel is visible until the name field gains focus.
				Button positiveBtn = detailDlg.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positiveBtn != null) {
					positiveBtn.setVisibility(View.GONE);
					View divider = detailDlg.getPadding1();
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
				}
				Button negativeBtn = detailDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (negativeBtn != null) {
					negativeBtn.setVisibility(View.VISIBLE);
				}

				// Focusing the name field reveals OK and the divider again; nothing hides them
				// after that.
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							Button positiveBtn = detailDlg.getButton(DialogInterface.BUTTON_POSITIVE);
							Button negativeBtn = detailDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
							if (positiveBtn != null) {
								positiveBtn.setVisibility(View.VISIBLE);
								View divider = detailDlg.getPadding1();
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
							}
							if (negativeBtn != null) {
								negativeBtn.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			} else {

				// Read-only details get a single button that just closes the dialog.
				dialogBuilder.setNegativeButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				mDetailsDialog = HtcAlertDialogHelper.create(false, dialogBuilder);
				SafeShow(mDetailsDialog);
			}
			// Set for both branches once the dialog exists. Dismissal cancels the thumbnail decode
			// and geocoder tasks, then notifies the caller through the end callback.
			mDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					cancelAllHeavyTasks();
					if (mIDlgEndCallBack != null) {
						mIDlgEndCallBack.OnEndDlgCallBack();
					} else {
						if (Constants.DEBUG)
							Log.d(TAG, "mIDlgEndCallBack = " + mIDlgEndCallBack);
					}
				}
			});

			// Adds the fullscreen window flag. SafeShow skips the show when the activity is
			// finishing.
			mDetailsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			SafeShow(mDetailsDialog);

			Log.i(TAG, "[DetailsViewAsyncTask_FromLocal][showResult][-]");
		}

		//----------------------------------------------------------------------------------------------
		private String getUploadedToInfoInBT(GalleryMedia mediaObj) {
			// Joins the names of the services associated with the item into a comma-separated
			// list, e.g. "A, B". Returns empty for null media or no services. The collection
			// manager is created on each call and released before returning.
			if (mediaObj == null)
				return "";
			final AlbumsCollectionManager collectionMgr = new AlbumsCollectionManager(mActivity);
			String strUploaded = "";
			final ArrayList<ServiceObject> oSvcArray = collectionMgr.getAssociatedServices(mediaObj);
			if (oSvcArray != null) {
				for (int nIndex = 0; oSvcArray.size() > nIndex; nIndex++) {
					if (nIndex > 0) {
						strUploaded += ", ";
					}
					strUploaded += oSvcArray.get(nIndex).getName();
				}
			}
			collectionMgr.release();

			return strUploaded;
		}

		@Override
		protected DetailsInfo getDetailsViewData() {
			Log.i(TAG, "[DetailsViewAsyncTask_FromLocal][getDetailsViewData][+]");

			// Runs on the background thread. Adds rows in this order: path, uploaded-to, date,
			// size, resolution, type or video rows, protection status, coordinates, then EXIF
			// fields. Returns null when cancelled at either checkpoint, which makes onPostExecute
			// skip the dialog.
			DetailsInfo detailsViewDataInfo = new DetailsInfo();
			StringBuilder imgLog = new StringBuilder(128);
			String imgName = mCurImage.getDisplayName();
			// A single space marks a missing display name. The name is then taken from the URI's
			// last segment, which getDisplayName already strips of its extension.
			if (imgName != null && imgName.equals(" ")) { // no display name available
				imgName = getDisplayName(mCurImage); // get DisplayName from uri path
			}

			String imgSubName = "";
			imgLog.append(" imgName : " + imgName);
			if (imgName != null) {
				// Splits at the last dot: "IMG_0001.final.jpg" gives name "IMG_0001.final" and
				// extension ".jpg". A name without a dot keeps an empty extension.
				int subFileIndex = imgName.lastIndexOf(".");
				if (subFileIndex != -1) {
					String tmpSubName = imgName.substring(subFileIndex);
					imgSubName = tmpSubName;
					imgName = imgName.substring(0, subFileIndex);
				}
				detailsViewDataInfo.setImageFileName(imgName);
				detailsViewDataInfo.setImageSubFileName(imgSubName);
			} else {
				Log.d(TAG, "imgName is null");
			}

			String fullPathName = null;
			Uri curImageUri = mCurImage.getUri();
			String curImageScheme = (curImageUri == null) ? null : curImageUri.getScheme();
			// Single view with a non-file URI, or with file paths turned off, takes the URI
			// branch. Every other case reads the data path, which is also the only case that opens
			// the native EXIF handle below.
			if (mViewSingle && (!"file".equals(curImageScheme) || !mShowFilePath)) {
				// mViewSingle is always true inside this branch, so this test comes down to
				// mShowFilePath.
				if (!mViewSingle || mShowFilePath) {
					String pathName = getPathName(mCurImage);
					if (pathName != null) {
						detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_file_path), pathName);
					}
					imgLog.append(", pathName : " + pathName);
				}
			} else {
				fullPathName = mCurImage.getDataPath();

				//------------------------------------------------------------------------
				String strPathName = null;
				if (fullPathName != null) {

					int nStart = 0;
					// Keeps the folder part: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A path
					// whose last slash is at index 0, such as "/a.jpg", or that has no slash,
					// gives no path row and no uploaded-to row.
					int nEnd = fullPathName.lastIndexOf('/');
					if (nStart < nEnd) {
						strPathName = fullPathName.substring(nStart, nEnd);
					}
				}
				//------------------------------------------------------------------------

				if (strPathName != null) {
					// Cloud items skip the path row but still get the uploaded-to lookup.
					if (!mCurImage.isCloud()) {
						detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_file_path), strPathName);
					}
					// Show the services the file was uploaded to
					String uploadToInfoInBT = getUploadedToInfoInBT(mCurImage);
					if (uploadToInfoInBT != null && uploadToInfoInBT.length() > 0) {
						detailsViewDataInfo.AddInfo(mActivity.getString(R.string.gallery_uploaded_to), uploadToInfoInBT);
					}
				}
				imgLog.append(", fullPathName : " + fullPathName);
			}

			// Single view omits the date row.
			if (!mViewSingle) {
				String dateString = getDateTimeString(mCurImage);
				if (dateString != null && dateString.length() > 0) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_date), dateString);
				}
				imgLog.append(", modify : " + mCurImage.getDateModified() //
						+ ", add : " + mCurImage.getDateAdded());
			}

			String mediaSizeInfo = getFileSizeInfo(mCurImage);
			boolean hasDNGdata = false;

			if (mediaSizeInfo != null && mediaSizeInfo.length() > 0) {
				// Raw shots pair a JPG with a DNG file. Sizes of 3.2 MB and 20 MB give "JPG (3.2
				// MB) + DNG (20 MB)"; if no DNG size is found, only the JPG part appears.
				// hasDNGdata also shapes the type row later.
				if (mCurImage.isRawShot()) {
					// for JPG + DNG
					String mediaSizeInfoDNG = null;
					GalleryMedia gmedia = mCurImage.getRawDNGMedia(mActivity);
					if (gmedia != null) {
						mediaSizeInfoDNG = getFileSizeInfo(gmedia);
						if (mediaSizeInfoDNG != null && mediaSizeInfoDNG.length() > 0) {
							hasDNGdata = true;
						}
					}
					String JPGDNG_SizeInfo = String.format("JPG (%s)", mediaSizeInfo);
					if (hasDNGdata) {
						JPGDNG_SizeInfo += String.format(" + DNG (%s)", mediaSizeInfoDNG);
					}
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_size), JPGDNG_SizeInfo);
					imgLog.append(", len : " + JPGDNG_SizeInfo);
				} else {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_size), mediaSizeInfo);
					imgLog.append(", len : " + mediaSizeInfo);
				}
			}

			// First cancellation checkpoint, right after the size lookup, which may read the file
			// system or open a stream.
			if (isCancelled()) { //after getSize()
				if (Constants.DEBUG)
					Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][getDetailsViewData] iscancel info : " + imgLog.toString());
				if (Constants.DEBUG)
					Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][getDetailsViewData]Task has cancelled. Get File Size.");
				return null;
			}

			// Resolution for still images only: videos get theirs from RetrieveVideoDetailsInfo
			// and DRM items get none. Cloud items use their media object's dimensions. Local items
			// with an unknown (-1) side are measured through ImageUtils.setDimension first.
			if (!mCurImage.isDrm() && !mCurImage.isVideo()) {
				GalleryMedia curImage = (GalleryMedia) mCurImage;
				int width = curImage.getWidth();
				int height = curImage.getHeight();
				if (curImage.isCloud()) {
					MediaObject mo = curImage.getData();
					width = mo.getWidth();
					height = mo.getHeight();
				} else {
					if (width == -1 || height == -1) {
						ImageUtils.setDimension(mActivity, curImage);
						width = curImage.getWidth();
						height = curImage.getHeight();
					}
				}

				String value = "" + width + "x" + height; // Format:1024x768
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_resolution), value);
			}

			if (mCurImage.isVideo()) {
				DetailsViewHelper.RetrieveVideoDetailsInfo(mActivity, detailsViewDataInfo, mCurImage);
			} else {
				String value;
				// Raw shots list formats instead of the MIME type: "JPG", or "JPG, DNG" when the
				// DNG size was found.
				if (mCurImage.isRawShot()) {
					value = "JPG";
					if (hasDNGdata) {
						value += ", DNG";
					}
				} else {
					value = mCurImage.getMimeType();
				}

				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_type), value);
			}

			if (isCancelled()) { //after getVideoInfo
				Log.d(TAG,
						"[DetailsViewAsyncTask_FromLocal][getDetailsViewData]Task has cancelled. "
								+ "Get Video information Duration , FrameRate, BitRate, File Type.");
				return null;
			}

			// Marks the item protected when it is DRM or carries the WMV DRM MIME type; every
			// other item gets the not-protected status.
			if (mCurImage.isDrm() || "video/x-wmv-drm".equals(mCurImage.getMimeType())) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_status), mActivity.getString(R.string.property_status_protect));
			} else {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_status), mActivity.getString(R.string.property_status_non_protect));
			}

			// Show Exif Info
			HashMap<String, String> exifData = null;
			// ExifUtil data is read only for JPEG MIME types. The ImageLib handle opens only when
			// fullPathName was set in the data-path branch; otherwise it stays 0 and the native
			// tag reads below are skipped.
			if (isPhotoHaveExifInfo(mCurImage.getMimeType())) {
				exifData = ExifUtil.getExifData(mActivity, mCurImage.getUri(), mCurImage.getDataPath());
			}
			ImageLib mLib = ImageLib.sInstance();
			int exifHandle = 0;
			if (fullPathName != null)
				exifHandle = mLib.readExifDataBegin(fullPathName);

			// The address row goes after every row collected so far. With N rows the index is N+1
			// because the title item occupies child 0, so the address lands just before the
			// latitude row.
			detailsViewDataInfo.setLocationIndex(detailsViewDataInfo.getInfoSize() + 1);
			final boolean hasLatLong = mCurImage.hasLatLong();
			if (hasLatLong) {
				double Latitude = mCurImage.getLatitude();
				double longitude = mCurImage.getLongitude();
				// With geocoding features enabled, both coordinates get rows and geocoding is
				// armed. When they are disabled, the address alone can still appear if the
				// customization allows it, with no coordinate rows.
				if (!MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION) {
					detailsViewDataInfo.setLatLong(Latitude, longitude);
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.details_image_latitude), String.valueOf(Latitude));
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.details_image_longitude), String.valueOf(longitude));
				} else if (CustFeatureItem.isShowAddressWithoutGeo()) {
					detailsViewDataInfo.setLatLong(Latitude, longitude);
				}
			}
			if (Constants.DEBUG)
				Log.d2(TAG, "[DetailsViewAsyncTask_FromLocal] hasLatLong = ", hasLatLong, ", AllowLatlng = ",
						MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION, ", AddressOnly = ", CustFeatureItem.isShowAddressWithoutGeo());

			if (exifData != null) { //from ExifInterface
				String value = exifData.get("Make");
				if (value != null) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_manufacturer), value);
				}

				value = exifData.get("Model");
				if (value != null) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_model), value);
				}

				value = exifData.get("Flash");
				if (value != null) {
					// Flash arrives as an integer string. A non-numeric value throws
					// NumberFormatException; doInBackground catches it and returns a null result,
					// so no dialog appears.
					int fash = Integer.parseInt(value);
					value = ExifUtil.flashToString(mActivity, fash);
					if (value != null && value != "") {
						detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_flash), value);
					}
				}

				value = exifData.get("FocalLength");
				if (value != null) {
					// The rational EXIF value is converted to a float by ExifUtil before the unit
					// string is appended.
					value = String.valueOf(ExifUtil.convertRationalToFloat(value)) //
							+ " " + mActivity.getString(R.string.exif_property_focal_length_unit);
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_focal_length), value);
				}

				value = exifData.get("FNumber");
				if (value != null) {
					// The stored f-number gets an "f/" prefix, e.g. "2.0" becomes "f/2.0".
					value = "f/" + value;
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_aperture), value);
				}

				value = exifData.get("ISOSpeedRatings");
				if (value != null) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_iso), value);
				}
			}

			if (exifHandle != 0) {
				// EXIF IFD (1): tag 33434 is ExposureTime, tag 34850 is ExposureProgram
				String value = ExifUtil.reduceFractionOfExposureTime(mLib.getExifTagString(exifHandle, 1, 33434));
				if (value != null && value != "") {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_exposure_time), value + " "
							+ mActivity.getString(R.string.exif_property_exposure_time_unit));
				}
				int nInt = mLib.getExifTagInt(exifHandle, 1, 34850);
				value = ExifUtil.exposureProgramToString(mActivity, nInt);
				if (value != null && value != "") {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_exposure_program), value);
				}
			}

			// White balance is parsed as an int and mapped to a label. A row is added only when
			// the mapped text is non-null and non-empty.
			if (exifData != null) {
				String value = exifData.get("WhiteBalance");
				if (value != null) {
					value = ExifUtil.whiteBalanceToString(mActivity, Integer.parseInt(value));
				}
				if (value != null && value != "") {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_whitebalance), value);
				}
			}

			if (exifHandle != 0) {
				// EXIF IFD (1): tag 41992 is Contrast, 41993 is Saturation, 37380 is ExposureBiasValue
				int nInt = mLib.getExifTagInt(exifHandle, 1, 41992);

				String value = ExifUtil.contrastToString(mActivity, nInt);
				if (value != null && value != "") {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_contrast), value);
				}

				nInt = mLib.getExifTagInt(exifHandle, 1, 41993);

				value = ExifUtil.saturationToString(mActivity, nInt);
				if (value != null && value != "") {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_saturation), value);
				}

				value = mLib.getExifTagString(exifHandle, 1, 37380);
				if (value != null && value != "") {
					// Exposure bias is shown with two decimals plus "EV", e.g. a converted value
					// of 0.333 becomes "0.33 EV".
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.exif_property_exposure_bias_value),
							String.format(Locale.US, "%.2f", ExifUtil.convertRationalToFloat(value)) + " EV");
				}
			}
			// Ends the native EXIF session opened above. It is called even when the handle is 0.
			mLib.readExifDataEnd(exifHandle);

			Log.i(TAG, "[DetailsViewAsyncTask_FromLocal][getDetailsViewData][-]" + imgLog.toString());
			return detailsViewDataInfo;
		}

		private String getDisplayName(GalleryMedia gMedia) {
			// Returns the text between the last '/' and the last '.', e.g. ".../images/IMG_7.jpg"
			// gives "IMG_7". Falls back to " ", the missing-name marker, when the URI lacks that
			// slash-then-dot ending.
			String displayName = " ";

			Uri uri = gMedia.getUri();
			if (uri != null) {
				String uriPath = uri.toString();
				if (uriPath != null && !uriPath.isEmpty()) {
					int start = uriPath.lastIndexOf('/');
					int end = uriPath.lastIndexOf('.');
					if (-1 != start && -1 != end && end > start) {
						displayName = uriPath.substring(start + 1, end);
					}
				}
			}
			if (Constants.DEBUG)
				Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][getDisplayName] " + displayName);
			return displayName;
		}

		private String getPathName(GalleryMedia gMedia) {
			// Same folder extraction as the data-path branch, applied to the URI path:
			// "/storage/x/a.jpg" gives "/storage/x". Returns null for a null URI or a path with no
			// usable slash.
			String strPathName = null;

			Uri uri = gMedia.getUri();
			if (uri != null) {
				String fullPathName = uri.getPath();
				//------------------------------------------------------------------------
				if (fullPathName != null) {
					int nStart = 0;
					int nEnd = fullPathName.lastIndexOf('/');
					if (nStart < nEnd) {
						strPathName = fullPathName.substring(nStart, nEnd);
					}
				}
			}
			if (Constants.DEBUG)
				Log.d(TAG, "[DetailsViewAsyncTask_FromLocal][getPathName] " + strPathName);
			return strPathName;
		}

		//----------------------------------------------------------------------------------------------
		public String getFileSizeInfo(GalleryMedia gMedia) {
			// Tries three sources in order: the media's stored size; then File.length() for file
			// URIs when that size is -1; then the byte count the full-size image stream reports as
			// available. A result of 0 or less from the first two formats nothing and falls
			// through. Returns empty when every source fails.
			String lengthString = "";
			Log.d2(TAG, "[DetailsViewAsyncTask_FromLocal][getFileSizeInfo] get file size, isRawShot = ", gMedia.isRawShot());

			long value = gMedia.getSize();
			if (value == -1) {
				Uri uri = gMedia.getUri();
				if (uri != null && "file".equals(uri.getScheme())) {
					String path = uri.getPath();
					try {
						File file = new File(path);
						if (FilePerformanceUtil.exists(file, TAG)) {
							value = file.length();
						}
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				Log.d2(TAG, "[getFileSizeInfo] get file size from File.length() = ", value, ", uri = ", uri);
			}
			if (value > 0) {
				lengthString = Formatter.formatFileSize(mActivity, value);
			}

			if (lengthString.equals("")) {
				InputStream imageData = gMedia.fullSizeImageData();
				if (imageData != null) {
					try {
						long recordLength = imageData.available();
						lengthString = Formatter.formatFileSize(mActivity, recordLength);
						imageData.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.d2(TAG, "[getFileSizeInfo] get file size from InputStream.available() = ", lengthString);
			}

			return lengthString;
		}

		//----------------------------------------------------------------------------------------------
		public String getDateTimeString(GalleryMedia gMedia) {

			// Formats the media's display calendar with date, hour and minute. Returns null for
			// null media or a missing calendar, which the caller treats as no date row.
			String DateTimeString = null;

			if (gMedia == null) {
				Log.d2(TAG, "[getDateTimeString][NG] gMedia is Null.");
				return DateTimeString;
			} else {
				Calendar d = gMedia.getDisplayCalendar();
				if (d != null) {
					DateTimeString = DateTimeManager.getDateHourMinString(mActivity, d);
				} else {
					Log.d2(TAG, "[getDateTimeString][NG] calendar is null. isCloud = ", gMedia.isCloud());
				}
			}
			return DateTimeString;
		}

		//----------------------------------------------------------------------------------------------
		private void renameFile(Context context, MediaListAdapter adapter, int pos, GalleryMedia curImage, String oldName, String newName, String subFileName) {
			// Called on the UI thread from the OK listener. Shows a progress dialog and hands the
			// work to RenameThread, which dismisses it. Returns silently when context or resources
			// are missing.
			Log.d(TAG, "[DetailsViewHelper][renameFile][+]");

			if (context == null) {
				return;
			}

			Resources resources = context.getResources();
			if (resources == null) {
				return;
			}

			if (adapter == null) {
				Log.e(TAG, "null adapter");
				return;
			} else {
				if (curImage == null) {
					Log.e(TAG, "[renameFile] null image found!!");
					return;
				}
				HtcProgressDialog dialog = HtcProgressDialog.show(context, null, resources.getString(R.string.gallery_wait_msg), true, false);
				RenameThread renameThread = new RenameThread(context, adapter, pos, curImage, oldName, newName, subFileName);
				renameThread.setProgressDialogRef(dialog);
				renameThread.start();
			}
			Log.d(TAG, "[DetailsViewHelper][renameFile][-]");
		}

		public boolean isPhotoHaveExifInfo(String strMimetype) {
			// Only image/jpeg, in any letter case, counts as carrying EXIF for the ExifUtil read.
			boolean isHaveExifInfo = false;
			if (strMimetype != null && "image/jpeg".equalsIgnoreCase(strMimetype)) {
				isHaveExifInfo = true;
			}

			return isHaveExifInfo;
		}

		//----------------------------------------------------------------------------------------------
		class RenameThread extends Thread {

			/**
			 * Renames the file on disk, updates the media store row and reloads the adapter, then
			 * reports on the UI thread. mContext must be an Activity because the result is posted
			 * through runOnUiThread.
			 */
			private Context mContext = null;
			private MediaListAdapter mAdapter = null;
			private GalleryMedia mIImage = null;
			private String mNameOld = "";
			private String mNameNew = "";
			private String mNameSub = "";
			private HtcProgressDialog mProgressDialog = null;

			public RenameThread(Context context, MediaListAdapter adapter, int pos, GalleryMedia curImage, String oldName, String newName, String subFileName) {

				mContext = context;
				mAdapter = adapter;
				mIImage = curImage;
				mNameOld = oldName;
				mNameNew = newName;
				mNameSub = subFileName;

				// Minimum priority, so the rename does not compete with UI work.
				setPriority(Thread.MIN_PRIORITY);
				setName("RenameThread");
			}

			public void setProgressDialogRef(HtcProgressDialog dialog) {
				mProgressDialog = dialog;
			}

			@Override
			public void run() {
				Log.i(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run]: begin");

				// oldPath is the full file path. Without it, only the progress dialog is dismissed
				// and nothing is renamed.
				String oldPath = mIImage.getDataPath();
				String newPath = "";
				int showMsg;
				int index = 0;

				if (oldPath == null) {
					Log.w(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run] 1");
					if (null != mProgressDialog && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					return;
				} else {
					mIImage.getDateModified();
					mIImage.getSize();

					newPath = oldPath;
					// The image name is searched after the last slash, since a folder may have the same name as the image
					// eg. path is /mnt/sdcard/DCIM/100MEDIA/html/100MEDIA/100MEDIA.jpg

					int lastSlashIdx = oldPath.lastIndexOf('/');
					// Example: for "/a/IMG/IMG.jpg" with old name "IMG", the search runs in
					// "/IMG.jpg" and finds it at 1. index becomes 6 + 1 = 7, so the prefix
					// "/a/IMG/" is kept.
					if (lastSlashIdx != -1) {
						String lastSegment = oldPath.substring(lastSlashIdx);
						int nameIdx = lastSegment.indexOf(mNameOld);
						index = (nameIdx == -1) ? -1 : lastSlashIdx + nameIdx;
					} else {
						index = oldPath.indexOf(mNameOld);
					}
					// When the old name is not found, the progress dialog is dismissed and no
					// toast appears.
					if (index == -1) {
						mProgressDialog.dismiss();
						Log.w(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run] 2");
						return;
					} else {
						newPath = newPath.substring(0, index);
						String newData = newPath + mNameNew;

						File oldFile = new File(oldPath);
						File newFile = new File(newData);
						// An existing target is never overwritten. Both that case and a failed
						// renameTo report the duplicate message.
						boolean isExist = newFile.exists();
						boolean isRenameSuccess = !isExist && oldFile.renameTo(newFile);
						if (isRenameSuccess) {
							showMsg = R.string.rename_file_success;
						} else {
							showMsg = R.string.rename_file_duplicate;
						}

						if (isRenameSuccess) {
							Uri uri = mIImage.getUri();
							// The title drops the extension: "Beach.jpg" with ".jpg" gives
							// "Beach". If the extension is not found, the whole new name is the
							// title.
							int idx = mNameNew.indexOf(mNameSub);
							String newTitle, newDisplayName;
							if (idx != -1) {
								newTitle = mNameNew.substring(0, idx);
							} else {
								newTitle = mNameNew;
							}

							newDisplayName = mNameNew;

							Log.d(TAG, "[HTCAlbum][DetailsViewHelper][rename] oldPath " + oldPath + ", newPath " + newData + ", newDisplayName "
									+ newDisplayName + ", newTitle " + newTitle);
							// Updates path, display name and title of the media store row. An
							// update failure is only logged, and the file stays renamed on disk.
							ContentValues cv = new ContentValues();
							cv.put("_data", newData);
							cv.put("_display_name", newDisplayName);
							cv.put("title", newTitle);
							int rid = 0;
							try {
								rid = mContext.getContentResolver().update(uri, cv, null, null);
							} catch (Exception e) {
								Log.e(TAG, "[HTCAlbum][DetailsViewHelper][renameFile]: " + e);
							}
							if (Constants.DEBUG)
								Log.d(TAG, "update data base after rename, got rowId " + rid);

							Log.d(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run]: paint update begin");
							if (mAdapter != null) {
								// reloadData runs on this worker thread; the UI-thread step below
								// commits the change and notifies the adapter.
								mAdapter.reloadData();
							}

							Log.d(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run]: end");
						}

						if (mContext != null) {
							// The UI step dismisses the progress dialog, toasts the result,
							// refreshes the adapter and then clears this thread's references
							// through onPostExecute.
							final int msgId = showMsg;
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									Toast toast = Toast.makeText(mContext, msgId, Toast.LENGTH_LONG);
									toast.show();
									mAdapter.checkCommitChange();
									mAdapter.notifyDataSetChanged();
									onPostExecute();
								}
							});
						} else {
							Log.w2(TAG, "mContext = ", mContext);
						}

						Log.i(TAG, "[HTCAlbum][DetailsViewHelper][RenameThread][run]: end");
					}
				}
			}

			/**
			 * Drops the context, adapter and media references after the UI update.
			 */
			public void onPostExecute() {
				Log.i(TAG, "[HTCAlbum][onPostExecute][+]");
				mContext = null;
				mAdapter = null;
				mIImage = null;
				Log.i(TAG, "[HTCAlbum][onPostExecute][-]");
			}
		}

	}

	//----------------------------------------------------------------------------------------------
	protected class DetailsViewAsyncTask_FromDetailDlg extends DetailsViewAsyncTaskBase {
		/**
		 * Task fed by precomputed DetailDlgParams instead of a media object. Rows are copied from
		 * the parameters, and the thumbnail comes from a WrapDLNAGalleryMedia. Its entry method
		 * always passes false for editable.
		 */
		DetailDlgParams mDetailParams = null;
		boolean mViewSingle = false;
		public MenuManager.IEndDlgCallBack mIDlgEndCallBack = null;
		protected boolean mIsEditable = true;
		protected WrapDLNAGalleryMedia mThumbnailMedia = null;

		DetailsViewAsyncTask_FromDetailDlg(Activity activity, MenuManager.IEndDlgCallBack callback, DetailDlgParams detailParams, boolean viewSingle, boolean isEditable) {
			super(activity, isEditable);
			mIDlgEndCallBack = callback;
			mDetailParams = detailParams;
			mViewSingle = viewSingle;
			// Wraps the thumbnail reference from the parameters so the shared decode code can
			// treat it as a GalleryMedia.
			mThumbnailMedia = new WrapDLNAGalleryMedia("unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a" != mDetailParams.getThumbnail() ? mDetailParams
					.getThumbnail() : null);
		}

		@Override
		protected GalleryMedia getMedia() {
			return mThumbnailMedia;
		}

		@Override
		protected DetailsInfo getDetailsViewData() {
			Log.i(TAG, "[DetailsViewAsyncTask_FromDetailDlg][getDetailsViewData][+]");

			// Copies non-empty parameter strings into rows in this order: path, date, size and
			// resolution; for video, duration, frame rate and bit rate; then a fixed not-protected
			// status and the type. The display name becomes the title.
			DetailsInfo detailsViewDataInfo = new DetailsInfo();
			// File Name
			detailsViewDataInfo.setImageFileName(mDetailParams.getDisplayName());

			// File Path
			if (mDetailParams.getPathName().length() != 0) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_file_path), mDetailParams.getPathName());
			}

			// Date Taken
			if (mDetailParams.getDateString().length() != 0) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_date), mDetailParams.getDateString());
			}

			// Size
			String sSize = mDetailParams.getSize(mActivity);
			if (sSize.length() != 0) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_size), sSize);
			}

			// Resolution - Image
			if (!mDetailParams.isVideo() && mDetailParams.getResolution().length() != 0) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_resolution), mDetailParams.getResolution());
			}

			// Resolution - Video
			if (mDetailParams.isVideo()) {
				if (mDetailParams.getResolution().length() != 0) // Resolution
				{
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_resolution), mDetailParams.getResolution());
				}
				if (mDetailParams.getDuration().length() != 0) // Duration
				{
					// Duration arrives in seconds and is scaled to milliseconds for
					// MenuManager.formatDuration, e.g. "95" becomes 95000. A non-numeric string
					// throws, and doInBackground then returns null.
					int durationMs = (Integer.parseInt(mDetailParams.getDuration())) * 1000;
					String durationStr = MenuManager.formatDuration(mActivity, durationMs);
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_duration), durationStr);
				}
				if (mDetailParams.getFramerate().length() != 0) // Framerate
				{
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_frame_rate), mDetailParams.getFramerate());
				}
				if (mDetailParams.getBitrate().length() != 0) // Bit rate
				{
					long bitRate = Long.parseLong(mDetailParams.getBitrate());
					String bitStr;
					// Same kbps/Mbps split as the video metadata path, but the format uses the
					// default locale, so the decimal separator follows the device setting.
					if (bitRate < 1000000L) {
						bitStr = String.format(mActivity.getString(R.string.details_kbps), bitRate / 1000L); // Unit: bps(bit per second)
					} else {
						bitStr = String.format(mActivity.getString(R.string.details_mbps), bitRate / 1000000.0); // Unit: bps(bit per second)
					}
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_bit_rate), bitStr);
				}
			}

			// state of protection
			detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_status), mActivity.getString(R.string.property_status_non_protect));

			// type
			if (mDetailParams.getMimeType().length() != 0) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.property_type), mDetailParams.getMimeType());
			}
			Log.i(TAG, "[DetailsViewAsyncTask_FromDetailDlg][getDetailsViewData][-]");

			return detailsViewDataInfo;
		}

		@Override
		protected void showResult(ScrollView scrollview, DetailsInfo result) {
			Log.i(TAG, "[DetailsViewAsyncTask_FromDetailDlg][showResult][+]");
			if (scrollview == null || result == null) {
				Log.e(TAG, "[onPostExecute] scrollview = " + scrollview + ", result = " + result);
				return;
			}
			HtcListItemTileImage tileImage = (HtcListItemTileImage) scrollview.findViewById(R.id.detailsview_image);
			if (tileImage != null) {
				tileImage.getTileImage().setBackgroundResource(R.drawable.common_photo_frame);
			}

			Log.d(TAG, "[showResult] start DecodeThumbTask");
			trigger2DDecode(tileImage, mThumbnailMedia.isDrm());

			ViewGroup scrollview_container = (ViewGroup) scrollview.findViewById(R.id.details_view_container);

			// getDetailsViewData here never calls setLatLong, so this geocoding branch does not
			// run for this task.
			if (result.isLatLongLegal()) {
				Log.d(TAG, "[showResult] start GeocoderTask");
				GeocoderTask geotask = new GeocoderTask(mActivity, result.getLatitude(), result.getLongitude(), scrollview_container);
				geotask.execute();
				mHeavyTasks.add(geotask);
			}

			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(mActivity).setTitle(R.string.details_panel_title).setView(scrollview)
					.setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			if (dialogBuilder != null) {
				// Cancellation is checked again right before the dialog is created; a cancelled
				// task returns without creating a dialog.
				if (isCancelled()) {
					Log.d(TAG, "[showResult] Task has cancelled.");
					return;
				}
				mDetailsDialog = HtcAlertDialogHelper.create(false, dialogBuilder);
				if (mDetailsDialog != null) {
					mDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							cancelAllHeavyTasks();
							if (mIDlgEndCallBack != null) {
								mIDlgEndCallBack.OnEndDlgCallBack();
							} else {
								if (Constants.DEBUG)
									Log.d(TAG, "mIDlgEndCallBack = " + mIDlgEndCallBack);
							}
						}
					});
					mDetailsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					SafeShow(mDetailsDialog);
				} else {
					Log.e(TAG, "[showResult]mDetailsDialog = " + mDetailsDialog);
				}
			} else {
				Log.e(TAG, "[showResult]dialogBuilder = " + dialogBuilder);
			}
			Log.i(TAG, "[DetailsViewAsyncTask_FromDetailDlg][showResult][-]");
		}

		class WrapDLNAGalleryMedia extends GalleryMedia {
			/**
			 * Minimal GalleryMedia that supplies only a decoder type and a display URI built from
			 * the thumbnail path.
			 */
			String mThumbnailPath = null;

			WrapDLNAGalleryMedia(String thumbnailPath) {
				mThumbnailPath = thumbnailPath;
				if (mThumbnailPath == null) {
					Log.w2(TAG, "[DetailsViewHelper] mThumbnailPath = null");
				}
			}

			@Override
			public int getDecoderType() {
				return 3;
			}

			@Override
			public String getDisplayImageUri() {
				String displayImageUri = null;
				try {
					Uri uri = Uri.parse(mThumbnailPath);
					if (uri.getScheme() == null) { //In the case "/mnt/sdcard/..." => "content://dlna"
						String escapeChar = "dlna";
						uri = Uri.parse("content://" + escapeChar);
						uri = Uri.withAppendedPath(uri, mThumbnailPath);
					}
					// A value that already has a scheme passes through unchanged.
					// "/mnt/sdcard/t.jpg" has none, so it becomes a content URI with authority
					// "dlna" and the path appended. Any parse exception leaves the result null.
					displayImageUri = uri.toString();
				} catch (Exception e) {
					Log.d2(TAG, "getDisplayImageUri e = ", e.getMessage());
				}

				return displayImageUri;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	protected class DetailsViewAsyncTask_FromDRMProtectInfo extends DetailsViewAsyncTaskBase {
		/**
		 * Lists DRM rights for a DRM item: whether it can be forwarded, usage count, and begin and
		 * end dates. mCurImage must be an ImageManager.DrmMedia, because getDetailsViewData casts
		 * it without checking.
		 */
		private GalleryMedia mCurImage = null;

		DetailsViewAsyncTask_FromDRMProtectInfo(Activity activity, GalleryMedia curImage, boolean isEditable) {
			super(activity, isEditable);
			mCurImage = curImage;
		}

		protected GalleryMedia getMedia() {
			GalleryMedia gm = null;
			if (mCurImage instanceof GalleryMedia) {
				gm = (GalleryMedia) mCurImage;
			} else {
				Log.w2(TAG, "[DetailsViewHelper] Not GalleryMedia. mCurImage = ", mCurImage);
			}

			return gm;
		}

		@Override
		protected DetailsInfo getDetailsViewData() {
			Log.i(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][getDetailsViewData][+]");
			DetailsInfo detailsViewDataInfo = new DetailsInfo();
			detailsViewDataInfo.setImageFileName(mActivity.getString(R.string.drm_protection_title_text));
			// One drmType value selects the can-forward row. A second value selects the
			// no-constraint rows. Every other type asks DrmManager for the constraint case.
			int drmType = ((ImageManager.DrmMedia) mCurImage).getDrmType();
			//Can Forward.
			if (drmType == 3) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_protect_status), mActivity.getString(R.string.drm_protection_can_forward));
			} else {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_protect_status), mActivity.getString(R.string.drm_protection_can_not_forward));
			}

			//Constraint.
			if (drmType == 1) {
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_display_use), mActivity.getString(R.string.drm_protection_constraint_none));
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_begin_date), mActivity.getString(R.string.drm_protection_constraint_none));
				detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_end_date), mActivity.getString(R.string.drm_protection_constraint_none));
			} else {
				// DrmManager fills up to two strings in dateStr and returns a case code. Case 0
				// uses the first string as the usage row, and case 2 uses both as begin and end
				// dates. Every other case shows "0" uses and no date constraints.
				String[] dateStr = new String[2];
				int type = DrmManager.getConstranitStringType(mActivity, (ImageManager.DrmMedia) mCurImage,
						dateStr);
				if (type == 0) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_display_use), dateStr[0]);
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_begin_date), mActivity.getString(R.string.drm_protection_constraint_none));
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_end_date), mActivity.getString(R.string.drm_protection_constraint_none));
				} else if (type == -1) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_display_use), "0");
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_begin_date), mActivity.getString(R.string.drm_protection_constraint_none));
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_end_date), mActivity.getString(R.string.drm_protection_constraint_none));
				} else if (type == 2) {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_display_use), "0");
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_begin_date), dateStr[0]);
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_end_date), dateStr[1]);
				} else {
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_display_use), "0");
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_begin_date), mActivity.getString(R.string.drm_protection_constraint_none));
					detailsViewDataInfo.AddInfo(mActivity.getString(R.string.drm_end_date), mActivity.getString(R.string.drm_protection_constraint_none));
				}
			}

			Log.i(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][getDetailsViewData][-]");
			return detailsViewDataInfo;
		}

		@Override
		protected void showResult(ScrollView scrollview, DetailsInfo result) {
			Log.i(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][showResult][+]");
			if (scrollview == null || result == null) {
				Log.e(TAG, "[showResult] scrollview = " + scrollview + ", result = " + result);
				return;
			}
			HtcListItemTileImage tileImage = (HtcListItemTileImage) scrollview.findViewById(R.id.detailsview_image);
			if (tileImage != null) {
				tileImage.getTileImage().setBackgroundResource(R.drawable.common_photo_frame);

				Log.d(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][showResult] decode default icon_indicator_drm_l.");
				// The DRM indicator is set as the tile image immediately; trigger2DDecode may
				// replace it when a bitmap arrives.
				Bitmap detailThumb = BitmapFactory
						.decodeResource(mActivity.getResources(), R.drawable.icon_indicator_drm_l);
				if (detailThumb != null && !detailThumb.isRecycled()) {
					tileImage.setTileImageBitmap(detailThumb);
				}
			}

			trigger2DDecode(tileImage, mCurImage.isDrm());

			// Neutral OK button only. The dismiss listener below just stops side tasks and calls
			// no caller callback.
			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(mActivity).setTitle(R.string.drm_protections_info).setView(scrollview)
					.setNeutralButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

			if (dialogBuilder != null) {
				if (isCancelled()) {
					Log.d(TAG, "[showResult] Task has cancelled.");
					return;
				}
				mDetailsDialog = HtcAlertDialogHelper.create(false, dialogBuilder);
				if (mDetailsDialog != null) {
					mDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							cancelAllHeavyTasks();
						}
					});

					mDetailsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					SafeShow(mDetailsDialog);
				} else {
					Log.e(TAG, "[showResult]mDetailsDialog = " + mDetailsDialog);
				}
			} else {
				Log.e(TAG, "[showResult]dialogBuilder = " + dialogBuilder);
			}
			Log.i(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][showResult][-]");
		}

	}

//----------------------------------------------------------------------------------------------
	protected abstract class DetailsViewAsyncTaskBase extends AsyncTask<Void, Void, DetailsInfo> {

		/**
		 * Shared lifecycle. doInBackground calls getDetailsViewData. onPostExecute builds the view
		 * with getDetailsView and calls showResult only if the task is still not cancelled.
		 * showResult sets mDetailsDialog; forceDismiss, onCancelled and isDialogShowing read it.
		 */
		protected HtcAlertDialog mDetailsDialog = null;
		protected Activity mActivity = null;
		/**
		 * Side tasks to cancel on dismissal or cancellation. cancelAllHeavyTasks sets it to null,
		 * so side tasks must be added before that first call.
		 */
		protected ArrayList<AsyncTask> mHeavyTasks = new ArrayList<AsyncTask>();
		protected boolean mIsEditable = false;
		/**
		 * Decoder for the single thumbnail. trigger2DDecode creates it and cancelAllHeavyTasks
		 * releases it.
		 */
		private MediaCacheManager<GalleryMedia> mMediaCacheManager = null;

		DetailsViewAsyncTaskBase(Activity activity, boolean isEditable) {

			mActivity = activity;
			mIsEditable = isEditable;
		}

		/**
		 * Corrupted media skip decoding and report a null drawable at once, which shows the
		 * fallback icon. Otherwise a one-item MediaCacheManager with ThumbnailCacheDataProvider
		 * decodes item 0 for the listener. Any exception, including a null from getMedia, is
		 * logged and leaves the tile unchanged.
		 */
		protected void trigger2DDecode(HtcListItemTileImage thumbnail, boolean isDrm) {
			try {
				ThumbnailBitmapRetrieverListener bitmapRetrieverCallback = new ThumbnailBitmapRetrieverListener(thumbnail, isDrm);

				GalleryMedia galleryMedia = getMedia();
				if (galleryMedia.isCorrupted()) {
					bitmapRetrieverCallback.onBitmapUpdate(0, null, 0, 0, 1);
					Log.d2(TAG, "[DetailsViewHelper][trigger2DDecode] file is corrupted!");
				} else {
					mMediaCacheManager = new MediaCacheManager<GalleryMedia>(mActivity, bitmapRetrieverCallback, new ThumbnailCacheDataProvider());
					// This cache set ID must match what ThumbnailCacheDataProvider.getCacheSetID
					// returns.
					mMediaCacheManager.addCacheSet(133);
					mMediaCacheManager.setLQPoolSize(1);
					mMediaCacheManager.getBitmap(0);
					mMediaCacheManager.startPrecacheAt(0, false);
					Log.d2(TAG, "[DetailsViewHelper][trigger2DDecode]. " + //
							"getDataPath() = " + galleryMedia.getDataPath(), //
							", getDisplayImageUri() = ", galleryMedia.getDisplayImageUri());
				}
			} catch (Exception e) {
				Log.w2(TAG, "[DetailsViewHelper] e = ", e);
			}
		}

		/**
		 * cancel(true) interrupts a background read that is still running. The dialog is dismissed
		 * here directly because AsyncTask does not call onCancelled for a task that has already
		 * finished.
		 */
		public void forceDismiss() {
			cancel(true);
			if (mDetailsDialog != null && mDetailsDialog.isShowing()) {
				mDetailsDialog.dismiss();
			}
		}

		//----------------------------------------------------------------------------------------------
		@Override
		protected DetailsInfo doInBackground(Void... arg0) {
			// Any exception from getDetailsViewData becomes a null result, which onPostExecute
			// handles like a cancellation.
			DetailsInfo result = null;
			try {
				result = getDetailsViewData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(DetailsInfo result) {
			Log.i(TAG, "[DetailsViewAsyncTaskBase][onPostExecute][+]");
			// A null result, from a cancel checkpoint or an exception, marks the task cancelled,
			// so no dialog is built and isDialogShowing stays false.
			if (result == null) {
				cancel(true);
				Log.d2(TAG, "[onPostExecute] result is null");
				return;
			}
			if (isCancelled()) {
				Log.d(TAG, "[DetailsViewAsyncTaskBase][onPostExecute]Task has cancelled.");
			} else {
				ScrollView scrollview = getDetailsView(result);
				if (scrollview != null) {
					// Checked both before and after building the view, so a task cancelled in
					// between never reaches showResult.
					if (isCancelled()) {
						Log.d(TAG, "[DetailsViewAsyncTaskBase][onPostExecute]Task has cancelled.");
					} else {
						//---------------------------------------------------------
						showResult(scrollview, result);
						//---------------------------------------------------------
					}
				} else {
					Log.e(TAG, "[DetailsViewAsyncTaskBase][onPostExecute]scrollview is null.");
				}
			}
			Log.i(TAG, "[DetailsViewAsyncTaskBase][onPostExecute][-]");
		}

		protected abstract DetailsInfo getDetailsViewData();

		protected abstract GalleryMedia getMedia();

		//----------------------------------------------------------------------------------------------
		@Override
		protected void onCancelled() {
			Log.i(TAG, "[DetailsViewAsyncTaskBase][onCancelled][+]");
			// AsyncTask calls this on the UI thread instead of onPostExecute when the task is
			// cancelled before finishing. It dismisses any dialog already created and stops the
			// side tasks.
			super.onCancelled();
			if (mDetailsDialog != null) {
				mDetailsDialog.dismiss();
			} else {
				Log.d(TAG, "[DetailsViewAsyncTaskBase] mDetailsDialog is null.");
			}
			cancelAllHeavyTasks();
			Log.i(TAG, "[DetailsViewAsyncTaskBase][onCancelled][-]");
		}

		public boolean isDialogShowing() {
			return mDetailsDialog != null ? mDetailsDialog.isShowing() : false;
		}

		//----------------------------------------------------------------------------------------------
		protected ScrollView getDetailsView(DetailsInfo result) {
			// Inflates the scroll view and adds a title item: the EditText layout when
			// isEditable() is true, otherwise centred read-only text. It then adds one two-line
			// item per row, in order. Returns null when a required view is missing, which skips
			// showResult.
			Log.i(TAG, "[DetailsViewAsyncTaskBase][getDetailsView][+]");
			if (result == null) {
				Log.e(TAG, "[getDetailsView] result = null");
				return null;
			}

			LayoutInflater Inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (Inflater == null) {
				Log.e(TAG, "[getDetailsView]inflater is null");
				return null;
			}
			ScrollView scrollview = (ScrollView) Inflater.inflate(R.layout.main_gallery_detailsviews_scrollview, null);
			if (scrollview == null) {
				Log.e(TAG, "[getDetailsView]scrollview is null");
				return null;
			}
			ViewGroup DetailsViewContainer = (ViewGroup) scrollview.findViewById(R.id.details_view_container);

			if (DetailsViewContainer == null) {
				Log.e(TAG, "[getDetailsView]DetailsViewContainer is null");
				return null;
			}

			//--------------------------------------------------
			Log.d(TAG, "[DetailsViewAsyncTask_FromDRMProtectInfo][showResult] get imageView");
			if (isEditable()) {
				Log.d(TAG, "[DetailsViewAsyncTaskBase][getDetailsView] listitem_image_title");
				ViewGroup ImageTitleListItem = (ViewGroup) Inflater.inflate(R.layout.specific_gallery_detailsview_listitem_image_title,
						DetailsViewContainer, false);
				if (ImageTitleListItem == null) {
					Log.e(TAG, "[getDetailsView]ImageViewListItem is null");
					return null;
				}
				TextView textview = (TextView) ImageTitleListItem.findViewById(R.id.details_image_title);
				if (textview == null) {
					Log.e(TAG, "[getDetailsView] mTextView = " + textview);
					return null;
				}

				// Uses the activity's theme colour for the text selection highlight when the
				// activity provides one.
				if (mActivity instanceof IDynamicThemeSupport) {
					textview.setHighlightColor(((IDynamicThemeSupport) mActivity).getColorForTextSelection());
				} else {
					Log.w(TAG, "[HTCAlbum][DetailsViewHelper][getDetailsView]No IDynamicThemeSupport");
				}
				HtcListItemTileImage tileImage = (HtcListItemTileImage) ImageTitleListItem.findViewById(R.id.detailsview_image);
				if (tileImage != null) {
					tileImage.enableRoundSize(false);
				}
				textview.setText(result.mImageFileName);
				DetailsViewContainer.addView(ImageTitleListItem);
			} else {
				Log.d(TAG, "[DetailsViewAsyncTaskBase][getDetailsView] listitem_image_title_non_editable");
				ViewGroup ImageTitleListItem = (ViewGroup) Inflater.inflate(R.layout.specific_gallery_detailsview_listitem_image_title_non_editable,
						DetailsViewContainer, false);
				if (ImageTitleListItem == null) {
					Log.e(TAG, "[getDetailsView]ImageViewListItem is null");
					return null;
				}

				HtcListItem1LineCenteredText textview = (HtcListItem1LineCenteredText) ImageTitleListItem.findViewById(R.id.details_image_title);

				if (textview == null) {
					Log.e(TAG, "[getDetailsView] mTextView = " + textview);
					return null;
				}
				HtcListItemTileImage tileImage = (HtcListItemTileImage) ImageTitleListItem.findViewById(R.id.detailsview_image);

				if (tileImage != null) {
					tileImage.enableRoundSize(false);
				}

				textview.setText(result.mImageFileName);
				DetailsViewContainer.addView(ImageTitleListItem);
			}
			//--------------------------------------------------

			if (Constants.DEBUG)
				Log.d(TAG, "[getDetailsView]" + "result.getInfo() = " + String.valueOf(result.getInfo().size()));

			ArrayList<ImageInfo> info = result.getInfo();
			boolean hasError = false;
			int infoSize = info.size();
			// hasError is never set in this loop, so every row is visited. A row that fails to
			// inflate is skipped and the rest still appear.
			for (int i = 0; hasError == false && i < infoSize; i++) {

				//-------
				ViewGroup twolinetext_listitem = getTwoLineText_ListItem(mActivity, Inflater, DetailsViewContainer, info.get(i));
				if (twolinetext_listitem != null) {
					DetailsViewContainer.addView(twolinetext_listitem);
				} else {
					Log.e(TAG, "[getDetailsView]twolinetext_listitem  is null.");
				}
				//-------

			}
			Log.i(TAG, "[DetailsViewAsyncTaskBase][getDetailsView][-]");
			return scrollview;
		}

		/**
		 * Base answer is the flag passed to the constructor; the local task adds further
		 * conditions.
		 */
		protected boolean isEditable() {
			return mIsEditable;
		}

		protected abstract void showResult(ScrollView scrollview, DetailsInfo result);

		//----------------------------------------------------------------------------------------------
		protected void cancelAllHeavyTasks() {
			// Releases the thumbnail decoder and cancels every tracked side task. The list is
			// swapped to null first, so a second call, such as a dismissal after onCancelled, only
			// logs for the tasks; the decoder's release still runs on each call.
			Log.i(TAG, "[DetailsViewAsyncTaskBase][cancelAllHeavyTasks]");
			if (mMediaCacheManager != null) {
				mMediaCacheManager.release();
				Log.d2(TAG, "[DetailsViewHelper] DetailsView release MediaCacheManager");
			}
			if (mHeavyTasks != null) {
				ArrayList<AsyncTask> heavytasks = mHeavyTasks;
				mHeavyTasks = null;
				for (AsyncTask task : heavytasks) {
					if (task != null) { //prevent null
						task.cancel(true);
					}
				}
				heavytasks.clear();
			} else {
				Log.d(TAG, "[cancelAllHeavyTasks]mHeavyTasks = " + mHeavyTasks);
			}
		}

		/**
		 * Shows the dialog only when it exists and the activity is not finishing; otherwise it
		 * only logs.
		 */
		public void SafeShow(HtcAlertDialog dlg) {
			if (dlg != null && mActivity != null) {
				if (!mActivity.isFinishing()) {
					dlg.show();
				} else {
					Log.e(TAG, "[SafeShow] Activity has finished.");
				}
			} else {
				Log.e(TAG, "[SafeShow] Dialog NG. dialog = " + dlg + ", mActivity = " + mActivity);
			}
		}

		// Supplies the single media item whose thumbnail is decoded
		class ThumbnailCacheDataProvider implements MediaCacheManager.CacheDataProvider<GalleryMedia> {

			//----------------------------------------------------------------------------------------------
			@Override
			public int getCacheSetID(int index, int decodeLevel) {
				// Describes exactly one item, at index 0, backed by getMedia(). It uses the set ID
				// registered in trigger2DDecode, one item on screen and one per scan page, with no
				// parallel decode.
				return 133;
			}

			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public GalleryMedia getMediaAt(int index) {
				GalleryMedia gm = getMedia();
				return gm;
			}

			@Override
			public int getOnScreenItemSize() {
				return 1;
			}

			//----------------------------------------------------------------------------------------------
			@Override
			public boolean allowParallelDecodeAt(int index) {
				return false;
			}

			//----------------------------------------------------------------------------------------------
			@Override
			public int getScanPageSize() {
				return 1;
			}
		}

		// decode callback
		class ThumbnailBitmapRetrieverListener implements MediaCacheManager.IBitmapRetrieverListener {

			/**
			 * Target tile image; it is null when the layout lacked one, and every update is then
			 * ignored.
			 */
			HtcListItemTileImage mThumbnail = null;
			boolean mIsDrm = false;

			ThumbnailBitmapRetrieverListener(HtcListItemTileImage thumbnail, boolean isDrm) {
				mThumbnail = thumbnail;
				mIsDrm = isDrm;
			}

			@Override
			public void onBitmapReleased(int index, int quality) {
				// Only logs; the tile keeps the last bitmap it was given.
				Log.d2(TAG, "[DetailsViewHelper][Detailsview.onBitmapReleased]");
			}

			@Override
			public void onBitmapUpdate(int index, GalleryBitmapDrawable bitmapDrawable, int sourceWidth, int sourceHeight, int quality) {
				if (mThumbnail == null) {
					Log.w2(TAG, "[DetailsViewHelper] mThumbnail is null");
					return;
				} else {
					// A null, corrupt or token-expired result shows a centred icon: the DRM
					// indicator for DRM media, otherwise a loading placeholder. A valid result
					// puts the decoded bitmap into the tile.
					if (bitmapDrawable == null || bitmapDrawable.isCorrupt() || bitmapDrawable.isTokenExpired()) {
						if (mIsDrm) {
							mThumbnail.setTileImageResource(R.drawable.icon_indicator_drm_l);
							mThumbnail.setScaleType(ImageView.ScaleType.CENTER);
						} else {
							mThumbnail.setTileImageResource(R.drawable.icon_default_loading_dlna_light_s);
							mThumbnail.setScaleType(ImageView.ScaleType.CENTER);
						}
					} else {
						mThumbnail.setTileImageBitmap(bitmapDrawable.getBitmap());
					}
					Log.d2(TAG, "[DetailsViewHelper][Detailsview.onBitmapUpdate] isNull(bitmapDrawable) = ", bitmapDrawable == null, ", isNull(mThumbnail) = ", mThumbnail == null);
				}
			}
		}
	}
}
