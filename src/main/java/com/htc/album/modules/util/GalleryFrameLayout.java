/*
 * Arranges child views in the area left below an optional status-bar and action-bar offset, and
 * sets aside either the right edge or the bottom strip for an HtcFooter child. onMeasure and
 * onLayout both take the top offset from getStatusBarHeight and getActionBarHeight. Both also ask
 * the footer's display mode and the screen orientation, so the space one method reserves is the
 * space the other fills. The status-bar height is stored in mStatusBarHeight, which window-inset
 * callbacks update; a change forces a new layout pass and is pushed to the hosting context when it
 * implements IFitSystemWindowParams.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

public class GalleryFrameLayout extends ViewGroup {

    private final String LOG_TAG = GalleryFrameLayout.class.getSimpleName();
    /**
     * Last status-bar height reported through the inset callbacks; it is tracked even when
     * mMeasureStatusBar is false, and only getStatusBarHeight decides whether it affects layout.
     */
    private int mStatusBarHeight = 0;
    private IFitSystemWindowParams mInsetParams = null;
    /**
     * These two flags, fixed at construction, decide whether the status-bar and action-bar heights
     * are taken off the top of the layout area.
     */
    private boolean mMeasureStatusBar = false;
    private boolean mMeasureActionBar = false;

    public GalleryFrameLayout(Context context, boolean MeasureStatusBar,boolean MeasureActionBar) {
        super(context);
        init(context, MeasureStatusBar,MeasureActionBar);
    }

    private void init(Context context, boolean MeasureStatusBar,boolean MeasureActionBar) {
        mMeasureStatusBar = MeasureStatusBar;
        mMeasureActionBar = MeasureActionBar;
        // The context is kept only when it can receive the status-bar height, so that
        // onWindowInsetsUpdated can forward changes to it; otherwise mInsetParams stays null.
        if (context instanceof IFitSystemWindowParams) {
            mInsetParams = (IFitSystemWindowParams) context;
        }
    }

    @Override
    public void requestLayout() {
        // After the normal request, the first HtcFooter child is marked with forceLayout so it is
        // measured and laid out again in the next pass, even when the request came from another
        // child.
        super.requestLayout();
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof HtcFooter) {
                child.forceLayout();
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int childWMeasureSpec;
        int childHMeasureSpec;
        int childCount = getChildCount();

        if (childCount > 0) {
            // Space left below the top offsets; for example, h = 1920 with a 72 status bar and a
            // 168 action bar gives newHeight = 1680.
            int newHeight = h - this.getStatusBarHeight() - this.getActionBarHeight();
            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec));

            HtcFooter footer = null;
            View child;
            int footerWidth = 0, footerHeight = 0;
            // Only the first visible HtcFooter is measured here; it is measured before the other
            // children because their space depends on its size.
            for (int i = 0; i < childCount; ++i) {
                child = getChildAt(i);

                if (child != null && child instanceof HtcFooter && child.getVisibility() == View.VISIBLE) {
                    // Measure footer child if we have one.
                    footer = (HtcFooter) child;
                    int wMeasureSpec;
                    int hMeasureSpec;
                    wMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
                    hMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec));

                    measureChild(footer, wMeasureSpec, hMeasureSpec);
                    footerWidth = footer.getMeasuredWidth();
                    footerHeight = footer.getMeasuredHeight();
                    break;
                }
            }

            // A footer measured with zero width or height reserves nothing, and the other children
            // get the full width and newHeight.
            if (footer != null && footerWidth != 0 && footerHeight != 0) {
                // Display mode 1, or mode 0 in landscape, places the footer at the right edge.
                if (1 == footer.getDisplayMode()
                        || (isHorizontal() && 0 == footer.getDisplayMode())) {
                    // Side footer: with w = 1080 and footerWidth = 200, the other children get
                    // width 880 and the full newHeight.
                    childWMeasureSpec = MeasureSpec.makeMeasureSpec(w - footerWidth, MeasureSpec.getMode(widthMeasureSpec));
                    childHMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight,
                            MeasureSpec.getMode(heightMeasureSpec));
                } else {
                    // Bottom footer: with newHeight = 1680 and footerHeight = 150, the other
                    // children get the full width and height 1530.
                    childWMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
                    childHMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight - footerHeight,
                            MeasureSpec.getMode(heightMeasureSpec));
                }
            } else {
                childWMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
                childHMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec));
            }

            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);

                // Children that are GONE are skipped, and the footer is skipped because it was
                // already measured against the full area.
                if (child != null && View.GONE != child.getVisibility() && child != footer) {
                    measureChild(child, childWMeasureSpec, childHMeasureSpec);
                }
            }
        }

        // The layout itself always claims the full size it was offered, whatever its children
        // measured.
        setMeasuredDimension(w, h);
    }

    private boolean isHorizontal() {
        // Each null check guards against missing resources or configuration; in those cases the
        // view is treated as not landscape.
        return getResources() != null && getResources().getConfiguration() != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Height taken from the frame the parent assigned; it becomes the bottom edge for every
        // child.
        int targetHeight = b - t;

        int childCount = getChildCount();
        if (childCount > 0) {
            // The top edge moves down by the same offsets that onMeasure took from the height, so
            // children start below the status bar and action bar.
            t = t + this.getStatusBarHeight() + this.getActionBarHeight();
            b = targetHeight;

            View child;

            for (int i = 0; i < childCount; ++i) {
                child = getChildAt(i);
                if (child != null) {
                    if (child instanceof HtcFooter) {
                        onLayoutFooter((HtcFooter) child, l, t, r, b);
                    } else {
                        // Non-footer children all get the same rectangle and overlap one another;
                        // the footer is not cut out of it here, only in their measured size.
                        child.layout(l, t, r, b);
                    }
                }
            }
        }
    }

    private void onLayoutFooter(HtcFooter footer, int l, int t, int r, int b) {
        // A GONE footer is not laid out, which matches onMeasure giving it no space in that case.
        if (View.GONE != footer.getVisibility()) {
            int footerHeight = footer.getMeasuredHeight();
            int footerWidth = footer.getMeasuredWidth();

            int childLeft = l;
            int childTop = t;
            // Same test as in onMeasure: mode 1, or mode 0 in landscape, pins the footer to the
            // right edge; otherwise it sits at the bottom.
            if (1 == footer.getDisplayMode()
                    || (footer.getDisplayMode() == 0 && isHorizontal())) {
                childLeft = r - footerWidth;
            } else {
                childTop = b - footerHeight;
            }
            // The footer always stretches to the right and bottom edges, so only its left or top
            // edge comes from its measured size.
            footer.layout(childLeft, childTop, r, b);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Below API level M the legacy fitSystemWindows path delivers insets; onApplyWindowInsets
        // covers M and above, so each inset update is handled once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onWindowInsetsUpdated(insets);
        }
        return super.fitSystemWindows(insets);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system-window insets are copied into a Rect so that both API paths can share
            // onWindowInsetsUpdated.
            onWindowInsetsUpdated(new Rect(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()));
        }
        return super.onApplyWindowInsets(insets);
    }

    private void onWindowInsetsUpdated(Rect insets) {
        Activity activity = null;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        // The previous height is passed along with the insets; the helper returns the height to
        // use, which may simply be the previous value.
        int newHieght = StatusBarUtil.getStatusBarHeight(activity, insets, mStatusBarHeight);
        // Work is done only when the height really changes, so repeated inset dispatches with the
        // same value cause no extra layout.
        if (newHieght != mStatusBarHeight) {
            mStatusBarHeight = newHieght;
            if (mInsetParams != null) {
                mInsetParams.setStatusBarHeight(newHieght);
            }
            // The window background is rebuilt with the new height only when the activity opts in
            // through IStatueBarConfig.
            if (activity instanceof IStatueBarConfig && ((IStatueBarConfig)activity).enableMultiLayerWindowBackground()) {
                StatusBarUtil.setWindowBackgroundWithMultiLayer(activity, newHieght);
            }
            // forceLayout marks this view, so the next layout pass measures it again with the new
            // top offset.
            forceLayout();
        }
    }

    private int getActionBarHeight() {
        // The action-bar size is read from the theme each time it is asked for, with 0 as the
        // default passed in.
        return mMeasureActionBar ? CustHtcStyleable.getIntegerActionBarSize(getContext(),0) : 0;
    }

    private int getStatusBarHeight() {
        return mMeasureStatusBar ? mStatusBarHeight : 0;
    }
}
