/*
 * Provides fixed action-bar answers and turns numeric dialog IDs into shown or dismissed dialogs.
 * showFragmentDialog and dismissFragmentDialog dispatch by ID to protected helper methods, which
 * subclasses can override. The progress dialog is held in one field: showProgressDialog creates a
 * dialog only while that field is null, and the dialog's listener clears the field when the dialog
 * is dismissed, so the next show request builds a fresh one. Subclasses can set mLoadingText
 * before a show request to supply the text passed to a newly created progress dialog.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.BaseAdapter;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumMain.TVBaseFragment;
import com.htc.album.R;
import com.htc.album.helper.HtcDialogManager;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class FragmentBaseWithDLNAControl<ADAPTER extends BaseAdapter> extends TVBaseFragment
    implements IActionBarControl, IFragmentDialog, IMPaneControl
{
    public final String LOG_TAG = FragmentBaseWithDLNAControl.class.getSimpleName();
    private boolean mPassLaunchCheckInResume = false;

    private boolean mEnableDLNAControl = true;

    private Activity mParentActivity = null;

    /**
     * The progress dialog currently held, or null. It is set by showProgressDialog and cleared
     * only by ProgressingDialogCallback.onDismiss, not by hideProgressDialog.
     */
    protected HtcDialogManager.DLG_PROGRESS_LOAD mDialogProgressLoading = null;
    /**
     * Read only when a new progress dialog is constructed, so assigning it while a dialog is
     * already held does not affect that dialog.
     */
    protected String mLoadingText = null;

    protected void enableDLNAControl(boolean bEnable) { mEnableDLNAControl = bEnable; }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes all items from the options menu each time it is prepared, so items added
        // elsewhere do not appear while this fragment is active.
        menu.clear();
    }

    // region of IActionBarControl
    @Override
    public boolean onEnableActionBarAppButton()
    {
        return false;
    }

    public boolean onEnableActionBarSearch()
    {
        return false;
    }

    public String onUpdateActionBarTitle()
    {
        // The primary title is always the DLNA media servers string resource, whatever content is
        // shown.
        return getString(R.string.dlna_media_servers);
    }

    public String onUpdateActionBarSecondaryTitle()
    {
        // An empty string rather than null, so callers get no secondary title text.
        return "";
    }

    public boolean onEnableActionBarBackButton()
    {
        return false;
    }

    @Override
    public ISunnyActionBar actionBar() {
        // The action bar is looked up from the hosting activity on every call instead of being
        // cached.
        return SunnyActionBar.actionBar(getActivity());
    }

    public boolean onEnableActionBarUpdate() {
        return true;
    }

    public void onInitDropdownList(ListPopupWindow listWindow) {

    }

    public void onInitSearch(ActionBarSearch searchBar) {

    }

    public boolean onActionBackPressedOverride()
    {
        return false;
    }
    // endregion of IActionBarControl

    // region for IFragmentDialog
    @Override
    public boolean showFragmentDialog(int fragmentDialogID, Bundle extra) {

        // Only the four listed IDs open a dialog, and any other ID is ignored. The method returns
        // false for every ID, including the handled ones.
        switch (fragmentDialogID)
        {
            case 10020:
                showProgressDialog();
                break;
            case 10027:
                showDialogErrorCommunication();
                break;
            case 10028:
                showDialogNoConnection();
                break;
            case 1034:
                showDialogNoAuthorization();
                break;
        }

        return false;
    }

    @Override
    public boolean dismissFragmentDialog(int fragmentDialogID) {

        // Two different IDs both lead to hideProgressDialog. Any other ID does nothing, and false
        // is returned in all cases.
        switch (fragmentDialogID)
        {
            case 10020:
                hideProgressDialog();
                break;
            case 10024:
                hideProgressDialog();
                break;
        }

        return false;
    }

    // endregion for IFragmentDialog

    // region for error dialog
    protected void showDialogErrorCommunication()
    {
        // A new dialog object is created on each call, so two requests in a row show two separate
        // dialogs.
        HtcDialogManager.DLG_CONNECTION_ERROR dialog = new HtcDialogManager.DLG_CONNECTION_ERROR();
        dialog.show(getFragmentManager(), "");
    }

    protected void showDialogNoAuthorization()
    {
        
    }

    protected void showDialogNoConnection()
    {
        HtcDialogManager.DLG_NO_CONNECTION dialog = new HtcDialogManager.DLG_NO_CONNECTION(new HtcDialogManager.IDialogListener() {
            @Override
            public void onConfirm() {
                // Confirming sends the user to the wireless connection screen through
                // AlbumLauncher. Cancel and dismiss take no action.
                AlbumLauncher.gotoWirelessConnection(getActivity());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        });

        dialog.show(getFragmentManager(), "");
    }
    // endregion for error dialog

    // region for progress dialog

    protected void showProgressDialog()
    {
        // This guard means a second request is ignored for as long as the earlier dialog is still
        // referenced.
        if (mDialogProgressLoading == null)
        {
            mDialogProgressLoading = new HtcDialogManager.DLG_PROGRESS_LOAD(new ProgressingDialogCallback(), mLoadingText);
            mDialogProgressLoading.show(getFragmentManager(), "");
        }
    }

    protected void hideProgressDialog()
    {
        // Only dismisses the dialog. The field stays set until onDismiss clears it, so a show
        // request that arrives between the two is ignored.
        if (mDialogProgressLoading != null)
        {
            // Any exception thrown by dismiss is caught and dropped, so hideProgressDialog never
            // passes an error on to its caller.
            try {
                mDialogProgressLoading.dismiss();
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Listener given to each progress dialog. Of its callbacks, only onDismiss changes state, by
     * resetting the shared field.
     */
    private class ProgressingDialogCallback implements HtcDialogManager.IDialogListener2
    {

        @Override
        public void onCancel() {
        }

        @Override
        public void onDismiss() {
            mDialogProgressLoading = null;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }

    // endregion for progress dialog

    // IMPaneControl
    @Override
    public boolean onBackPressedOverride() {
        return false;
    }
    // IMPaneControl
}
