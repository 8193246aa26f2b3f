/*
 * Shows a one-time tips dialog about retrieving location automatically, but only while the stored
 * auto-retrieve state is -1 and no dialog with the same tag is already attached. The nested
 * listener tracks the checkbox while the dialog is open. However the dialog closes (confirm,
 * cancel or dismiss), the listener writes the last checkbox value to the settings and then passes
 * it to the caller's OnSettingChangeListener. The boolean result tells the caller whether a dialog
 * was actually shown.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.helper.HtcDialogManager;

public class TimelineTipsManager {
    /**
     * Receives the final checkbox value after it has already been written to the settings.
     */
    static public interface OnSettingChangeListener {
        public void onSettingChanged(boolean isAutoRetrieveLocation);
    }
    private static class AutoRetrieveSelectionListener implements CompoundButton.OnCheckedChangeListener, HtcDialogManager.IDialogListener {
        /**
         * Starts from the constructor default, so closing the dialog without touching the checkbox
         * still saves a value. showFirstTimeTips passes true as that default.
         */
        private boolean mIsChecked = false;
        private Context mContext = null;
        private OnSettingChangeListener mListener = null;
        
        public AutoRetrieveSelectionListener(Context cxt, OnSettingChangeListener listener, boolean defaultCheckValue) {
            mContext = cxt;
            mIsChecked = defaultCheckValue;
            mListener = listener;
        }
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "[dialogSelectionListener][onCheckedChanged]: onCheckedChanged: " + isChecked);
            // Only records the value; nothing is persisted until the dialog closes.
            mIsChecked = isChecked;
        }

        @Override
        public void onConfirm() {
            // Store the checkbox state
            onUpdateResult();
        }

        @Override
        public void onCancel() {
            // Store the checkbox state
            onUpdateResult();
        }

        @Override
        public void onDismiss() {
            // Dismissal goes through onCancel, so the setting is written and the listener notified
            // on every way of closing.
            onCancel();
        }
        
        /**
         * Saves before notifying, so a listener that reads GallerySettingsHelper sees the new
         * value.
         */
        private void onUpdateResult() {
            GallerySettingsHelper.setAutoRetrieveEnabled(mContext, mIsChecked);
            if (null != mListener) {
                mListener.onSettingChanged(mIsChecked);
            }
        }
    }
    
    /**
     * Returns true only when a new dialog was shown. It returns false for a null activity, a state
     * other than -1, a null fragment manager, or a fragment already registered under the tag.
     */
    public static boolean showFirstTimeTips(Activity rootactivity, OnSettingChangeListener listener) {
        boolean ret = false;
        if (null != rootactivity) {
            Context cxt = rootactivity.getApplicationContext();
            int state = GallerySettingsHelper.getAutoRetrieveEnableState(cxt);
            if (-1 == state) {
                // The preference has not been set yet, show the tips dialog
                final String dialogTagName = "EventLocationTips";
                FragmentManager fm = rootactivity.getFragmentManager();
                if (null != fm) {
                    Fragment prev = fm.findFragmentByTag(dialogTagName);
                    // Looking up the tag first keeps a second copy of the dialog from stacking on
                    // one that is still attached.
                    if (null == prev) {
                        HtcDialogManager.DLG_CUSTOM_VIEW dlg_instance = new HtcDialogManager.DLG_CUSTOM_VIEW();
                        // Holds the application context rather than the activity, and defaults the
                        // checkbox to checked to match setCheckbox below.
                        AutoRetrieveSelectionListener atListener = (new AutoRetrieveSelectionListener(rootactivity.getApplicationContext(), listener, true));
                        // One listener object serves as both the checkbox listener and the dialog
                        // callback, so checkbox changes and close events share the same
                        // mIsChecked.
                        dlg_instance.setCheckbox(true, true, rootactivity.getResources().getString(R.string.dlg_choice_get_location), atListener);
                        dlg_instance.setCallback(atListener);
                        dlg_instance.setTitle(rootactivity.getResources().getString(R.string.dlg_title_tips));
                        dlg_instance.enableConfirmButton(true);
                        dlg_instance.enableCancelButton(false);
                        dlg_instance.setMessageBody(R.string.dlg_message_tips);
                        dlg_instance.show(rootactivity.getFragmentManager(), dialogTagName);
                        Log.d(TAG, "[HTCAlbum][TimelineTipsManager][showFirstTimeTips]: show Tips dialog");
                        ret = true;
                    }
                }
            }
        }
        
        return ret;
    }
    private static final String TAG = "TimelineTipsManager";
}
