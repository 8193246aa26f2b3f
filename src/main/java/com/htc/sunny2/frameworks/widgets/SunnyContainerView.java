/*
 * Hosts a list of scenes and keeps one of them in the foreground, tracked by its identity string.
 * Life-cycle calls, menus, messages and most broadcasts go to that foreground scene, while reload,
 * rotation, data-change and media-scan notices go to every scene. A switch starts in gotoScene or
 * gotoPreviousScene and passes through doSceneChange to a SunnySceneChangeHandler. That handler
 * calls back into setNewAdapter, onNotifyAnimationReady and the inner sceneChangeListener, which
 * commits mForegroundScene and drops scenes that are no longer needed. Adapters live both in a
 * local map keyed by adapter identity and in SceneAdapterShareManager keyed by task id and scene
 * hash. When setup3DEnvironment is enabled, scenes render into a SunnySceneEnvironment child, and
 * a small helper view passes key focus to it.
 */
package com.htc.sunny2.frameworks.widgets;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.ILocalBroadcastHandler;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.modules.util.GalleryControlLayout;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.common.SceneAdapterShareManager;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnyExceptionSuperNotCalled;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneChangeHandler;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneChangeInterrupt;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IActivityLifeCycle;
import com.htc.sunny2.frameworks.base.interfaces.IBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IBroadcastReceiverHost;
import com.htc.sunny2.frameworks.base.interfaces.IExtBroadcastReceiver;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISceneErrorHost;
import com.htc.sunny2.frameworks.base.interfaces.IScreenDisplay;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ISunnySceneFactory;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;
import com.htc.sunny2.frameworks.base.widgets.SunnyContextMenu;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The many interfaces let an activity or fragment forward its callbacks here and let scenes call
 * back for navigation, adapters, messages and host access, all through this one object.
 */
public class SunnyContainerView extends RelativeLayout implements
        ILocalBroadcastHandler,
        IActivityLifeCycle,
        IBroadcastReceiver,
        IBroadcastReceiverHost,
        IExtBroadcastReceiver,
        IMessengerHost,
        ISceneDisplayControl
{
    // =========================================================
    private final String LOG_TAG = SunnyContainerView.class.getSimpleName();

    // =========================================================
    private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    private Activity mActivity = null;
    /**
     * Stays -1 until setActivityReference runs with an activity; every SceneAdapterShareManager
     * call uses this value as its task key.
     */
    private int mActivityTaskId = -1;
    private Fragment mFragmentHost = null;
    /**
     * Created only by setup3DEnvironment(true), so every use checks it for null; onDestroy sets it
     * back to null.
     */
    protected SunnySceneEnvironment mEnvironment = null;
    /**
     * Set to null in onDestroy; isDisplayControlBusy then reports not busy, while
     * isSceneChangeInProgress reports a change in progress.
     */
    protected SunnySceneChangeHandler mSceneChange = new SunnySceneChangeHandler();
    protected ISunnySceneFactory mSceneFactory = null;
    /**
     * Receives requests that cannot run while the display control is busy, such as remove-all, a
     * new intent or media connect and disconnect, and is released in onDestroy.
     */
    protected SunnySceneChangeInterrupt mSceneInterrupt = new SunnySceneChangeInterrupt();

    // scene & adapter
    protected String mForegroundScene = null;
    protected String mForegroundAdapter = null;
    /**
     * Identity of the scene a running change is heading to, set in doSceneChange and cleared when
     * the change ends or is cancelled.
     */
    protected String mForegroundSceneInProgress = null;
    /**
     * Ordered scene list; unless randomization is on, each scene's id equals its index here, and
     * gotoPreviousScene relies on that.
     */
    protected ArrayList<ISunnyScene> mScenes = new ArrayList<ISunnyScene>();
    /**
     * Adapters registered through setNewAdapter, keyed by adapter identity; a duplicate identity
     * is not stored twice.
     */
    protected HashMap<String, ISceneAdapter> mAdapters = new HashMap<String, ISceneAdapter> ();

    // life cycle
    protected int mLifeCycle = -1;
    /**
     * Becomes 1 after a disconnect broadcast and 0 after a connect broadcast; a connect is
     * forwarded only when the state is not already 0, so repeated connects reach the scene once.
     */
    protected int mMediaState = -1;
    /**
     * Set only when an activity exists to invalidate, and cleared after a scene has prepared the
     * menu in onPrepareOptionsMenu.
     */
    private boolean mIsInvalidateOptionsMenu = false;
    /**
     * While set, onPrepareOptionsMenu asks the scene being changed to, not the committed
     * foreground scene.
     */
    private boolean mIsInvalidateOptionsMenuUponBind = false;

    /**
     * Built lazily by controlView on the first call that has an activity, then reused.
     */
    private GalleryControlLayout mControlView = null;

    // control
    private boolean mEnable3DEnvironment = false;
    /**
     * When on, gotoScene assigns no ids and onSceneChangeEnd does not renumber, which breaks the
     * id-equals-index rule that gotoPreviousScene depends on.
     */
    private boolean mEnableSceneRandomized = false;
    /**
     * When on, onPause removes every scene except the foreground one.
     */
    private boolean mEnableStrictMemoryMode = false;
    /**
     * Holds a saved state until a foreground scene exists to take it; onStart or onSceneChangeEnd
     * hands it over once and then clears it.
     */
    private Bundle mSavedInstanceState = null;
    /**
     * Created without a Looper, so it delivers on the thread that built this view; each message
     * ends in onMessage and so reaches whichever scene is foreground when it is delivered.
     * onDestroy nulls it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            SunnyContainerView.this.onMessage(msg);
        }
    };
    /**
     * Replaced by a fresh instance in every doSceneChange, so the changing and cancelled flags
     * never carry over between changes.
     */
    private sceneChangeListener mSceneChangeListener = null;
    /**
     * Only the most recent intent is kept while paused; onResume replays it through
     * onExtBroadcastReceive.
     */
    private boolean mExtPendingUpdate = false;
    private Intent mExtPendingIntent = null;

    // gesture
    private OnMoveEventListener mMoveEventListener = null;

    // focus pass
    private View mFocusPassView;
    // ========================================================
    public SunnyContainerView(Context context)
    {
        super(context);
    }

    // =========================================================
    /**
     * Enables 3D environment rendering
     * @param bEnable set true to enable 3D environment
     * @param bSetSecure set true to view as secured, otherwise unsecured, any secured views will be hidden i a virtual display when screen share
     * */
    public void setup3DEnvironment(boolean bEnable, boolean bSetSecure)
    {
        // With bEnable false only the flag is stored and no environment or focus view is built, so
        // every method that uses the environment becomes a no-op.
        mEnable3DEnvironment = bEnable;

        if (bEnable) {
            setLayoutParams(mParams);

            // The environment is aligned to the parent's bottom, while the container itself takes
            // the fill-parent params.
            mEnvironment = new SunnySceneEnvironment(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mParams);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mEnvironment.setLayoutParams(lp);
            // The environment and the interrupt queue both get this container as their display
            // control, so deferred requests come back through its methods.
            mEnvironment.setSceneDisplayControl(this);
            mSceneInterrupt.setSceneControl(this);

            if (bSetSecure) {
                mEnvironment.setSecure(bSetSecure);
            }

            // Invisible helper that keeps key focus for the 3D scene: its focus changes and key
            // events are passed to the environment, and it returns false for keys when no
            // environment exists.
            View v = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    Point ptScreenSize = LayoutConstants.getRealScreenDisplayDimension(getContext());
                    if (null != ptScreenSize) {
                        // Half the real screen width and a tenth of its height; a 1080x1920 screen
                        // gives 540x192, centred vertically by its layout rule.
                        int mFocusPassViewWidth = ptScreenSize.x / 2;
                        int mFocusPassViewHeight = ptScreenSize.y / 10;

                        setMeasuredDimension(mFocusPassViewWidth, mFocusPassViewHeight);
                    }
                }

                @Override
                protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                    if (null != mEnvironment) {
                        mEnvironment.viewFocusChange(gainFocus);
                    }
                }
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    return (null != mEnvironment) ? mEnvironment.dispatchKeyEvent(event) : false;
                }
            };
            RelativeLayout.LayoutParams fpvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fpvlp.addRule(RelativeLayout.CENTER_VERTICAL);
            v.setLayoutParams(fpvlp);
            // Added before the environment, so it comes first in drawing order and the environment
            // view draws over it.
            addView(v);
            mFocusPassView = v;

            addView(mEnvironment);
        }
    }

    // =========================================================
    public void enableSceneRandomized()
    {
        mEnableSceneRandomized = true;
    }

    public void enableStrictMemoryMode()
    {
        mEnableStrictMemoryMode = true;
    }

    public void setSavedInstanceState(Bundle savedInstanceState)
    {
        // Consumed by onStart or by onSceneChangeEnd, whichever first finds a foreground scene.
        mSavedInstanceState = savedInstanceState;
    }

    // =========================================================
    /**
     * The activity must be provided when scene is an activity instead of from a fragment
     * @param activity The activity
     * */
    public void setActivityReference(final Activity activity)
    {
        mActivity = activity;
        if (null != mActivity)
        {
            // The task id is read once here; a later task change is not picked up, and -1 is
            // logged but still used as the key.
            mActivityTaskId = activity.getTaskId();
            if (mActivityTaskId == -1)
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][setActivityReference]: mActivityTaskId = " + mActivityTaskId);
            }
        }
    }

    /**
     * The fragment must be provided when scene is controlled by a fragment
     * */
    public void setFragmentReference(final Fragment fragment)
    {
        // The fragment host is needed for context menus, error reports, full-screen changes,
        // broadcast registration and the back-stack check in onFinish.
        mFragmentHost = fragment;
    }

    @Override
    public void invalidateOptionsMenu()
    {
        if (null != mActivity)
        {
            // The flag is raised before the activity call so that onPrepareOptionsMenu, which it
            // may trigger, can see it.
            mIsInvalidateOptionsMenu = true;
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isInvalidateOptionsMenu()
    {
        return mIsInvalidateOptionsMenu;
    }

    @Override
    public void invalidateOptionsMenuUponDataBind()
    {
        if (null != mActivity)
        {
            // Makes the next onPrepareOptionsMenu use mSceneChange.getNextScene(), so a scene can
            // build its menu once its adapter is bound, before the change ends.
            mIsInvalidateOptionsMenuUponBind = true;
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isInvalidateOptionsMenuUponDataBind()
    {
        return mIsInvalidateOptionsMenuUponBind;
    }

    /**
     * A scene factory to create a new scene
     * @param sunnySceneFactory The scene factory
     * */
    public void setSceneFactory(ISunnySceneFactory sunnySceneFactory)
    {
        mSceneFactory = sunnySceneFactory;
    }

    // =========================================================
    public void onNotifyConfigurationChanged(Configuration newConfig)
    {
        if (Constants.DEBUG)
            Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onNotifyConfigurationChanged]: " + newConfig.orientation);

        if (null != mControlView)
        {
            // Control-view margins are refreshed first, so scenes measure against the updated
            // overlay.
            mControlView.onUpdateLayoutMargin();
        }

        ISunnyScene sceneForeground = getForegroundScene();
        if (null == sceneForeground)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onNotifyConfigurationChanged]: Can't found foreground scene...");
        } else {
            // The foreground scene always gets the change; background scenes get it only if they
            // opt in, and the identity comparison keeps the foreground scene from being called
            // twice. With no foreground scene, no scene is notified.
            sceneForeground.onConfigurationChanged(newConfig);

            for (int nIndex = 0; mScenes.size() > nIndex; nIndex++)
            {
                ISunnyScene sceneBackground = mScenes.get(nIndex);
                if (null != sceneBackground && null != sceneBackground.sceneIdentity())
                {
                    if (!sceneBackground.sceneIdentity().equals(sceneForeground.sceneIdentity()) && sceneBackground.enableConfigurationChangedInBackground())
                    {
                        sceneBackground.onConfigurationChanged(newConfig);
                    }
                }
            }
        }
    }

    // =========================================================
    private void registerForContextMenu(ISunnyScene scene, boolean register)
    {
        // A fragment host is required even in 3D mode, so activity-only hosting never registers a
        // context menu.
        if (null == scene || null == mFragmentHost)
        {
            return;
        }

        if (mEnable3DEnvironment)
        {
            if (null == mEnvironment)
            {
                return;
            }

            // In 3D mode one listener on the environment serves whichever scene is showing;
            // passing register=false, or a scene that disables menus, clears it.
            if (scene.enableContextMenu() && register) {
                mEnvironment.setOnCreateContextMenuListener(new SunnyContextMenu(this));
            }
            else {
                mEnvironment.setOnCreateContextMenuListener(null);
            }

        }
        else {
            View mainView = (View)scene.getMainView();
            if (null != mainView)
            {
                if (scene.enableContextMenu() && register) {
                    // Outside 3D mode the scene's own main view gets the fragment as listener, so
                    // the fragment's onCreateContextMenu is called.
                    mainView.setOnCreateContextMenuListener(mFragmentHost);
                }
                else {
                    mainView.setOnCreateContextMenuListener(null);
                }
            }
        }
    }

    /**
     * Handlers for ISunnyContainer defined messages
     */
    public void setHandler(Handler handler)
    {
        // ignored, messages go through the internal handler
    }

    @Override
    public boolean onMessage(Message message)
    {
        // Messages are dropped when no scene is foreground or when the foreground scene has
        // already passed onLeaveScene.
        boolean bReturn = false;
        ISunnyScene scene = getForegroundScene();
        if (null == scene)
        {
            bReturn = false;
        } else if (scene.isSecureLeaveScene()) {
            // already onLeaveScene being called
            bReturn = false;
        } else {
            bReturn = scene.onMessage(message);
        }
        return bReturn;
    }

    @Override
    public void onPostMessage(int nMessageID, Object obj, int delayMillis)
    {
        if (null != mHandler)
        {
            // obtainMessage puts nMessageID in what and obj in obj; once onDestroy has nulled the
            // handler, posts are dropped.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), delayMillis);
        }
    }

    /**
     * add this view to a view group take a parent
     * @param viewRoot The view parent
     * */
    public void setContentHost(ViewGroup viewRoot)
    {
        if (null != viewRoot)
        {
            // Added only when the view has no parent, so repeated calls never add it twice, and
            // moving it to a new root has no effect.
            if (null == getParent())
            {
                Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][setContentHost]: set parent...");
                viewRoot.addView(this);
            }
        }
    }

    // =========================================================
    @Override
    public Fragment mfragmentReference()
    {
        return mFragmentHost;
    }

    @Override
    public Activity activityReference()
    {
        return mActivity;
    }

    @Override
    public Intent activityIntent()
    {
        // Returns null when hosted only by a fragment, since this reads the activity field alone.
        return (null == mActivity) ? null : mActivity.getIntent();
    }

    @Override
    public int activityLifeCycle()
    {
        return mLifeCycle;
    }

    public boolean isSceneChangeLocked()
    {
        // Locked means sceneChangeEnterLock returned 1301 or 1302; any other value, or a null
        // handler, counts as unlocked.
        boolean bReturn = false;

        if (null == mSceneChange)
        {
            bReturn = false;
        } else {
            int nLockState = mSceneChange.sceneChangeEnterLock();
            if ((1301 == nLockState) || (1302 == nLockState))
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][isSceneChangeLocked]: locked..." + nLockState);
                bReturn = true;
            }
        }

        return bReturn;
    }

    // =========================================================
    @Override
    public boolean onBackPressed()
    {
        // Back is decided in order: a lock swallows it, a running change is cancelled, and only
        // otherwise does the foreground scene get it.
        boolean bReturn = false;
        // Counted before the scene handles back, so a scene that removes scenes while handling it
        // does not change this decision.
        int nSceneCount = getSceneCount();

        if (isSceneChangeLocked()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBackPressed]: locked...");
            bReturn = true;
        } else if (null != mSceneChange && mSceneChange.sceneChangeInProgress()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBackPressed]: cancelling...");
            mSceneChange.cancelSceneChange();
            bReturn = true;
        } else {
            ISunnyScene scene = getForegroundScene();
            if (null != scene) {
                bReturn = scene.onBackPressed();

                if (Constants.DEBUG)
                    Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBackPressed]: ", scene.sceneIdentity(), " : ", bReturn);
            }
        }

        if (false == bReturn)
        {
            // If nothing took the back press and two or more scenes exist, all scenes are dropped
            // and the host finishes; with one or none, false returns so the caller falls back to
            // default back handling.
            if (1 < nSceneCount)
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBackPressed]: remove all...");
                removeAllScene();
                onFinish();
            }
        }

        return bReturn;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean bReturn = false;
        ISunnyScene scene = null;
        // The upon-bind path reads the next scene even during a change; the normal path skips
        // building a menu while a change runs.
        if (mIsInvalidateOptionsMenuUponBind) {
            scene = mSceneChange.getNextScene();
            if (null == scene) {
                return bReturn;
            }
        } else {
            if (mSceneChange.sceneChangeInProgress()) {
                return bReturn;
            } else {
                scene = getForegroundScene();
                if (null == scene) {
                    return bReturn;
                }
            }
        }

        bReturn = scene.onPrepareOptionsMenu(menu);

        // The scene must pass its isSecureOnPrepareOptionsMenu check after the call, or
        // SunnyExceptionSuperNotCalled reaches the caller uncaught.
        if (!scene.isSecureOnPrepareOptionsMenu()) {
            throw new SunnyExceptionSuperNotCalled("onPrepareOptionsMenu: " + scene.sceneIdentity());
        }

        // Flags are cleared only after a scene built the menu; early returns leave them set, so a
        // later prepare call retries the same path.
        mIsInvalidateOptionsMenu = false;
        mIsInvalidateOptionsMenuUponBind = false;

        return bReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = false;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            bReturn = scene.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bReturn = false;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            bReturn = scene.onContextItemSelected(item);
        }
        return bReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // With no foreground scene but a change running, the result is stored through
        // OnSaveInstanceHelper and replayed to the new foreground in onSceneChangeEnd; with
        // neither, it is dropped.
        ISunnyScene scene = getForegroundScene();
        if (null != scene) {
            scene.onActivityResult(requestCode, resultCode, data);
        } else if (null != mSceneChangeListener) {
            boolean bIsChanging = mSceneChangeListener.isSceneChanging();
            if (true == bIsChanging) {
                OnSaveInstanceHelper.onSaveActivityResult(mActivity, requestCode, resultCode, data);
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onActivityResult]: ResultRecovery postpone: " + mForegroundSceneInProgress);
            }
        }
    }

    // =========================================================
    @Override
    public SunnyContext sunnyContext()
    {
        // Null without the 3D environment.
        SunnyContext context = null;
        if (null != mEnvironment)
        {
            context = mEnvironment.getSunnyContext();
        }
        return context;
    }

    @Override
    public ViewGroup sunnyHost()
    {
        return this;
    }

    public void enableSunnyEnvTouchEvent(boolean bEnable)
    {
        if (null != mEnvironment)
        {
            if (Constants.DEBUG)
                Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][enableSunnyEnvTouchEvent]: " + bEnable);
            mEnvironment.enableSunnyEnvTouchEvent(bEnable);
        }
    }

    /**
     * A scene usually has some views overlap on sunny environment which may cause some touch event issue,
     * although sunny already handle the problem, title bar and control view re-implement in sunny framework.
     * which must be added to an sunny scene with above views as parent
     * */
    @Override
    public ViewGroup controlView()
    {
        // Falls back to this container when no activity is set; the control layout is then built
        // on a later call that has one.
        ViewGroup ctrlLayout = this;

        if (null != mControlView)
        {
            ctrlLayout = mControlView;
        } else {
            if (null == mActivity)
            {
                Log.w(LOG_TAG, "[controlView] mActivity is null.");
            } else {
                // Created hidden, with its system-bar state taken from the decor view's current
                // system UI flags, so its margins match bars that are already shown or hidden.
                mControlView = new GalleryControlLayout(mActivity);

                View decorView = WindowHelper.getDecorView(mActivity);
                if (null != decorView) {
                    int v = decorView.getSystemUiVisibility();
                    mControlView.setSystemBarVisible(!WindowHelper.isSystemBarHiding(v));
                    mControlView.onUpdateLayoutMargin();

                    Log.d(LOG_TAG, "[controlView] decorView v= " + v);
                }
                addView(mControlView);
                mControlView.setVisibility(View.GONE);
                ctrlLayout = mControlView;
            }
        }

        return ctrlLayout;
    }

    @Override
    public SceneAdapter sceneAdapter(ISunnyScene scene)
    {
        // The share manager entry for this task and scene hash wins; the local map by adapter
        // identity is the fallback, and null results when neither has one.
        String adapterIdentity = scene.adapterIdentity();
        SceneAdapter adapter = (SceneAdapter)SceneAdapterShareManager.getAdapter(mActivityTaskId, scene.hashCode());
        if (null == adapter && null != adapterIdentity)
        {
            adapter = (SceneAdapter)mAdapters.get(adapterIdentity);
        }

        return adapter;
    }

    // =========================================================
    @Override
    public void setNewAdapter(ISunnyScene scene, ISceneAdapter adapter)
    {
        /*
         * There are two states as in below:
         * 1) change new scene to be foreground when scene change in progressing
         * 2) destroy
         * */
        if (null == adapter.getIdentity())
        {
            // A missing adapter or scene adapter identity is only logged; in every such case the
            // adapter is not stored and the change is not advanced.
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: no adapter identity1...");
        } else if (null == scene.adapterIdentity()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: no adapter identity2...");
        } else if (7 == mLifeCycle) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: content already destroyed...");

            mAdapters.put(adapter.getIdentity(), adapter);
            SceneAdapterShareManager.putAdapter(mActivityTaskId, scene.sceneIdentity(), adapter, scene.hashCode());
            removeAllScene();
        } else if (!mSceneChange.sceneChangeInProgress()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: no scene change skip...");
        } else {
            // One share-manager entry per scene hash: a second adapter for the same scene is
            // logged and not stored.
            if (null != SceneAdapterShareManager.getAdapter(mActivityTaskId, scene.hashCode()))
            {
                Log.w2(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: duplicate 1: ", scene.sceneIdentity(), " : ", SceneAdapterShareManager.getAdapterCount(mActivityTaskId));
            } else {
                SceneAdapterShareManager.putAdapter(mActivityTaskId, scene.sceneIdentity(), adapter, scene.hashCode());
            }

            if (mAdapters.containsKey(adapter.getIdentity()))
            {
                Log.w2(LOG_TAG, "[HTCAlbum][SunnyContainerView][setNewAdapter]: duplicate 2: ", adapter.getIdentity(), " : ", adapter.getCount());
            } else {
                // Only an identity not already in the map advances the change; a duplicate
                // identity never calls onStateAdapterReady.
                mAdapters.put(adapter.getIdentity(), adapter);

                mSceneChange.onStateAdapterReady();
            }
        }
    }

    // =========================================================
    @Override
    public void onStart()
    {
        // A pending saved state is applied right after onStart and then cleared, so it is never
        // restored twice.
        mLifeCycle = 1;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onStart();

            if (null != mSavedInstanceState)
            {
                scene.onRestoreInstanceState(mSavedInstanceState);
                mSavedInstanceState = null;
            }
        }
    }

    @Override
    public void onResume()
    {
        // The render surface resumes before the scene, so the scene's onResume runs with rendering
        // already active.
        setRenderResume(true);

        mLifeCycle = 3;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onResume();

            // Error reports are triggered only when the fragment host can receive them.
            if (mFragmentHost instanceof ISceneErrorHost)
            {
                scene.onTriggerErrorReport();
            }
        }

        // mLifeCycle is already 3 here, below the pause threshold, so the replay reaches the
        // scenes and clears the pending flag.
        if (true == mExtPendingUpdate)
        {
            onExtBroadcastReceive(mExtPendingIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Marks the state as saved (5), which is at or above the threshold where
        // onExtBroadcastReceive starts deferring.
        mLifeCycle = 5;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // With no foreground scene yet, the state waits for onStart or onSceneChangeEnd to deliver
        // it.
        mLifeCycle = 2;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onRestoreInstanceState(savedInstanceState);
        } else {
            mSavedInstanceState = savedInstanceState;
        }
    }

    private void onHandleStrictMemoryMode()
    {
        // Runs only with a known foreground and no lock or running change. For scenes [A, B, C]
        // with B foreground, it removes A, restarts, skips B, removes C, restarts, skips B and
        // stops; each removal force-closes the scene.
        if (null != mForegroundScene && !isDisplayControlBusy())
        {
            Iterator<ISunnyScene> iteratorSceneList = mScenes.iterator();
            ISunnyScene sceneToRemove = null;
            while (iteratorSceneList.hasNext())
            {
                sceneToRemove = (ISunnyScene)iteratorSceneList.next();

                String szSceneId = sceneToRemove.sceneIdentity();
                // The foreground match ignores case here, unlike the exact match used by
                // removeScene and getScene.
                if (null != szSceneId && szSceneId.equalsIgnoreCase(mForegroundScene))
                {
                    continue;
                }

                sceneToRemove.adapterIdentity();

                if (Constants.DEBUG)
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onHandleStrictMemoryMode]: " + szSceneId);
                removeScene(szSceneId, true);

                // the list was modified, restart iteration
                iteratorSceneList = mScenes.iterator();
            }
        }
    }

    @Override
    public void onPause()
    {
        // Rendering pauses before the scene's onPause and before any strict-memory removal.
        setRenderResume(false);

        mLifeCycle = 4;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onPause();
        }

        if (mEnableStrictMemoryMode)
        {
            onHandleStrictMemoryMode();
        }
    }

    @Override
    public void onStop()
    {
        mLifeCycle = 6;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onStop();
        }
    }

    @Override
    public void onDestroy()
    {
        // Teardown order matters: scenes are removed while mSceneChange still exists, because
        // removeAllScene checks it for busy state; only after that are the environment destroyed
        // and the references cleared.
        mLifeCycle = 7;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            scene.onDestroy();
        }

        // Broadcast registration goes through the fragment host, so it must be undone before
        // mFragmentHost is nulled below.
        unregisterBroadcastReceiver();
        removeAllScene();

        if (null != mEnvironment)
        {
            mEnvironment.destroy();
        }

        mActivity = null;
        mFragmentHost = null;
        // With the handler gone, onPostMessage drops any message posted after destroy.
        mHandler = null;
        mSceneFactory = null;

        mEnvironment = null;

        if (null != mSceneChange)
        {
            mSceneChange.reset();
        }
        mSceneChange = null;

        if (null != mSceneInterrupt)
        {
            mSceneInterrupt.onDestroy();
        }
        mSceneInterrupt = null;
    }

    public void onNewIntent(Intent newIntent)
    {
        // The new intent is queued as an interrupt with delay 0 instead of being handled at once,
        // so it waits for any running change; after onDestroy the interrupt queue is null and the
        // intent is ignored.
        if (null != mSceneInterrupt)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onNewIntent]: ");
            mSceneInterrupt.onPostInterrupt(SunnySceneChangeInterrupt.INTERRUPT_TYPE.ACTIVITY_NEW_INTENT, newIntent, 0);
        }
    }

    // =========================================================
    private void doSceneChange(ISunnyScene sceneCurrent, ISunnyScene sceneNext, Bundle bundle, boolean isFoceClose)
    {
        // Resetting clears the previous change's state before the fresh listener and the new scene
        // pair are installed.
        mSceneChange.reset();
        mSceneChangeListener = new sceneChangeListener();
        mSceneChange.setChangeListener(mSceneChangeListener);
        // prepareSceneChange runs even when sceneNext is null, but the in-progress identity and
        // render order are then left untouched.
        mSceneChange.prepareSceneChange(this, sceneCurrent, sceneNext, bundle, isFoceClose);

        if (null == sceneNext)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][doSceneChange]: skip...");
        } else {
            mForegroundSceneInProgress = sceneNext.sceneIdentity();
            if (null != mEnvironment) {
                // The next scene's render order is refreshed as soon as the change starts, so it
                // draws during the transition.
                mEnvironment.refreshRenderOrder(sceneNext);
            }
        }
    }

    @Override
    public boolean removeAllScene()
    {
        boolean bReturn = false;

        // While busy, the request becomes a REMOVE_ALL_SCENE interrupt and false is returned; the
        // scenes stay until the interrupt runs.
        if (isDisplayControlBusy())
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeAllScene]: something in progress...");
            mSceneInterrupt.onPostInterrupt(SunnySceneChangeInterrupt.INTERRUPT_TYPE.REMOVE_ALL_SCENE, null, 0);
        } else {
            Iterator<ISunnyScene> iteratorSceneList = mScenes.iterator();
            ISunnyScene sceneToRemove = null;
            while (iteratorSceneList.hasNext())
            {
                sceneToRemove = (ISunnyScene)iteratorSceneList.next();

                String szSceneId = sceneToRemove.sceneIdentity();

                sceneToRemove.adapterIdentity();

                if (Constants.DEBUG)
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeAllScene]: scene to remove: " + szSceneId);
                // Each removal is a force close, so adapters are destroyed whenever the share
                // manager reports them unshared.
                removeScene(szSceneId, true);

                // the list was modified, restart iteration
                iteratorSceneList = mScenes.iterator();
            }

            if (Constants.DEBUG)
                Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeAllScene]: scenes: " + mScenes.size());

            mForegroundScene = null;
            mForegroundAdapter = null;

            // Resource 0 is passed on to the environment as the global background once the list is
            // empty.
            set3DGlobalBackground(0);

            bReturn = true;
        }

        return bReturn;
    }

    @Override
    public void removeShareAdapterRef()
    {
        // Only the foreground scene's share entry is touched: its adapter entry goes when
        // unshared, and the scene is marked removed in every case.
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            String sceneIdentity = scene.sceneIdentity();
            int sceneHash = scene.hashCode();
            if (!SceneAdapterShareManager.isSceneAdapterShared(mActivityTaskId, sceneIdentity, sceneHash))
            {
                SceneAdapterShareManager.removeAdapter(mActivityTaskId, sceneIdentity, sceneHash);

                if (Constants.DEBUG)
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeShareAdapterRef]: remove share adapter list: " + sceneIdentity);
            }
            SceneAdapterShareManager.markSceneToRemoved(mActivityTaskId, sceneIdentity, sceneHash);
        }
    }

    /**
     * remove a scene by its identity
     * @param szIdentity The scene identity
     * */
    public void removeScene(String szIdentity, boolean isForceClose)
    {
        if (null != szIdentity)
        {
            String szSceneIdentity = null;
            String szAdapterId = null;
            ISunnyScene sceneToRemove = null;
            Iterator<ISunnyScene> sceneList = mScenes.iterator();
            while (sceneList.hasNext())
            {
                sceneToRemove = (ISunnyScene)sceneList.next();
                // The reference check catches identical strings quickly; equals covers equal
                // strings held in different instances.
                if (szIdentity == sceneToRemove.sceneIdentity() || szIdentity.equals(sceneToRemove.sceneIdentity()))
                {
                    szSceneIdentity = sceneToRemove.sceneIdentity();
                    szAdapterId = sceneToRemove.adapterIdentity();
                    break;
                }
                sceneToRemove = null;
            }

            if (null != sceneToRemove)
            {
                try {
                    // Force close adds teardown before onLeaveScene: send-to-background and unbind
                    // run only when isSecureTo(8) and isSecureTo(16) say so, each followed by its
                    // own completion check.
                    if (isForceClose) {
                        if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeScene]: onSendToBackground... ");
                        if (sceneToRemove.isSecureTo(8))
                        {
                            sceneToRemove.onSendToBackground(null);

                            if (!sceneToRemove.isSecureSendToBackground()) {
                                throw new SunnyExceptionSuperNotCalled("onSendToBackground: " + szSceneIdentity);
                            }
                        }

                        if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeScene]: onUnbindAdapter... ");
                        if (sceneToRemove.isSecureTo(16))
                        {
                            sceneToRemove.onUnbindAdapter();

                            if (!sceneToRemove.isSecureUnbindAdapter()) {
                                throw new SunnyExceptionSuperNotCalled("onUnbindAdapter: " + szSceneIdentity);
                            }
                        }

                        int sceneHash = sceneToRemove.hashCode();
                        String removeSceneIdentity = sceneToRemove.sceneIdentity();
                        // The adapter is destroyed only when no other scene shares it, but its
                        // local map entry is dropped either way.
                        if (!SceneAdapterShareManager.isSceneAdapterShared(mActivityTaskId, removeSceneIdentity, sceneHash))
                        {
                            sceneToRemove.onDestroyAdapter();

                            if (!sceneToRemove.isSecureOnDestroyAdapter()) {
                                throw new SunnyExceptionSuperNotCalled("onDestroyAdapter: " + szAdapterId);
                            }

                            SceneAdapterShareManager.removeAdapter(mActivityTaskId, removeSceneIdentity, sceneHash);

                            if (Constants.DEBUG)
                                Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeScene]: destroy adapter: " + szAdapterId);
                        }
                        mAdapters.remove(szAdapterId);
                    }

                    if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeScene]: onLeaveScene... ");
                    // onLeaveScene runs on both paths; a non-forced removal, as used at the end of
                    // a change, calls only this.
                    sceneToRemove.onLeaveScene();
                    if (!sceneToRemove.isSecureLeaveScene()) {
                        throw new SunnyExceptionSuperNotCalled("onLeaveScene: " + szSceneIdentity);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][removeScene]: error: " + e);
                }

                // The scene loses its adapter and control link, leaves the stage, the list and the
                // share manager, whatever happened in the callbacks above.
                sceneToRemove.setAdapter(null);
                sceneToRemove.setSceneControl(null);

                if (null != mEnvironment)
                {
                    mEnvironment.removeFromStage(sceneToRemove);
                }

                mScenes.remove(sceneToRemove);
                SceneAdapterShareManager.removeScene(mActivityTaskId, sceneToRemove.sceneIdentity(), sceneToRemove.hashCode());

                // Removing the foreground scene clears the foreground identity, so
                // getForegroundScene returns null until a change commits a new one.
                if (szIdentity == mForegroundScene || szIdentity.equals(mForegroundScene))
                {
                    mForegroundScene = null;
                    mForegroundAdapter = null;
                }
            }
        }
    }

    public void startScene(Bundle bundle, String szIdentity)
    {
        // Same as gotoScene without force close, so the scene being left is kept unless the change
        // moves back to a lower id.
        gotoScene(bundle, szIdentity, false);
    }

    /**
     * go back to the previous scene, or finish when there is none
     * */
    @Override
    public void gotoPreviousScene()
    {
        // Checks run in order: a missing factory or a lock does nothing, and a running change is
        // cancelled instead of starting a new one.
        if (null == mSceneFactory)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: missing scene factory...");
        } else if (isSceneChangeLocked()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: locked...");
        } else if (mSceneChange.sceneChangeInProgress()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: cancelling...");
            mSceneChange.cancelSceneChange();
        } else {
            ISunnyScene sceneCurrent = getScene(mForegroundScene);
            if (null == sceneCurrent)
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: no current scene...");
            } else {
                if (Constants.DEBUG)
                    Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: ", sceneCurrent.sceneIdentity(), " : ", sceneCurrent.getId());

                if (1 < mScenes.size())
                {
                    // The previous scene is found by list index, not by identity: for a current id
                    // of 2, index 1 is used. This works only while ids equal positions.
                    int nNextId = sceneCurrent.getId() - 1;
                    if (0 <= nNextId)
                    {
                        ISunnyScene sceneNext = mScenes.get(nNextId);
                        if (null != sceneNext)
                        {
                            if (Constants.DEBUG)
                                Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: ", mForegroundScene, " -> ", sceneNext.sceneIdentity());
                            // Going back is always a force close and carries the current scene's
                            // data to the previous one.
                            doSceneChange(sceneCurrent, sceneNext, sceneCurrent.getData(), true);

                            return;
                        }
                    }

                    Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: no previous scene...");
                    // With no lower id, or with only one scene, there is nothing to go back to, so
                    // the host is asked to finish.
                    onFinish();
                } else {
                    Log.w2(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoPreviousScene]: ", mForegroundScene, " -> ");
                    onFinish();
                }
            }
        }
    }

    @Override
    public void gotoScene(Bundle bundle, String szIdentity, boolean isForceClose)
    {
        // Requests are skipped without a factory, for the scene already in the foreground, or
        // while a lock or change is active.
        if (null == mSceneFactory)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: missing scene factory skip...");
        } else if ((null != mForegroundScene) && mForegroundScene.equals(szIdentity)) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: is foreground skip...");
        } else if (isDisplayControlBusy()) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: something in progress skip...");
        } else {
            ISunnyScene sceneCurrent = getScene(mForegroundScene);

            // A null current scene is allowed, for example on the very first navigation; the
            // change handler then gets no previous scene.
            if (null == sceneCurrent)
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: no existing scene ");
            }

            // An existing scene with this identity is reused as is: it is not re-entered, and its
            // id is not reassigned.
            ISunnyScene sceneNext = getScene(szIdentity);
            if (null == sceneNext)
            {
                sceneNext = mSceneFactory.sceneFactory(szIdentity);
                if (null != sceneNext)
                {
                    if (!mEnableSceneRandomized)
                    {
                        // A new scene takes the next free index as its id: with two scenes already
                        // listed, it gets id 2.
                        sceneNext.setId(mScenes.size());
                    }
                    sceneNext.setSceneControl(this);
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: 1");
                    // The scene enters before it is added to the list, so if the check below
                    // throws, the scene is never listed or staged.
                    sceneNext.onEnterScene(bundle);
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: 2");
                    if (!sceneNext.isSecureEnterScene()) {
                        Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: SunnyExceptionSuperNotCalled");
                        throw new SunnyExceptionSuperNotCalled("onEnterScene: " + sceneNext.sceneIdentity());
                    }
                    mScenes.add(sceneNext);
                    SceneAdapterShareManager.addScene(mActivityTaskId, sceneNext.sceneIdentity(), sceneNext.hashCode());

                    if (null != mEnvironment)
                    {
                        mEnvironment.putToStage(sceneNext);
                    }
                } else {
                    // When the factory produces nothing, no change starts and the current
                    // foreground remains.
                    Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: fail to produce: " + szIdentity);
                    return;
                }
            }

            if (Constants.DEBUG)
                Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][gotoScene]: ", mForegroundScene, " -> ", sceneNext.sceneIdentity());

            doSceneChange(sceneCurrent, sceneNext, bundle, isForceClose);
        }
    }

    /**
     * get current scene instance
     * */
    @Override
    public ISunnyScene getForegroundScene()
    {
        // A linear scan by identity; scenes with a null identity are skipped, and null results
        // when no identity is set or none matches.
        ISunnyScene scene = null;
        if (null != mForegroundScene)
        {
            for (int nIndex = 0; mScenes.size() > nIndex; nIndex++)
            {
                scene = mScenes.get(nIndex);
                if (null != scene && null != scene.sceneIdentity())
                {
                    if (mForegroundScene.equals(scene.sceneIdentity()))
                    {
                        return scene;
                    }
                    scene = null;
                }
            }
        }
        return scene;
    }

    /**
     * get the scene instance a scene change is moving to
     * */
    public ISunnyScene getForegroundSceneInProgress()
    {
        // Same scan for the scene a change is heading to; it returns null once that change ends or
        // is cancelled.
        ISunnyScene scene = null;
        if (null != mForegroundSceneInProgress)
        {
            for (int nIndex = 0; mScenes.size() > nIndex; nIndex++)
            {
                scene = mScenes.get(nIndex);
                if (null != scene && null != scene.sceneIdentity())
                {
                    if (mForegroundSceneInProgress.equals(scene.sceneIdentity()))
                    {
                        return scene;
                    }
                    scene = null;
                }
            }
        }
        return scene;
    }

    /**
     * get any scene instance by the identity
     * Note the scenes will be released in activity onDestroy
     * @param szIdentity The scene identity
     * */
    @Override
    public ISunnyScene getScene(String szIdentity)
    {
        // Null and empty identities never match, so the foreground lookup in gotoScene and
        // gotoPreviousScene returns null when no foreground is set.
        if (null == szIdentity || 0 == szIdentity.length())
        {
            return null;
        }

        for (ISunnyScene scene : mScenes)
        {
            if (null != scene && null != scene.sceneIdentity())
            {
                if (szIdentity == scene.sceneIdentity() || szIdentity.equals(scene.sceneIdentity()))
                {
                    return scene;
                }
            }
        }

        return null;
    }

    // =========================================================
    /**
     * Notifies all scenes that an image has been rotated
     * */
    @Override
    public void onImageRotated(Bundle extras)
    {
        // Goes to every listed scene that implements the handler, not only the foreground one.
        if (null != mScenes)
        {
            for (ISunnyScene aScene : mScenes)
            {
                if (aScene instanceof ILocalBroadcastHandler)
                {
                    ((ILocalBroadcastHandler)aScene).onImageRotated(extras);
                }
            }
        }
    }

    /**
     * Notify the items of collection have been removed
     * */
    @Override
    public void onCollectionItemsRemoved(Bundle extras)
    {
        if (null != mScenes)
        {
            for (ISunnyScene aScene : mScenes)
            {
                if (aScene instanceof ILocalBroadcastHandler)
                {
                    ((ILocalBroadcastHandler)aScene).onCollectionItemsRemoved(extras);
                }
            }
        }
    }

    /*
     * Forwards the reload request to all scenes
     */
    @Override
    public final void onNotifyReload(int flags, Bundle extras)
    {
        // Declared final, so subclasses cannot change how reloads are spread to the scenes.
        if (null != mScenes)
        {
            for (ISunnyScene aScene : mScenes)
            {
                if (aScene instanceof ILocalBroadcastHandler)
                {
                    ((ILocalBroadcastHandler)aScene).onNotifyReload(flags, extras);
                }
            }
        }
    }

    // =========================================================

    @Override
    public boolean isSceneExist(String szIdentity)
    {
        // Matches by equals only; a null identity returns false.
        boolean bReturn = false;
        if (null != szIdentity)
        {
            for (int nIndex = 0; mScenes.size() > nIndex; nIndex++)
            {
                ISunnyScene scene = mScenes.get(nIndex);
                if (null != scene && null != scene.sceneIdentity())
                {
                    if (szIdentity.equals(scene.sceneIdentity()))
                    {
                        bReturn = true;
                        break;
                    }
                }
            }
        }
        return bReturn;
    }

    // =========================================================
    @Override
    public int getSceneCount()
    {
        return (null == mScenes) ? 0 : mScenes.size();
    }

    // =========================================================

    @Override
    public void onNotifyErrorResult(String szIdentity, Object message)
    {
        // Errors are forwarded only to a fragment host that implements ISceneErrorHost; with any
        // other host they are dropped.
        if (null == szIdentity)
        {
            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onNotifyErrorResult]: exit 1");
            return;
        }

        if (mFragmentHost instanceof ISceneErrorHost)
        {
            ((ISceneErrorHost)mFragmentHost).onReportSceneErrorCheck(szIdentity, message);
        }
    }


    // =========================================================

    @Override
    public boolean isDisplayControlBusy()
    {
        // Busy means locked or changing; gotoScene, removeAllScene and strict-memory cleanup all
        // hold back while this is true.
        boolean bReturn = false;
        if (null == mSceneChange)
        {
            bReturn = false;
        } else {
            if (isSceneChangeLocked() || mSceneChange.sceneChangeInProgress())
                bReturn = true;
        }

        return bReturn;
    }

    @Override
    public void onNotifyAnimationReady()
    {
        // Animation readiness moves the change handler forward, alongside the adapter readiness
        // reported from setNewAdapter.
        mSceneChange.onStateAnimationReady();
    }

    /**
     * Intentionally empty hooks; begin and end are handled through sceneChangeListener instead.
     */
    @Override
    public void onNotifyAnimationBegin(ISunnyScene sceneCurrent, ISunnyScene sceneNext)
    {
    }

    @Override
    public void onNotifyAnimationEnd()
    {
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return (null == mActivity) ? null : mActivity.getMenuInflater();
    }

    // =========================================================
    @Override
    public void registerBroadcastReceiver()
    {
        // Registration is delegated to the fragment host; onSceneChangeEnd registers or
        // unregisters according to the new foreground scene's setting.
        if (mFragmentHost instanceof IBroadcastReceiverHost)
        {
            ((IBroadcastReceiverHost)mFragmentHost).registerBroadcastReceiver();
        }
    }

    @Override
    public void unregisterBroadcastReceiver()
    {
        if (mFragmentHost instanceof IBroadcastReceiverHost)
        {
            ((IBroadcastReceiverHost)mFragmentHost).unregisterBroadcastReceiver();
        }
    }

    @Override
    public boolean onBroadcastReceiveDispatcher(Context context, Intent intent)
    {
        boolean bReturn = false;

        ISunnyScene scene = null;

        // Media-scan start and finish go to every scene, whether or not it enables broadcast
        // reception.
        if (DeviceStorageManager.isScannerStart(intent))
        {
            Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastReceive]: onBroadcastMediaScanStarted");
            Iterator<ISunnyScene> sceneList = mScenes.iterator();
            while (sceneList.hasNext())
            {
                scene = sceneList.next();
                scene.onBroadcastMediaScanStarted(context, intent);
            }
        } else if (DeviceStorageManager.isScannerFinish(intent)) {
            Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastReceive]: onBroadcastMediaScanFinished");
            Iterator<ISunnyScene> sceneList = mScenes.iterator();
            while (sceneList.hasNext())
            {
                scene = sceneList.next();
                scene.onBroadcastMediaScanFinished(context, intent);
            }
        } else {
            // other broadcast should be directed to foreground scenes only
            scene = getForegroundScene();
            // Other intents go only to a foreground scene that enables broadcasts; otherwise the
            // method returns before the generic call below.
            if (null == scene || !scene.enableBroadcastReceiver())
            {
                return bReturn;
            }

            if (DeviceStorageManager.isStorageDisconnected(intent))
            {
                Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastReceive]: onBroadcastMediaDisconnected");
                mMediaState = 1;
                bReturn = scene.onBroadcastMediaDisconnected(context, intent);
            } else if (DeviceStorageManager.isStorageConnected(intent)) {
                // A connect is forwarded only when the state is not already connected, so the
                // first connect after start (state -1) also reaches the scene.
                if (0 != mMediaState)
                {
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastReceive]: onBroadcastMediaConnected");
                    mMediaState = 0;
                    bReturn = scene.onBroadcastMediaConnected(context, intent);
                }
            }
        }

        // Anything not consumed above, scan notices included, also goes to the foreground scene's
        // generic onBroadcastReceive.
        scene = getForegroundScene();
        if (!bReturn && null != scene)
        {
            scene.onBroadcastReceive(context, intent);
        }

        return bReturn;
    }

    @Override
    public boolean onCreateFragmentDialog(int id, Bundle args)
    {
        boolean bReturn = false;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            bReturn = scene.onCreateFragmentDialog(id, args);
        }
        return bReturn;
    }

    @Override
    public boolean onDismissFragmentDialog(int id)
    {
        boolean bReturn = false;
        ISunnyScene scene = getForegroundScene();
        if (null != scene)
        {
            bReturn = scene.onDismissFragmentDialog(id);
        }
        return bReturn;
    }

    @Override
    public boolean enableBroadcastReceiver()
    {
        // The container's own IBroadcastReceiver side consumes nothing: media connect and
        // disconnect only queue interrupts with delay -1.
        return false;
    }

    @Override
    public boolean onBroadcastMediaConnected(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastMediaConnected]: ");
        mSceneInterrupt.onPostInterrupt(SunnySceneChangeInterrupt.INTERRUPT_TYPE.MEDIA_CONNECT, null, -1);

        return false;
    }

    @Override
    public boolean onBroadcastMediaDisconnected(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastMediaDisconnected]: ");
        mSceneInterrupt.onPostInterrupt(SunnySceneChangeInterrupt.INTERRUPT_TYPE.MEDIA_DISCONNECT, null, -1);
        return false;
    }

    @Override
    public boolean onBroadcastReceive(Context context, Intent intent)
    {
        return false;
    }

    @Override
    public boolean onBroadcastMediaScanStarted(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastMediaScanStarted]: ");
        return false;
    }

    @Override
    public boolean onBroadcastMediaScanFinished(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onBroadcastMediaScanFinished]: ");
        return false;
    }

    // =========================================================
    /**
     * set global background resource
     * @param resId resource id
     */
    public void set3DGlobalBackground(int resId)
    {
        if (null != mEnvironment)
        {
            mEnvironment.set3DGlobalBackground(resId);
        }
    }

    // =========================================================
    private void setRenderResume(boolean isResume)
    {
        // Pauses or resumes the environment's rendering; without 3D this does nothing.
        if (null != mEnvironment)
        {
            if (true == isResume)
                mEnvironment.onResume();
            else
                mEnvironment.onPause();
        }
    }

    // =========================================================
    private void onFinish()
    {
        Fragment fragmentHost = mFragmentHost;
        // The activity set here is preferred; otherwise it is taken from the fragment host.
        Activity activity = (null != mActivity || null == fragmentHost) ? mActivity : fragmentHost.getActivity();

        if (fragmentHost instanceof IMPaneControl)
        {
            IMPaneControl mPainControl = (IMPaneControl)fragmentHost;
            int nBackStackCount = mfragmentReference().getFragmentManager().getBackStackEntryCount();
            // With a fragment host, the activity finishes only when the back stack holds one entry
            // or fewer: a count of 2 leaves it running. Both fragment branches act the same way.
            if (1 >= nBackStackCount && null != activity)
            {
                activity.finish();
            }
        } else if (null != fragmentHost) {
            int nBackStackCount = mfragmentReference().getFragmentManager().getBackStackEntryCount();
            if (1 >= nBackStackCount && null != activity)
            {
                activity.finish();
            }
        } else if (null != activity) {
            // With no fragment host, the activity finishes at once.
            activity.finish();
        }
    }

    // =========================================================
    public void setInitBackgroundResource(int backgroundResid)
    {
        if (null != mEnvironment)
        {
            mEnvironment.setInitBackgroundResource(backgroundResid);
        }
    }

    public void setInitBackgroundDrawable(Drawable backgroundDrawable)
    {
        if (null != mEnvironment)
        {
            mEnvironment.setInitBackgroundDrawable(backgroundDrawable);
        }
    }

    public SSurfaceViewInitBackgroundCallback getInitBackgroundCallback()
    {
        // Returns the environment itself, which is null without 3D.
        return mEnvironment;
    }

    public void setEnableInitBackground(boolean enable)
    {
        if (null != mEnvironment)
        {
            mEnvironment.setEnableInitBackground(enable);
        }
    }

    // =========================================================
    /**
     * @param bundle The data to be translate
     * @param identity The fragment identity
     * */
    @Override
    public void gotoFragment(Bundle bundle, String identity, boolean isForceClose)
    {
        // Fragment navigation is delegated to the activity; hosts that do not implement
        // ITabFragmentDisplayControl ignore it.
        if (mActivity instanceof ITabFragmentDisplayControl)
        {
            ((ITabFragmentDisplayControl)mActivity).gotoFragment(bundle, identity, isForceClose);
        }
    }

    /**
     * Get tab fragment reference which host this fragment
     */
    @Override
    public Fragment tabFragmentReference()
    {
        Fragment fragment = null;

        if (mActivity instanceof ITabFragmentDisplayControl)
        {
            fragment = ((ITabFragmentDisplayControl)mActivity).tabFragmentReference();
        }

        return fragment;
    }

    // =============================================================
    public interface OnMoveEventListener
    {
        /**
         * Reported for every ACTION_MOVE once set; the container consumes the move whatever this
         * returns.
         */
        public boolean onActionMoveEvent();
    }

    // ================================================================
    public void set3DViewNextFocus(int direction, int viewID)
    {
        // Only FOCUS_DOWN is wired to the focus-pass view; any other direction is ignored.
        switch (direction)
        {
            case View.FOCUS_DOWN:
                if (null != mFocusPassView)
                {
                    mFocusPassView.setNextFocusDownId(viewID);
                }
                break;
        }
    }

    @Override
    public boolean is3DEnvironmentEnabled()
    {
        return mEnable3DEnvironment;
    }

    @Override
    public boolean isSceneChangeInProgress()
    {
        // A null handler, as after onDestroy, is reported as a change in progress, so callers hold
        // back.
        return (null == mSceneChange) ? true : mSceneChange.sceneChangeInProgress();
    }

    // =========================================================
    public class sceneChangeListener implements SunnySceneChangeHandler.ISceneChangeListener
    {
        /**
         * mIsChanging is what onActivityResult checks when deciding whether to store a result for
         * later.
         */
        private boolean mIsChanging = false;
        private boolean mIsCancelled = false;

        @Override
        public void onSceneChangeBegin()
        {
            // Full-screen changes apply only when the fragment host can display them. A first
            // scene sets the mode directly; otherwise the mode changes only when the two scenes
            // differ, after the scene on the full-screen side gets its prepare callback.
            if (mFragmentHost instanceof IScreenDisplay)
            {
                ISunnyScene sceneNext = mSceneChange.getNextScene();
                ISunnyScene sceneCurrent = mSceneChange.getPreviousScene();

                if (null == sceneCurrent)
                {
                    ((IScreenDisplay)mFragmentHost).fullscreenMode(sceneNext.enableFullScreen());
                } else if (sceneCurrent.enableFullScreen() != sceneNext.enableFullScreen()) {
                    if (sceneNext.enableFullScreen())
                    {
                        sceneCurrent.onPrepareEnterFullscreenMode();
                    } else {
                        sceneNext.onPrepareLeaveFullscreenMode();
                    }

                    ((IScreenDisplay)mFragmentHost).fullscreenMode(sceneNext.enableFullScreen());
                }

                // Both scenes lose context-menu registration during the change; onSceneChangeEnd
                // registers the new foreground scene again.
                registerForContextMenu(sceneNext, false);
                registerForContextMenu(sceneCurrent, false);
            }

            // Touch on the environment stays off until the change ends or is cancelled.
            enableSunnyEnvTouchEvent(false);
            mIsChanging = true;
        }

        @Override
        public void onSceneChangeCancelled()
        {
            mIsCancelled = true;
            String szIdentityScene = null;
            ISunnyScene sceneForeground = mSceneChange.getNextScene();
            ISunnyScene sceneBackground = mSceneChange.getPreviousScene();

            if (null != sceneForeground)
            {
                szIdentityScene = sceneForeground.sceneIdentity();
                // The target scene drops its pending adapter and is removed without force close,
                // so only onLeaveScene runs; a target reused from the list is removed as well.
                sceneForeground.onCancelNewAdapter();

                removeScene(szIdentityScene, false);

                if (Constants.DEBUG)
                    Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeCancelled]: removed scene: ", szIdentityScene, " : count: ", mScenes.size());
            }

            // With no previous scene to return to, the foreground is cleared and the host
            // finishes; otherwise the previous scene becomes foreground again and draws on top.
            if (null == sceneBackground)
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeCancelled]: finish this... ");
                mForegroundScene = null;
                mForegroundAdapter = null;

                onFinish();
            } else {
                mForegroundScene = sceneBackground.sceneIdentity();
                mForegroundAdapter = sceneBackground.adapterIdentity();

                if (null != mEnvironment)
                {
                    mEnvironment.refreshRenderOrder(sceneBackground);
                }
            }

            if (mFragmentHost instanceof ScaleGestureManager.IFingerGestureAction)
            {
                ((ScaleGestureManager.IFingerGestureAction)mFragmentHost).gestureInAction(false);
            }

            mForegroundSceneInProgress = null;
            mIsChanging = false;

            // A result stored during the cancelled change is discarded, so it is not replayed to
            // the scene restored here.
            OnSaveInstanceHelper.onClearActivityResult(mActivity);

            enableSunnyEnvTouchEvent(true);
        }

        @Override
        public void onSceneChangeEnd(int nSceneChangeType)
        {
            ISunnyScene sceneForeground = mSceneChange.getNextScene();
            ISunnyScene sceneBackground = mSceneChange.getPreviousScene();

            // For change type 2 with one scene left, that scene's adapter is destroyed when
            // unshared, the scene is removed and the host finishes.
            if ((2 == nSceneChangeType) && (1 == mScenes.size()))
            {
                Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: remove last scene");
                ISunnyScene scene = mScenes.get(0);
                String szIdentityScene = scene.sceneIdentity();
                String szIdentityAdapter = scene.adapterIdentity();

                int sceneHash = scene.hashCode();
                if (!SceneAdapterShareManager.isSceneAdapterShared(mActivityTaskId, szIdentityScene, sceneHash))
                {
                    scene.onDestroyAdapter();
                    if (!scene.isSecureOnDestroyAdapter()) {
                        throw new SunnyExceptionSuperNotCalled("onDestroyAdapter: " + szIdentityAdapter);
                    }

                    SceneAdapterShareManager.removeAdapter(mActivityTaskId, szIdentityScene, sceneHash);

                    Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: adapter unloaded: " + szIdentityAdapter);
                }
                mAdapters.remove(szIdentityAdapter);

                removeScene(szIdentityScene, false);

                if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: scene removed: " + szIdentityScene);
                if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: scenes: " + mScenes.size());

                mForegroundScene = null;
                mForegroundAdapter = null;

                onFinish();
            } else {
                // The target scene is committed as the foreground before any cleanup of the
                // previous scene.
                mForegroundScene = sceneForeground.sceneIdentity();
                mForegroundAdapter = sceneForeground.adapterIdentity();

                if (mFragmentHost instanceof IScreenDisplay)
                {
                    // onEnterFullscreenMode runs only when the mode actually changes to full
                    // screen, or when there was no previous scene.
                    if (null == sceneBackground || sceneBackground.enableFullScreen() != sceneForeground.enableFullScreen())
                    {
                        if (sceneForeground.enableFullScreen()) {
                            sceneForeground.onEnterFullscreenMode();
                        }
                    }

                    int nCurrent = sceneForeground.getId();
                    int nPrevious = (null != sceneBackground) ? sceneBackground.getId() : 0;

                    // The previous scene is dropped when moving to a lower id or when forced;
                    // previous id 3 and current id 1 gives 1 < 3, so it is removed. Removal and
                    // renumbering happen only inside this IScreenDisplay branch.
                    if (null != sceneBackground && (nCurrent < nPrevious || mSceneChange.isSceneForceClose()))
                    {
                        String szIdentityScene = sceneBackground.sceneIdentity();
                        String szIdentityAdapter = sceneBackground.adapterIdentity();

                        int sceneHash = sceneBackground.hashCode();
                        if (!SceneAdapterShareManager.isSceneAdapterShared(mActivityTaskId, szIdentityScene, sceneHash))
                        {
                            sceneBackground.onDestroyAdapter();
                            if (!sceneBackground.isSecureOnDestroyAdapter()) {
                                throw new SunnyExceptionSuperNotCalled("onDestroyAdapter: " + szIdentityAdapter);
                            }

                            SceneAdapterShareManager.removeAdapter(mActivityTaskId, szIdentityScene, sceneHash);

                            Log.w(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: adapter unloaded: " + szIdentityAdapter);
                        }
                        mAdapters.remove(szIdentityAdapter);

                        removeScene(szIdentityScene, false);

                        if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: scene removed: " + szIdentityScene);
                        if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: scenes: " + mScenes.size());

                        // reset id only when enableSceneRandomized is unset and on force close
                        if (!mEnableSceneRandomized && mSceneChange.isSceneForceClose())
                        {
                            // Renumbering restores id equal to index after a forced removal:
                            // remaining ids 0 and 2 become 0 and 1, which gotoPreviousScene
                            // depends on.
                            for (int nIndex = 0; mScenes.size() > nIndex; nIndex++)
                            {
                                ISunnyScene scene = mScenes.get(nIndex);
                                if (null != scene)
                                {
                                    scene.setId(nIndex);
                                    if (Constants.DEBUG)
                                        Log.d2(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: ", scene.getId(), " : ", scene.sceneIdentity());
                                }
                            }
                        }
                    }
                }

                sceneForeground.onTriggerErrorReport();

                registerForContextMenu(sceneForeground, true);

                // Broadcast registration follows the setting of whichever scene is now foreground.
                if (sceneForeground.enableBroadcastReceiver()) {
                    registerBroadcastReceiver();
                } else {
                    unregisterBroadcastReceiver();
                }
            }

            mForegroundSceneInProgress = null;
            mIsChanging = false;
            enableSunnyEnvTouchEvent(true);
            // Refreshing the menu marks it invalid, so the next onPrepareOptionsMenu asks the new
            // foreground scene.
            invalidateOptionsMenu();

            // In 3D mode the focus-pass view takes focus so key events reach the environment;
            // otherwise it is made non-focusable.
            if ((null != sceneForeground) && mEnable3DEnvironment)
            {
                if (null != mFocusPassView)
                {
                    mFocusPassView.setFocusable(true);
                    mFocusPassView.requestFocus();
                }
            } else {
                if (null != mFocusPassView)
                {
                    mFocusPassView.setFocusable(false);
                }
            }

            if (mFragmentHost instanceof ScaleGestureManager.IFingerGestureAction)
            {
                ((ScaleGestureManager.IFingerGestureAction)mFragmentHost).gestureInAction(false);
            }

            // recover saved state and activity results postponed during the scene change
            if (null != sceneForeground) {
                // State and results that arrived while no scene was foreground are replayed here,
                // once each: the saved state is cleared after use, and the result is read back
                // under the request, result and data keys.
                if (null != mSavedInstanceState)
                {
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: RestoreRecovery: " + sceneForeground.sceneIdentity());
                    sceneForeground.onRestoreInstanceState(mSavedInstanceState);
                    mSavedInstanceState = null;
                }

                Bundle resultCached = OnSaveInstanceHelper.onRestoreActivityResult(mActivity);
                if (null != resultCached) {
                    Log.d(LOG_TAG, "[HTCAlbum][SunnyContainerView][onSceneChangeEnd]: ResultRecovery: " + sceneForeground.sceneIdentity());
                    sceneForeground.onActivityResult(resultCached.getInt("key_act_reqcode"),
                                                     resultCached.getInt("key_act_rescode"),
                                                     (Intent)resultCached.getParcelable("key_act_reqdata"));
                }
            }
        }

        @Override
        public boolean isSceneChanging()
        {
            return mIsChanging;
        }
    }

    // =========================================================
    @Override
    public final void onExtBroadcastReceive(Intent intent) {
        // At paused or later (mLifeCycle 4 or more) only the newest intent is kept for onResume;
        // before onStart (-1) intents are delivered at once.
        if (4 <= mLifeCycle) {
            mExtPendingUpdate = true;
            mExtPendingIntent = intent;
        } else {
            for (ISunnyScene aScene : mScenes) {
                if (aScene instanceof IExtBroadcastReceiver) {
                    ((IExtBroadcastReceiver)aScene).onExtBroadcastReceive(intent);
                }
            }
            mExtPendingUpdate = false;
            mExtPendingIntent = null;
        }
    }

    // ========================================================
    @Override
    public void setOnMoveEventListener(OnMoveEventListener moveEventListener) {
        mMoveEventListener = moveEventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every ACTION_MOVE while a listener is set takes moves from child views,
        // including the environment, so onTouchEvent below receives them.
        return (ev.getAction() == MotionEvent.ACTION_MOVE && mMoveEventListener != null) ?
                true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && mMoveEventListener != null) {
            mMoveEventListener.onActionMoveEvent();
            // The move is consumed whatever the listener returns.
            return true;
        }

        return super.onTouchEvent(event);
    }

    // ========================================================
    public void dispatchOnDataChange(Bundle changeSet) {
        // Every scene, not only the foreground one, gets the change set; null entries are logged
        // and skipped.
        ArrayList<ISunnyScene> existedScenes = mScenes;

        if (null != existedScenes) {
            for (ISunnyScene scene : existedScenes) {
                if (null != scene) {
                    scene.dispatchOnDataChange(changeSet);
                }
                else {
                    Log.w2(LOG_TAG, "[dispatchOnDataChange] scene is null. can't dispatch.");
                }
            }
        }
        else {
            Log.w2(LOG_TAG, "[dispatchOnDataChange] existedScenes is null. can't dispatch.");
        }
    }

    // =========================================================
}
