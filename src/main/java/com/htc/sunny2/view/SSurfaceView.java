/*
 * Binds a native Sunny window and scene to an Android SurfaceView and runs all scene work on a
 * RenderThread owned by this view. Calls from the UI side, such as touch, keys, scroll, adding or
 * removing views and background changes, are queued as render thread events or as EventDispatcher
 * messages, and are then applied to SViewRoot, the root scene node that holds the SView children.
 * Surface callbacks reuse one BindWindow interruption to unbind and rebind the surface. When the
 * bound size matches the real screen size, the init background is applied and one layout and
 * render is forced. surfaceChanged waits up to 200 ms for that render. mSViewRoot and
 * mEventDispatcher are created in onRenderStartIRT and torn down in onRenderStopIRT, and most
 * public entry points do nothing until the render thread reports ready.
 */
package com.htc.sunny2.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.ObjectRecycler;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadAction;
import com.htc.sunny2.RenderThreadEvent;
import com.htc.sunny2.RenderThreadHandler;
import com.htc.sunny2.RenderThreadInterruption;
import com.htc.sunny2.RenderThreadTask;
import com.htc.sunny2.SBitmap;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.Sprite;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.SunnyEnvironment;
import com.htc.sunny2.Texture;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * The view is its own surface callback and render thread listener, and it supplies the init
 * background texture through SSurfaceViewInitBackgroundCallback.
 */
public class SSurfaceView extends SurfaceView implements SurfaceHolder.Callback, RenderThread.EventListener, SSurfaceViewInitBackgroundCallback
{
    private final String TAG = "SSurfaceView";

    protected SunnyContext mSunnyContext;
    protected SunnyEnvironment mSunnyEnvironment;
    /**
     * Native window handle created in init and destroyed in onRenderStopIRT; a value of 0 aborts
     * construction.
     */
    protected int mSunnyWindow;
    protected RenderThread mRenderThread;
    /**
     * Stays null until onRenderStartIRT creates it around the scene's root node, so callers that
     * reach it earlier must check for null.
     */
    protected SViewRoot mSViewRoot;

    /**
     * Set by onSurfaceChangedIRT only when the bound surface size equals the screen size.
     * onInterruptionEndIRT clears it after forcing a layout and render, and surfaceChanged polls
     * it to know when to stop waiting.
     */
    private boolean mIsForceRenderAfterSurfaceChanged;


    /**
     * Gates only the queuing of touch events; onTouchEvent still records input timings while this
     * is false.
     */
    private boolean mIsTouchEnabled;
    /**
     * Native handles for the viewport, scene, camera and root node, all filled in
     * onRenderStartIRT; mScene is set back to 0 when the scene is destroyed.
     */
    private int mViewPort;
    private int mScene;

    private int mCamera;
    private int mRootNode;

    /**
     * The single layout action, pushed to the render thread once in onRenderStartIRT;
     * SViewRoot.requestLayout only flags it.
     */
    private final ReLayout mReLayout = new ReLayout();

    /**
     * A single interruption reused for every bind and unbind. setup overwrites the pending
     * surface, so only the latest values are applied when it runs.
     */
    private final RenderThreadInterruption_BindWindow mBindWindow = new RenderThreadInterruption_BindWindow();

    /**
     * The init background is applied at most once: resetInitBackground disables it again after
     * use, after the surface is destroyed, or when no texture is handed over.
     */
    private boolean mEnableInitBackground = false;
    private int mInitBackgroundResId;
    private Drawable mInitBackgroundDrawable;
    /**
     * Optional second listener that receives the render start, stop and interruption-end callbacks
     * after this view has done its own work.
     */
    private RenderThread.EventListener mRenderThreadEventListener;

    private int mSurfacePixelFormat;

    /**
     * Created in onRenderStartIRT and released and nulled in onRenderStopIRT; the public senders
     * reach it only after checking isRenderThreadReady.
     */
    private EventDispatcher mEventDispatcher;
    /**
     * Kept so SViewRoot's inner View can lend this listener to a child SView while the context
     * menu is built.
     */
    protected View.OnCreateContextMenuListener mSSurfaceViewOnCreateContextMenuListener;

    /**
     * Pool of touch events; entries come back through onRemovedIRT so each touch does not allocate
     * a new event wrapper.
     */
    private ObjectRecycler<TouchEventRTEvent> touchEventRTEventRecycler = new ObjectRecycler<TouchEventRTEvent>("TouchEventRenderThreadEvent");

    /**
     * Delegates to init with resource id 0, so a view built this way starts with the init
     * background disabled.
     */
    public SSurfaceView(Context context)
    {
        super(context);
        init(context);
    }
    private void init(Context context)
    {
        init(context, 0);
    }

    /**
     * Construction order matters: register the surface callback, set up the init background,
     * create the context and native window, then start the render thread and wait on it. A failed
     * context init or a 0 window handle throws RuntimeException, and no thread has been started at
     * that point.
     */
    private void init(Context context, int initBackgroundResId)
    {
        getHolder().addCallback(this);

        mIsForceRenderAfterSurfaceChanged = false;

        // Enabling comes first because setInitBackgroundResource ignores any value while the init
        // background is disabled.
        if (initBackgroundResId == 0)
        {
            setEnableInitBackground(false);
        }
        else
        {
            setEnableInitBackground(true);
            setInitBackgroundResource(initBackgroundResId);
        }

        mSunnyEnvironment = SunnyEnvironment.instance();
        mSunnyContext = new SunnyContext();

        mSurfacePixelFormat = PixelFormat.RGB_888;
        // A false result from the context init is turned into the RuntimeException below.
        boolean rs = mSunnyContext.init(8, 8, 8, 0);

        if (!rs)
        {
            throw new RuntimeException("Create Sunny Context Fail");
        }

        if (mSunnyContext != null)
        {
            mSunnyWindow = Sunny.CreateWindowByContext(mSunnyEnvironment.getHandler(), mSunnyContext.getSunnyContext());
        }
        else
        {
            mSunnyWindow = Sunny.CreateWindow(mSunnyEnvironment.getHandler());
        }
        if (mSunnyWindow == 0)
        {
            throw new RuntimeException("Can't create SunnyWindow");
        }

        getHolder().setFormat(mSurfacePixelFormat);
        mIsTouchEnabled = true;
        // The thread receives this view as its listener, so its start callback later builds the
        // scene, the root node and the dispatcher; waitForRenderThreadReady is called before the
        // constructor returns.
        mRenderThread = new RenderThread("SunnyRenderThread", SSurfaceView.this);
        mRenderThread.beginThread();
        mRenderThread.waitForRenderThreadReady();

        // Runs the render thread one step above normal priority, which is 6.
        mRenderThread.setPriority(Thread.NORM_PRIORITY + 1);

        mSSurfaceViewOnCreateContextMenuListener = null;
    }

    /**
     * Does nothing before the render thread is ready or after destroy. Rendering is resumed before
     * the thread itself is resumed.
     */
    public void onResume()
    {
        Log.i(TAG, "mContext: "+getContext()+", onResume()");
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mRenderThread.resumeRender();
            mRenderThread.resumeThread();
        }
    }

    /**
     * Only rendering is paused; the thread is not paused here, so queued events and actions may
     * still be handled.
     */
    public void onPause()
    {
        Log.i(TAG, "mContext: "+getContext()+", onPause()");
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mRenderThread.pauseRender();
        }
    }

    /**
     * After this call mRenderThread is null, so a second destroy and every guarded entry point
     * become no-ops. The context is deinitialised after endThread is called.
     */
    public void destroy()
    {
        if (mRenderThread != null)
        {
            mRenderThread.endThread();
            mSunnyContext.deinit();
            mRenderThread = null;
        }
    }

    /**
     * A repeated id is ignored. An id of 0 resolves to a null drawable. The id is stored after
     * setInitBackgroundDrawable because that call resets mInitBackgroundResId to 0.
     */
    public void setInitBackgroundResource(int initBackgroundResId)
    {
        if (initBackgroundResId != mInitBackgroundResId)
        {
            if (!mEnableInitBackground)
            {
                if (Constants.DEBUG)
                    Log.d(TAG, "[setInitBackgroundResource] can't set initBackgroundResId="+initBackgroundResId);
                return;
            }
            Drawable d = null;
            if (initBackgroundResId != 0)
            {
                d = getContext().getResources().getDrawable(initBackgroundResId);
            }
            setInitBackgroundDrawable(d);
            mInitBackgroundResId = initBackgroundResId;
        }
    }

    /**
     * Ignored while the init background is disabled. The resource id is cleared because the
     * drawable no longer comes from a resource.
     */
    public void setInitBackgroundDrawable(Drawable initBackgroundDrawable)
    {
        if (!mEnableInitBackground)
        {
            if (Constants.DEBUG)
                Log.d(TAG, "[setInitBackgroundDrawable] can't set initBackgroundDrawable="+initBackgroundDrawable);
            return;
        }
        mInitBackgroundResId = 0;
        mInitBackgroundDrawable = initBackgroundDrawable;
    }

    public SunnyContext getSunnyContext()
    {
        return mSunnyContext;
    }

    public int getSunnyEnvironmentHandler()
    {
        return mSunnyEnvironment.getHandler();
    }

    /**
     * Binding waits for surfaceChanged, which supplies the size that Window_BindSurface needs.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /**
     * Queues a rebind with the new surface and size, then blocks the caller briefly so the first
     * frame after a matching-size bind can be drawn before the method returns.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mBindWindow.setup(holder.getSurface(), width, height);
            mRenderThread.runInterruptionIHT(mBindWindow);
            try
            {
                // wait until Sunny has finished rendering, or give up after 200ms
                long oldTime = SystemClock.elapsedRealtime();
                // The flag is checked before each 1 ms sleep, and the method returns as soon as it
                // reads false. That happens when onSurfaceChangedIRT did not set it because of a
                // size mismatch, or when onInterruptionEndIRT has already rendered and cleared it.
                do
                {
                    if (!mIsForceRenderAfterSurfaceChanged)
                    {
                        if (Constants.DEBUG)
                            Log.w(TAG, "[surfaceChanged] mIsSurfaceChanged is false");
                        return;
                    }
                    Thread.sleep(1);
                }while (SystemClock.elapsedRealtime() - oldTime <= 200);

                // Reached only when the flag stayed true for more than 200 ms; the method then
                // returns without waiting any longer.
                if (Constants.DEBUG)
                    Log.w(TAG, "[surfaceChanged] time out, don't wait sunny to render!");
            }
            catch (InterruptedException e)
            {
                if (Constants.DEBUG)
                    Log.w(TAG, "[surfaceChanged] time out, don't wait sunny to render!");
            }
        }
    }

    /**
     * setup(null, 0, 0) makes the interruption unbind the window without rebinding it. The init
     * background is then disabled so a later surface does not apply it again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mBindWindow.setup(null, 0, 0);
            mRenderThread.runInterruptionIHT(mBindWindow);
        }

        resetInitBackground();
        setWillNotDraw(false);
    }

    /**
     * Must be called with true before the init background setters accept any value.
     */
    public void setEnableInitBackground(boolean enable)
    {
        mEnableInitBackground = enable;
    }

    /**
     * Also disables the feature, so a new init background needs setEnableInitBackground(true)
     * first.
     */
    private void resetInitBackground()
    {
        mEnableInitBackground = false;
        mInitBackgroundDrawable = null;
        mInitBackgroundResId = 0;
    }

    /**
     * Called after a successful bind. A surface size that differs from the real screen size,
     * including when the screen size is unknown and treated as 0x0, only requests a layout. For
     * example, a 1920x1080 surface on a 1080x1920 screen takes that branch. A matching size
     * applies the init background and arms the forced render.
     */
    private void onSurfaceChangedIRT(int width, int height)
    {
        if (mSViewRoot != null)
        {
            int nWidth = 0;
            int nHeight = 0;
            Point ptScreenSize = LayoutConstants.getRealScreenDisplayDimension(getContext());
            if (ptScreenSize != null)
            {
                nWidth = ptScreenSize.x;
                nHeight = ptScreenSize.y;
            }
            if (nWidth != width || nHeight != height 
                    || width <= 0 || height <= 0)
            {
                mSViewRoot.requestLayout();
                
                if (Constants.DEBUG)
                    Log.d(TAG, "[onSurfaceChangedIRT] ori in WindowManager != Surface=("+width+","+height+")");
            }
            else
            {
                if (mEnableInitBackground)
                {
                    if (mInitBackgroundDrawable != null)
                    {
                        if (Constants.DEBUG)
                            Log.d(TAG, "[onSurfaceChangedIRT] start to create texture for mInitBackgroundDrawable="+mInitBackgroundDrawable);
                        // focusPresent is passed as true. With a Global3DBitmapDrawable the sprite
                        // is shown at once without a fade-in, while other drawables are built
                        // through BuildGlobalSBitmapRunnable, which always fades in.
                        mSViewRoot.setGlobalBackgroundDrawable(mInitBackgroundDrawable);
                        mSViewRoot.invalidateGlobalBackground(width, height, true/*force set on the init bkg texture*/);
                    }
                    // Runs even when no drawable was set, so the init background is consumed by
                    // the first matching-size bind.
                    resetInitBackground();
                }
                // Picked up by onInterruptionEndIRT when this interruption finishes, and read by
                // the waiting loop in surfaceChanged.
                mIsForceRenderAfterSurfaceChanged = true;
                if (Constants.DEBUG)
                	Log.d(TAG, "[onSurfaceChangedIRT] ori in WindowManager is the same as Surface");
            }
        }
    }

    /**
     * Holds one listener only; a new call replaces the previous one, and null stops forwarding.
     */
    public void setRenderThreadEventListener(RenderThread.EventListener l)
    {
        mRenderThreadEventListener = l;
    }

    /**
     * After a matching-size bind, runs the layout pass directly and renders the window right away
     * instead of waiting for the next frame. The listener is forwarded every time, whether or not
     * a render was forced.
     */
    @Override
    public void onInterruptionEndIRT()
    {
        if (mIsForceRenderAfterSurfaceChanged)
        {
            if (mReLayout != null)
            {
                if (mSViewRoot != null)
                {
                    // Sets the layout flag first; without it processLayoutRequest would only turn
                    // off the running request and skip the measure and layout work.
                    mSViewRoot.requestLayout();
                    
                    long time =  SystemClock.elapsedRealtime();
                    mReLayout.processLayoutRequest();
                    if (Constants.DEBUG)
                        Log.d(TAG, "[onInterruptionEndIRT] processLayoutRequest done! Cost time="+(SystemClock.elapsedRealtime()-time));
                    Sunny.Window_Render(mSunnyWindow);
                    if (Constants.DEBUG)
                        Log.d(TAG, "[onInterruptionEndIRT] Sunny2.Window_Render done! Cost time="+(SystemClock.elapsedRealtime()-time));   
                }
            }
            // Cleared even when there is no root yet, which also lets the waiting loop in
            // surfaceChanged return.
            mIsForceRenderAfterSurfaceChanged = false;
        }

        if (mRenderThreadEventListener != null)
        {
            mRenderThreadEventListener.onInterruptionEndIRT();
        }
    }

    /**
     * Makes the context current on the calling thread before any native call. It then builds the
     * viewport, scene, root node, camera, layout action and dispatcher in that order, binds the
     * surface if it already has a size, and always returns true.
     */
    @Override
    public boolean onRenderStartIRT()
    {
        mSunnyContext.runOnCurrentThread();

        mViewPort = Sunny.Window_GetDefaultViewport(mSunnyWindow);
        mScene = Sunny.CreateScene(mSunnyEnvironment.getHandler());
        mRootNode = Sunny.Scene_GetRootNode(mScene);

        // SViewRoot takes over the scene's existing root node instead of creating its own native
        // node.
        mSViewRoot = new SViewRoot(mSunnyContext, mRootNode);

        mCamera = Sunny.Scene_GetDefaultCamera(mScene);
        Sunny.Camera_2DIsometricSetup(mCamera, 60.0f, 10.0f, 10000.0f);
        Sunny.Viewport_LinkCamera(mViewPort, mCamera);

        // From here on the render thread runs ReLayout.onDoActionIRT, which is where queued layout
        // requests are processed.
        mRenderThread.pushActionIRT(mReLayout);

        mEventDispatcher = new EventDispatcher(this, mRenderThread);

        // If the surface already had a size before the thread started, its surfaceChanged call was
        // skipped by the readiness check. So the bind is done here by calling the interruption
        // body directly on this thread.
        SurfaceHolder holder = getHolder();
        Rect frame = holder.getSurfaceFrame();
        int width = 0;
        int height = 0;
        if(frame != null){
            width = frame.width();
            height = frame.height();
        }
        // A 0 width or 0 height skips the bind; a later surfaceChanged then does it through the
        // interruption.
        if (width != 0 && height != 0) {
            mBindWindow.setup(holder.getSurface(), width, height);
            mBindWindow.onProcessInterruptionIRT();
        }

        if (mRenderThreadEventListener != null)
        {
            mRenderThreadEventListener.onRenderStartIRT();
        }

        return true;
    }

    @Override
    public void onRenderToWindowIRT(int window)
    {
    }

    /**
     * Tears down in roughly reverse order of onRenderStartIRT. It notifies the listener, detaches
     * every SView child, releases the dispatcher, unbinds the surface, destroys the window,
     * releases the root, destroys the scene and finally detaches the context from this thread.
     */
    @Override
    public void onRenderStopIRT()
    {
        if (Constants.DEBUG)
            Log.d(TAG, "onRenderStopIRT + ");

        if (mRenderThreadEventListener != null)
        {
            mRenderThreadEventListener.onRenderStopIRT();
        }

        int count = mSViewRoot.getChildrenCount();
        // Iterates from the last index down so each removal does not shift the children that are
        // still to be visited; with 3 children the order is 2, 1, 0.
        for (int i=count-1; i>=0; i--)
        {
            SceneNode node = mSViewRoot.getChild(i);
            if (node instanceof SView)
            {
                SView child = (SView)node;
                mSViewRoot.removeView(child);
            }
        }
        mEventDispatcher.release();
        mEventDispatcher = null;
        
        // The surface is unbound while the window handle is still valid, before DestroyWindow
        // frees it.
        mBindWindow.setup(null, 0, 0);
        mBindWindow.onProcessInterruptionIRT();
        
        Sunny.DestroyWindow(mSunnyWindow);
        // SViewRoot.release does not destroy its native node, which belongs to the scene destroyed
        // on the next line.
        mSViewRoot.release();
        Sunny.DestroyScene(mScene);
        mScene=0;

        mSunnyContext.removeFromCurrentThread();
        if (Constants.DEBUG)
            Log.d(TAG, "onRenderStopIRT - ");
    }

    public void setTouchEnable(boolean isEnable)
    {
        mIsTouchEnabled = isEnable;
    }

    /**
     * Reuses a pooled event when one is available and points it at the new MotionEvent; otherwise
     * it allocates a new one.
     */
    private TouchEventRTEvent obtainTouchEventRTEvent(MotionEvent event)
    {
        TouchEventRTEvent object = touchEventRTEventRecycler.obtain();
        if (object==null)
        {
            object = new TouchEventRTEvent(event);
        }
        else
        {
            object.reset(event);
        }
        return object;
    }

    /**
     * A null argument is ignored. free runs before the object goes back into the pool.
     */
    private void recycleTouchEventRTEvent(TouchEventRTEvent object)
    {
        if (object!=null)
        {
            object.free();
            touchEventRTEventRecycler.recycle(object);
        }
    }

    /**
     * First records input timings on the render thread. ACTION_DOWN clears the first-move times
     * and the feedback log flag, and only the first ACTION_MOVE after that stores its time. The
     * event is forwarded only when the thread is ready and touch is enabled. The method returns
     * true in every case, so this view keeps the gesture even when events are dropped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        if (mRenderThread != null)
        {
            long currentTime = SystemClock.elapsedRealtime();
            mRenderThread.lastUTTouchEventInputTime = currentTime;
            
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                mRenderThread.firstUTMoveEventInputTime = 0;
                mRenderThread.firstRTMoveEventInputTime = 0;
                mRenderThread.logFeedbackTime = false;
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                if (mRenderThread.firstUTMoveEventInputTime == 0)
                {
                    mRenderThread.firstUTMoveEventInputTime = currentTime;
                }
            }
        }
        
        if (mRenderThread != null && mRenderThread.isRenderThreadReady() && true == mIsTouchEnabled)
        {
            // The framework event is copied because the original is only valid during this call;
            // the copy is recycled by TouchEventRTEvent after dispatch on the render thread.
            MotionEvent finalEvent = MotionEvent.obtain(event);
            if (!mRenderThread.pushEventIHT(obtainTouchEventRTEvent(finalEvent)))
            {
                Log.e(TAG, "SSurfaceView onTouchEvent NG - pushEventIHT");
            }

        }

        return true;
    }

    /**
     * Only the D-pad directions, D-pad center and Enter are considered; every other key returns
     * false for default handling. For those keys, isHandleKeyEvent decides, and an accepted key
     * returns true even when the thread is not ready and the event is dropped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN ||
            key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT ||
            key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)
        {
            if (!isHandleKeyEvent(key))
                return false;

            if (mRenderThread != null && mRenderThread.isRenderThreadReady())
            {
                // A copy of the KeyEvent is queued so the render thread holds its own instance.
                mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_DISPATCH_ROOT_KEY_EVENT, new KeyEvent(event));
            }
            return true;
        }

        return false;
    }

    /**
     * Delegates to the protected hook, which returns false here, so this class consumes no keys
     * unless a subclass overrides the hook.
     */
    public boolean isHandleKeyEvent(int keyCode)
    {
        return isHandleKeyEventAndShowControlBarIHT(keyCode);
    }

    protected boolean isHandleKeyEventAndShowControlBarIHT(int keyCode)
    {
        return false;
    }

    /**
     * The boolean is boxed into the message and reaches on3DViewFocusChange through
     * SViewRoot.viewFocusChange.
     */
    public void viewFocusChange(boolean focusable)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_VIEW_FOCUS_CHANGE, focusable);
        }
    }

    /**
     * ACTION_SCROLL is always consumed, and a copy is queued only when the thread is ready. Every
     * other generic motion goes to the superclass.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        boolean result;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_SCROLL:
                if (mRenderThread != null && mRenderThread.isRenderThreadReady())
                {
                    mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_DISPATCH_TOUCH_SCROLL, MotionEvent.obtain(event));
                }
                result = true;
                break;
            default:
                result = super.onGenericMotionEvent(event);
                break;
        }
        return result;
    }

    /**
     * Asynchronous: the view is attached later on the render thread by SViewRoot.addView. The call
     * is dropped when the thread is not ready.
     */
    public void addView(SView view)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_ADD_VIEW, view);
        }
    }


    /**
     * On the render thread the view is removed, a FullFilmView also has freeResource called, and
     * then the view is released.
     */
    public void removeViewAndReleaseSceneNode(SView view)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_REMOVE_VIEW_AND_RELEASE_SCENENODE, view);
        }
    }

    public void refreshRenderOrder(ISunnyScene<?> scene)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_REFRESH_RENDER_ORDER, scene);
        }
    }

    /**
     * The id is boxed for the message. An id of 0 clears the global background, because
     * setGlobalBackgroundResource turns 0 into a null drawable.
     */
    public void set3DGlobalBackground(int resid)
    {
        if (mRenderThread != null && mRenderThread.isRenderThreadReady())
        {
            mEventDispatcher.sendEmptyMessage(EventDispatcher.EVENT_SET_3D_GLOBAL_BACKGROUND, Integer.valueOf(resid));
        }
    }

    /**
     * Keeps a copy of the listener so SViewRoot can pass it to the child that builds the context
     * menu.
     */
    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l)
    {
        super.setOnCreateContextMenuListener(l);
        mSSurfaceViewOnCreateContextMenuListener = l;
    }

    /**
     * Holds pending values written by setup and the values last bound. Both setup and
     * onProcessInterruptionIRT are synchronized on this object, so a new setup cannot interleave
     * with a bind in progress. Each run unbinds any bound surface, then binds the pending one if
     * it is valid.
     */
    private class RenderThreadInterruption_BindWindow extends RenderThreadInterruption
    {
        private Surface newSurface;
        private int newWidth;
        private int newHeight;

        private Surface surface;
        private int width;
        private int height;

        private boolean isBinded = false;

        public RenderThreadInterruption_BindWindow()
        {
            super(SSurfaceView.this, "BindWindow");
        }

        /**
         * Only stores values; nothing is bound until the interruption runs.
         */
        public synchronized void setup(Surface s, int w, int h)
        {
            newSurface = s;
            newWidth = w;
            newHeight = h;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason)
        {
        }
        @Override
        public synchronized void onProcessInterruptionIRT()
        {
            // Only a warning: the same surface and size are still unbound and bound again below.
            if (surface == newSurface && width == newWidth && height == newHeight)
            {
                Log.w(TAG, "bind the same Surface with width=" + width + ", height=" + height);
            }

            // The window is unregistered from the render thread before its surface is unbound.
            if (true == isBinded)
            {
                mRenderThread.unregisterRenderWindowIRT(mSunnyWindow);
                Sunny.Window_UnbindSurface(mSunnyWindow);
                isBinded = false;
            }

            // A null or invalid surface leaves the window unbound; surfaceDestroyed and
            // onRenderStopIRT rely on this by passing null.
            if (newSurface != null && newSurface.isValid())
            {
                if (!isBinded)
                {
                    surface = newSurface;
                    width = newWidth;
                    height = newHeight;
                    // Bind, then register, then call onSurfaceChangedIRT, which may request a
                    // layout or arm the forced render for the end of this interruption.
                    Sunny.Window_BindSurface(mSunnyWindow, surface, width, height);
                    mRenderThread.registerRenderWindowIRT(mSunnyWindow);
                    onSurfaceChangedIRT(width, height);
                    isBinded = true;
                }
                else
                {
                    Log.e(TAG, "newSurface is binded! It is impossible!");
                }
            }
            else
            {
                Log.w(TAG, "newSurface=" + newSurface + ", or newSurface is invalid!");
            }
        }

    }
    
    /**
     * Root scene node for all SView children, wrapping the native root node of the scene. It owns
     * two extra sprites: the global background at render order -100 and the round-corner overlay
     * at render order 100. It also holds a plain View used to build context menus for a child.
     */
    public class SViewRoot extends SceneNode implements SViewParent
    {
        private Sprite mBackgroundSprite;
        private Texture mBackgroundTexture;
        private int mWidth;
        private int mHight;
        private final Vector3F sSpriteDefaultPos = new Vector3F();
        private SView mContextMenuForChild;
        /**
         * Builds the menu through mContextMenuForChild. The child holds the outer view's listener
         * only for the duration of createContextMenu and has it cleared straight after.
         */
        private View mView = new View(SSurfaceView.this.getContext())
        {
            @Override
            public void createContextMenu(ContextMenu menu)
            {
                if (mContextMenuForChild != null)
                {
                    mContextMenuForChild.setOnCreateContextMenuListener(mSSurfaceViewOnCreateContextMenuListener);
                    mContextMenuForChild.createContextMenu(menu);
                    mContextMenuForChild.setOnCreateContextMenuListener(null);
                }
            }
        };
        /**
         * Set when a Global3DBitmapDrawable is replaced by null. invalidateGlobalBackground then
         * treats focusPresent as true, so the sprite is hidden at once instead of fading out.
         */
        private boolean mWorkaroundFocusPresent = false;

        private Drawable mBackgroundDrawable;
        /**
         * Non-null while a build is posted and not yet run, which stops invalidateGlobalBackground
         * from posting a second build.
         */
        private BuildGlobalSBitmapRunnable mBuildSBitmapRunnable_Workaround;
        private AlphaFadeOutRunnable mAlphaFadeOutRunnable  = new AlphaFadeOutRunnable();
        private AlphaFadeInRunnable mAlphaFadeInRunnable = new AlphaFadeInRunnable();
        /**
         * Dirty flag consumed by invalidateGlobalBackground. It stays true while an asynchronous
         * build is pending, and the build clears it.
         */
        private boolean mBackgroundChanged;
        private int mBackgroundResource;

        private Sprite mOverlapRoundCornerSprite;
        private Texture mOverlapRoundCornerTexture;

        /**
         * Same dirty-flag role for the overlay: set by size changes and by
         * enableOverlapRoundCorner, and cleared after the overlay is rebuilt or hidden.
         */
        private boolean mOverlapRoundCornerChanged;
        private int mOverlapRoundCornerResource;
        private Bitmap mOverlapRoundCornerBitmap;
        private Rect mOverlapRoundCornerRect;
        private int mOverlapRoundCornerWidth;
        private int mOverlapRoundCornerHeight;

        /**
         * The superclass constructor creates its own native node, which is released at once and
         * replaced by the scene root id. setRenderOrderMode(1) is applied to that node.
         */
        public SViewRoot(SunnyContext sunnyContext, int nodeId)
        {
            super(sunnyContext);
            // destroy the native SceneNode created by super(sunnyContext)
            if (mNodeId != 0)
            {
                super.release();
            }
            mNodeId = nodeId;
            mSunnyContext = sunnyContext;

            mBackgroundChanged = false;
            mBackgroundResource = 0;

            mOverlapRoundCornerChanged = false;
            mOverlapRoundCornerResource = 0;
            mOverlapRoundCornerBitmap = null;
            mOverlapRoundCornerRect = null;

            setRenderOrderMode(1);
        }

        /**
         * Does not call super.release: the node id is only cleared because the native root belongs
         * to the scene. The background texture and sprite are released.
         */
        @Override
        public void release()
        {
            mSunnyContext = null;
            mNodeId = 0;

            if (mBackgroundTexture != null)
            {
                mBackgroundTexture.release();
                mBackgroundTexture = null;
            }
            if (mBackgroundSprite != null)
            {
                mBackgroundSprite.release();
                mBackgroundSprite = null;
            }
        }

        /**
         * Picks the SView with the highest render order, and on ties the later child wins because
         * of >=. For example, orders 2, 5, 5 make the third child the top one. Every SView is then
         * told whether it is on top. With no SView children nothing is dispatched.
         */
        private void checkAndRenderOrderChanged()
        {
            int hOrder = Integer.MIN_VALUE;
            SView hView = null;

            int count = getChildrenCount();
            for (int i = 0; i < count; i++)
            {
                SceneNode childNode = getChild(i);
                if (childNode instanceof SView)
                {
                    SView childView = (SView) childNode;
                    int order = childView.getRenderOrder();
                    if (order >= hOrder)
                    {
                        hView = childView;
                        hOrder = order;
                    }
                }
            }
            for (int i = 0; i < count; i++)
            {
                SceneNode childNode = getChild(i);
                if (childNode instanceof SView)
                {
                    SView childView = (SView) childNode;
                    if (childView == hView)
                    {
                        childView.dispatchRenderOrderChanged(true);
                    }
                    else
                    {
                        childView.dispatchRenderOrderChanged(false);
                    }
                }
            }
        }

        /**
         * The subclass hook runs first so any order changes it makes are included when the top
         * view is recomputed.
         */
        public void refreshRenderOrder(Object object)
        {
            onRefreshRootRenderOrder(object);
            
            checkAndRenderOrderChanged();
        }

        /**
         * Only flags ReLayout and wakes the render thread; the work happens on the next
         * processLayoutRequest.
         */
        public void requestLayout()
        {
            mReLayout.requestLayout();
        }

        public RenderThread getRenderThread()
        {
            return mRenderThread;
        }

        public boolean isBindedSurface()
        {
            return true;
        }

        /**
         * If the root hook returns true, children never see the event. A hit test runs only for
         * ACTION_DOWN when there are children, using rounded coordinates; otherwise hitSprite
         * stays 0. Every SView child then receives the event in child order.
         */
        public void dispatchTouchEvent(MotionEvent event)
        {
            if (true != onDispatchRootTouchEvent(event))
            {
                int count = getChildrenCount();
                int hitSprite = 0;
                if (count > 0 && event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    hitSprite = Sunny.Window_HitTest(mSunnyWindow, Math.round(event.getX()), Math.round(event.getY()));
                }
                for (int i = 0; i < count; i++)
                {
                    SceneNode childNode = getChild(i);
                    if (childNode instanceof SView)
                    {
                        ((SView) childNode).dispatchTouchEvent(event, hitSprite);
                    }
                }
            }
        }

        /**
         * Exceptions from the subclass hook are caught here so they do not escape the dispatcher's
         * message handling; they are logged only in debug builds.
         */
        public void dispatchKeyEvent(KeyEvent event)
        {
            try
            {
                onDispatchRootKeyEvent(event);
            }
            catch (Exception e)
            {
                if (Constants.DEBUG)
                    Log.w(TAG, "dispatchKeyEvent exception", e);
            }
        }

        /**
         * Same guard as key dispatch: exceptions from on3DViewFocusChange are caught and logged
         * only in debug builds.
         */
        public void viewFocusChange(boolean focusable)
        {
            try
            {
                on3DViewFocusChange(focusable);
            }
            catch (Exception e)
            {
                if (Constants.DEBUG)
                    Log.w(TAG, "viewFocusChange exception", e);
            }
        }

        /**
         * Same guard for scroll dispatch around onDispatchTouchScrollEvent.
         */
        public void dispatchTouchScrollEvent(MotionEvent event)
        {
            try
            {
                onDispatchTouchScrollEvent(event);
            }
            catch (Exception e)
            {
                if (Constants.DEBUG)
                    Log.w(TAG, "dispatchTouchScrollEvent exception", e);
            }
        }

        /**
         * The scene node is added before the parent check. A view whose mParentView is another
         * parent triggers a RuntimeException. Otherwise the parent is set, the top view is
         * recomputed, resource creation is dispatched and a layout is requested.
         */
        public void addView(SView view)
        {
            addSceneNode(view);
            if (view.mParentView != null && view.mParentView != this)
            {
                throw new RuntimeException("Reparent SView:"+view+"to parent:"+this);
            }
            else
            {
                view.setParent(this);
            }
            checkAndRenderOrderChanged();
            view.dispatchResourceCreation(true);
            requestLayout();
        }

        /**
         * Reverses addView: the view is detached and removed before its resource release is
         * dispatched, and the top view is recomputed in between.
         */
        public void removeView(SView view)
        {
            view.setParent(null);
            removeSceneNode(view);
            checkAndRenderOrderChanged();
            view.dispatchResourceCreation(false);
        }

        /**
         * Builds the background texture from an ordinary Drawable, posted through the dispatcher
         * instead of done inside invalidateGlobalBackground. The size is captured when the build
         * is posted.
         */
        private class BuildGlobalSBitmapRunnable implements Runnable
        {
            private Drawable mDrawable;
            private int mWidth;
            private int mHeight;

            public BuildGlobalSBitmapRunnable(Drawable d, int width, int height)
            {
                mDrawable = d;
                mWidth = width;
                mHeight = height;
            }

            @Override
            public void run()
            {
                // Render the drawable into an SBitmap of the given size.
                SBitmap sBmpBkg = SBitmap.createBitmap(mDrawable, mWidth, mHeight);
                // The sprite geometry is 1x1, so scaling by the full size stretches the drawable
                // over the view without keeping its aspect ratio; the layer rotation is reset to
                // 0.
                mBackgroundSprite.setScale(mWidth, mHeight, 1.0f);
                Sprite.Layer layer = mBackgroundSprite.getLayer(0);
                if (layer != null)
                    layer.setTextureRotate(0);
                // The texture is created and attached only the first time; later builds swap in
                // the new SBitmap.
                if (mBackgroundTexture == null)
                {
                    mBackgroundTexture = Texture.createTexture(mSunnyContext, sBmpBkg);
                    mBackgroundSprite.setTexture(mBackgroundTexture);
                }
                else
                {
                    mBackgroundTexture.setSBitmap(sBmpBkg);
                }
                // The SBitmap is recycled once it has been handed to the texture.
                if (sBmpBkg != null) sBmpBkg.recycle();

                // Any running fade is stopped before a new 400 ms fade-in starts from alpha 0.
                mAlphaFadeOutRunnable.stop();
                mAlphaFadeInRunnable.stop();
                mAlphaFadeInRunnable.start(SystemClock.elapsedRealtime(), mBackgroundSprite);

                // Clears the dirty flag and the pending marker so the next change can post a new
                // build.
                mBackgroundChanged = false;
                mBuildSBitmapRunnable_Workaround = null;
            }
        }

        public Drawable getGlobalBackgroundDrawable()
        {
            return mBackgroundDrawable;
        }

        @Override
        public void createContextMenu(ContextMenu menu)
        {
            // SViewRoot shouldn't handle the context menu.
        }

        /**
         * An id of 0 always passes, so clearing can be repeated, while a repeated non-zero id is
         * skipped. The id is stored after setGlobalBackgroundDrawable, which resets
         * mBackgroundResource to 0.
         */
        public void setGlobalBackgroundResource(int resid)
        {
            if (resid == 0 || resid != mBackgroundResource)
            {
                Drawable d = null;
                if (resid != 0)
                {
                    d = getContext().getResources().getDrawable(resid);
                }
                setGlobalBackgroundDrawable(d);
                mBackgroundResource = resid;
            }
        }

        /**
         * The same instance is a no-op. Clearing a Global3DBitmapDrawable hides the sprite at once
         * and stops fades. Any change marks the background dirty and requests a layout, so
         * ReLayout applies it.
         */
        public void setGlobalBackgroundDrawable(Drawable drawable)
        {
            if (mBackgroundDrawable != drawable)
            {
                if (drawable == null && mBackgroundDrawable instanceof Global3DBitmapDrawable)
                {
                    mWorkaroundFocusPresent = true;
                    mAlphaFadeOutRunnable.stop();
                    mAlphaFadeInRunnable.stop();
                    if (mBackgroundSprite != null) mBackgroundSprite.setVisibility(false);
                }
                else
                {
                    mWorkaroundFocusPresent = false;
                }
                mBackgroundResource = 0;
                mBackgroundDrawable = drawable;

                mBackgroundChanged = true;

                if (Constants.DEBUG)
                    Log.d(TAG, "setGlobalBackgroundDrawable drawable="+drawable);

                requestLayout();
            }
        }

        /**
         * mWidth/mHight hold the size last applied to the background; invalidateOverlapRoundCorner
         * keeps its own stored size. The stored size changes only when both dimensions differ:
         * 1080x1920 to 1080x1600 keeps the old values.
         */
        void invalidateGlobalBackground(int width, int height, boolean focusPresent)
        {
            if (width > 0 && height > 0 && width != mWidth && height != mHight)
            {
                mWidth = width;
                mHight = height;

                mBackgroundChanged = true;
                if (mBackgroundSprite != null)
                {
                    mBackgroundSprite.setupGeometry(width, height, 0.f, 0.f);
                }
            }

            // Nothing is rebuilt unless something marked the background dirty and the size is at
            // least 1x1.
            if (mBackgroundChanged && width >= 1 && height >= 1)
            {
                // A Global3DBitmapDrawable, or a clear that followed one, always skips the fade
                // animations.
                if (mBackgroundDrawable instanceof Global3DBitmapDrawable || true == mWorkaroundFocusPresent)
                {
                    focusPresent = true;
                }
                if (Constants.DEBUG)
                    Log.d(TAG, "invalidateGlobalBackground focusPresent="+focusPresent);

                // A null drawable fades the sprite out over 700 ms, or hides it at once when
                // focusPresent is true; without a sprite there is nothing to do.
                if (mBackgroundDrawable == null)
                {
                    if (mBackgroundSprite != null)
                    {
                        mAlphaFadeInRunnable.stop();
                        mAlphaFadeOutRunnable.stop();
                        if (!focusPresent)
                        {
                            mAlphaFadeOutRunnable.start(SystemClock.elapsedRealtime(), mBackgroundSprite);
                        }
                        else
                        {
                            mBackgroundSprite.setVisibility(false);
                        }
                    }
                }
                else
                {
                    // The sprite is created lazily, and its render order of -100 puts it below the
                    // overlay sprite at 100.
                    if (mBackgroundSprite == null)
                    {
                        mBackgroundSprite = Sprite.obtain(mSunnyContext);
                        addSprite(mBackgroundSprite);

                        mBackgroundSprite.setRenderOrder(-100);
                    }

                    // Unit geometry; the real size is applied by setScale below.
                    mBackgroundSprite.setupGeometry(1.f, 1.f, 0.f, 0.f);

                    // Ordinary drawables are built asynchronously. Returning here leaves
                    // mBackgroundChanged true until BuildGlobalSBitmapRunnable clears it.
                    if (!(mBackgroundDrawable instanceof Global3DBitmapDrawable))
                    {
                        if (mBuildSBitmapRunnable_Workaround == null)
                        {
                            mBuildSBitmapRunnable_Workaround = new BuildGlobalSBitmapRunnable(mBackgroundDrawable, width, 
                                    height);
                            mEventDispatcher.post(mBuildSBitmapRunnable_Workaround);
                        }
                        return;
                    }

                    // Global3DBitmapDrawable is handled synchronously, with rotation and an
                    // aspect-ratio fit.
                    Global3DBitmapDrawable initDrawable = (Global3DBitmapDrawable) mBackgroundDrawable;
                    // Construct SBitmap from the drawable's bitmap.
                    Bitmap bmp = initDrawable.getBitmap();
                    SBitmap sBmpBkg = SBitmap.createBitmap(bmp);

                    // The fit uses the source dimensions stored in the drawable, not the
                    // dimensions of its bitmap.
                    float bmpWidth = (float) initDrawable.mBitmapSrcWidth;
                    float bmpHeight = (float) initDrawable.mBitmapSrcHeight;
                    /**
                     * Scale the image to fit inside the scene, keeping its aspect ratio.
                     */
                    int ori = initDrawable.mOrientation;
                    // Normalises the orientation to 0..359: -90 gives -90, and adding 360 makes
                    // 270; 450 gives 90.
                    ori = ori % (360); 
                    if (ori < 0) 
                    {
                        ori += 360;
                    }
                    Sprite.Layer layer = mBackgroundSprite.getLayer(0);
                    if (layer != null)
                    {
                        layer.setTextureRotate(ori);
                    }
                    // For a quarter turn the rotated image is as tall as the source is wide, so a
                    // 4000x3000 source fits as 3000x4000.
                    if (ori == 90 || ori == 270)
                    {
                        // swaps width and height for 90, 270 degrees
                        float tmpW = bmpWidth;
                        bmpWidth = bmpHeight;
                        bmpHeight = tmpW;
                    }

                    // Fits inside the view keeping the aspect ratio. On 1080x1920 the frame aspect
                    // is about 1.78: a 4000x3000 image has aspect 0.75 and gets 1080x810, while a
                    // 1000x3000 image has aspect 3 and gets 640x1920.
                    float imageAspect = bmpHeight / bmpWidth;
                    float frameAspect = (float) height / (float) width;

                    float fitScreenW, fitScreenH;
                    if (imageAspect >= frameAspect)
                    {
                        fitScreenH = (float) height;
                        fitScreenW = (float) height / imageAspect;
                    }
                    else
                    {
                        fitScreenW = (float) width;
                        fitScreenH = (float) width * imageAspect;
                    }
                    mBackgroundSprite.setScale(fitScreenW, fitScreenH, 1.f);
                    if (mBackgroundTexture == null)
                    {
                        mBackgroundTexture = Texture.createTexture(mSunnyContext, sBmpBkg);
                        mBackgroundSprite.setTexture(mBackgroundTexture);
                    }
                    else
                    {
                        mBackgroundTexture.setSBitmap(sBmpBkg);
                    }

                    if (sBmpBkg != null) sBmpBkg.recycle();

                    mAlphaFadeOutRunnable.stop();
                    mAlphaFadeInRunnable.stop();
                    // focusPresent shows the sprite at once; otherwise it fades in over 400 ms.
                    if (!focusPresent)
                    {
                        mAlphaFadeInRunnable.start(SystemClock.elapsedRealtime(), mBackgroundSprite); 
                    }
                    else
                    {
                        mBackgroundSprite.setVisibility(true);
                    }
                }

                // Cleared only on the synchronous paths; the asynchronous path returned earlier.
                mBackgroundChanged = false;
            }
        }
        
        /**
         * Uses the same both-dimensions rule for its own stored size. A resource of 0 hides the
         * overlay. Otherwise a full-size bitmap is drawn with the drawable in four strips, and
         * mOverlapRoundCornerRect must be non-null. For 1080x1920 with left 10, top 20, right 30
         * and bottom 40, the strips are bottom y 1880..1920, left x 0..10, top y 0..20 and right x
         * 1050..1080 down to y 1880.
         */
        void invalidateOverlapRoundCorner(int width, int height)
        {
            if (width > 0 && height > 0 && width != mOverlapRoundCornerWidth && height != mOverlapRoundCornerHeight)
            {
                mOverlapRoundCornerWidth = width;
                mOverlapRoundCornerHeight = height;

                mOverlapRoundCornerChanged = true;
                if (mOverlapRoundCornerSprite != null)
                {
                    mOverlapRoundCornerSprite.setupGeometry(width, height, 0.f, 0.f);
                }
            }
            
            if (mOverlapRoundCornerChanged && width >= 1 && height >= 1)
            {
                if (mOverlapRoundCornerResource == 0)
                {
                    if (mOverlapRoundCornerSprite != null)
                    {
                        mOverlapRoundCornerSprite.setVisibility(false);
                    }
                }
                else
                {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    
                    Rect extraPadding = mOverlapRoundCornerRect;
                    int pLeft = extraPadding.left;
                    int pRiget = extraPadding.right;
                    int pTop = extraPadding.top;
                    int pBottom = extraPadding.bottom;
                    
                    Resources res = getContext().getResources();
                    Drawable drawable = res.getDrawable(mOverlapRoundCornerResource);
                    drawable.setBounds(0, height - pBottom, width, height);
                    drawable.draw(canvas);
                    
                    drawable.setBounds(0, 0, pLeft, height);
                    drawable.draw(canvas);
                    
                    drawable.setBounds(0, 0, width, pTop);
                    drawable.draw(canvas);
                    
                    drawable.setBounds(width - pRiget, 0, width, height - pBottom);
                    drawable.draw(canvas);
                    
                    
                    // The first build creates the texture; later builds replace its bitmap. The
                    // temporary bitmap is recycled right after.
                    if (mOverlapRoundCornerTexture == null)
                    {
                        mOverlapRoundCornerTexture = Texture.createTexture(mSunnyContext, bitmap);
                    }
                    else
                    {
                        mOverlapRoundCornerTexture.setBitmap(bitmap);
                    }
                    bitmap.recycle();
                    
                    // Created once with render order 100 and the current size; later size changes
                    // reach it through setupGeometry in the size check above.
                    if (mOverlapRoundCornerSprite == null)
                    {
                        mOverlapRoundCornerSprite = Sprite.obtain(mSunnyContext);
                        addSprite(mOverlapRoundCornerSprite);
                        mOverlapRoundCornerSprite.setupGeometry(width, height, 0.f, 0.f);
                        mOverlapRoundCornerSprite.setTexture(mOverlapRoundCornerTexture);
                        mOverlapRoundCornerSprite.setRenderOrder(100);
                    }
                    // Set visible on every rebuild, undoing the hide from an earlier zero-resource
                    // pass.
                    mOverlapRoundCornerSprite.setVisibility(true);
                }
                mOverlapRoundCornerChanged = false;
            }
            
        }
        
        /**
         * Marks the overlay dirty when the id changes, or when the rect is a different object that
         * is not equal. The caller's Rect reference is stored, so later changes to that object are
         * not detected here.
         */
        public void enableOverlapRoundCorner(int resourceId, Rect cornerRect)
        {
            if (resourceId != mOverlapRoundCornerResource || 
                    (cornerRect != mOverlapRoundCornerRect && !cornerRect.equals(mOverlapRoundCornerRect)))
            {
                mOverlapRoundCornerResource = resourceId;
                mOverlapRoundCornerRect = cornerRect;
                mOverlapRoundCornerChanged = true;
                requestLayout();
            }
        }

        /**
         * Reposts itself through the dispatcher until done, with alpha equal to 1 minus
         * elapsed/700; after 350 ms alpha is 0.5. At 700 ms or more the sprite is hidden. stop
         * sets the flag and removes any posted run.
         */
        private class AlphaFadeOutRunnable implements Runnable
        {
            private long mStartTime;
            private Sprite mSprite;
            private boolean mStop;

            void start(long startTime, Sprite sprite)
            {
                mStop = false;
                mStartTime = startTime;
                mSprite = sprite;
                mEventDispatcher.post(this);
            }

            void stop()
            {
                mStartTime = 0;
                mStop = true;
                mEventDispatcher.removeCallbacks(this);
            }

            @Override
            public void run()
            {
                if (mSprite != null && !mStop)
                {
                    long current = SystemClock.elapsedRealtime();
                    float alpha = (current - mStartTime) / 700f;
                    if (Float.compare(alpha, 1f) < 0)
                    {
                        mSprite.setAlpha(1f - alpha);
                        mEventDispatcher.post(this);
                    }
                    else
                    {	
                        mSprite.setVisibility(false);
                    }
                }
            }
        }

        /**
         * Shows the sprite at alpha 0 on start, then reposts with alpha equal to elapsed/400, so
         * 200 ms gives 0.5. It ends at exactly 1. stop cancels it the same way as the fade-out.
         */
        private class AlphaFadeInRunnable implements Runnable
        {
            private long mStartTime;
            private Sprite mSprite;
            private boolean mStop;

            void start(long startTime, Sprite sprite)
            {
                mStop = false;
                mStartTime = startTime;
                mSprite = sprite;
                mSprite.setVisibility(true);
                mSprite.setAlpha(0f);

                mEventDispatcher.post(this);
            }

            void stop()
            {
                mStartTime = 0;
                mStop = true;
                mEventDispatcher.removeCallbacks(this);
            }

            @Override
            public void run()
            {
                if (mSprite != null && !mStop)
                {
                    long current = SystemClock.elapsedRealtime();
                    float alpha = (current - mStartTime) / 400f;
                    if (Float.compare(alpha, 1f) < 0)
                    {
                        mSprite.setAlpha(alpha);
                        mEventDispatcher.post(this);
                    }
                    else
                    {
                        mSprite.setAlpha(1f);
                    }
                }
            }
        }
    }

    /**
     * Subclass hook run before the top view is recomputed.
     */
    protected void onRefreshRootRenderOrder(Object object)
    {
    }

    /**
     * Subclass hook for queued D-pad and Enter keys; exceptions thrown here are caught by
     * SViewRoot.
     */
    protected void onDispatchRootKeyEvent(KeyEvent event)
    {
    }

    /**
     * Subclass hook for viewFocusChange messages.
     */
    protected void on3DViewFocusChange(boolean focusable)
    {
    }

    /**
     * Subclass hook for queued ACTION_SCROLL events.
     */
    protected void onDispatchTouchScrollEvent(MotionEvent event)
    {
    }

    /**
     * Returning true stops the event from reaching any SView child and skips the hit test.
     */
    protected boolean onDispatchRootTouchEvent(MotionEvent event)
    {
        return false;
    }

    /**
     * Hands the root's background texture to the caller when the background is a
     * Global3DBitmapDrawable, tagging it with the source size and path. The root then forgets it:
     * texture, drawable and resource are cleared and the sprite is hidden, without marking the
     * background dirty. In any other case the init background is reset and null is returned.
     */
    @Override
    public Texture getInitBackgroundTexture_IRT()
    {
        Texture texture = null;
        if (mSViewRoot != null && mSViewRoot.mBackgroundDrawable != null && mSViewRoot.mBackgroundDrawable instanceof Global3DBitmapDrawable)
        {
            Global3DBitmapDrawable d = (Global3DBitmapDrawable)mSViewRoot.mBackgroundDrawable;
            texture = mSViewRoot.mBackgroundTexture;
            texture.setSourceWidth(d.mBitmapSrcWidth);
            texture.setSourceHeight(d.mBitmapSrcHeight);
            texture.setIdentifier(d.mBitmapSrcFilePath);
            // release background
            mSViewRoot.mBackgroundTexture = null;
            mSViewRoot.mBackgroundSprite.setVisibility(false);
            mSViewRoot.mBackgroundSprite.setTexture(null);
            mSViewRoot.mBackgroundResource = 0;
            mSViewRoot.mBackgroundDrawable = null;
        }
        else
        {
            resetInitBackground();
        }
        return texture;
    }
    
    /**
     * Returns -1 when there is no root or the background is not a Global3DBitmapDrawable.
     */
    @Override
    public int getInitBkgTextureIndex_IRT()
    {
        int mTextureIndex;
        if (mSViewRoot != null && mSViewRoot.mBackgroundDrawable instanceof Global3DBitmapDrawable)
        {
            Global3DBitmapDrawable d = (Global3DBitmapDrawable)mSViewRoot.mBackgroundDrawable;
            mTextureIndex = d.mTextureIndex;
        }
        else
        {
            mTextureIndex = -1;
        }
        return mTextureIndex;
    }
    
    /**
     * Returns null in the same cases that make the index -1.
     */
    @Override
    public String getInitBkgSourceFilePath_IRT()
    {
        String mBitmapSrcFilePath;
        if (mSViewRoot != null && mSViewRoot.mBackgroundDrawable instanceof Global3DBitmapDrawable)
        {
            Global3DBitmapDrawable d = (Global3DBitmapDrawable)mSViewRoot.mBackgroundDrawable;
            mBitmapSrcFilePath = d.mBitmapSrcFilePath;
        }
        else
        {
            mBitmapSrcFilePath = null;
        }
        return mBitmapSrcFilePath;
    }

    /**
     * A render thread action that runs a layout only when one was requested. While a request is
     * pending it asks the thread to keep running; after an idle pass it turns that off. It never
     * forces a render by itself except through forceRenderOnce.
     */
    private class ReLayout extends RenderThreadAction
    {
        private boolean isLayoutRequest;

        public ReLayout()
        {
            super(SSurfaceView.this, "ReLayout");
            setAlwaysNeedRenderAfterProcess(false);
            isLayoutRequest = false;
            setAlwaysRequestRenderThreadRunningAfterProcess(false);
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason)
        {
        }

        /**
         * The thread is woken only when called from another thread, since a call made on the
         * render thread is already inside its loop.
         */
        void requestLayout()
        {
            isLayoutRequest = true;
            setAlwaysRequestRenderThreadRunningAfterProcess(true);
            if (Thread.currentThread() != mRenderThread)
            {
                mRenderThread.resumeThread();
            }
        }

        /**
         * Checked on each run of the action; always reports true.
         */
        @Override
        public boolean onDoActionIRT(int frameIndex, long timeMillis)
        {
            processLayoutRequest();
            return true;
        }

        /**
         * With no request, the keep-running request is turned off, so after a layout the next idle
         * pass lets the thread rest. With a request, backgrounds and overlay are refreshed for the
         * view size, then each SView is measured and laid out, and one render is forced.
         */
        private void processLayoutRequest()
        {
            if (!isLayoutRequest)
            {
                setAlwaysRequestRenderThreadRunningAfterProcess(false);
            }
            else
            {
                int width, height;
                // Cleared before the work so a request made during this pass is kept for the next
                // one.
                isLayoutRequest = false;
                width = getWidth();
                height = getHeight();
                mSViewRoot.invalidateGlobalBackground(width, height, false/*give a chance to fade out the init bkg texture*/);
                mSViewRoot.invalidateOverlapRoundCorner(width, height);

                int count = mSViewRoot.getChildrenCount();
                for (int i = 0; i < count; i++)
                {
                    SceneNode node = mSViewRoot.getChild(i);
                    if (node instanceof SView)
                    {
                        SView childView = (SView)node;

                        // Each child may use up to the full view size, minus padding and, for
                        // margin params, its margins.
                        int measureParentW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                        int measureParentH = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);

                        SViewGroup.LayoutParams lp = childView.getLayoutParams();
                        if (lp == null)
                        {
                            // A child without layout params is measured with a LayoutParams(-1,
                            // -1) built here; it is not stored on the child.
                            lp = new SViewGroup.LayoutParams(-1, -1);
                        }
                        if (lp instanceof SViewGroup.MarginLayoutParams)
                        {
                            SViewGroup.MarginLayoutParams mlp = (SViewGroup.MarginLayoutParams)lp;
                            int childWidthMeasureSpec = SViewGroup.getChildMeasureSpec(
                                    measureParentW, getPaddingLeft() + getPaddingRight() + mlp.leftMargin + mlp.rightMargin, lp.width);
                            int childHeightMeasureSpec = SViewGroup.getChildMeasureSpec(
                                    measureParentH, getPaddingTop() + getPaddingBottom() + mlp.topMargin + mlp.bottomMargin, lp.height);; 
                                    childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                        }
                        else
                        {
                            int childWidthMeasureSpec = SViewGroup.getChildMeasureSpec(
                                    measureParentW, getPaddingLeft() + getPaddingRight(), lp.width);
                            int childHeightMeasureSpec = SViewGroup.getChildMeasureSpec(
                                    measureParentH, getPaddingTop() + getPaddingBottom(), lp.height);
                            childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                        }

                        int w = childView.getMeasuredWidth();
                        int h = childView.getMeasuredHeight();
                        Vector3F v = childView.getPosition();
                        // The child keeps its current x, y and z position; only its measured size
                        // is applied.
                        childView.layout(v.mX, v.mY, v.mZ, w, h);
                    }
                }

                // Needed because the action is set not to require a render after processing.
                mRenderThread.forceRenderOnce = true;
            }
        }
    }

    /**
     * Carries the source size, file path, orientation and texture index. The root treats it
     * specially: it is fitted with rotation synchronously, shown without fades, and its texture
     * can be handed over through getInitBackgroundTexture_IRT.
     */
    public static class Global3DBitmapDrawable extends BitmapDrawable
    {
        int mBitmapSrcWidth;
        int mBitmapSrcHeight;
        String mBitmapSrcFilePath;
        int mOrientation;
        int mTextureIndex;
        
        public Global3DBitmapDrawable(Resources res, Bitmap bitmap, int srcWidth, int srcHeight, String path, int orientation, int index)
        {
            super(res, bitmap);
            mBitmapSrcWidth = srcWidth;
            mBitmapSrcHeight = srcHeight;
            mBitmapSrcFilePath = path;
            mOrientation = orientation;
            mTextureIndex = index;
        }
    }

    /**
     * Wraps one copied MotionEvent for the render thread, and is pooled through
     * touchEventRTEventRecycler.
     */
    private class TouchEventRTEvent extends RenderThreadEvent
    {
        private MotionEvent mEvent;

        public TouchEventRTEvent(MotionEvent event)
        {
            super(SSurfaceView.this, "TouchEvent");
            mEvent = event;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason)
        {
        }

        @Override
        public void onProcessEventIRT()
        {
            // The copy made in onTouchEvent is recycled right after dispatch, so children must not
            // keep the event.
            mSViewRoot.dispatchTouchEvent(mEvent);
            mEvent.recycle();
        }
        
        /**
         * Reinitialises a pooled instance with the same host and tag as the constructor.
         */
        public void reset(MotionEvent event)
        {
            super.reset(SSurfaceView.this, "TouchEvent");
            mEvent = event;
        }
        
        @Override
        public void onRemovedIRT()
        {
            // Returns this wrapper to the pool when the render thread removes it.
            recycleTouchEventRTEvent(this);
        }
    }

    /**
     * Message handler tied to the render thread. Its constants select which SViewRoot operation a
     * message performs.
     */
    public class EventDispatcher extends RenderThreadHandler
    {
        public static final int EVENT_TOUCH_EVENT = 0x01;
        public static final int EVENT_ADD_VIEW = 0x02;
        public static final int EVENT_REMOVE_VIEW_AND_RELEASE_SCENENODE = 0x03;
        public static final int EVENT_REFRESH_RENDER_ORDER = 0x04;
        public static final int EVENT_SET_3D_GLOBAL_BACKGROUND = 0x05;
        public static final int EVENT_DISPATCH_ROOT_KEY_EVENT = 0x06;
        public static final int EVENT_VIEW_FOCUS_CHANGE = 0x07;
        public static final int EVENT_DISPATCH_TOUCH_SCROLL = 0x08;

        public EventDispatcher(Object host, RenderThread renderThread)
        {
            super(host, "EventDispatcher", renderThread);
        }

        @Override
        public void handleMessage(RenderThreadMessage msg)
        {
            // msg.obj is cast according to msg.what, so a sender passing the wrong type causes a
            // ClassCastException here.
            switch (msg.what)
            {
                case EVENT_ADD_VIEW:
                    mSViewRoot.addView((SView)msg.obj);
                    break;
                case EVENT_REMOVE_VIEW_AND_RELEASE_SCENENODE:
                    // A null view is ignored; otherwise it is removed from the root before its
                    // resources are freed and it is released.
                    SView sview = (SView)msg.obj;
                    if (sview != null)
                    {
                        mSViewRoot.removeView(sview);
                        if (sview instanceof FullFilmView)
                        {
                            if (Constants.DEBUG)
                                Log.d(TAG, "EventDispatcher EVENT_REMOVE_VIEW_AND_RELEASE_SCENENODE, freeResource() of sview:"+sview);
                            ((FullFilmView)sview).freeResource();
                        }
                        sview.release();
                    }
                    break;
                case EVENT_REFRESH_RENDER_ORDER:
                    mSViewRoot.refreshRenderOrder(msg.obj);
                    break;
                case EVENT_SET_3D_GLOBAL_BACKGROUND:
                    // The boxed id is unboxed here; 0 clears the background.
                    mSViewRoot.setGlobalBackgroundResource((Integer)msg.obj);
                    break;
                case EVENT_DISPATCH_ROOT_KEY_EVENT:
                    KeyEvent event = (KeyEvent)msg.obj;
                    mSViewRoot.dispatchKeyEvent(event);
                    break;
                case EVENT_VIEW_FOCUS_CHANGE:
                    mSViewRoot.viewFocusChange((Boolean)msg.obj);
                    break;
                case EVENT_DISPATCH_TOUCH_SCROLL:
                    mSViewRoot.dispatchTouchScrollEvent((MotionEvent)msg.obj);
                    break;
                case EVENT_TOUCH_EVENT:
                    MotionEvent event_touch = (MotionEvent)msg.obj;
                    mSViewRoot.dispatchTouchEvent(event_touch);
                    // The MotionEvent is recycled after dispatch, as in TouchEventRTEvent.
                    event_touch.recycle();
                    break;
                default:
                    break;
            }
        }

    }
}
