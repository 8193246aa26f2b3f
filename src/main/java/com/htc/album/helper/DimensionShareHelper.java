/*
 * Checks whether the device has an activity for the image-share action and offers a dialog that
 * lets the user share a picture either as a link or as a file. checkDimensionShareExist gates on a
 * customization flag, then queries the package manager once and caches the answer in a static
 * tri-state that all instances share. createDimensionShareDialog builds a single-choice list with
 * a description row and two radio rows, and passes taps on the radio rows to a
 * DimensionDialogListener. It keeps the dialog in a field so that dimissDimensionDialog can close
 * it later. startDimensionShare sends the image URI to the same action and reports whether the
 * launch succeeded.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcRadioButton;

import java.util.List;

public class DimensionShareHelper
{
    private static final String TAG = "DimensionShareHelper";
    /**
     * Tri-state cache: -1 means not yet queried, 0 means no matching activity, 1 means found.
     * Because it is static, one answer serves the whole process, and nothing here resets it.
     */
    private static int mDimensionShareLinkExist = -1;
    /**
     * Only the most recent dialog is kept: a second call to createDimensionShareDialog overwrites
     * this field, so dimissDimensionDialog can close only the newest dialog.
     */
    private HtcAlertDialog mDimensionDialog = null;

    // 0 : Description
    // 1 : Share as link
    // 2 : Share as file
    private class DimensionDialogInfo
    {
        /**
         * String resource IDs for one row. mSecondTitle is -1 for the description row, which has
         * no secondary line.
         */
        private int mTitle;
        private int mSecondTitle;

        public DimensionDialogInfo(final int title, final int secondTitle)
        {
            this.mTitle = title;
            this.mSecondTitle = secondTitle;
        }

    }

    /**
     * onLaunchDimensionShare fires when row 1 (link) is tapped and onLaunchShareMenu when row 2
     * (file) is tapped; a tap on row 0 calls neither.
     */
    public interface DimensionDialogListener
    {
        abstract void onLaunchDimensionShare();
        abstract void onLaunchShareMenu();
    }

    /**
     * Serves a fixed set of three rows. Row 0 uses a plain text layout, and rows 1 and 2 use a
     * two-line item with a radio button.
     */
    private class DimensionShareAdapter extends BaseAdapter
    {

        private Context mContext;
        private DimensionDialogInfo[] mStringId;

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(final int arg0) {
            // There is no item object or ID behind a row, so callers must work from the position
            // alone.
            return null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(final int position) {
            return 0;
        }

        public DimensionShareAdapter(final Context context)
        {
            this.mContext = context;
            // The array index is the adapter position, and the click listener tests positions 1
            // and 2 literally, so the order of these entries must not change.
            this.mStringId = new DimensionDialogInfo[3];
            this.mStringId[0] = new DimensionDialogInfo(R.string.dimension_plus_share_description, -1);
            this.mStringId[1] = new DimensionDialogInfo(R.string.dimension_plus_share_as_link, R.string.dimension_plus_share_as_link_msg);
            this.mStringId[2] = new DimensionDialogInfo(R.string.dimension_plus_share_as_file, R.string.dimension_plus_share_as_file_msg);
        }

        @Override
        public int getCount() {
            return this.mStringId.length;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) { // NOPMD
            View layout = null;

            // Without a context no inflater can be built, so the method logs and returns without a
            // view.
            if (null == this.mContext) {
                Log.d(TAG, "[DimensionLinkAdapter][getView] : mContext is null");
                return null;
            }

            final LayoutInflater inflater = LayoutInflater.from(this.mContext);

            if (0 == position) {
                // attachToRoot is false because the list view adds the returned row itself.
                layout = inflater.inflate(R.layout.common_gallery_dimensionplus_share_textview, parent, false);
                if (null == layout) {
                    Log.w(TAG, "[DimensionLinkAdapter][getView] : textview is null");
                    // An empty View stands in so that the list still receives a non-null row.
                    layout = new View(this.mContext);
                } else {
                    final TextView textMsg = (TextView) layout.findViewById(R.id.dlg_decription);
                    textMsg.setText(this.mStringId[position].mTitle);
                }
            } else {
                layout = inflater.inflate(R.layout.common_gallery_dimensionplus_share_option, parent, false);
                if (null != layout) {
                    final HtcListItem2LineText listItem = (HtcListItem2LineText) layout.findViewById(R.id.text);
                    listItem.setPrimaryText(this.mContext.getText(this.mStringId[position].mTitle));
                    // Only positions 1 and 2 reach this line, and their mSecondTitle holds a real
                    // ID; the -1 belongs to row 0, which never gets here.
                    listItem.setSecondaryText(this.mContext.getText(this.mStringId[position].mSecondTitle));
                    listItem.setSecondaryTextSingleLine(false);
                    final HtcRadioButton radioButton = (HtcRadioButton) layout.findViewById(R.id.radio_button);
                    // With the radio button neither focusable nor clickable, a tap lands on the
                    // list row and reaches the OnItemClickListener instead of toggling the button
                    // directly.
                    radioButton.setFocusable(false);
                    radioButton.setClickable(false);
                    // convertView is never reused, so every call inflates a fresh row and row 1
                    // comes back checked as the default choice.
                    if (1 == position) {
                        radioButton.setChecked(true);
                    }
                } else {
                    Log.w(TAG, "[DimensionLinkAdapter][getView] : listItem is null");
                    layout = new View(this.mContext);
                }
            }
            return layout;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Disabling row 0 means the description can be neither selected nor clicked.
            return 0 == position ? false : true;
        }

    }

    /**
     * Returns false at once when the feature flag is off, without touching the cache. A null
     * context or package manager also returns false but leaves the cache at -1, so a later call
     * tries again.
     */
    public boolean checkDimensionShareExist(Context context) {
        if (!CustFeatureItem.enableDimensionShare()) {
            return false;
        }
        if (mDimensionShareLinkExist == -1) {
            if (null == context) {
                Log.w(TAG, "[checkDimensionShareExist]: illegal parameter");
                return false;
            }
            final PackageManager pm = context.getPackageManager();
            if (null == pm) {
                Log.w(TAG, "[checkDimensionShareExist]: PackageManager is null");
                return false;
            }
            final Intent intent = new Intent("com.htc.duoshare.SHARE_IMAGE");
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
            // the ones an implicit startActivity with this action could reach.
            final List<ResolveInfo> resolve = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if ((null == resolve) || resolve.isEmpty()) {
                Log.w(TAG, "[checkDimensionShareExist]: Can't find match activity:" + intent.getAction());
                mDimensionShareLinkExist = 0;
            } else {
                mDimensionShareLinkExist = 1;
            }
        }

        return ((mDimensionShareLinkExist == 1)) ? true : false;
    }

    /**
     * Returns without building a dialog when the activity is null or finishing, or when the
     * listener is null. Otherwise it shows the dialog and leaves the outcome to the listener
     * callbacks.
     */
    public void createDimensionShareDialog(final Activity activity, final DimensionDialogListener listener)
    {
        if ((null == activity) || activity.isFinishing()) {
            Log.w(TAG, "[createDimensionShareDialog]: activity is null or finishing");
            return;
        }
        if (null == listener) {
            Log.w(TAG, "[createDimensionShareDialog]: listener is null");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);

        // A null parent is used because the dialog supplies the container through setView.
        View dimensionView = inflater.inflate(R.layout.common_gallery_zoe_processor_dialog_listview, null);
        final HtcListView listView = (HtcListView) dimensionView.findViewById(R.id.listview);

        listView.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
        listView.enableAnimation(1, false);
        DimensionShareAdapter dimensionLinkAdapter = new DimensionShareAdapter(activity);
        listView.setAdapter(dimensionLinkAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (0 == position) {
                    // description row, nothing to do
                } else if (1 == position) {
                    // Row 1 is already checked by default, so the radio buttons are left as they
                    // are.
                    listener.onLaunchDimensionShare();
                } else if (2 == position) {
                    // getChildAt counts visible children, not adapter positions, so rows are
                    // offset by the first visible position. Row 1 may be scrolled out of view.
                    final int firstVisible = listView.getFirstVisiblePosition();
                    // getChildAt counts from the first visible row. With firstVisible 0, row 1 is
                    // child 1; with firstVisible 1, it is child 0. If row 1 has scrolled away, the
                    // index falls outside the visible children, getChildAt returns null, and the
                    // check below skips it.
                    View linkView = listView.getChildAt(1 - firstVisible);
                    if (null != linkView) {
                        HtcRadioButton linkButton = (HtcRadioButton) linkView.findViewById(R.id.radio_button);
                        // The adapter keeps no record of the choice and the buttons ignore clicks,
                        // so the radio states are swapped by hand here.
                        linkButton.setChecked(false);
                    }
                    View fileView = listView.getChildAt(2 - firstVisible);
                    HtcRadioButton fileButton = (HtcRadioButton) fileView.findViewById(R.id.radio_button);
                    fileButton.setChecked(true);
                    // The listener runs only after the radio buttons show the file choice.
                    listener.onLaunchShareMenu();
                } else {
                    Log.w(TAG, "[createDimensionShareDialog]: position:" +position);
                }
            }


        });

        // setCancelable(true) lets the back key or an outside tap close the dialog without
        // choosing.
        mDimensionDialog = HtcAlertDialogHelper.create(false, new HtcAlertDialog.Builder(activity)
                .setTitle(R.string.dimension_plus_dlg_title)
                .setView(dimensionView)
                .setCancelable(true));
        if (null == mDimensionDialog) {
            Log.w(TAG, "[createDimensionShareDialog]: HtcAlertDialog is null");
        } else {
            mDimensionDialog.show();
        }
    }

    /**
     * Returns true only when startActivity did not throw. Any exception, such as no matching
     * activity or a null activity, is logged and yields false.
     */
    public boolean startDimensionShare(Activity activity, Uri uri) {
        boolean isLunched = false;
        try {
            Intent dimIntent = new Intent("com.htc.duoshare.SHARE_IMAGE");
            dimIntent.putExtra(Intent.EXTRA_STREAM, uri);
            dimIntent.putExtra("PreferType", "DIMENSION_PLUS");
            activity.startActivity(dimIntent);
            isLunched = true;
        } catch(Exception exp) {
            Log.w(TAG, "[startDimensionShare] Exception: can't start activity uri = " + uri);
        }
        return isLunched;
    }

    /**
     * Returns true only when a dialog exists and is showing. The field is not cleared, so a second
     * call sees isShowing as false and returns false.
     */
    public boolean dimissDimensionDialog() {
        if (mDimensionDialog != null && mDimensionDialog.isShowing()) {
            mDimensionDialog.dismiss();
            return true;
        }
        return false;
    }
}
