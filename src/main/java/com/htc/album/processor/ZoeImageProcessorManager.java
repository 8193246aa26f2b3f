/*
 * Runs media actions (share, set as, print) for picked gallery items and sends items flagged as
 * ZOE through a conversion step first. OnMenuItemSelected decides per item: non-ZOE items go
 * straight to MenuManager helpers, while ZOE items get their URI packed into EXTRA_STREAM and a
 * dialog id passed to the inherited startProcessing. onCreateFragmentDialog then either shows a
 * two-option choice dialog (101/201), starts ZoeExtractionProcessor directly with convert type 2
 * or 3, or shows a progress dialog (302/303). The choice dialog, its list adapter and the confirm
 * handler all share mRadioButtonCheckedStatus, and runZoeProcessor writes the convert type and
 * dialog style into mSourceIntent, which getProcessBeginDialogStyle later reads back.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.htc.album.R;
import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Arrays;

public class ZoeImageProcessorManager extends ImageProcessorManager implements MenuManager.OnMenuItemSelectedListener {
    /**
     * Same value as the multiple-item progress dialog id handled in onCreateFragmentDialog; 302 is
     * the single-item value used beside it.
     */
    public final int DLG_STYLE_MULTIPLE_PROCESSING = 303;

    /**
     * Holds the choice dialog shown for ids 101/201; onDismissFragmentDialog sets it back to null.
     */
    private DialogFragment mRunningDlg = null;
    /**
     * Holds the progress dialog shown for ids 302/303 so that the dialog and its cancel handling
     * can reach it later.
     */
    private DLG_PROCESSING mDlg_processing = null;

    /**
     * One slot per choice-dialog option: index 0 is the positive option, index 1 the negative one.
     * The dialog listener writes it, and both ZoeListAdapter.getView and the OK button read it.
     */
    private final boolean[] mRadioButtonCheckedStatus = new boolean[2];

    private Activity mActivity = null;
    private ObserverAdapter mAdapter = null;

    /**
     * With this constructor mAdapter stays null, so the deprecated OnMenuItemSelected(int, Intent)
     * always logs and returns early.
     */
    public ZoeImageProcessorManager(Fragment fragment, OnImageProcessListener listener) {
        super(fragment, listener);

        if(fragment != null) {
            mActivity = fragment.getActivity();
        }
    }

    public ZoeImageProcessorManager(Activity activity, Fragment fragment, ObserverAdapter adapter, OnImageProcessListener listener) {
        super(fragment, listener);

        mActivity = activity;
        mAdapter = adapter;
    }

    @Override
    public void release() {
        super.release();

        // Drops the activity and adapter references after the base release, so later calls hit the
        // null guards.
        mActivity = null;
        mAdapter = null;
    }

    @Override
    public boolean onCreateFragmentDialog(int id, Bundle args) {
        boolean processed = true;
        Fragment fragment = mFragment;
        // Returns false without a fragment or a live activity, so no dialog is shown and the base
        // class is not consulted.
        if(fragment == null || mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        Bundle b = new Bundle();
        b.putInt("ID", id);

        // Array order is title, message, positive, negative. Unlisted ids such as 102 get all
        // zeros and a debug log.
        int[] dlgIds = getDlgStringIds(id);
        b.putIntArray("IDS", dlgIds);

        // ids from 201 on belong to multiple-item processing
        final boolean isMultipleProcessing = (201 <= id);
        // For example, id 201 gives style 303 (multiple items) and id 101 gives 302 (single item).
        final int style = (isMultipleProcessing) ? DLG_STYLE_MULTIPLE_PROCESSING : 302;

        switch(id) {
            case 101:
            case 201:
                final int dialogStyle = style;
                // The anonymous listener captures the style and works directly on the manager's
                // radio array and dialogs.
                mRunningDlg = new ZoeProcessDialog(b, new ProcessDialogListener() {

                    public void fillRadioStatus(boolean status) {
                        Arrays.fill(mRadioButtonCheckedStatus, status);
                    }

                    public void updateRadioStatus(int index, boolean status) {
                        mRadioButtonCheckedStatus[index] = status;
                    }

                    public boolean checkRadioStatus(int index) {
                        return mRadioButtonCheckedStatus[index];
                    }

                    // The first option maps to convert type 2 and the second option to type 3.
                    public void onConfirm() {
                        runZoeProcessor(2, dialogStyle);
                    }

                    public void onNegative() {
                        runZoeProcessor(3, dialogStyle);
                    }

                    // Passes the choice dialog when one is still held, and null otherwise.
                    public void onCancel() {
                        if (mRunningDlg != null) {
                            OnCancelPirorProcess(mRunningDlg.getDialog());
                        } else {
                            if (Constants.DEBUG) {
                                com.htc.album.AlbumUtility.Log.d("ZoeImageProcessorManager", "[ZoeImageProcessorManager][onCancel] mRunningDlg is null");
                            }
                            OnCancelPirorProcess(null);
                        }
                    }

                    public void onDismiss() {}
                }, new ZoeListAdapter(mActivity));
                mRunningDlg.show(mFragment.getFragmentManager(), "DLG_SHARE_ZOE_AS_IMAGE_OR_VIDEO");
                // Records which dialog is up; onDismissFragmentDialog resets this for 101/201.
                mRunningDlgId = id;
                break;

            // These ids skip the choice dialog and start conversion type 2 immediately.
            case 102:
            case 202:
                runZoeProcessor(2, style);
                break;

            case 103:
            case 203:
                runZoeProcessor(3, style);
                break;

            // DLG_PROCESSING reads the ID and IDS entries from this bundle to build its message.
            case 302:
            case 303:
                b.putBoolean("PROCESSING", true);
                mDlg_processing = new DLG_PROCESSING(b, new ProcessingDialogListener());
                mDlg_processing.show(mFragment.getFragmentManager(), "DLG_PROCESSING_ZOE");
                break;

            default:
                processed = super.onCreateFragmentDialog(id, args);
                break;
        }

        return processed;
    }

    /**
     * Maps a dialog id to its string resources. Entries a dialog does not use stay 0, so callers
     * must only read the indexes their dialog needs.
     */
    private int[] getDlgStringIds(int dlgId) {
        int title = 0;
        int message = 0;
        int positive = 0;
        int negative = 0;
        switch (dlgId) {
            case 101:
            case 201:
                title = R.string.dlg_title_share_zoe;
                positive = R.string.dlg_option_share_zoe_image;
                negative = R.string.dlg_option_share_zoe_video;
                break;

            case 302:
                message = R.string.dlg_msg_converting_zoe_single;
                break;

            case 303:
                message = R.string.dlg_msg_converting_zoe_multiple;
                break;

            default:
                com.htc.album.AlbumUtility.Log.d("ZoeImageProcessorManager", "[ZoeImageProcessorManager][getDlgStringIds]: no this dialog option");
                break;
        }

        // ZoeProcessDialog reads indexes 0, 2 and 3, and DLG_PROCESSING reads index 1, so this
        // order must not change.
        int[] dlgIds = new int[] { title, message, positive, negative };

        return dlgIds;
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean processed = true;
        switch(id) {
            case 101:
            case 201:
                if (mRunningDlg != null) {
                    // Any exception from dismiss is swallowed (and logged only in debug) so the
                    // reference and id are still reset.
                    try {
                        mRunningDlg.dismiss();
                    } catch (Exception e) {
                        if (Constants.DEBUG) {
                            com.htc.album.AlbumUtility.Log.i("ZoeImageProcessorManager", e.getMessage());
                        }
                    }
                }
                mRunningDlg = null;
                mRunningDlgId = 100;
                break;

            case 302:
            case 303:
                if (mDlg_processing != null) {
                    try {
                        mDlg_processing.dismiss();
                    } catch (Exception e) {
                        if (Constants.DEBUG) {
                            com.htc.album.AlbumUtility.Log.i("ZoeImageProcessorManager", e.getMessage());
                        }
                    }
                }
                // The progress branch clears only its dialog reference and leaves mRunningDlgId as
                // it was.
                mDlg_processing = null;
                break;

            default:
                processed = super.onDismissFragmentDialog(id);
                break;
        }

        return processed;
    }

    /**
     * convertType comes from the callers as 2 (first option) or 3 (second option).
     * processDialogStyle is 302 or 303 and is carried in the intent.
     */
    private void runZoeProcessor(int convertType, int processDialogStyle) {
        if(mFragment == null || mActivity == null || mActivity.isFinishing()) {
            if(Constants.DEBUG) {
                com.htc.album.AlbumUtility.Log.d("ZoeImageProcessorManager", "[ZoeImageProcessorManager][runZoeProcessor]activity/fragment is null");
            }
            return;
        }

        // Cancels a still-running extraction before starting another, so this manager starts at
        // most one at a time.
        if(mProcessor != null) {
            if(mProcessor.isAlive()) {
                mProcessor.cancel();
            }
        }

        // The extras are written into the shared mSourceIntent itself, which is how
        // getProcessBeginDialogStyle sees the style later.
        Intent intent = mSourceIntent;
        if(intent == null) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[runZoeProcessor]source intent null");
            return;
        }

        intent.putExtra("zoe_convert_type", convertType);
        intent.putExtra("zoe_convert_dialog_style", processDialogStyle);

        // The processor reports through the inherited handler and listener fields, which must
        // already be set up by the base class.
        mProcessor = new ZoeExtractionProcessor(mFragment.getActivity(), mProcessorHandler, intent);
        mProcessor.setOnProcessListener(mProcessorListener);
        mProcessor.start();
    }

    @Override
    @Deprecated
    public void OnMenuItemSelected(int featureID, Intent pickerResult) {
        if (pickerResult == null) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected] pickerResult is null.");
            return;
        }
        if (mAdapter == null) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected] adapter is null.");
            return;
        }

        Uri uri = pickerResult.getData();
        // -1 means no row matched; it stays -1 when the intent has no data.
        int pos = -1;
        if (uri != null) {
            int listCount = mAdapter.getCount();
            GalleryMedia info = null;
            boolean isFilePath = uri.getScheme().equals("file");
            String path = null;
            if(isFilePath) {
                path = uri.getPath();
            }

            for (int i = 0; i < listCount; i++) {
                info = (GalleryMedia) mAdapter.getItem(i);
                // Null rows are skipped rather than ending the search.
                if (info == null)
                    continue;
                if (isFilePath && path != null) {
                    if (info.getDataPath().equals(path)) {
                        pos = i;
                        break;
                    }
                } else {
                    if (info.getUri().equals(uri)) {
                        pos = i;
                        break;
                    }
                }
            }
        }
        if (pos == -1) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected] pos = -1!");
            return;
        }
        else {
            // The matched row is handed to the main overload together with the original picker
            // intent.
            OnMenuItemSelected(featureID, (GalleryMedia)mAdapter.getItem(pos), pickerResult);
        }
    }

    /**
     * Main dispatcher: ZOE items are routed to a processing id, and other items are handled right
     * away by featureID.
     */
    @Override
    public void OnMenuItemSelected(int featureID, GalleryMedia info, Intent selectedIntent) {
        if (selectedIntent == null) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected] targetIntent is null");
            return;
        }

        if (info == null) {
            com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected] GalleryMedia is null.");
            return;
        }

        boolean isZoe = info.isZoe();
        Uri targetUri = info.getUri();

        //if ZOE, add process-progress dialog
        if (isZoe) {
            // 101 means "ask the user". For featureID 2, convert-type extra 2 gives 102 and 3
            // gives 103, while the default of 1 or any other value keeps 101. Every other
            // featureID goes straight to 102.
            int processID = 101;
            switch (featureID) {
                case 2:
                    int mode = selectedIntent.getIntExtra("zoe_convert_type", 1);
                    if(mode == 2) {
                        processID = 102;
                    }
                    else if(mode == 3) {
                        processID = 103;
                    }
                    break;
                default:
                    processID = 102;
                    break;
            }

            ArrayList<Uri> uris = new ArrayList<Uri>(1);
            // The intent's own data takes precedence, and the media URI is used only when the
            // intent has no data.
            Uri uri = selectedIntent.getData();
            if(uri == null) {
                uri = targetUri;
            }

            uris.add(uri);

            selectedIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The chosen id later reaches onCreateFragmentDialog, which decides between the choice
            // dialog and direct conversion.
            startProcessing(processID, selectedIntent);
        } else {
            // featureID 2 shares, 1 sets as, and 9 prints. Print takes the URI and type from the
            // intent rather than from the media item.
            switch (featureID) {
                case 2:
                    MenuManager.doShareSingleMedia(mActivity, selectedIntent, targetUri, info.getMimeType());
                    break;
                case 1:
                    MenuManager.doSetAsSingleMedia(mActivity , selectedIntent , targetUri, info.getMimeType(), info.isDrm());
                    break;
                case 9:
                    Uri uri = selectedIntent.getData();
                    String mimeType = selectedIntent.getType();
                    String uriString = null;
                    if(uri != null) {
                        uriString = uri.toString();
                    }
                    MenuManager.CallPrintDialog2(mActivity, uriString, mimeType, info.getTitle());
                    break;
                default:
                    com.htc.album.AlbumUtility.Log.w("ZoeImageProcessorManager", "[HTCAlbum][ZoeImageProcessorManager][OnMenuItemSelected]Non-define featureID:" + featureID);
                    break;
            }
        }
    }

    /**
     * Returns the style stored by runZoeProcessor, or 100 when the intent lacks that extra. The
     * base value is used only when there is no source intent.
     */
    @Override
    protected int getProcessBeginDialogStyle() {
        if (null == mSourceIntent) {
            return super.getProcessBeginDialogStyle();
        }
        return mSourceIntent.getIntExtra("zoe_convert_dialog_style", 100);
    }

    /**
     * A single-choice list of two options with OK and Close buttons. The no-argument constructor
     * leaves every field null, in which case onCreateDialog returns null.
     */
    public static class ZoeProcessDialog extends HtcDialogFragment {

        int[] mStringIds = null;
        ProcessDialogListener mListener = null;

        private ZoeListAdapter mAdapter = null;

        public ZoeProcessDialog() {}

        public ZoeProcessDialog(Bundle args, HtcDialogManager.IDialogListener listener, ZoeListAdapter adapter) {
            mStringIds = args.getIntArray("IDS");
            mListener = (ProcessDialogListener) listener;

            mAdapter = adapter;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mAdapter == null || mStringIds == null) {
                return null;
            }

            // List labels are the positive and negative string ids, so the list always has two
            // rows.
            int[] listCnt = new int[] { mStringIds[2], mStringIds[3] };

            // Resets the choice so the first option is selected each time the dialog is built.
            if (mListener != null) {
                mListener.fillRadioStatus(false);
                mListener.updateRadioStatus(0, true);
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            View contentView = inflater.inflate(R.layout.common_gallery_zoe_processor_dialog_listview, null);
            final HtcListView list = (HtcListView) contentView.findViewById(R.id.listview);
            list.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
            list.enableAnimation(1, false);

            mAdapter.setIDs(listCnt);
            // Captured once after setIDs. This is 2 here, and it bounds the child loop in the
            // click handler.
            final int listviewCnt = mAdapter.getCount();
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is the row position set in ZoeListAdapter.getView, so it doubles as
                    // the radio array index.
                    final int newViewTag = (Integer)view.getTag();
                    if (mListener != null) {
                        mListener.fillRadioStatus(false);
                        mListener.updateRadioStatus(newViewTag, true);
                    }
                    //find unchecked one, and set checked one
                    for (int i=0;i<listviewCnt;i++) {
                        View v = list.getChildAt(i);
                        int viewTag = (Integer) v.getTag();
                        HtcRadioButton radio = (HtcRadioButton) v.findViewById(R.id.zoe_radio_button);
                        if (null != mListener && mListener.checkRadioStatus(viewTag)) {
                            radio.setChecked(true);
                        } else {
                            radio.setChecked(false);
                        }
                    }
                }
            });

            HtcAlertDialog dlg = (HtcAlertDialog) HtcAlertDialogHelper.create(
                    false,
                    new HtcAlertDialog.Builder(getActivity())
                        .setTitle(mStringIds[0])
                        .setView(contentView)
                        .setCancelable(true)
                        .setPositiveButton(
                            R.string.gallery_comm_dl_ok,
                            new DialogInterface.OnClickListener() {
                                // Index 0 runs onConfirm (type 2) and index 1 runs onNegative
                                // (type 3). If neither slot is set, OK does nothing.
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        if (true == mListener.checkRadioStatus(0)) {
                                            mListener.onConfirm();
                                        } else if (true == mListener.checkRadioStatus(1)) {
                                            mListener.onNegative();
                                        }
                                    }
                                }
                            })
                        .setNegativeButton(
                            R.string.gallery_comm_dl_close,
                            new DialogInterface.OnClickListener() {
                                // Close uses the same cancel path as backing out of the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                    mListener.onCancel();
                                }
                            }));
            return dlg;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling by back press or touching outside also reaches the manager's cancel
            // handling before the framework cleanup.
            mListener.onCancel();
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Progress dialog whose message is string index 1 of the IDS array. It reports its id to the
     * callback when built.
     */
    public static class DLG_PROCESSING extends HtcDialogFragment {
        private Bundle info = null;
        private HtcDialogManager.IDialogListener mCallback = null;

        public DLG_PROCESSING() {}

        public DLG_PROCESSING(Bundle args, HtcDialogManager.IDialogListener callback) {
            info = args;
            mCallback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcProgressDialog dlg = null;
            if (info != null) {
                int id = info.getInt("ID", -1);
                // Without an ID in the bundle no dialog is created and null is returned.
                if (-1 == id) {
                    return dlg;
                }

                Activity activity = getActivity();
                if (null == activity) {
                    return dlg;
                }
                int[] stringId = info.getIntArray("IDS");
                dlg = new HtcProgressDialog(activity);
                dlg.setMessage(activity.getResources().getString(stringId[1]));
                dlg.setCancelable(true);

                // Only a ProcessingDialogListener receives the id; other callbacks are used just
                // for cancel.
                if (null != mCallback && mCallback instanceof ProcessingDialogListener) {
                    ((ProcessingDialogListener)mCallback).setRunningDialogID(id);
                }
            }
            return dlg;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            if(mCallback != null) {
                mCallback.onCancel();
            }
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Bridges the progress dialog to the manager: it stores the running id and turns a cancel into
     * OnCancelProcessing with the current dialog, or null.
     */
    private class ProcessingDialogListener implements HtcDialogManager.IDialogListener {

        public void setRunningDialogID(int id) {
            mRunningDlgId = id;
        }

        public void onConfirm() {}

        public void onCancel() {
            Dialog dialog = null;
            if(mDlg_processing != null) {
                dialog = mDlg_processing.getDialog();
            }
            OnCancelProcessing(dialog);
        }

        public void onDismiss() {}
    }

    /**
     * An inner class so that getView can read the manager's radio array. setIDs must be called
     * before getCount, because mId starts out null.
     */
    private class ZoeListAdapter extends BaseAdapter {
        private Context mContext = null;
        private int[] mId;

        public ZoeListAdapter(Context context) {
            mContext = context;
        }

        public void setIDs(int[] ids) {
            mId = ids;
        }

        @Override
        public int getCount() {
            return mId.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data objects; the position tag alone identifies them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String listViewItemStr = "";

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.common_gallery_zoe_processor_dialog_option, parent, false);

            // A fallback plain View gets no tag, while the click handler expects every row to
            // carry an Integer tag.
            if (null == view) {
                view = new View(mContext);
            } else {
                HtcListItem1LineCenteredText textView = (HtcListItem1LineCenteredText) view.findViewById(R.id.text);
                listViewItemStr = mContext.getString(mId[position]);
                textView.setText(listViewItemStr);

                HtcRadioButton rdBtn = (HtcRadioButton) view.findViewById(R.id.zoe_radio_button);
                rdBtn.setFocusable(false);
                rdBtn.setClickable(false);
                // The checked state comes from the shared array, so rebuilt rows keep the current
                // choice.
                if (mRadioButtonCheckedStatus[position]) {
                    rdBtn.setChecked(true);
                } else {
                    rdBtn.setChecked(false);
                }
                // The position stored here is what onItemClick and the sync loop read back as the
                // option index.
                view.setTag(Integer.valueOf(position));
            }
            return view;
        }
    }
}
