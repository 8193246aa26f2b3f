/*
 * Positions a control bar aligned to the bottom of its parent and moves it clear of the system
 * bars through its layout margins. Inset sizes come first from the host context when it implements
 * IFitSystemWindowParams, then from fitSystemWindows below API 23 or onApplyWindowInsets from 23
 * on, both of which feed onWindowInsetsUpdated. That method stores the right and bottom inset and
 * calls onUpdateLayoutMargin, which uses the bottom inset in portrait and the right inset plus any
 * action-bar height in landscape, but only while the system-bar flag is set. The system UI
 * visibility listener updates that flag and recomputes the margins, while setSystemBarVisible
 * updates it without recomputing.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarHost;
import com.htc.sunny2.frameworks.base.interfaces.IFitSystemWindowParams;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class GalleryControlLayout extends RelativeLayout {
    private final String LOG_TAG = "GalleryControlLayout";
    /**
     * False until the listener or setSystemBarVisible sets it, so no inset margin is applied
     * before then.
     */
    private boolean mIsSystemBarVisible = false;
    private int mRightMargin = 0;
    private int mBottomMargin = 0;
    private IFitSystemWindowParams mInsetParams = null;

    public GalleryControlLayout(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        // The margin code below casts these params back to RelativeLayout.LayoutParams, so any
        // replacement params must keep that type.
        RelativeLayout.LayoutParams mLayoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.setId(R.id.sunny_controlview);
        this.setLayoutParams(mLayoutparams);
        this.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(Constants.DEBUG) {
                    Log.w(LOG_TAG, "[HTCAlbum][GalleryControlLayout][onSystemUiVisibilityChange]: " + visibility);
                }
                // The flag is updated before the margins are recomputed, since
                // onUpdateLayoutMargin reads it.
                mIsSystemBarVisible = !WindowHelper.isSystemBarHiding(visibility);
                onUpdateLayoutMargin();
            }
        });
        // Reading the host's insets here gives the margins usable values before any inset callback
        // arrives.
        if (context instanceof IFitSystemWindowParams) {
            mInsetParams = (IFitSystemWindowParams)context;
            Rect insetRect = mInsetParams.getWindowInsets();
            if (insetRect != null) {
                mRightMargin = insetRect.right;
                mBottomMargin = insetRect.bottom;
            }
        }
    }

    /**
     * Only stores the flag; the margins stay as they are until onUpdateLayoutMargin runs.
     */
    public void setSystemBarVisible(boolean visible) {
        mIsSystemBarVisible = visible;
        Log.i(LOG_TAG, "[HTCAlbum][GalleryControlLayout][setSystemBarVisible]mIsSystemBarVisible =" + mIsSystemBarVisible );
    }

    /**
     * Edits the current layout params in place. For example, in landscape with the system bar
     * visible and a right inset of 126, rightMargin becomes 126 and bottomMargin 0; in portrait
     * with the bar hidden all three margins are 0.
     */
    public void onUpdateLayoutMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
        int curOrientation = getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_PORTRAIT == curOrientation) {
            layoutParams.topMargin = 0;
            layoutParams.rightMargin = 0;
            if(mIsSystemBarVisible){
                layoutParams.bottomMargin = mBottomMargin;
            } else {
                layoutParams.bottomMargin = 0;
            }            
        } else {
            Context curContext = getContext();
            int actionBarVisibility = View.GONE;
            // A top margin is applied only when the host supplies an action bar that is visible,
            // using CustHtcStyleable's action bar size with 0 as its fallback.
            if (curContext instanceof IActionBarHost) {
                ISunnyActionBar actionBar = ((IActionBarHost)curContext).actionBar();
                if (actionBar != null) {
                    actionBarVisibility = actionBar.getVisibility();
                }

                if(actionBarVisibility == View.VISIBLE) {
                    layoutParams.topMargin = CustHtcStyleable.getIntegerActionBarSize(getContext(), 0);
                } else {
                    layoutParams.topMargin = 0;
                }
            } else {
                layoutParams.topMargin = 0;
            }

            if (mIsSystemBarVisible) {
                layoutParams.rightMargin = mRightMargin;
            } else {
                layoutParams.rightMargin = 0;
            }
            layoutParams.bottomMargin = 0;
        }

        // Because the params were changed in place rather than passed to setLayoutParams,
        // requestLayout is needed for the new margins to take effect.
        requestLayout();
        if (Constants.DEBUG) {
            Log.i(LOG_TAG, "[HTCAlbum][GalleryControlLayout][onUpdateLayoutMargin]" + ": " + "state: "+ mIsSystemBarVisible + ","
                    + "top: " + layoutParams.topMargin + "," + "right: " + layoutParams.rightMargin + "," +"bottom: " + layoutParams.bottomMargin);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The API-level split means each inset change is handled by exactly one of
        // fitSystemWindows or onApplyWindowInsets, never both.
        if (Build.VERSION.SDK_INT < 23) {
            onWindowInsetsUpdated(insets);
        }

        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 23) {
            // The four system-window insets are copied into a Rect so both API paths share
            // onWindowInsetsUpdated.
            onWindowInsetsUpdated(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
        }

        return super.onApplyWindowInsets(insets);
    }

    private void onWindowInsetsUpdated(Rect insets) {
        if (insets == null) {
            Log.w(LOG_TAG, "[onWindowInsetsUpdated] insets is null!");
            return;
        }

        // The host is given the new insets before the margins are recomputed from them.
        if (mInsetParams != null) {
            mInsetParams.keepFitSystemWindows(insets);
        }

        mRightMargin = insets.right;
        mBottomMargin = insets.bottom;

        if (Constants.DEBUG) {
            Log.i(LOG_TAG, "[onWindowInsetsUpdated] right: " + mRightMargin + "," + "bottom: " + mBottomMargin + ","
                    + "systemBarVisible:" + mIsSystemBarVisible);
        }

        onUpdateLayoutMargin();
    }
}
