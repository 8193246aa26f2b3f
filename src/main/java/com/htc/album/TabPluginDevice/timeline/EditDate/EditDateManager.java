/*
 * Shows a date picker seeded with a collection's or a photo's current date, refuses dates after
 * today, and applies the chosen date through a worker while a progress dialog is shown.
 * launchDatePicker builds a dialog whose DateSetListener holds the task. onDateSet stores the
 * selected date and hands the task to a lazily started EditDateWorker, which runs the task's
 * doInBackground against a TimelineCollectionManager. Outcomes reach the HostNotifier through
 * onResult as a result code plus a Bundle: cancel, missing task, future date, success or failure.
 * release dismisses the dialogs, stops the worker and drops the activity and notifier, so results
 * sent after it are only logged.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollectionManager;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.cc.widget.HtcDatePicker;
import com.htc.lib1.cc.widget.HtcDatePickerDialog;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.common.SimpleThreadTask;

import java.util.ArrayList;
import java.util.Calendar;

public class EditDateManager {
	private static final String TAG = "EditDateManager";
	private Activity mActivity = null;
	private HostNotifier mNotifier = null;
	private HtcDatePickerDialog mHtcDatePickerDialog = null;
	private EditDateWorker mEditDateWorker = null;
	
	public EditDateManager(Activity activity, HostNotifier notifier) {
		mActivity = activity;
		mNotifier = notifier;
	}
	
	/**
	 * The notifier is cleared first, so any result raised while the dialogs and worker are torn
	 * down is logged but not delivered. The worker reference is nulled so a later doEditDate would
	 * build a new one.
	 */
	public void release() {
		mNotifier = null;
		if (mHtcDatePickerDialog != null) {
			mHtcDatePickerDialog.dismiss();
			mHtcDatePickerDialog = null;
		}
		
		if (mEditDateWorker != null) {
			mEditDateWorker.release();
			mEditDateWorker = null;
		}
		
		mActivity = null;
		Log.d2(TAG,  "[EditDateFlow][EditDateManager][release]");
	}

	/**
	 * Forwards to the host only while a notifier is attached; the log line is written in both
	 * cases.
	 */
	private void onResult(int resultCode, Bundle bundle) {
		if (mNotifier != null) {
			mNotifier.sendResultBack(resultCode, bundle);
		}
		Log.w2(TAG,  "[EditDateFlow][EditDateManager][sendResultBack] resultCode = ",
				resultCode, ", bundle = ", bundle, ", isNull(mNotifier) = ", (mNotifier == null));
	}
	
	/**
	 * A null task reports RESULT_NO_TASK without opening any dialog.
	 */
	public void launchDatePicker(EditEventDateTask task) {
		if (task == null) {
			Log.w2(TAG,  "[EditDateFlow][launchDatePicker][NG] isNull(task) = ",
					(task == null));
			onResult(RESULT_NO_TASK, null);
		} else {
			// A picker that is still showing is dismissed before its reference is replaced, so at
			// most one picker from this manager stays on screen.
			if (mHtcDatePickerDialog != null) {
				if (mHtcDatePickerDialog.isShowing()) {
					mHtcDatePickerDialog.dismiss();
				}
			}

			mHtcDatePickerDialog = onNewDatePickerDialog(task);
			mHtcDatePickerDialog.show();
			Log.d2(TAG, "[EditDateFlow][EditDateManager][launchDatePicker]");
		}
	}

	/**
	 * The picker opens on the task's current date; the month is zero-based, as Calendar.MONTH
	 * gives it. Touching outside or pressing back goes to the cancel listener, and the negative
	 * button goes to CancelButtonListener; both report RESULT_CANCELED.
	 */
	private HtcDatePickerDialog onNewDatePickerDialog(EditEventDateTask task) {
		DateWrapper now = task.getCurrentDate();
		HtcDatePickerDialog datePickerDialog = new HtcDatePickerDialog(
				mActivity, 
				new DateSetListener(task), 
				now.getYear(),
				now.getMonth(),
				now.getDayOfMonth());

		datePickerDialog.setOnCancelListener(new DatePickerDialogOnCancelListener());
		datePickerDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE, 
				mActivity.getText(R.string.gallery_comm_btn_cancel), 
				new CancelButtonListener());

		return datePickerDialog;
	}
	
	public interface HostNotifier {
		public void sendResultBack(int ret, Bundle bundle);				
	}
	
	private class DatePickerDialogOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d2(TAG, 
					"[EditDateFlow][EditDateManager][onCancel]"
					+ " dialog onCancel (touch outside or backkey).");
			onResult(RESULT_CANCELED, null);
		}
	}
	
	private class CancelButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			Log.d2(TAG, "[EditDateFlow][EditDateManager] cancel button click. which = ",
					which);
			onResult(RESULT_CANCELED, null);
		}
	}
	
	/**
	 * The worker is created and started only on the first edit and is reused for every later task.
	 */
	private void doEditDate(Activity activity, EditEventDateTask task) {
		if (mEditDateWorker == null) {
			mEditDateWorker = new EditDateWorker(activity);
			mEditDateWorker.start();
		}
		
		mEditDateWorker.postTask(task);
	}
	
	/**
	 * Runs one posted task at a time: onPreExecute shows a progress dialog, doInBackground applies
	 * the date change, and onPostExecute or onCancelled reports the task's result and bundle and
	 * then dismisses the dialog.
	 */
	private class EditDateWorker extends SimpleThreadTask<EditEventDateTask, EditEventDateTask> {
		Activity mActivity = null;
		CollectionManager<? extends AlbumCollection> mCollectionManager = null;
		HtcDialogManager.DLG_PROGRESS_LOAD mProgressDialog = null;

		public EditDateWorker(Activity activity) {
			mActivity = activity;
			if (mCollectionManager == null) {
				mCollectionManager = new TimelineCollectionManager(activity);
			}
		}
		
		@Override
		protected void onPreExecute(EditEventDateTask params) {
			mProgressDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(
					new ProgressDialogCallback(),
					mActivity.getString(R.string.please_wait_while_updating)
				);
			mProgressDialog.show(mActivity.getFragmentManager(),
					TAG);
		}

		@Override
		protected EditEventDateTask doInBackground(EditEventDateTask task, Bundle miscData) {
			if (task != null && mCollectionManager != null) {
				task.doInBackground(mCollectionManager, this);
			} else {
				Log.w2(TAG,  "[EditDateFlow][doInBackground] isNull(task) = ",
							(task == null),
							", isNull(collectionMgr) = ",
							(mCollectionManager == null));
			}
			
			return task;
		}

		@Override
		protected void onCancelled(EditEventDateTask task) {
			// A cancelled run reports RESULT_CANCEL_BY_BACKGROUND instead of the task's own
			// mResult, and still passes the task's bundle.
			onResult(RESULT_CANCEL_BY_BACKGROUND, task.getBundle());
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(EditEventDateTask task, Bundle miscData) {
			onResult(task.getResult(), task.getBundle());
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
		
		public void release() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (mCollectionManager != null) {
				mCollectionManager.release();
			}			
			// The collection manager is released before quit, so this worker cannot be restarted
			// afterwards.
			quit();
			Log.w2(TAG,  "[EditDateFlow][EditDateWorker][release]");
		}
		
		private class ProgressDialogCallback implements HtcDialogManager.IDialogListener2 {
			@Override
			public void onCancel() {
			}

			@Override
			public void onDismiss() {
			}

			@Override
			public boolean onBackPressed() {
				// Back on the progress dialog cancels the worker task. EditPhotoDateTask checks
				// for this after each media item, while EditEventDateTask makes a single update
				// call and never checks it.
				cancelTask();
				Log.d2(TAG, "[EditDateFlow][onBackPressed] cancel task.");
				return false;
			}
		}
	}
	
	/**
	 * Changes the date of one whole collection. mResult starts at 1, which is none of the named
	 * RESULT_ constants; it stays 1 when the update is not attempted.
	 */
	public static class EditEventDateTask {
		protected GalleryCollection mGalleryCollection = null;
		protected DateWrapper mCurrentDate;
		protected DateWrapper mSelectedDate;
		protected int mResult = 1;
		protected Bundle mBundle = null;
		
		public EditEventDateTask(GalleryCollection gCollection, Bundle argBundle) {
			mGalleryCollection = gCollection;
			// The collection's time is turned into a day for the picker, so gCollection must not
			// be null.
			mCurrentDate = new DateWrapper(mGalleryCollection.getTime());
			// A missing argument bundle is replaced with an empty one, so doInBackground can
			// always write result keys into mBundle.
			if (argBundle == null) {
				mBundle = new Bundle();
			} else {
				mBundle = argBundle;
			}
		}
		
		public DateWrapper getCurrentDate() {
			return mCurrentDate;
		}
		
		public void setSelectedDate(DateWrapper selectedDate) {
			mSelectedDate = selectedDate;
		}
		
		/**
		 * The cancel-check parameter is not used here. Success adds the collection type and id to
		 * the bundle. A false return from updateCollectionDateTime gives RESULT_DONOT_WRITE_EXIF
		 * rather than RESULT_FAIL.
		 */
		public int doInBackground(
				CollectionManager<? extends AlbumCollection> collectionManager,
				SimpleThreadTask<?,?> task) {
			mResult = 1;
			if (collectionManager != null
					&& mGalleryCollection != null
					&& mSelectedDate != null) {
				int Y = mSelectedDate.getYear();
				int M = mSelectedDate.getMonth();
				int D = mSelectedDate.getDayOfMonth();
				boolean isSuccess = collectionManager.updateCollectionDateTime(
						mGalleryCollection,
						Y, M, D);
				if (isSuccess) {
					mResult = RESULT_OK;
					mBundle.putString(EDIT_DATE_RESULT_KEY_COLLECTION_TYPE, mGalleryCollection.getType());
					mBundle.putString(EDIT_DATE_RESULT_KEY_COLLECTION_ID, mGalleryCollection.getId());
				} else {
					mResult = RESULT_DONOT_WRITE_EXIF;
				}

				Log.d2(EditEventDateTask.class.getSimpleName(), 
						"[EditDateFlow][EditEventDate][doInBackground] mResult = ", mResult,
						", Time = ", mCurrentDate.toString(), " -> ", mSelectedDate.toString(),
						", C = ", mGalleryCollection.getDisplayName());
			} else {
				Log.w2(EditEventDateTask.class.getSimpleName(), 
						"[EditDateFlow][EditEventDate][doInBackground] isNull(collectionManager) = ",
						(collectionManager == null),
						", isNull(collection) = ", (mGalleryCollection == null),
						", isNull(mSelectedDate) = ", (mSelectedDate == null));
			}
			
			return mResult;
		}
		
		public int getResult() {
			return mResult;
		}
		
		public Bundle getBundle() {
			return mBundle;
		}
	}
	
	/**
	 * Changes the date of a list of media items. When the list holds exactly one item, the picker
	 * starts on that item's display date instead of the collection's.
	 */
	public static class EditPhotoDateTask extends EditEventDateTask {
		protected ArrayList<GalleryMedia> mGalleryMediaList = null;
		
		public EditPhotoDateTask(
				GalleryCollection gCollection,
				ArrayList<GalleryMedia> galleryMediaList, Bundle argBundle) {
			super(gCollection, argBundle);
			mGalleryMediaList = galleryMediaList;
			if (mGalleryMediaList != null && 1 == mGalleryMediaList.size()) {
				GalleryMedia gMedia = mGalleryMediaList.get(0);
				if (gMedia != null) {
					mCurrentDate = new DateWrapper(gMedia.getDisplayCalendar());
				}
			}
		}

		@Override
		public int doInBackground(
				CollectionManager<? extends AlbumCollection> collectionManager,
				SimpleThreadTask<?,?> task) {
			mResult = 1;
			if (collectionManager != null
					&& mGalleryMediaList != null
					&& mSelectedDate != null) {
				boolean isAllSuccess = true;
				int size = mGalleryMediaList.size();
				// Items are sent in batches of at most MAX_EDIT_COUNT, and null entries are
				// skipped. For example, 65 non-null items flush at i = 29 (30 items), i = 59 (30
				// items) and i = 64 (the last 5).
				ArrayList<GalleryMedia> mediaList = new ArrayList<GalleryMedia>(MAX_EDIT_COUNT);
				for (int i = 0; i < size; i ++) {
					GalleryMedia gMedia = mGalleryMediaList.get(i);
					if (gMedia != null) {
						mediaList.add(gMedia);
					}
					
					if ( (mediaList.size() % MAX_EDIT_COUNT == 0) || (i == size - 1) ) {	//items are enough, or is last
						int Y = mSelectedDate.getYear();
						int M = mSelectedDate.getMonth();
						int D = mSelectedDate.getDayOfMonth();
						// A failing batch makes the overall result false, but the remaining
						// batches are still sent.
						isAllSuccess &= collectionManager.updateMediaObjectDateTime(
								mediaList,
								Y, M, D);
						mediaList.clear();
					}
					
					// Cancellation is checked after each item. Breaking here drops any partly
					// filled batch, while batches already sent stay applied.
					if (task.isCancelledTask()) {
						Log.d2(EditPhotoDateTask.class.getSimpleName(), 
								"[EditDateFlow][EditPhotoDate]"
								+ "[doInBackground] task cancelled. index = ", i, ", size = ", size);
						break;
					}
				}
				
				// After a cancel break, the result reflects only the batches already sent, and on
				// success the whole input list is put into the bundle.
				mResult = (isAllSuccess? RESULT_OK : RESULT_FAIL);
				if (RESULT_OK == mResult) {
					mBundle.putParcelableArrayList(EDIT_DATE_RESULT_GALLERY_MEDIAS, mGalleryMediaList);
				}
				
				Log.d2(EditPhotoDateTask.class.getSimpleName(), 
						"[EditDateFlow][EditPhotoDate]"
						+ "[doInBackground] mResult = ", mResult,
						", sizeOf(mediaList) = ", mGalleryMediaList.size(),
						", SelectedDate = ", mSelectedDate.toString(),
						", isAllSuccess = ", isAllSuccess);
			} else {
				Log.w2(EditPhotoDateTask.class.getSimpleName(), 
						"[EditDateFlow][EditPhotoDate][doInBackground] isNull(collectionManager) = ",
						(collectionManager == null),
						", isNull(mediaList) = ", (mGalleryMediaList == null),
						", isNull(mSelectedDate) = ", (mSelectedDate == null));
			}

			return mResult;
		}
	}
	
	private static final String EDIT_DATE_RESULT_GALLERY_MEDIAS = "key_edit_date_result_gallery_medias";
	private static final String EDIT_DATE_RESULT_KEY_COLLECTION_TYPE = "key_edit_date_result_collection_type";
	private static final String EDIT_DATE_RESULT_KEY_COLLECTION_ID = "key_edit_date_result_collection_id";
	
	/**
	 * Batch size for the media updates in EditPhotoDateTask.
	 */
	private static final int MAX_EDIT_COUNT = 30;
	
	/**
	 * RESULT_OK and RESULT_CANCELED have the same values as Activity.RESULT_OK and
	 * Activity.RESULT_CANCELED.
	 */
	private static final int RESULT_OK = -1;
	private static final int RESULT_CANCELED = 0;
	private static final int RESULT_NO_TASK = 2;
	private static final int RESULT_FAIL = 4;
	/**
	 * Reported by onDateSet when the picked day is after today; no edit is started in that case.
	 */
	private static final int RESULT_FUTURE_TIME = 3;
	private static final int RESULT_DONOT_WRITE_EXIF = 5;
	private static final int RESULT_CANCEL_BY_BACKGROUND = 6;

	/**
	 * Holds the task for a single picker.
	 */
	private class DateSetListener implements HtcDatePickerDialog.OnDateSetListener {
		EditEventDateTask mTask = null;
		
		DateSetListener(EditEventDateTask task) {
			mTask = task;
		}
		
		@Override
		public void onDateSet(HtcDatePicker view, 
				            int year, int monthOfYear, int dayOfMonth) {
			if (mTask != null) {
				DateWrapper now = new DateWrapper();
				DateWrapper date = new DateWrapper(year, monthOfYear, dayOfMonth);
				// compareTo looks only at the year and the day of the year, so picking today gives
				// 0 and is allowed whatever the time of day.
				boolean isFuture = (date.compareTo(now) > 0);
				if (isFuture) {
					// A future date leaves the task unchanged, so the same task could be offered
					// again.
					onResult(RESULT_FUTURE_TIME, null);
				} else {
					// The selected date must be set before the task is posted, because both
					// doInBackground versions skip the update when mSelectedDate is null.
					mTask.setSelectedDate(date);
					doEditDate(mActivity, mTask);
				}
				Log.d2(TAG, "[EditDateFlow][EditDateManager][onDateSet] Date = ", year, "/",
							(monthOfYear + 1), "/", dayOfMonth,
							", now = ", now.toString(),
							", isFutureDate = ", isFuture,
							", isNull(task) = ", (mTask == null),
							", now = ", now.getCalendar(),
							", selectedDate = ", date.getCalendar());
			} else {
				onResult(RESULT_NO_TASK, null);
				Log.d2(TAG, "[EditDateFlow][EditDateManager][onDateSet]"
						+ " task is null and cancel.");
			}
		}
	}

	/**
	 * Keeps year, zero-based month and day as separate fields, next to a Calendar that is used for
	 * day-of-year comparison and the millisecond value in toString.
	 */
	public static class DateWrapper implements Comparable<DateWrapper> {
				
		private Calendar mCalendar = null;
		private int mDayOfMonth = 0;
		private int mMonthOfYear = 0;
		private int mYear = 0;
		
		public DateWrapper() {
			mCalendar = Calendar.getInstance();
			mYear = mCalendar.get(Calendar.YEAR);
			mMonthOfYear = mCalendar.get(Calendar.MONTH);
			mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		}

		public DateWrapper(int year, int monthOfYear, int dayOfMonth) {
			mCalendar = Calendar.getInstance();
			// Calendar.set with three arguments leaves the hour, minute and second from
			// getInstance, so the Calendar carries the current time of day on the chosen date.
			mCalendar.set(year, monthOfYear, dayOfMonth);
			mYear = year;
			mMonthOfYear = monthOfYear;
			mDayOfMonth = dayOfMonth;
		}
		
		public DateWrapper(long mills) {
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(mills);
			mYear = mCalendar.get(Calendar.YEAR);
			mMonthOfYear = mCalendar.get(Calendar.MONTH);
			mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		}
		
		public DateWrapper(Calendar calendar) {
			// The Calendar is cloned so that later changes to the caller's instance do not change
			// this wrapper.
			mCalendar = (Calendar) calendar.clone();
			mYear = mCalendar.get(Calendar.YEAR);
			mMonthOfYear = mCalendar.get(Calendar.MONTH);
			mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		}

		public int getYear() {
			return mYear;
		}
		
		public int getMonth() {
			return mMonthOfYear;
		}
		
		public int getDayOfMonth() {
			return mDayOfMonth;
		}
		
		public Calendar getCalendar() {
			return mCalendar;
		}

		@Override
		public String toString() {
			// The month is shown one-based: a stored month of 0 prints as 1, followed by the
			// Calendar's milliseconds in parentheses.
			return mYear + "/" + (mMonthOfYear + 1) + "/" + mDayOfMonth
					+ ", (" + mCalendar.getTimeInMillis() + ")";
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o != null) {
				if (this == o) {
					result = true;
				} else if (o instanceof DateWrapper) {
					DateWrapper other = (DateWrapper) o;
					boolean isYearEquals = (mYear == other.getYear());
					boolean isMonthOfYearEquals = (mMonthOfYear == other.getMonth());
					boolean isDayOfMonthEquals = (mDayOfMonth == other.getDayOfMonth());
					result = isYearEquals && isMonthOfYearEquals && isDayOfMonthEquals;
				}
			}
			return result;
		}

		@Override
		public int compareTo(DateWrapper other) {
			int thisYear = mYear;
			int otherYear = other.getYear();
			int thisDay = mCalendar.get(Calendar.DAY_OF_YEAR);
			int otherDay = other.getCalendar().get(Calendar.DAY_OF_YEAR);
			
			int result = 0;
			if (thisYear == otherYear) {
				if (thisDay > otherDay) {
					result = 1;
				} else if (thisDay < otherDay) {
					result = -1;
				}
			} else if (thisYear > otherYear) {
				result = 1;
			} else {
				result = -1;
			}
			
			return result;
		}
	}
}
