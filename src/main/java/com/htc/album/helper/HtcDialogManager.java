package com.htc.album.helper;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * Dialog fragments for the album screens. Each one keeps its texts and callback in plain fields
 * that are not written to the saved-state Bundle.
 */
public class HtcDialogManager {

    /**
     * This tag is used for the debug logs of every dialog in this file.
     */
    private final static String TAG = "HtcDialogFragment";

    /**
     * This interface is used to handle callback
     */
    public interface IDialogListener {

        void onCancel();
        void onConfirm();
        void onDismiss();
    }

    /**
     * Listener for the progress dialog. onBackPressed lets the caller keep the dialog open when
     * the back key is pressed.
     */
    public interface IDialogListener2 {

        /**
         * Return true to keep the dialog showing; return false and the dialog's dismiss(dialog) is
         * called.
         */
        boolean onBackPressed();

        void onCancel();
        void onDismiss();
    }


    /**
     * This class shows a loading progress dialog.
     */
    public static class DLG_PROGRESS_LOAD extends HtcDialogFragment {

        private IDialogListener2 mCallback = null;
        /**
         * Never null: the constructor and setText ignore a null text, so "" stays the fallback.
         */
        private String mLoadingText = "";

        /**
         * Default constructor.
         */
        public DLG_PROGRESS_LOAD() {}

        /**
         * Constructor.
         * @param callback
         *    An object of {@link IDialogListener2}.
         * @param text message.
         */
        public DLG_PROGRESS_LOAD(IDialogListener2 callback, String szText) {

            mCallback = callback;

            if (szText != null) {

                mLoadingText = szText;
            }
        }


        /**
         * Set a new loading text.
         * @param text message.
         */
        public void setText(String szText) {

            if (szText != null) {

                mLoadingText = szText;
            }
        }


        /**
         * Set a new listener.
         * @param callback
         *    An object of {@link IDialogListener2}.
         */
        public void setCallback(IDialogListener2 callback) {

            mCallback = callback;
        }

        /**
         * Called to have the fragment instantiate its dialog instance.
         * @param savedInstanceState
         *    The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
         * @return the progress dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            HtcProgressDialog dlg = new HtcProgressDialog(getActivity());

            dlg.setMessage(mLoadingText);
            dlg.setCanceledOnTouchOutside(false);
            // The listener returns true for the back key, so the dialog's own back handling is
            // skipped. Cancelling therefore happens only if the code here or the callback does it.
            dlg.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        boolean isPressed = true;

                        switch (keyCode) {

                            case KeyEvent.KEYCODE_BACK:
                                // With no callback, the back key always closes the dialog.
                                if (mCallback != null) {

                                    if (!mCallback.onBackPressed()) {

                                        dismiss(dialog);
                                    }
                                } else {

                                    dismiss(dialog);
                                }

                                break;
                            default:
                                // Any other key is left to the dialog's default handling.
                                isPressed = false;
                                break;
                        }
                        return isPressed;
                    }
                });

            return dlg;
        }

        /**
         * Called when the dialog is canceled.
         * @param dialog
         *    The dialog that was canceled.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

            super.onCancel(dialog);

            // Runs after the fragment's own cancel handling.
            if (mCallback != null) {

                mCallback.onCancel();
            }
        }

        /**
         * Called when the dialog is dismissed.
         * @param dialog
         *    The dialog that was dismissed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {

            if (Constants.DEBUG) {

                Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]: DLG_PROGRESS_LOAD...");
            }

            // The callback runs after the fragment has handled the dismiss.
            super.onDismiss(dialog);

            if (mCallback != null) {

                mCallback.onDismiss();
            }
        }
    }

    /**
     * Alert dialog built from optional parts: title, message resource or view, OK and Cancel
     * buttons, and a checkbox. The buttons and the checkbox are off unless enabled.
     */
    public static class DLG_CUSTOM_VIEW extends HtcDialogFragment {

        private IDialogListener mCallback = null;
        private String mDlgTitle = null;
        private int mDlgMessage = 0;
        private View mDlgCustomView = null;
        private boolean mEnableConfirmButton = false;
        private boolean mEnableCancelButton = false;

        private boolean mEnableCheckBox = false;
        private boolean mPreCheck = false;
        private String mCheckBoxDesc = "";
        private CompoundButton.OnCheckedChangeListener mCheckListener  = null;

        /**
         * Default constructor.
         */
        public DLG_CUSTOM_VIEW() {}


        /**
         * Set a new listener.
         * @param callback
         *    An object of {@link IDialogListener}.
         */
        public void setCallback(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Set Dialog title.
         * @param szTitle the title.
         */
        public void setTitle(String szTitle) {

            mDlgTitle = szTitle;
        }

        /**
         * 0 means no message. Any non-zero value is treated as a string resource id.
         */
        public void setMessageBody(int nResId) {

            mDlgMessage = nResId;
        }

        public void enableConfirmButton(boolean enable) {

            mEnableConfirmButton = enable;
        }

        public void enableCancelButton(boolean enable) {

            mEnableCancelButton = enable;
        }

        /**
         * desc and listener are passed to the builder only when enable is true.
         */
        public void setCheckbox(boolean enable, boolean preCheck, String desc, CompoundButton.OnCheckedChangeListener listener) {
            mEnableCheckBox = enable;
            mPreCheck = preCheck;
            mCheckBoxDesc = desc;
            mCheckListener = listener;
        }
        /**
         * Called when the dialog is dismissed.
         * @param dialog
         *    The dialog that was dismissed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {

            if (Constants.DEBUG) {

                Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]: DLG_CUSTOM_VIEW...");
            }

            super.onDismiss(dialog);

            if (mCallback != null) {

                mCallback.onDismiss();
            }
        }

        /**
         * Closes the dialog whenever the fragment pauses, which also runs onDismiss and the
         * callback's onDismiss.
         */
        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        /**
         * Called to have the fragment instantiate its dialog instance.
         * @param savedInstanceState
         *    The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
         * @return the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String szTitle = mDlgTitle;
            int nMesageBody = mDlgMessage;
            View szCustomView = mDlgCustomView;
            HtcAlertDialog.Builder builder = null;

            // A custom view takes priority over the message resource; only one of the two is
            // shown.
            if (szCustomView != null) {

                builder = new HtcAlertDialog.Builder(getActivity()).setTitle(szTitle)
                    .setView(szCustomView);
            } else {

                if (nMesageBody != 0) {

                    builder = new HtcAlertDialog.Builder(getActivity()).setTitle(szTitle)
                    .setMessage(nMesageBody);
                } else {

                    builder = new HtcAlertDialog.Builder(getActivity()).setTitle(szTitle);
                }
            }

            if (mEnableConfirmButton) {

                builder.setPositiveButton(R.string.gallery_comm_dl_ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The callback runs before the dismiss, while the dialog is still
                            // showing.
                            if (mCallback != null) {

                                mCallback.onConfirm();
                            }

                            dismiss(dialog);
                        }
                    });
            }

            if (mEnableCancelButton) {

                builder.setNegativeButton(R.string.gallery_comm_btn_cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (mCallback != null) {

                                mCallback.onCancel();
                            }

                            dismiss(dialog);
                        }
                    });
            }

            // The last argument is always true here, because this branch runs only when the
            // checkbox is enabled.
            if(mEnableCheckBox){
                builder.setCheckBox(mCheckBoxDesc, mPreCheck, mCheckListener, mEnableCheckBox);
            }
            HtcAlertDialog dialog = (HtcAlertDialog) HtcAlertDialogHelper.create(false, builder);
            return dialog;
        }
    }

    /**
     * Plain message dialog. Its OK button only closes the dialog and has no callback.
     */
    public static class DLG_MESSAGE extends HtcDialogFragment {

        private String mDialogTitle = null;
        private String mDialogMessage = null;
        private int mLinkifyMask = 0;
        private boolean mEnableConfirmButton = true;

        public DLG_MESSAGE() {}

        public DLG_MESSAGE(String title, String message) {
            mDialogTitle = title;
            mDialogMessage = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder(getActivity())
                .setTitle(mDialogTitle);

            // A mask of 0 keeps the plain setMessage; any other value goes to the linkify
            // overload.
            if (mLinkifyMask == 0) {
                dialog.setMessage(mDialogMessage);
            } else {
                dialog.setMessage(mDialogMessage, mLinkifyMask);
            }

            if (mEnableConfirmButton) {

                dialog.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {

                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                });
            }

            HtcAlertDialog dialogInstance = (HtcAlertDialog) HtcAlertDialogHelper.create(false, dialog);

            return dialogInstance;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (Constants.DEBUG) {

                Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]: DLG_MESSAGE...");
            }

            super.onDismiss(dialog);
        }
    }


    /**
     * Single-button dialog. This class calls only onConfirm on the listener, never onCancel or
     * onDismiss.
     */
    public static class DLG_NO_AUTHORIZATION extends HtcDialogFragment {

        private IDialogListener mCallback = null;
        /**
         * Title and message default to "" rather than null, so the dialog has no built-in fallback
         * text.
         */
        private String mErrorTitle = "";
        private String mErrorMessage = "";

        /**
         * Default constructor.
         */
        public DLG_NO_AUTHORIZATION() {}

        /**
         * Constructor.
         * @param callback
         DLG_NO_AUTHORIZATION callback port <b>NULL</b> and auto dismiss dialog by yourself.
         */
        public DLG_NO_AUTHORIZATION(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Set Dialog title.
         * @param resource
         String  of title.
         */
        public void setTitle(String szText) {

            mErrorTitle = szText;
        }


        /**
         * Set Dialog message.
         * @param resource
         String  of message.
         */
        public void setMessage(String szText) {

            mErrorMessage = szText;
        }

        /**
         * Create DLG_NO_AUTHORIZATION dialog.
         * @param savedInstanceState
         *    The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
         * @return the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            HtcAlertDialog dialog = (HtcAlertDialog) HtcAlertDialogHelper.create(false,
                new HtcAlertDialog.Builder(getActivity())
                    .setTitle(mErrorTitle).setMessage(mErrorMessage)
                    .setNeutralButton(R.string.gallery_comm_dl_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

								if (mCallback != null) {

									mCallback.onConfirm();
                                }

								dismiss(dialog);

                            }
                        }));

            return dialog;
        }
    }


    /**
     * Error dialog with one Cancel button, which calls onCancel. A null title or message falls
     * back to string resources.
     */
    public static class DLG_CONNECTION_ERROR extends HtcDialogFragment {

        private IDialogListener mCallback = null;
        private String mErrorTitle = null;
        private String mErrorMessage = null;

        /**
         * Default constructor.
         */
        public DLG_CONNECTION_ERROR() {}

        /**
         * Constructor.
         * @param callback
         DLG_CONNECTION_ERROR callback port <b>NULL</b> and auto dismiss dialog by yourself.
         */
        public DLG_CONNECTION_ERROR(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Set Dialog title. Uses R.string.communications_problem as default.
         * @param resource
         String  of title.
         */
        public void setTitle(String szText) {

            mErrorTitle = szText;
        }


        /**
         * Set Dialog message. Uses R.string.try_again_later as default.
         * @param resource
         String  of message.
         */
        public void setMessage(String szText) {

            mErrorMessage = szText;
        }


        /**
        * Set new callback object pointer.
        * @param callback
        DLG_CONNECTION_ERROR callback port <b>NULL</b> and auto dismiss dialog by yourself.
        */
        public void setCallback(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Create DLG_CONNECTION_ERROR dialog.
         * @param savedInstanceState
         *    The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
         * @return the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String szTitle = mErrorTitle;

            // Defaults are resolved here rather than in the setters, so they are looked up only
            // when the dialog is built and need the fragment to be attached.
            if (szTitle == null) {

                szTitle = getString(R.string.communications_problem);
            }

            String szMessage = mErrorMessage;

            if (szMessage == null) {

                szMessage = getString(R.string.try_again_later);
            }

            HtcAlertDialog dialog = (HtcAlertDialog) HtcAlertDialogHelper.create(false,
                new HtcAlertDialog.Builder(getActivity())
                    .setTitle(szTitle).setMessage(szMessage)
                    .setNeutralButton(R.string.gallery_comm_btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (mCallback != null) {

                                    mCallback.onCancel();
                                }

                                dismiss(dialog);
                            }
                        }));

            return dialog;
        }

        @Override
        public void show(FragmentManager manager, String tag) {

            if (Constants.DEBUG) {

                Log.d(TAG, "[HTCAlbum][HtcDialogManager][show]: " + tag);
            }

            super.show(manager, tag);
        }


        /**
         * Pausing closes the dialog, so the callback's onDismiss also fires on pause, not only
         * after a button press.
         */
        @Override
        public void onPause() {

            super.onPause();

            dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (Constants.DEBUG) {

                Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]: DLG_CONNECTION_ERROR...");
            }

            super.onDismiss(dialog);

            if (mCallback != null) {

                mCallback.onDismiss();
            }
        }
    }


    /**
     * Dialog with a Settings button that calls onConfirm and a Cancel button that calls onCancel.
     * A null title or message falls back to string resources.
     */
    public static class DLG_NO_CONNECTION extends HtcDialogFragment {

        private IDialogListener mCallback = null;
        private String mErrorTitle = null;
        private String mErrorMessage = null;

        /**
         * Default constructor.
         */
        public DLG_NO_CONNECTION() {}

        /**
         * Constructor.
         * @param callback
         DLG_NO_CONNECTION callback port <b>NULL</b> and auto dismiss dialog by yourself.
         */
        public DLG_NO_CONNECTION(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Set Dialog title. Uses R.string.gallery_comm_connection_error as default.
         * @param resource
         String  of title.
         */
        public void setTitle(String szText) {

            mErrorTitle = szText;
        }


        /**
         * Set Dialog message. Uses R.string.gallery_comm_connection_disabled as default.
         * @param resource
         String  of message.
         */
        public void setMessage(String szText) {

            mErrorMessage = szText;
        }


        /**
        * Set new callback object pointer.
        * @param callback
        DLG_NO_CONNECTION callback port <b>NULL</b> and auto dismiss dialog by yourself.
        */
        public void setCallback(IDialogListener callback) {

            mCallback = callback;
        }


        /**
         * Create DLG_NO_CONNECTION dialog.
         * @param savedInstanceState
         *    The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
         * @return the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (Constants.DEBUG) {

                Log.d(TAG, "[HTCAlbum][HtcDialogManager][onCreateDialog]: DLG_NO_CONNECTION");
            }

            String szTitle = mErrorTitle;

            // Null means unset; an empty string is shown as it is.
            if (szTitle == null) {

                szTitle = getString(R.string.gallery_comm_connection_error);
            }

            String szMessage = mErrorMessage;

            if (szMessage == null) {

                szMessage = getString(R.string.gallery_comm_connection_disabled);
            }

            HtcAlertDialog dialog = (HtcAlertDialog) HtcAlertDialogHelper.create(false,
                new HtcAlertDialog.Builder(getActivity())
                    .setTitle(szTitle).setMessage(szMessage)
                    .setPositiveButton(R.string.menu_settings,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (mCallback != null) {

                                    mCallback.onConfirm();
                                }

                                dismiss(dialog);
                            }
                        })
                    .setNegativeButton(R.string.gallery_comm_btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (mCallback != null) {

                                    mCallback.onCancel();
                                }

                                dismiss(dialog);
                            }
                        }));

            return dialog;
        }

        @Override
        public void show(FragmentManager manager, String tag) {

            if (Constants.DEBUG) {

                Log.d(TAG, "[HTCAlbum][HtcDialogManager][show]: " + tag);
            }

            super.show(manager, tag);
        }


        /**
         * As with the connection-error dialog, pausing closes it and the callback sees onDismiss.
         */
        @Override
        public void onPause() {

            super.onPause();

            dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (Constants.DEBUG) {

                Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]: DLG_NO_CONNECTION...");
            }

            super.onDismiss(dialog);

            if (mCallback != null) {

                mCallback.onDismiss();
            }
        }
    }
}
