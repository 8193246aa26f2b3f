/*
 * Static helpers that change an Activity window's flags and the decor view's system UI visibility
 * bits. They switch fullscreen and immersive layout, hide or show the navigation bar, keep the
 * screen on, mark the window secure or shown over the lock screen, and measure the status bar
 * height. Visibility changes read the current bits and set or clear only the targeted ones, so
 * other bits survive. Most methods that take an Activity check it for null and log, but
 * enableTrasparentStatusControl, showSystemUI and hideSystemUI do not. The status bar height is
 * cached in a static field once a nonzero measurement is seen.
 */
package com.htc.sunny2.frameworks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * Helper for manipulating the window.
 */
public class WindowHelper {

    private static String TAG = "WindowHelper";
    /**
     * Shared by all callers; 0 means no successful measurement yet.
     */
    public static int SB_HEIGHT = 0;

    public static void showFullscreen(Activity activity, boolean showFull) {
        // Defaults to keeping the navigation bar shown.
        showFullscreen(activity, showFull, true);
    }

    @SuppressWarnings("deprecation")
    public static void showFullscreen(Activity activity, boolean showFull, boolean isShowSystemBar) {
        if (activity != null) {

            Window window = activity.getWindow();
            if (window == null) {
                Log.w(TAG, "[showFullscreen] Can't get Activity Window");
                return;
            }

            View view = window.getDecorView();
            if (view == null) {
                Log.w(TAG, "[showFullscreen] Can't get Decor View");
                return;
            }

            if (Constants.DEBUG) Log.d(TAG, "[showFullscreen] showFull " + showFull);

            // Starts from the current bits so that flags this method does not manage are
            // preserved.
            final int oriVisibility = view.getSystemUiVisibility();
            int visibility = oriVisibility;

            // Fullscreen adds the fullscreen window flag and lays content out behind the status
            // and navigation bars in immersive mode; otherwise it forces non-fullscreen and clears
            // those three layout bits.
            if (showFull) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                visibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                & ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            // Navigation hiding is applied independently of showFull. Example: showFull true with
            // isShowSystemBar false sets both the layout bits and SYSTEM_UI_FLAG_HIDE_NAVIGATION.
            if (isShowSystemBar) {
                visibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            view.setSystemUiVisibility(visibility);

            if (Constants.DEBUG) Log.d2(TAG, "[showFullscreen] Before setup visibility ", oriVisibility, ", after setup visibility ", visibility
                    , ", view ", view.getSystemUiVisibility());
        }
    }

    /**
     * Returns null when the activity or its window is null.
     */
    public static View getDecorView(Activity activity){
        View view = null;

        if (activity == null) {
            Log.w(TAG, "[getDecorView] Activity is null.");
        } else {
            Window window = activity.getWindow();
            if (null != window) {
                view = window.getDecorView();
            }
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    public static void setupSystemBarByView(View view, boolean isShowSystemBar){
        if (view == null) {
            Log.w(TAG, "[setSystemUiVisibility] View is null.");
        } else {
            final int oriVisibility  = view.getSystemUiVisibility();
            int visibility = oriVisibility;

            if (isShowSystemBar) {
                visibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            // Skips the call when no bit changes.
            if (oriVisibility != visibility) {
                view.setSystemUiVisibility(visibility);
                if (Constants.DEBUG) Log.d2(TAG, "[setupSystemBarByView] Before setup visibility ", oriVisibility, ", after setup visibility ", visibility
                        , ", view ", view.getSystemUiVisibility());
            } else {
                if (Constants.DEBUG) Log.d(TAG, "[setupSystemBarByView] Same visibility, skip.");
            }
        }
    }

    public static void enableTrasparentStatusControl(Activity activity) {
        // No null check: a null activity throws NullPointerException.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void showSystemUI(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public static void hideSystemUI(Activity activity) {
        // Only clears FLAG_FORCE_NOT_FULLSCREEN; it does not add FLAG_FULLSCREEN.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public static boolean isSystemBarHiding(int visibility) {
        // True when the hide-navigation bit is set in the given visibility value.
        return (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    public static void keepScreenOn(Activity activity, boolean keepOn){
        if(activity != null) {
            Window window = activity.getWindow();
            if (window != null){
                if (keepOn){
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    public static int getWindowStatusBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // Measures only while no height is cached; once a nonzero value is stored, later calls
        // reuse it.
        if(SB_HEIGHT==0) { // to avoid call this function multiple times.
            Rect rectangle = new Rect();

            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            // Here if you call this API just after OnCreate() the return value statusbar
            // will be 0 since window is not visible at that time.
            if (rectangle.top != 0) {
                SB_HEIGHT = rectangle.top;
            }
        }
        // Falls back to the LayoutConstants dimension. Example: a call before the window is shown
        // sees top 0, returns the fallback, and leaves SB_HEIGHT at 0, so the next call measures
        // again.
        return SB_HEIGHT != 0 ? SB_HEIGHT : LayoutConstants.getSystemBarHeightDimen(activity.getApplicationContext());
    }

    public static void setSystemLayoutStable(Activity activity){
        if (null == activity) {
            Log.w(TAG, "[setSystemLayoutStable] activity is null.");
        } else {
            int orientation = Configuration.ORIENTATION_UNDEFINED;
            // If the configuration cannot be read, this logs and returns without touching the
            // view.
            try {
                Context context = activity.getApplicationContext();
                orientation = context.getResources().getConfiguration().orientation;
            } catch (Exception error) {
                Log.w(TAG, "[setSystemLayoutStable] Can't get orientation.");
                return;
            }

            if (Configuration.ORIENTATION_UNDEFINED == orientation) {
                Log.w(TAG, "[setSystemLayoutStable] orientation is error.");
            } else {
                View decorView = getDecorView(activity);
                if (null != decorView) {
                    // Portrait clears SYSTEM_UI_FLAG_LAYOUT_STABLE and landscape sets it; any
                    // other defined orientation leaves the bits unchanged.
                    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                                & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                } else {
                    Log.w(TAG, "[setSystemLayoutStable] view is null.");
                }
            }
        }
    }

    public static void setWindowSecure(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "[setWindowSecure] activity is null.");
        } else {
            Window window = activity.getWindow();
            if (window == null) {
                Log.w(TAG, "[setWindowSecure] Can't get Activity Window");
            } else {
                // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
                // displays.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                if (Constants.DEBUG) Log.d(TAG, "[setWindowSecure] done");
            }
        }
    }

    public static void setWindowShowWhenLocked(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "[setWindowShowWhenLocked] activity is null.");
        } else {
            Window window = activity.getWindow();
            if (window == null) {
                Log.w(TAG, "[setWindowShowWhenLocked] Can't get Activity Window");
            } else {
                // FLAG_SHOW_WHEN_LOCKED lets the window appear above the keyguard.
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                if (Constants.DEBUG) Log.d(TAG, "[setWindowShowWhenLocked] done");
            }
        }
    }
}
