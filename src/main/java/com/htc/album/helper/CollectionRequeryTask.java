/*
 * Reloads a media list adapter's data on a worker thread while a progress dialog is shown and
 * optional begin and end callbacks fire around the reload. On the UI thread, onPreExecute calls
 * onBegin and then shows the dialog. doInBackground calls reloadData. onPostExecute dismisses the
 * dialog, calls checkCommitChange and then onEnd. Each phase first checks that the activity exists
 * and is not finishing, and otherwise only logs a warning. The dialog field is shared with the
 * inner listener, which clears it when the dialog reports it was dismissed.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.os.AsyncTask;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.MediaListAdapter;

public class CollectionRequeryTask extends AsyncTask<Void, Void, Void> {

    protected MediaListAdapter mAdapter = null;

    protected CollectionRequeryCallBack mCallBack = null;

    /**
     * Non-null from creation until the listener's onDismiss runs, so showProgressDialog builds at
     * most one dialog at a time.
     */
    protected HtcDialogManager.DLG_PROGRESS_LOAD mProgressDialog = null;

    protected Activity mActivityReference = null;

    protected String mProgressMessage = null;

    /**
     * Any argument may be null: the activity, adapter and callback are each null-checked in the
     * phases that use them.
     */
    public CollectionRequeryTask(Activity activity, MediaListAdapter adapter, String message, CollectionRequeryCallBack callback) {
        mActivityReference = activity;
        mAdapter = adapter;
        mProgressMessage = message;
        mCallBack = callback;
    }

    /**
     * show can throw IllegalStateException when fragment transactions are no longer allowed, for
     * example after the activity saved its state; the exception is logged rather than rethrown.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(new progressDialogListener(), mProgressMessage);
            try {
                mProgressDialog.show(mActivityReference.getFragmentManager(), "CollectionRequeryTask");
            } catch (IllegalStateException e) {
                Log.w("CollectionRequeryTask", "[showProgressDialog]" + e, e);
            }
        }
    }

    /**
     * The field is not cleared here; that happens only through the listener's onDismiss callback.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalStateException e) {
                Log.w("CollectionRequeryTask", "[dismissProgressDialog]Trying to change fragment status after onSaveInstance");
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (mActivityReference != null && !mActivityReference.isFinishing()) {
            if (mCallBack != null)
                mCallBack.onBegin();
            showProgressDialog();
        } else
            Log.w("CollectionRequeryTask", "[onPreExecute]can't perform pre-execute");
    }

    @Override
    protected Void doInBackground(Void... params) {
        // When the activity is finishing, no reload happens, but onPostExecute still runs
        // afterwards and repeats the same check.
        if (mActivityReference != null && !mActivityReference.isFinishing()) {
            if (mAdapter != null) {
                mAdapter.reloadData();
            }
        } else
            Log.w("CollectionRequeryTask", "[doInBackground]can't perform execute");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mActivityReference != null && !mActivityReference.isFinishing()) {
            // The order is dismiss, then commit the adapter's changes, then onEnd, so onEnd runs
            // only after both are done.
            dismissProgressDialog();
            if (mAdapter != null)
                mAdapter.checkCommitChange();
            if (mCallBack != null)
                mCallBack.onEnd();
        } else
            Log.w("CollectionRequeryTask", "[onPostExecute]can't perform post-execute");
    }

    @Override
    protected void onCancelled() {
        // This mirrors onPostExecute but never calls onEnd, so a caller whose onBegin fired gets
        // no onEnd on cancellation.
        if (mActivityReference != null && !mActivityReference.isFinishing()) {
            dismissProgressDialog();
            if (mAdapter != null)
                mAdapter.checkCommitChange();
        } else
            Log.w("CollectionRequeryTask", "[onCancelled]can't perform cancell");
    }

    public interface CollectionRequeryCallBack {
        public void onBegin();

        public void onEnd();
    }

    public class progressDialogListener implements HtcDialogManager.IDialogListener2 {
        @Override
        public void onCancel() {
            // Do nothing
        }

        @Override
        public void onDismiss() {
            // Resetting the field lets a later showProgressDialog create a fresh dialog.
            mProgressDialog = null;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }
}
