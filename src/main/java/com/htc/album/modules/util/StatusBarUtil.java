package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

/**
 * The Class StatusBarUtil
 */
public class StatusBarUtil {
    /**
     * check if custom frame layout is needed
     * @param gallery the gallery activity wants to check
     * @return the custom view id if the status bar is translucent, otherwise the content view id
     */
    public static int getCustomFrameLayoutId(IStatueBarConfig gallery) {
        // The custom id matches the root that addCustomFrameLayout inserts, so it only resolves
        // after that call.
        int customViewId = android.R.id.content;
        if (gallery != null && gallery.enableStatusBarTranslucent()) {
            customViewId = R.id.gallery_view_root;
        }
        return customViewId;
    }

    /**
     * get the StatusBarHeight
     * @param context Context
     * @param rectVisibleFrame the current visible rect
     * @param nCurrentStatusBarHeight current height
     * @return Status Bar Height
     */
    public static int getStatusBarHeight(Context context, Rect rectVisibleFrame, int nCurrentStatusBarHeight){
        // Missing input keeps the caller's current height.
        if (context == null || rectVisibleFrame == null) {
            return nCurrentStatusBarHeight;
        }
        int nActionBarHeight = CustHtcStyleable.getIntegerActionBarSize(context, 0);
        // An action bar size of 0 is treated as unknown, and the current height is kept.
        if (nActionBarHeight != 0) {
            int nStatusBarHeight = rectVisibleFrame.top;
            // The visible top includes the action bar when it is at least that tall. Example: top
            // 210 with an action bar of 147 gives 63, while a top of 63 stays 63.
            if (rectVisibleFrame.top >= nActionBarHeight){
                nStatusBarHeight = rectVisibleFrame.top - nActionBarHeight;
            }
            if (Constants.DEBUG && nStatusBarHeight != nCurrentStatusBarHeight ) {
                Log.d("StatusBarUtil", "[HTCAlbum][StatusBarUtil][getStatusBarHeight] Status Bar: " + nStatusBarHeight);
            }
            nCurrentStatusBarHeight = nStatusBarHeight;
        }
        return nCurrentStatusBarHeight;
    }

    /**
     * Move the window background to match the content
     * scenes.
     * @param activity the caller activity
     * @param currentStatusBarHeight the current status bar height
     *
     */
     public static void setWindowBackgroundWithMultiLayer(Activity activity, int currentStatusBarHeight) {
        if (activity == null) {
            return;
        }
        // With zero height the insets below would place nothing in the status bar strip, so the
        // background is left unchanged.
        if (currentStatusBarHeight == 0) {
            Log.w("StatusBarUtil", "[HTCAlbum][StatusBarUtil][setWindowBackgroundWithMultiLayer] no status height...");
            return;
        }

        Drawable statusBarDrawable = null;
        if (activity instanceof IDynamicThemeSupport) {
            IDynamicThemeSupport activityInterface = (IDynamicThemeSupport) activity;

            // Portrait prefers the theme's status bar drawable and falls back to the multiply
            // colour. Landscape always uses the colour.
            if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
                statusBarDrawable = activityInterface.getBackgroundForStatusBar();
                if (null == statusBarDrawable) {
                    statusBarDrawable = new ColorDrawable(
                            activityInterface.getColorForMultiply());
                }
            } else {
                statusBarDrawable = new ColorDrawable(
                        activityInterface.getColorForMultiply());
            }
        } else {
            Log.w("StatusBarUtil", "[HTCAlbum][StatusBarUtil][setWindowBackgroundWithMultiLayer]No IDynamicThemeSupport");
            return;
        }

        ColorDrawable colorDrawable = new ColorDrawable(
                activity.getResources().getColor(R.color.gallery_common_app_background_color));

        Drawable[] drawables = {
                statusBarDrawable,
                colorDrawable
        };
        LayerDrawable multiLayerDrawable = new LayerDrawable(drawables);
        // Confine layer 0 to the top strip with a bottom inset of screen height minus bar height.
        // Example: 1920 and 63 give 1857, so it covers rows 0 to 63 and layer 1 starts at 63.
        multiLayerDrawable.setLayerInset(0, 0, 0, 0, LayoutConstants.getScreenDisplayHeight(activity) - currentStatusBarHeight);
        multiLayerDrawable.setLayerInset(1, 0, currentStatusBarHeight, 0, 0);
        activity.getWindow().setBackgroundDrawable(multiLayerDrawable);
    }

     /**
      * add a custom frame layout if possible.
      * Moves the children of the content view into a new GalleryFrameLayout.
      * @param activity the gallery activity
      * @param statusBarDone if the activity wants to check the status bar
      * @param actionBarDone if the activity wants to check the actionbar height
      */
    public static void addCustomFrameLayout(Activity activity, boolean statusBarDone, boolean actionBarDone) {
        if (activity != null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            ViewGroup contentViewGroup = (ViewGroup) decorView.findViewById(android.R.id.content);
            if (contentViewGroup != null) {
                ViewGroup customViewGroup = (ViewGroup) new GalleryFrameLayout(activity, statusBarDone, actionBarDone);
                customViewGroup.setId(R.id.gallery_view_root);
                // The count is taken once because every removal shrinks the list, so child 0 is
                // always the next one to move.
                int childCount = contentViewGroup.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = contentViewGroup.getChildAt(0);
                    contentViewGroup.removeView(child);
                    // A view that still has a parent cannot be added, so it is skipped.
                    if (child.getParent() == null)
                        customViewGroup.addView(child);
                }
                // Attach the new frame last, once it holds every moved child.
                contentViewGroup.addView(customViewGroup);
            }
        }
    }
}
