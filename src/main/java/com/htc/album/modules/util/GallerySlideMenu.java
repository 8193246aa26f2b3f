/*
 * Supplies a SlidingMenu that tracks the status-bar height from window insets, the same way the
 * gallery frame layout does. Inset callbacks feed onWindowInsetsUpdated, and on API levels below M
 * the legacy fitSystemWindows path is used instead. When the height changes, the new value is
 * stored and passed to a context that implements IFitSystemWindowParams. The window background is
 * redrawn when the activity opts in, and a new layout is forced.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

public class GallerySlideMenu extends SlidingMenu {
    private final String LOG_TAG = GallerySlideMenu.class.getSimpleName();
    private Activity mActivity = null;
    private int mStatusBarHeight = 0;
    private IFitSystemWindowParams mInsetParams = null;

    public GallerySlideMenu(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof IFitSystemWindowParams) {
            mInsetParams = (IFitSystemWindowParams) context;
        }
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            // mActivity stays null for a non-Activity context; the inset handling still runs and
            // passes that null to StatusBarUtil.
            Log.w(LOG_TAG, "[HTCAlbum][GallerySlideMenu][init] invalid context...");
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onWindowInsetsUpdated(insets);
        }
        return super.fitSystemWindows(insets);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onWindowInsetsUpdated(new Rect(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()));
        }
        return super.onApplyWindowInsets(insets);
    }

    private void onWindowInsetsUpdated(Rect insets) {
        // The previous height goes in as a fallback; the follow-up steps below run only when the
        // returned height differs from it.
        int newHieght = StatusBarUtil.getStatusBarHeight(mActivity, insets, mStatusBarHeight);
        if (newHieght != mStatusBarHeight) {
            mStatusBarHeight = newHieght;
            if (mInsetParams != null) {
                mInsetParams.setStatusBarHeight(newHieght);
            }
            if (mActivity instanceof IStatueBarConfig && ((IStatueBarConfig)mActivity).enableMultiLayerWindowBackground()) {
                StatusBarUtil.setWindowBackgroundWithMultiLayer(mActivity, newHieght);
            }
            // forceLayout makes the next layout pass account for the new status-bar height.
            forceLayout();
        }
    }
}
