package com.htc.album.modules.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ITabFooterBarControl;
import com.htc.sunny2.frameworks.utils.WindowHelper;

/**
 * The ControlBarManagerBase is responsible to help to operate the visibility of
 * the control bars.
 *
 * @see IControlBarHost
 */
public abstract class ControlBarManagerBase {
    /** The Sunny action bar. */
    protected ISunnyActionBar            mActionBar        = null;

    /** The context. */
    protected Context                    mContext          = null;

    /** The handler. */
    protected Handler                    mHandler          = null;

    /** The reference to control bars. */
    protected IControlBarHost            mHost             = null;

    /** The tab footer bar control, if the footer bar is used with tabs. */
    protected ITabFooterBarControl       mTabControl       = null;
    /**
     * When true, every show also re-runs doInvalidateControlBars, which refreshes the focused
     * footer.
     */
    private boolean                      mEnableInvalidateWhenShow = true;

    /**
     * The handle of UI thread. Call the function from UI thread if its thread handle is equal to
     * mUiThread.
     */
    protected Thread                     mUiThread         = null;

    /** The decor view used to show or hide the system bars. */
    protected View                       mDecorView        = null;
    /** The boolean value is set to true in fullscreen mode. Decide whether systemBar can hide */
    protected boolean                    mIsFullscreenMode = false;
    protected boolean                    mActionBarAlwaysHide = false;

    /**
     * Instantiates a new control bar manager.
     *
     * @param context The context for manager
     * @param hr The handler for running on UI main thread
     * @param host The reference of control bars
     */
    public ControlBarManagerBase(Context context, Handler hr, IControlBarHost host) {
        mContext = context;
        mHandler = hr;
        if (mHandler == null) {
            // new Handler() binds to the current thread's Looper. It throws if that thread has no
            // Looper.
            mHandler = new Handler();
        }
        mHost = host;
        // The constructing thread counts as the UI thread. Calls made on it run immediately, and
        // calls from any other thread are posted to mHandler.
        mUiThread = Thread.currentThread();
    }

    /**
     * @param context The context for manager
     * @param hr The handler for running on UI main thread
     * @param host The reference of control bars
     * @param tabbarControl The reference of tab footer bar control
     */
    public ControlBarManagerBase(Context context, Handler hr, IControlBarHost host, ITabFooterBarControl tabbarControl) {
        mContext = context;
        mHandler = hr;
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHost = host;
        mTabControl = tabbarControl;
        mUiThread = Thread.currentThread();
    }

    public void setEnableInvalidateWhenShow(boolean able) {
        mEnableInvalidateWhenShow = able;
    }

    /**
     * Attach the Sunny action bar handler.
     *
     * @param vgBar The Sunny action bar.
     */
    public void attachActionBar(ISunnyActionBar vgBar) {
        mActionBar = vgBar;
    }

    /** Attaches the control bars to the given parent. */
    public abstract void attach(ViewGroup vgParent);

    /** Detaches the control bars from their parent. */
    public abstract void detach();

    /**
     * Runnable that carries the footer bar ID and visibility for a deferred creation.
     */
    private static class myRunnable implements Runnable {
        int barId = 0;
        boolean visible = false;
        public void setVisible(boolean b) { visible = b; }
        public void setId(int nId) { barId = nId; }
        @Override
        public void run() {}
    };

    /**
     * Single shared instance. Each call overwrites barId and visible, so a post that is still
     * pending runs with the most recent values.
     */
    private final myRunnable mCreateFooterAction = new myRunnable() {
        @Override
        public void run() {
            doCreateFooterBar(barId, visible);
        }
    };

    /**
     * Create the control bar.
     *
     * @param nStyle The type of the control bar.
     * @param nId The ID of the control bar.
     * @see #doCreateFooterBar(int, boolean)
     *
     */
    public void createControlBar(int nStyle, int nId) {
        // Only style 2 (the footer) is handled, and it is created with isShow true. Other styles
        // are ignored.
        switch (nStyle) {
        case 2:
            createFooterBar(nId, true);
            break;
        default:
            break;
        }
    }

    /**
     * Create the footer bar with a specified ID. The given nId tells the function
     * which layout of the footer should be created. You can override
     * {@link IControlBarHost#onCreateFooterBar(int)} for creating the footer
     * controls.
     *
     * @param nId The ID of the footer bar.
     * @param isShow true:update the footer bar after created, otherwise don't.
     *
     * @see #doCreateFooterBar
     */
    public void createFooterBar(int nId, boolean isShow) {
        final myRunnable runnable = mCreateFooterAction;
        runnable.setVisible(isShow);
        runnable.setId(nId);
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(runnable);
        } else {
            mCreateFooterAction.run();
        }
    }

    /**
     * Always posts, even from the UI thread, so creation happens after the current message
     * finishes.
     */
    public void createFooterBarWithoutThreadCheck(int nId, boolean isShow) {
        final myRunnable runnable = mCreateFooterAction;
        runnable.setVisible(isShow);
        runnable.setId(nId);
        mHandler.post(runnable);
    }

    /**
     * Create the footer bar with the given ID. If the subclass implements this
     * function, it should implement {@link #getFooterBar} as well for corresponding
     * to the creation.
     *
     * @param nId The ID of the footer bar.
     * @param isShow true:update the footer bar after created, otherwise don't.
     */
    protected abstract void doCreateFooterBar(int nId, boolean isShow);

    /**
     * Gets the footer bar.
     *
     * @return The current focused footer bar.
     */
    public abstract GalleryFooterBar getFooterBar();

    /**
     * Gets the footer container.
     *
     * @return The current footer bar container.
     */
    public abstract ViewGroup getFooterContainer();

    private final Runnable mInvalidateControlBarsAction = new Runnable() {

        @Override
        public void run() {
            doInvalidateControlBars();
        }
    };

    /**
     * Invalidate control bars.
     */
    public final void invalidateControlBars() {
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(mInvalidateControlBarsAction);
        } else {
            mInvalidateControlBarsAction.run();
        }
    }

    /**
     * Always posts, so invalidation is deferred even when called on the UI thread.
     */
    public final void invalidateControlBarsWithoutThreadCheck() {
        mHandler.post(mInvalidateControlBarsAction);
    }

    /**
     * Do invalidate control bars. The subclass should implement this function to invalidate
     * its control bars.
     */
    protected abstract void doInvalidateControlBars();

    private final myRunnable mShowControlBarsAction = new myRunnable() {
        @Override
        public void run() {
            doShowControlBars();
        }
    };

    /**
     * Show control bars. Post the show operation into the message queue of UI thread.
     *
     */
    public final void showControlBars() {
        if (mHandler != null) {
            if (Thread.currentThread() != mUiThread) {
                mHandler.post(mShowControlBarsAction);
            } else {
                mShowControlBarsAction.run();
            }
        }
    }

    /**
     * Show footer control bar. Call this function if the footer bar is hidden.
     */
    public final void showFooterControlBar() {
        setControlBarVisibility(2, View.VISIBLE);
    }

    public final void showHeaderControlBar() {
        doShowHeaderControlBar();
    }

    /**
     * Do show control bars. If the action bar is set as "always hide", it is
     * hidden; otherwise it is shown. Then the system UI and the footer bar are shown.
     * <p>Call doInvalidateControlBars() if invalidating on show is enabled.</p>
     * 
     * @see #doInvalidateControlBars()
     */
    private void doShowControlBars() {
        // Always-hide takes priority, so a show request hides the action bar instead.
        if (mActionBarAlwaysHide) {
            doHideHeaderControlBar();
        } else if (mActionBar != null) {
            if (mActionBar.getVisibility() != View.VISIBLE) {
                mActionBar.setVisibility(View.VISIBLE);
            }
        }

        // Order matters. The footer is made visible before invalidation, so isControlBarShowing()
        // reports true and the refresh, or any lazy creation, keeps it visible.
        showSystemUI();
        showFooterControlBar();
        if ((true == mEnableInvalidateWhenShow)) {
            doInvalidateControlBars();
        }
    }

    private void doShowHeaderControlBar() {
        if (mActionBarAlwaysHide) {
            doHideHeaderControlBar();
        } else if (mActionBar != null) {
            if (mActionBar.getVisibility() != View.VISIBLE) {
                mActionBar.setVisibility(View.VISIBLE);
            }
        }
        // Invalidating here can also create a missing footer, with the visibility that
        // isControlBarShowing() reports at this point.
        if ((true == mEnableInvalidateWhenShow)) {
            doInvalidateControlBars();
        }
    }

    private final Runnable mHideControlBarsAction = new myRunnable() {

        @Override
        public void run() {
            doHideControlBars();
        }
    };

    /**
     * Hide control bars.
     *
     */
    public final void hideControlBars() {
        if (mHandler != null) {
            if (Thread.currentThread() != mUiThread) {
                mHandler.post(mHideControlBarsAction);
            } else {
                mHideControlBarsAction.run();
            }
        }
    }

    /**
     * Runs at once on the UI thread, or is posted from other threads. Either way, always-hide is
     * not consulted.
     */
    public final void hideHeaderControlBar() {
        if (mHandler != null) {
            if (Thread.currentThread() != mUiThread) {
                mHandler.post(mHideHeaderBarAction);
            } else {
                mHideHeaderBarAction.run();
            }
        }
    }


    /**
     * Hide footer control bar.
     */
    public final void hideFooterControlBar() {
        doHideFooterControlBar();
    }

    /**
     * Do hide control bars. Hides the footer bar, the header bar and the system UI.
     */
    private void doHideControlBars() {
        doHideFooterControlBar();

        // doHideControlBars normally runs on the UI thread, so this hides the header
        // synchronously.
        hideHeaderControlBar();

        hideSystemUI();
    }

    private final myRunnable mHideHeaderBarAction = new myRunnable() {
        @Override
        public void run() {
            doHideHeaderControlBar();
        }
    };

    /**
     * Hide header control bar.
     */
    private void doHideHeaderControlBar() {
        if (mActionBar != null && View.GONE != mActionBar.getVisibility()) {
            mActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Do hide footer control bar.
     */
    private void doHideFooterControlBar() {
        setControlBarVisibility(2, View.GONE);
    }

    /**
     * Hide the system bar, so the activity can be fullscreen.
     * Only has an effect in fullscreen mode.
     */
    private void hideSystemUI() {
        setSystemUiVisibility(false);
    }

    /**
     * Show the system ui, so the user can manipulate system UI widgets.
     * Only has an effect in fullscreen mode.
     */
    private void showSystemUI() {
        setSystemUiVisibility(true);
    }

    /**
     * No-op unless enableFullscreenMode() was called. mDecorView is whatever setDecorView() last
     * set, and may be null.
     */
    private void setSystemUiVisibility(boolean bShow) {
        if (!mIsFullscreenMode) {
            Log.d("ControlBarManagerBase", "[setSystemUIVisibility] Not Fullscreen mode");
            return;
        }
        WindowHelper.setupSystemBarByView(mDecorView, bShow);
    }

    /**
     * @param vDecorView the decoration view of the wanted interface
     */
    public void setDecorView(View vDecorView) {
        this.mDecorView = vDecorView;
    }

    private final Runnable mToggleControlBarsAction = new Runnable() {

        @Override
        public void run() {
            doToggleControlBarsVisibility();
        }
    };

    /**
     * Toggle the visibility of control bars. If the action bar is set as "always hide",
     * the action bar is never shown.
     */
    public void toggleControlBarsVisibility() {
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(mToggleControlBarsAction);
        } else {
            mToggleControlBarsAction.run();
        }
    }

    /**
     * Do toggle control bars visibility. The function decides the current visibility of control
     * bars and calls {@link #doShowControlBars} or {@link #doHideControlBars} to perform visibility change.
     *
     * @see #doShowControlBars()
     * @see #doHideControlBars()
     */
    private void doToggleControlBarsVisibility() {
        // Defaults to GONE, so with no footer container and no action bar the toggle always shows.
        // The footer container takes precedence over the action bar, and the tab control is not
        // consulted here, unlike isControlBarShowing().
        int currentVisibility = View.GONE;
        ViewGroup vgCtrl = getFooterContainer();
        if (vgCtrl != null) {
            currentVisibility = vgCtrl.getVisibility();
        } else if (mActionBar != null) {
            currentVisibility = mActionBar.getVisibility();
        }

        if (currentVisibility == View.VISIBLE) {
            doHideControlBars();
        } else {
            doShowControlBars();
        }
    }

    /**
     * Determine whether the control bar is showing. If a footer bar exists, its
     * visibility decides; otherwise the visibility of the action bar decides.
     *
     * @return Whether the control bar is showing.
     */
    public boolean isControlBarShowing() {
        // With a tab control, only the tab footer view decides. If that view is null, the action
        // bar decides and the footer container is not checked.
        if (mTabControl != null ) {
            ViewGroup vgCtrl = mTabControl.onCreateTabFooterBar();
            if (vgCtrl != null) {
                return (vgCtrl.getVisibility() == View.VISIBLE);
            }

        } else {
            ViewGroup vgCtrl = getFooterContainer();
            if (vgCtrl != null) {
                return (vgCtrl.getVisibility() == View.VISIBLE);
            }

        }

        // Returns false when there is neither a footer view nor an action bar.
        boolean isShow = false;
        if (mActionBar != null) {
            isShow = (mActionBar.getVisibility() == View.VISIBLE);
        }

        return isShow;
    }

    /**
     * Sets the visibility of the specific control bar.
     *
     * @param nStyle The type of the control bar.
     * @param style The visibility to set.
     */
    protected void setControlBarVisibility(int nStyle, int style) {
        // Only style 2 maps to a view. Only VISIBLE and GONE are applied, so INVISIBLE is ignored.
        View controlBar = null;
        switch (nStyle) {
        case 2:
            ViewGroup tabFooterBar = getFooterContainer();
            if (tabFooterBar != null) {
                controlBar = tabFooterBar;
            }

            break;
        default:
            break;
        }
        if (controlBar != null) {
            // When the visibility is unchanged, nothing is set and the tab control is not notified
            // again.
            if (controlBar.getVisibility() == style) {
                Log.d("ControlBarManagerBase", "[HTCAlbum][ControlBarManagerBase][setControlBarVisibility]: skip same visibility...");
            } else {
                switch (style) {
                    case View.VISIBLE:
                        Log.d("ControlBarManagerBase", "[HTCAlbum][ControlBarManagerBase][setControlBarVisibility]: VISIBLE ");
                        controlBar.setVisibility(View.VISIBLE);
                        if (mTabControl != null) {
                            mTabControl.showTabFooterBar();
                        }
                        break;
                    case View.GONE:
                        Log.d("ControlBarManagerBase", "[HTCAlbum][ControlBarManagerBase][setControlBarVisibility]: GONE ");
                        controlBar.setVisibility(View.GONE);
                        if (mTabControl != null) {
                            mTabControl.hideTabFooterBar();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This function has to be called if you want to support Fullscreen mode. After you call this
     * function, the system bar is hidden together with the control bars. The default value is set to false.
     */
    public void enableFullscreenMode() {
        // There is no way to turn this back off. Until it is called, system-bar changes are
        // skipped.
        mIsFullscreenMode = true;
    }

    /**
     * Call this function if you want to keep action bar always hide.
     */
    public void setActionAsAlwaysHide() {
        // One-way switch. After it is set, every show path hides the action bar.
        mActionBarAlwaysHide = true;
    }
}
