/*
 * Base activity that keeps its look in step with theme and font-scale changes, lays out a
 * translucent status bar, and gates startup on storage permissions. onCreate applies theme and
 * font scale and registers theme observers; the observers and the theme-file callback raise flags
 * or reapply backgrounds, and onResume turns a pending change into the helper's changed action.
 * Permission flow runs requestEssentialPermission, then onRequestPermissionsResult, which calls
 * onEssentialPermissionGranted, shows DlgPermissionSettings or finishes the activity. Incoming
 * VIEW_FOLDER intents have fileprovider content URIs rewritten to file URIs in both onCreate and
 * onNewIntent.
 */
package com.htc.album.AlbumMain;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.WindowManager;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.helper.DynamicThemeHelper;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.theme.ThemeFileUtil;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarHost;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

import java.util.Arrays;

/**
 * Base activity handling theme and font scale changes, the status bar and essential permissions.
 */
public abstract class ActivityConfigurationBase extends Activity implements IDynamicThemeSupport, IActionBarHost, IFitSystemWindowParams, IStatueBarConfig {

    /**
     * Tag passed to every Log call in the outer class; the dialog class logs under its own tag.
     */
    private final String LOG_TAG = "ActivityConfigurationBase";

    // ---------------------------------------------------------------------
    // dynamic theming
    // ---------------------------------------------------------------------
    private float mFontScale = 0f;
    /**
     * Set by the theme observer and cleared in onResume once the change action has been posted, so
     * a theme change is handled at most once per resume.
     */
    private boolean mIsThemeChanged = false;
    /**
     * Only the action mode reported by onActionModeStarted; kept so updateThemeBackground can
     * repaint its background after a theme or configuration change.
     */
    private ActionMode mActionMode = null;
    private DynamicThemeHelper mDynamicThemeHelper = new DynamicThemeHelper(this);

    /**
     * Both entries must be granted for isAllEssentialPermissionGranted to return true, and the
     * whole array is asked for in one request.
     */
    private final static String[] HTCALBUM_ESSENTIAL_PERMISSION = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Null until keepFitSystemWindows is called; getWindowInsets hands back the same Rect
     * reference, not a copy.
     */
    private Rect mInsets = null;
    /**
     * Stays 0 until setStatusBarHeight is called, and that value is what the multi-layer window
     * background is built with.
     */
    private int mStatusBarHeight = 0;

    @Override
    public void keepFitSystemWindows(Rect insets) {
        mInsets = insets;
    }

    @Override
    public Rect getWindowInsets() {
        return mInsets;
    }

    @Override
    public void setStatusBarHeight(int statusBarHeight) {
        mStatusBarHeight = statusBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and font scale are applied before super.onCreate so the base Activity setup
        // already sees them; mThemeFileCallBack fires later when the theme file task completes.
        HtcConfigurationHelper.setTheme(this, getThemeCategory(), mThemeFileCallBack);
        mFontScale = HtcConfigurationHelper.updateHtcFontScale(this);

        // Must run before anything in the activity touches the cache storage path.
        CacheStorage.initInternalStoragePath(this);
        super.onCreate(savedInstanceState);

        // The same observer is registered for categories 0 and 1; onDestroy unregisters both, and
        // onThemeChange reacts only to these two values.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

        // The folder type extra is only logged here, and a null intent is logged as well; nothing
        // else in this class reads the extra.
        Intent intent = getIntent();
        if(intent!=null){
            String folderInfo = intent.getStringExtra("folder_type");
            Log.w2(LOG_TAG, "[onCreate][makeCollectionByIntent] folderInfo = ", folderInfo);
        }else{
            Log.w2(LOG_TAG, "[onCreate][makeCollectionByIntent] null intent");
        }

        // Runs on the launch intent here and again in onNewIntent, so getIntent() and later
        // intents both carry the rewritten URI.
        convertUriForSecureShareIfNeed(intent);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        convertUriForSecureShareIfNeed(intent);
    }

    /**
     * Rewrites the intent in place and returns nothing; any intent that fails a check is left
     * untouched.
     */
    protected void convertUriForSecureShareIfNeed(Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        // Only the album's VIEW_FOLDER action is considered; other actions keep their data as is.
        if (null != action && "com.htc.album.action.VIEW_FOLDER".equals(action)) {
            Uri uri = intent.getData();
            if (null != uri) {
                String scheme = uri.getScheme();
                boolean isFileProvider = false;
                // In effect only content scheme URIs go on to the authority test.
                if (!"file".equals(scheme) && "content".equals(scheme)) {
                    String authority = uri.getAuthority();
                    if (null != authority) {
                        int length = authority.length();
                        // Takes the part of the authority after its last dot. Example:
                        // "a.b.fileprovider" gives "fileprovider" and matches; "fileprovider" has
                        // no dot (index -1) and "a.b." ends in a dot (index equals length - 1), so
                        // both are skipped.
                        int index = authority.lastIndexOf(".");
                        if (index != -1 && index != length - 1) {
                            String tmp = authority.substring(index + 1);
                            isFileProvider = tmp.equals("fileprovider");
                        }
                    }

                    if (isFileProvider) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("file").path(uri.getPath());
                        Uri uriNew = builder.build();
                        if (null != uriNew) {
                            if (Constants.DEBUG) {
                                Log.d2(LOG_TAG, "[convertUriForSecureShareIfNeed]", uri, "==>", uriNew);
                            }
                            // setDataAndType is used because setting the data alone would clear
                            // the type; the original MIME type is passed back in.
                            intent.setDataAndType(uriNew, intent.getType());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
        // Switching happens in onPostCreate, after the subclass has built its views in onCreate.
        SunnyActionBar.switchActionBarMode(this, isTransparentActionBar());
    }

    @Override
    protected void onDestroy() {
        HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending change of either kind posts one change action, and the theme flag is then
        // cleared.
        if (mIsThemeChanged || HtcConfigurationHelper.checkHtcFontScaleChanged(this, mFontScale)) {
            Log.d(LOG_TAG, "[HTCAlbum][ActivityConfigurationBase][onResume] post recreate action...");
            HtcConfigurationHelper.postHtcChangedAction(this);
            mIsThemeChanged = false;
        }

        // The multi-layer background is rebuilt on every resume with the current mStatusBarHeight.
        if (enableMultiLayerWindowBackground()) {
            StatusBarUtil.setWindowBackgroundWithMultiLayer(this, mStatusBarHeight);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mActionMode = mode;
        // The action mode's background is styled as soon as it starts so it matches the current
        // theme.
        HelperUtil.setActionModeBackground(this, mode);
        Log.d(LOG_TAG, "[onActionModeStarted]mode =" + mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // The reference is cleared only when the finishing mode is the one on record, so a late
        // finish of an older mode does not drop a newer one.
        if (mActionMode == mode) {
            mActionMode = null;
        }
        Log.d(LOG_TAG, "[onActionModeFinished]mode =" + mode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Common resources are refreshed and the font scale re-read before backgrounds are
        // redrawn, so the redraw uses the new configuration.
        HtcCommonUtil.updateCommonResConfiguration(this);
        mFontScale = HtcConfigurationHelper.updateHtcFontScale(this);
        updateThemeBackground(newConfig);
    }

    /**
     * Final and not called from this class's own lifecycle, so subclasses call it themselves; it
     * does nothing when enableStatusBarTranslucent returns false.
     */
    protected final void initStatusBar() {
        if (enableStatusBarTranslucent()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The two hooks decide whether the custom frame layout measures the status bar and
            // action bar heights; both default to true.
            StatusBarUtil.addCustomFrameLayout(this, requestMeasureStatusBarHeight() , requestMeasureActionBarHeight());
        }
    }

    protected boolean requestMeasureStatusBarHeight() {
        return true;
    }

    protected boolean requestMeasureActionBarHeight() {
        return true;
    }

    /**
     * Subclasses override this to pick the theme category applied in onCreate.
     */
    protected int getThemeCategory() {
        return HtcConfigurationHelper.THEME_CATEGORY_DEFAULT;
    }

    @Override
    public boolean enableStatusBarTranslucent() {
        return true;
    }

    @Override
    public boolean enableMultiLayerWindowBackground() {
        // Defaults to following the translucent status bar setting, so turning translucency off
        // also turns off the multi-layer background unless this is overridden too.
        return enableStatusBarTranslucent();
    }

    /**
     * Only marks the change; the actual update waits for onResume, so changes made while the
     * activity is paused are picked up when it returns.
     */
    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {

        @Override
        public void onThemeChange(int i) {
            if(Constants.DEBUG){
                Log.d2(LOG_TAG, "[HTCAlbum][ActivityConfigurationBase][onThemeChange]", i);
            }
            if (i == 1 || i == 0) {
                mIsThemeChanged = true;
            }
        }

    };

    /**
     * A null info means the theme file task produced nothing to apply; otherwise the theme helper
     * is reset and backgrounds are reapplied using the configuration from LayoutConstants.
     */
    private ThemeFileUtil.FileCallback mThemeFileCallBack = new ThemeFileUtil.FileCallback() {

        @Override
        public void onCompleted(Context context, ThemeFileUtil.ThemeFileTaskInfo info) {
            if (null == info) {
                if(Constants.DEBUG){
                    Log.d2(LOG_TAG, "[HTCAlbum][ActivityConfigurationBase][mThemeFileCallBack]skip");
                }
            }else{
                if(Constants.DEBUG){
                    Log.d2(LOG_TAG, "[HTCAlbum][ActivityConfigurationBase][mThemeFileCallBack]update theme background");
                }

                mDynamicThemeHelper.reset();
                updateThemeBackground(LayoutConstants.getConfig(ActivityConfigurationBase.this));
            }
        }

    };

    /**
     * Shared by onConfigurationChanged and the theme-file callback: action bar mode, then window
     * background, then the current action mode's background if one is active.
     */
    protected void updateThemeBackground(Configuration newConfig) {
        SunnyActionBar.switchActionBarMode(this, newConfig, isTransparentActionBar());
        if (enableMultiLayerWindowBackground()) {
            StatusBarUtil.setWindowBackgroundWithMultiLayer(this, mStatusBarHeight);
        }
        if (null != mActionMode) {
            HelperUtil.setActionModeBackground(this, mActionMode);
        }
    }

    /**
     * Subclasses return true to get the transparent action bar mode in onPostCreate and on every
     * background update.
     */
    protected boolean isTransparentActionBar() {
        return false;
    }

    /**
     * Action bar hooks below are defaults that report no action bar and no features; subclasses
     * override the ones they need.
     */
    @Override
    public ISunnyActionBar actionBar() {
        return null;
    }

    public ISunnyActionBar initActionBar() {
        return null;
    }

    public boolean onEnableActionBarOverlay() {
        return false;
    }

    public void onActionBarBackPressed() {
        return;
    }

    public boolean onEnableActionBarAppButton() {
        return false;
    }

    public boolean onEnableActionBarSearch() {
        return false;
    }

    public String onUpdateActionBarTitle() {
        return null;
    }

    public String onUpdateActionBarSecondaryTitle() {
        return null;
    }

    public boolean onEnableActionBarBackButton() {
        return false;
    }

    public boolean onActionBackPressedOverride() {
        return false;
    }

    @Override
    public boolean onEnableActionBarUpdate(){
        return false;
    }

    @Override
    public void onInitDropdownList(ListPopupWindow dropdownList) {
        return;
    }

    @Override
    public void onInitSearch(ActionBarSearch search) {
        return;
    }

    /**
     * The colour and drawable getters all delegate to mDynamicThemeHelper, which the theme-file
     * callback resets when a new theme file arrives.
     */
    @Override
    public int getColorForLightCategory() {
        return mDynamicThemeHelper.getColorForLightCategory();
    }

    @Override
    public int getColorForNormalCategory() {
        return mDynamicThemeHelper.getColorForNormalCategory();
    }

    @Override
    public int getColorForMultiply() {
        return mDynamicThemeHelper.getColorForMultiply();
    }

    @Override
    public int getColorForOverlay() {
        return mDynamicThemeHelper.getColorForOverlay();
    }

    @Override
    public int getColorForTextSelection() {
        return mDynamicThemeHelper.getColorForTextSelection();
    }

    @Override
    public Drawable getBackgroundForActionBarPort() {
        return mDynamicThemeHelper.getBackgroundForActionBarPort();
    }

    @Override
    public Drawable getBackgroundForActionBarLand() {
        return mDynamicThemeHelper.getBackgroundForActionBarLand();
    }

    @Override
    public Drawable getBackgroundForStatusBar() {
        return mDynamicThemeHelper.getBackgroundForStatusBar();
    }

    @Override
    public Drawable getBackgroundForTabBar(boolean checkByData) {
        return mDynamicThemeHelper.getBackgroundForTabBar(checkByData);
    }

    /**
     * Returns true without checking anything when the permission check feature is off.
     */
    protected final boolean isAllEssentialPermissionGranted() {
        boolean result = true;
        if (CustFeatureItem.isEnablePermissionCheck()) {

            // The loop condition includes result, so it stops at the first permission that is not
            // granted.
            for (int i = 0, nSize = HTCALBUM_ESSENTIAL_PERMISSION.length; result && i < nSize; i++) {
                result &= (checkSelfPermission(HTCALBUM_ESSENTIAL_PERMISSION[i]) == PackageManager.PERMISSION_GRANTED);
            }

            if (Constants.DEBUG) {
                Log.d2(LOG_TAG, "[GalleryPermission] isAllGranted = ", result);
            }
        }

        return result;
    }

    protected final void requestEssentialPermission() {
        // The rationale state is read before the request so it can be compared with the state
        // after a denial.
        mPreRationaleFlag = this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This request code is the only one onRequestPermissionsResult acts on.
        requestPermissions(HTCALBUM_ESSENTIAL_PERMISSION, 201584);
    }

    /**
     * The settings dialog is shown only when no rationale was expected either before or after the request.
     */
    private final boolean shouldShowPermissionSettingsDialog() {
        // Example: pre false and post false gives true and the settings dialog; pre false and post
        // true, or pre true with either post value, gives false and the activity finishes.
        boolean result = true;
        mPostRationaleFlag = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Constants.DEBUG) {
            Log.d2(LOG_TAG, "[GalleryPermission] pre = ", mPreRationaleFlag, ", post = ", mPostRationaleFlag);
        }

        result = !(mPreRationaleFlag || mPostRationaleFlag);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Constants.DEBUG) {
            Log.d2("[GalleryPermission][onRequestPermissionsResult] requestCode = ", requestCode
                    , ", permissions = ", Arrays.toString(permissions)
                    , ", grantResults = ", Arrays.toString(grantResults));
        }

        // An empty or null result array finishes the activity rather than treating the request as
        // granted or denied.
        if (grantResults == null || grantResults.length == 0) {
            finish();
        } else {
            switch (requestCode) {
            case 201584:
                boolean result = true;
                // All results must be granted; the first denial stops the loop and leaves result
                // false.
                for (int i = 0, nSize = grantResults.length; result && i < nSize; i++) {
                    result &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                if (result) {
                    // Subclasses override this hook to continue their startup once storage access
                    // is available.
                    onEssentialPermissionGranted();
                } else {
                    if (shouldShowPermissionSettingsDialog()) {
                        // The settings dialog finishes the activity when dismissed, so every path
                        // after a denial ends the activity.
                        DlgPermissionSettings dlgPerSettings = new DlgPermissionSettings();
                        dlgPerSettings.show(getFragmentManager(), DlgPermissionSettings.class.getSimpleName());
                    } else {
                        finish();
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    protected void onEssentialPermissionGranted() {
    }

    /**
     * Set in requestEssentialPermission and shouldShowPermissionSettingsDialog respectively; both
     * are read only in shouldShowPermissionSettingsDialog.
     */
    private boolean mPreRationaleFlag = false;
    private boolean mPostRationaleFlag = false;

    /**
     * Static with an empty public constructor so the fragment manager can recreate it; it reaches
     * the host only through getActivity().
     */
    public static class DlgPermissionSettings extends HtcDialogFragment {

        public DlgPermissionSettings() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getString(R.string.gallery_str_app_name3);
            // The app name is used both as the title and as the format argument inside the
            // message.
            String text = getString(R.string.gallery_message_notify_permission_settings, title);

            HtcAlertDialog.Builder alertDialogBuilder = new HtcAlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.gallery_comm_nn_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the settings screen cannot be started, the failure is only logged and
                        // the dialog is still dismissed, which then finishes the activity.
                        try{
                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                            // The settings screen opens in a new task and is kept out of history.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);
                        } catch(Exception e) {
                            Log.i("DlgPermissionSettings", "Can't launch Settings.ACTION_APPLICATION_DETAILS_SETTINGS " + e);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.gallery_comm_va_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            HtcAlertDialog alertDialog = HtcAlertDialogHelper.create(false, alertDialogBuilder);
            return alertDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling dismisses the dialog explicitly, so onDismiss runs and the activity
            // finishes just as with either button.
            dialog.dismiss();
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing here is what ends the activity after any way of closing the dialog,
            // including after the settings screen has been opened.
            getActivity().finish();
            super.onDismiss(dialog);
        }

    }
}
