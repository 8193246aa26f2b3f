package com.htc.sunny2.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadHandler;
import com.htc.sunny2.SBitmap;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.Sprite;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.view.animation.SAnimationController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

public class SView extends SceneNode implements Drawable.Callback {
    private static final String LOG_TAG = "SView";

    protected Context mContext;
    protected Resources mResources;
    protected SunnyContext mSunnyContext;
    protected SViewParent mParentView = null;
    protected int mWidth;
    protected int mHeight;
    protected String mHostContextName;

    /**
     * Guards PFLAG_FORCE_LAYOUT between requestLayout and measure or layout, which may run on
     * different threads.
     */
    private Object LAYOUT_LOCKER = new Object();
    protected SViewGroup.LayoutParams mLayoutParams;
    protected Vector3F mTranslation = new Vector3F();
    protected Vector3F mRotation = new Vector3F();
    protected Vector3F mScale = new Vector3F(1f, 1f, 1f);
    protected float mAlpha = 1f;

    protected boolean mRenderOrder = true;
    protected boolean mTouchable = false;
    protected boolean mHasLayoutAnimation = false;
    protected SAnimationController mAnimationController = null;
    /**
     * Held while the current controller is swapped or cancelled.
     */
    protected ReentrantLock mAnimationLock = new ReentrantLock();

    protected Object mViewTagObject = null;

    protected View.OnCreateContextMenuListener mOnCreateContextMenuListener;

    protected RenderThreadHandler mSViewHandler;
    
    public interface OnClickListener {
    }
    protected OnClickListener mClickListener = null;  
    
    private int mOrder = 0;
    
    protected int mMeasuredWidth;
    protected int mMeasuredHeight;
    
    int mPrivateFlags;
    /**
     * Integer.MIN_VALUE is the same bit pattern as an AT_MOST spec of size 0. Any other spec on
     * the first call therefore differs from it and forces a measure.
     */
    int mOldWidthMeasureSpec = Integer.MIN_VALUE;
    int mOldHeightMeasureSpec = Integer.MIN_VALUE;
    int mViewFlags;

    private float mBlurParameter = 0f;

    protected int mEnlargeSensorAreaL = 0;
    protected int mEnlargeSensorAreaT = 0;
    protected int mEnlargeSensorAreaR = 0;
    protected int mEnlargeSensorAreaB = 0;

    /**
     * Subclasses android.view.View only to read its protected static drawable state sets for use
     * in SView.
     */
    static class ViewDef extends android.view.View {
        /* Exposes the protected drawable state sets of android.view.View */
        protected static final int[] ENABLED_STATE_SETa = ENABLED_STATE_SET;
        protected static final int[] FOCUSED_STATE_SETa = FOCUSED_STATE_SET;
        protected static final int[] SELECTED_STATE_SETa = SELECTED_STATE_SET;
        protected static final int[] PRESSED_STATE_SETa = PRESSED_STATE_SET;
        protected static final int[] WINDOW_FOCUSED_STATE_SETa = WINDOW_FOCUSED_STATE_SET;
        protected static final int[] ENABLED_FOCUSED_STATE_SETa = ENABLED_FOCUSED_STATE_SET;
        protected static final int[] ENABLED_SELECTED_STATE_SETa = ENABLED_SELECTED_STATE_SET;
        protected static final int[] ENABLED_WINDOW_FOCUSED_STATE_SETa = ENABLED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] FOCUSED_SELECTED_STATE_SETa = FOCUSED_SELECTED_STATE_SET;
        protected static final int[] FOCUSED_WINDOW_FOCUSED_STATE_SETa = FOCUSED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] SELECTED_WINDOW_FOCUSED_STATE_SETa = SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] ENABLED_FOCUSED_SELECTED_STATE_SETa = ENABLED_FOCUSED_SELECTED_STATE_SET;
        protected static final int[] ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SETa = ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SETa = ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa = FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa = ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_WINDOW_FOCUSED_STATE_SETa = PRESSED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_SELECTED_STATE_SETa = PRESSED_SELECTED_STATE_SET;
        protected static final int[] PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SETa = PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_FOCUSED_STATE_SETa = PRESSED_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SETa = PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_FOCUSED_SELECTED_STATE_SETa = PRESSED_FOCUSED_SELECTED_STATE_SET;
        protected static final int[] PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa = PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_STATE_SETa = PRESSED_ENABLED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SETa = PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_SELECTED_STATE_SETa = PRESSED_ENABLED_SELECTED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SETa = PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_FOCUSED_STATE_SETa = PRESSED_ENABLED_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SETa = PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SETa = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
        protected static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa = PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;

        ViewDef(Context context) {
            super(context);
        }
    }

    protected static final int[] EMPTY_STATE_SET = new int[0];
    protected static final int[] ENABLED_STATE_SET = ViewDef.ENABLED_STATE_SETa;
    protected static final int[] FOCUSED_STATE_SET = ViewDef.FOCUSED_STATE_SETa;
    protected static final int[] SELECTED_STATE_SET = ViewDef.SELECTED_STATE_SETa;
    protected static final int[] PRESSED_STATE_SET = ViewDef.PRESSED_STATE_SETa;
    protected static final int[] WINDOW_FOCUSED_STATE_SET = ViewDef.WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] ENABLED_FOCUSED_STATE_SET = ViewDef.ENABLED_FOCUSED_STATE_SETa;
    protected static final int[] ENABLED_SELECTED_STATE_SET = ViewDef.ENABLED_SELECTED_STATE_SETa;
    protected static final int[] ENABLED_WINDOW_FOCUSED_STATE_SET = ViewDef.ENABLED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] FOCUSED_SELECTED_STATE_SET = ViewDef.FOCUSED_SELECTED_STATE_SETa;
    protected static final int[] FOCUSED_WINDOW_FOCUSED_STATE_SET = ViewDef.FOCUSED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] ENABLED_FOCUSED_SELECTED_STATE_SET = ViewDef.ENABLED_FOCUSED_SELECTED_STATE_SETa;
    protected static final int[] ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET = ViewDef.ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_SELECTED_STATE_SET = ViewDef.PRESSED_SELECTED_STATE_SETa;
    protected static final int[] PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_FOCUSED_STATE_SET = ViewDef.PRESSED_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_FOCUSED_SELECTED_STATE_SET = ViewDef.PRESSED_FOCUSED_SELECTED_STATE_SETa;
    protected static final int[] PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_STATE_SET = ViewDef.PRESSED_ENABLED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_SELECTED_STATE_SET = ViewDef.PRESSED_ENABLED_SELECTED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_FOCUSED_STATE_SET = ViewDef.PRESSED_ENABLED_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET = ViewDef.PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SETa;
    protected static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = ViewDef.PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SETa;
    
    /**
     * Indexed by the bit pattern built in onCreateDrawableState, so entry n must match bits
     * pressed 16, enabled 8, focused 4, selected 2, window focused 1. Reordering or removing an
     * entry makes every state map to the wrong set.
     */
    private static final int[][] VIEW_STATE_SETS = {
    	EMPTY_STATE_SET,
        WINDOW_FOCUSED_STATE_SET,
        SELECTED_STATE_SET,
        SELECTED_WINDOW_FOCUSED_STATE_SET,
        FOCUSED_STATE_SET,
        FOCUSED_WINDOW_FOCUSED_STATE_SET,
        FOCUSED_SELECTED_STATE_SET,
        FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        ENABLED_STATE_SET,
        ENABLED_WINDOW_FOCUSED_STATE_SET,
        ENABLED_SELECTED_STATE_SET,
        ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        ENABLED_FOCUSED_STATE_SET,
        ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET,
        ENABLED_FOCUSED_SELECTED_STATE_SET,
        ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_STATE_SET,
        PRESSED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_SELECTED_STATE_SET,
        PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_FOCUSED_STATE_SET,
        PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_FOCUSED_SELECTED_STATE_SET,
        PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_ENABLED_STATE_SET,
        PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_ENABLED_SELECTED_STATE_SET,
        PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_ENABLED_FOCUSED_STATE_SET,
        PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET,
        PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET,
        PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET
    };

    static final ThreadLocal<Rect> sThreadLocal = new ThreadLocal<Rect>();
    
    /**
     * Background drawable, rendered into a texture of the background sprite.
     */
    private Drawable mBGDrawable;
    private Texture mBackgroundTexture;
    private Sprite mBackgroundSprite;
    private int mBackgroundResource;
    private int[] mDrawableState;
    private boolean mBackgroundSizeChanged;
    private int mMinWidth;
    private int mMinHeight;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;

    public SView(Context context, SunnyContext sContext) {
        super(sContext);
        init(context, sContext, true);
    }

    private void init(Context context, SunnyContext sContext, boolean bRenderOrder) {
        mContext = context;
        mResources = context.getResources();
        mSunnyContext = sContext;
        mHostContextName = context.getClass().getSimpleName();
        mSViewHandler = new SViewHandler(mContext, "SViewHandler-" + getNodeId(), getRenderThread());
        // This value leaves the visibility bits 0, which is View.VISIBLE, and bit 0x20 clear,
        // which means enabled, so a new view starts visible and enabled.
        mViewFlags = 0x10000000;
        mRenderOrder = bRenderOrder;
    }

    protected void drawableStateChanged() {
        final Drawable d = mBGDrawable;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    public void refreshDrawableState() {
        mPrivateFlags |= PFLAG_DRAWABLE_STATE_DIRTY;
        drawableStateChanged();
    }

    public void invalidateDrawable(Drawable drawable) {
        if (true == verifyDrawable(drawable)) {
            // Any pending invalidate is removed before sending a new one, so several invalidations
            // in a row cause one redraw of the background texture.
            if (true == mSViewHandler.hasMessages(MSG_INVALIDATE))
                mSViewHandler.removeMessages(MSG_INVALIDATE);
            mSViewHandler.sendEmptyMessage(MSG_INVALIDATE);
        }
    }

    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (mSViewHandler != null) {
            // The drawable is the token, so unscheduleDrawable can remove the callbacks it posted.
            // The time follows the Drawable.Callback contract of uptime milliseconds.
            mSViewHandler.postAtTime(what, who, when);
        }
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (mSViewHandler != null && verifyDrawable(who) && what != null) {
            mSViewHandler.removeCallbacks(what, who);
        }
    }

    /**
     * Only the background drawable belongs to this view for invalidate and unschedule requests.
     */
    protected boolean verifyDrawable(Drawable who) {
        return (who == mBGDrawable) ? true : false;
    }

    /**
     * Returns the cached state array until refreshDrawableState marks it dirty.
     */
    public final int[] getDrawableState() {
        if (mDrawableState != null && ((mPrivateFlags & PFLAG_DRAWABLE_STATE_DIRTY) == 0)) {
            return mDrawableState;
        } else {
            mDrawableState = onCreateDrawableState(0);
            mPrivateFlags &= ~PFLAG_DRAWABLE_STATE_DIRTY;
            return mDrawableState;
        }
    }

    protected int[] onCreateDrawableState(int extraSpace) {
        final int privateFlags = mPrivateFlags;

        int viewStateIndex = 0;
        if ((privateFlags & PFLAG_PRESSED) != 0) {
            viewStateIndex = 1;
        }
        // The five state bits are packed most significant first: pressed 16, enabled 8, focused 4,
        // selected 2, window focused 1. A pressed, enabled view with no focus gives 16 + 8 = 24,
        // which selects PRESSED_ENABLED_STATE_SET. In this class isFocused() and hasWindowFocus()
        // always return false, so those two bits stay 0 unless a subclass overrides them.
        viewStateIndex = (viewStateIndex << 1)
                + ((mViewFlags & ENABLED_MASK) == ENABLED ? 1 : 0);
        viewStateIndex = (viewStateIndex << 1) + (isFocused() ? 1 : 0);
        viewStateIndex = (viewStateIndex << 1)
                + ((privateFlags & PFLAG_SELECTED) != 0 ? 1 : 0);
        viewStateIndex = (viewStateIndex << 1) + (hasWindowFocus() ? 1 : 0);

        final int[] drawableState = VIEW_STATE_SETS[viewStateIndex];

        if (extraSpace != 0) {
            final int[] fullState;
            if (drawableState != null) {
                fullState = new int[drawableState.length + extraSpace];
                System.arraycopy(drawableState, 0, fullState, 0,
                        drawableState.length);
            } else {
                fullState = new int[extraSpace];
            }

            return fullState;
        } else {
            // With no extra space the shared static array from VIEW_STATE_SETS is returned as is,
            // and getDrawableState caches it. Callers must never write into it, or every view in
            // that state would change.
            return drawableState;
        }
    }

    /**
     * Draws the background drawable into the texture of the background sprite.
     */
    private void invalidateBackgroundDrawable() {
        Drawable bkgDrawable = mBGDrawable;
        if (bkgDrawable != null) {
            // Bitmap.createBitmap rejects a width or height below 1, so a drawable on a view
            // without a size is not rendered until a layout gives it one.
            if (getWidth() < 1 || getHeight() < 1)
                return;
        }

        // bkgSprite is created on first use on the render thread, either by
        // setBackgroundResource_IRT through MSG_SET_BACKGROUND_RESOURCE or here.
        if (null == mBackgroundSprite) {
            if (null == bkgDrawable)
                return;
            if (mBlurParameter > 0) {
                mBackgroundSprite = Sprite.obtain(mSunnyContext, mBlurParameter);
            } else {
                mBackgroundSprite = Sprite.obtain(mSunnyContext);
            }
            this.addSprite(mBackgroundSprite);
            mBackgroundSprite.setVisibility(false);
            mBackgroundSprite.setRenderOrder(-200);
        }
        Sprite bkgSprite = mBackgroundSprite;
        if (bkgDrawable != null) {
            // A scratch ARGB_8888 bitmap of the current view size is used only to rasterise the
            // drawable. It is recycled once sbmp has been built from it.
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bkgDrawable.draw(canvas);
            SBitmap sbmp = SBitmap.createBitmap(bitmap);
            bitmap.recycle();
            if (null == mBackgroundTexture) {
                mBackgroundTexture = Texture.createTexture(mSunnyContext, sbmp);
                if (mBlurParameter > 0) {
                    bkgSprite.setBlurTexture(mBackgroundTexture, mSunnyContext);
                } else {
                    bkgSprite.setTexture(mBackgroundTexture);
                }
            } else {
                // With blur enabled the texture is released and recreated and handed to
                // setBlurTexture on every redraw. Without blur the existing texture is updated in
                // place.
                if (mBlurParameter > 0) {
                    mBackgroundTexture.release();
                    mBackgroundTexture = Texture.createTexture(mSunnyContext, sbmp);
                    bkgSprite.setBlurTexture(mBackgroundTexture, mSunnyContext);
                } else {
                    mBackgroundTexture.setSBitmap(sbmp);
                }
            }
            if (sbmp != null) {
                sbmp.recycle();
            }

            // The sprite geometry follows mWidth and mHeight on each redraw, so a resize takes
            // effect together with the new image.
            bkgSprite.setupGeometry(mWidth, mHeight, 0f, 0f);
            bkgSprite.setVisibility(true);
            bkgSprite.setTouchable(true);
        } else {
            bkgSprite.setVisibility(false);
            bkgSprite.setTouchable(false);
        }
    }

    private void setBackgroundResource_IRT(int resid) {
        // The background sprite is created once, on first use. The blur variant is fixed by
        // mBlurParameter at that moment.
        if (null == mBackgroundSprite) {
            if (mBlurParameter > 0) {
                mBackgroundSprite = Sprite.obtain(mSunnyContext, mBlurParameter);
            } else {
                mBackgroundSprite = Sprite.obtain(mSunnyContext);
            }
            this.addSprite(mBackgroundSprite);
            mBackgroundSprite.setVisibility(false);
            mBackgroundSprite.setRenderOrder(-200);
        }

        // A nonzero id equal to the current one is not reloaded. An id of 0 always passes through
        // and clears the background.
        if (resid != 0 && resid == mBackgroundResource) {
            // same resource already set
        } else {
            Drawable d = null;
            if (resid != 0) {
                d = mResources.getDrawable(resid);
            }
            setBackgroundDrawable(d);
            // Set after setBackgroundDrawable, because that call resets mBackgroundResource to 0.
            mBackgroundResource = resid;
        }
    }

    /**
     * Set the background to a given Drawable.
     */
    public void setBackgroundDrawable(Drawable d) {
        mBackgroundResource = 0;
        boolean requestLayout = false;

        // The old drawable's callback is cleared so it can no longer invalidate or schedule on
        // this view.
        if (mBGDrawable != null) {
            mBGDrawable.setCallback(null);
        }
        if (d != null) {
            // One Rect per thread is reused as the out-parameter for getPadding, to avoid
            // allocating on every call.
            Rect padding = sThreadLocal.get();
            if (padding == null) {
                padding = new Rect();
                sThreadLocal.set(padding);
            }
            // Padding from the drawable is applied only while all four paddings are still 0, so
            // explicitly set padding wins.
            if (d.getPadding(padding) && mPaddingTop == 0 && mPaddingBottom == 0
                    && mPaddingLeft == 0 && mPaddingRight == 0) {
                setPadding(padding.left, padding.top, padding.right,
                        padding.bottom);
            }
            // A new layout is needed only when there was no drawable before or its minimum size
            // differs, since that feeds the suggested minimum size in onMeasure.
            requestLayout |= (mBGDrawable == null ||
                    mBGDrawable.getMinimumHeight() != d.getMinimumHeight() ||
                    mBGDrawable.getMinimumWidth() != d.getMinimumWidth());
            d.setCallback(this);
            if (d.isStateful()) {
                d.setState(getDrawableState());
            }
            d.setVisible(isVisible(), false);
            mBGDrawable = d;
        } else {
            mBGDrawable = null;
            requestLayout = true;
        }
        // Makes the next onLayout set the drawable bounds and post a redraw, whichever branch runs
        // below.
        mBackgroundSizeChanged = true;

        if (requestLayout) {
            requestLayout();
        } else {
            // Without a bound surface nothing can be drawn. The redraw then comes from onLayout
            // once mBackgroundSizeChanged is seen.
            if (true == isBindedSurface()) {
                if (true == mSViewHandler.hasMessages(MSG_INVALIDATE))
                    mSViewHandler.removeMessages(MSG_INVALIDATE);
                mSViewHandler.sendEmptyMessage(MSG_INVALIDATE);
            }
        }
    }
    
    /**
     * Set the padding.
     * 
     * @param left
     *            the left padding in pixels
     * @param top
     *            the top padding in pixels
     * @param right
     *            the right padding in pixels
     * @param bottom
     *            the bottom padding in pixels
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingTop = top;
        mPaddingLeft = left;
        mPaddingBottom = bottom;
        mPaddingRight = right;

        requestLayout();
    }

    /**
     * @return The width of the left padding in pixels
     */
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    /**
     * @return The width of the top padding in pixels
     */
    public int getPaddingTop() {
        return mPaddingTop;
    }

    /**
     * @return The width of the right padding in pixels
     */
    public int getPaddingRight() {
        return mPaddingRight;
    }

    /**
     * @return The width of the bottom padding in pixels
     */
    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Called when resources could be created or destroyed.
     */
    public void dispatchResourceCreation(boolean isCreated) {
        if (Constants.DEBUG)
            Log.d(LOG_TAG, "dispatchResourceCreation + " + this
                + ", flags:" + Integer.toHexString(mPrivateFlags) + ", isCreated:" + isCreated);
        if (isCreated == true) {
            // Creation needs a bound surface, and the PFLAG_SVIEW_CREATED check makes a repeated
            // create, or a free without a create, a logged no-op.
            if (false == isBindedSurface()) {
                Log.w(LOG_TAG, "dispatchResourceCreation: isBindSurface() fail");
                return;
            }

            if ((mPrivateFlags & PFLAG_SVIEW_CREATED) == PFLAG_SVIEW_CREATED) {
                Log.w(LOG_TAG, "dispatchResourceCreation: already created");
                return;
            }
            createResource();
        } else {
            if ((mPrivateFlags & PFLAG_SVIEW_CREATED) != PFLAG_SVIEW_CREATED) {
                Log.w(LOG_TAG, "dispatchResourceCreation: not created");
                return;
            }
            freeResource();
        }
        if (Constants.DEBUG)
            Log.d(LOG_TAG, "dispatchResourceCreation - ");
    }

    /**
     * Called when resources could be created.
     */
    protected void createResource() {
        // The constructor runs before a parent is set, so getRenderThread() returned null then.
        // Here the existing handler is bound to the render thread that is current once the surface
        // is bound.
        if (null == mSViewHandler) {
            mSViewHandler = new SViewHandler(mContext, "SViewHandler-" + getNodeId(),
                    getRenderThread());
        } else {
            mSViewHandler.attachRenderThread(getRenderThread());
        }
        mPrivateFlags |= PFLAG_SVIEW_CREATED;
    }

    /**
     * Called when resources could be destroyed.
     */
    protected void freeResource() {
        // Teardown order: stop the handler first so no queued invalidate or animation frame runs
        // against freed objects. Then detach the texture from the sprite before either one is
        // released.
        if (null != mSViewHandler) {
            mSViewHandler.release();
        }

        if (null != mBackgroundSprite) {
            removeSprite(mBackgroundSprite);
            mBackgroundSprite.setTexture(null);
            mBackgroundSprite.release();
            mBackgroundSprite = null;
        }

        if (null != mBackgroundTexture) {
            mBackgroundTexture.release();
            mBackgroundTexture = null;
        }
        mPrivateFlags &= ~PFLAG_SVIEW_CREATED;
    }
    
    /**
     * Pass the key event to the view.
     *
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return onKeyEvent(event);
    }

    /**
     * Check this view is target of key action.
     * @param event
     * @return isTargetOfKeyAction
     */
    public boolean onKeyEvent(KeyEvent event) {
        boolean isTargetOfKeyAction = false;

        // Only ACTION_DOWN and ACTION_UP are passed on; any other action reports not handled.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                isTargetOfKeyAction = onKeyDown(event.getKeyCode(), event);
                break;
            case KeyEvent.ACTION_UP:
                isTargetOfKeyAction = onKeyUp(event.getKeyCode(), event);
                break;
            default:
                break;
        }
        return isTargetOfKeyAction;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isHandleKeyEventAndShowControlBarIHT(int key) {
        return false;
    }
    
    public void on3DViewFocusChange(boolean isFocus) {
    }

    public void onDispatchTouchScrollEvent(MotionEvent event) {
    }
    
    /**
     * Pass the touch screen motion event down to the target view, or this view
     * if it is the target.
     *
     * @param event
     *      The motion event to be dispatched.
     * @param nHitSpriteId
     *      The Sprite ID of Sprite which hit by the motion event. 
     * @return True if the event was handled by the view, false otherwise.
     */
    public boolean dispatchTouchEvent(MotionEvent event, int nHitSpriteId) {
        return onTouchEvent(event, nHitSpriteId);
    }
    
    /**
     * Updates the pressed state when the background sprite is hit.
     *
     * @param event
     *      The motion event to be dispatched.
     * @param nHitSpriteId
     *      The Sprite ID of Sprite which hit by the motion event. 
     * @return True if the hit sprite is this view's node, false otherwise.
     */
    public boolean onTouchEvent(MotionEvent event, int nHitSpriteId) {
        // Only a hit on the background sprite changes the pressed state. ACTION_DOWN presses, and
        // every other action, including move, releases.
        if (null != mBackgroundSprite && nHitSpriteId == mBackgroundSprite.getNodeId()) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            default:
                setPressed(false);
                break;
            }
        }

        // Reports handling only when the hit id is this node's own id, not the background sprite's
        // id.
        return nHitSpriteId == mNodeId;
    }
    
    /**
     * Cancel or update current animation as described by animation controller in IRT.
     * <p>Should call this function with in Render Thread.</p>
     *
     * @param controller
     *         The controller that describes related animation informations.
     */
    protected void startAnimationIRT(SAnimationController controller) {
        // Only one animation runs at a time. An unfinished controller is cancelled before the new
        // one replaces it. A null controller just restores the resting layout through
        // applyAnimation.
        try {
            mAnimationLock.lock();
            if (null != mAnimationController && false == mAnimationController.isEnded()) {
                Log.w(LOG_TAG, "Can't apply two animation at the same time.");
                mAnimationController.cancel();
            }
            mAnimationController = controller;
            if (mAnimationController != null) {
                mAnimationController.start();
                onAnimationStart();
            }
            // Runs the first frame now. Later frames are driven by MSG_APPLY_ANIMATION.
            applyAnimation();
        } finally {
            mAnimationLock.unlock();
        }
    }

    /**
     * Cancel current animation in IRT.
     * <p>Should call this function with in Render Thread.</p>
     */
    private void cancelAnimationIRT() {
        try {
            mAnimationLock.lock();
            if (null != mAnimationController && false == mAnimationController.isEnded()) {
                mAnimationController.cancel();
                // Reapplies the layout, so the node leaves the animated values unless fill-after
                // keeps the final frame.
                updateLayoutParameter();
                onAnimationCancel();
            }
        } finally {
            mAnimationLock.unlock();
        }
    }

    /**
     *Called when an animation start.
     */
    protected void onAnimationStart() {
    }

    /**
     * Called when an animation end.
     */
    protected void onAnimationEnd() {
    }

    /**
     * Called when an animation cancelled
     */
    protected void onAnimationCancel() {
    }

    /**
     * Apply Animation with in render thread.
     * 1. start the controller if it is ready.
     * 2. execute another animation frame and update the SView layout.
     * 3. schedule the next frame, or call onAnimationEnd when ended.
     */
    private void applyAnimation() {
        if (mAnimationController != null) {
        	// A controller that reports itself ready is started on the first frame that sees it.
        	if (true == mAnimationController.isReady()) {
                mAnimationController.start();
                onAnimationStart();
            }
            mAnimationController.animate();
            updateLayoutParameter();

            // Each frame posts exactly one follow-up message until the controller ends, and
            // onAnimationEnd then fires once.
            if (!mAnimationController.isEnded()) {
                mSViewHandler.sendEmptyMessage(MSG_APPLY_ANIMATION);
            } else {
                onAnimationEnd();
            }
        } else {
            updateLayoutParameter();
        }
    }

    protected void onUpdatePositionAnimation() {
        // Called only while an animation with a position part is applied, so mAnimationController
        // is set.
        Vector3F v = mAnimationController.getCurrentPosition();
        super.setPosition(v.mX, v.mY, v.mZ);
    }

    /**
     * Update or force layout parameters of the SceneNode.
     * Check each type of animation is ready, and apply it
     */
    private void updateLayoutParameter() {
        /**
         * When (FillAfter == true) && (isEnded() == true)
         * We need to update view to the final animation end position.
         */
        boolean bAnimationLayout = (null != mAnimationController &&
           (false == mAnimationController.isEnded() ||
                       (true == mAnimationController.isFillAfter() && true == mAnimationController.isEnded()))
           );
    	
        // Position
        if (true == bAnimationLayout && true == mAnimationController.isPositionAnimation()) {
        	// Animated values go through the super setters, so mTranslation, mRotation and mScale
        	// keep the resting layout. Calling the overridden setters here would overwrite those
        	// fields with animated values, and they could no longer be restored on cancel.
        	onUpdatePositionAnimation();
        } else {
            super.setPosition(mTranslation.mX, mTranslation.mY, mTranslation.mZ);
        }

        // Rotate
        if (true == bAnimationLayout && true == mAnimationController.isRotateAnimation()) {
            Vector3F v = mAnimationController.getCurrentRotation();
            super.setRotate(v.mX, v.mY, v.mZ);
        } else {
            super.setRotate(mRotation.mX, mRotation.mY, mRotation.mZ);
        }

        // Scale
        if (true == bAnimationLayout && true == mAnimationController.isScaleAnimation()) {
            Vector3F v = mAnimationController.getCurrentScale();
            super.setScale(v.mX, v.mY, v.mZ);
        } else {
            super.setScale(mScale.mX, mScale.mY, mScale.mZ);
        }

        // Alpha color
        if (true == bAnimationLayout && true == mAnimationController.isAlphaAnimation()) {
        	int nAlpha = mAnimationController.getCurrentAlpha();
            // The controller reports alpha on a 0 to 255 scale, so 128 becomes about 0.502. Above
            // 1 only the fractional part is kept, so 1.25 becomes 0.25 and exactly 2.0 becomes 0.
            float newAlpha = nAlpha / 255.0f;
        	if (newAlpha > 1)
        		newAlpha -= (float)(int)newAlpha;
            super.setAlpha(newAlpha);
        } else {
            super.setAlpha(mAlpha);
        }
    }

    /**
     * Assign a size and position to this view.
     *
     * @param x X position
     * @param y Y position
     * @param z Z position
     * @param width Width of this view
     * @param height Height of this view
     * @return true if the new size and position are different than the
     *         previous ones
     */
    protected boolean setFrame(float x, float y, float z, int width, int height) {
        boolean changed = false;

        float oldX = mTranslation.mX;
        float oldY = mTranslation.mY;
        float oldZ = mTranslation.mZ;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. A move between
        // those two zeros therefore counts as a change.
        if (Float.compare(oldX, x) != 0 || Float.compare(oldY, y) != 0 
        		|| Float.compare(oldZ, z) != 0 
        		|| mWidth != width || mHeight != height) {
            changed = true;

            int oldWidth = mWidth;
            int oldHeight = mHeight;
            mTranslation.mX = x;
            mTranslation.mY = y;
            mTranslation.mZ = z;
            mWidth = width;
            mHeight = height;
            mPrivateFlags |= PFLAG_HAS_BOUNDS;

            final int w = mWidth;
            final int h = mHeight;
            if (w != oldWidth || h != oldHeight) {
                onSizeChanged(w, h, oldWidth, oldHeight);
            }
            // Set on any frame change, including a pure move, so the next onLayout always
            // refreshes the background.
            mBackgroundSizeChanged = true;
        }
        return changed;
    }

    /**
     * This is called during layout when the size of this view has changed.
     *
     * @param w Current width of this view.
     * @param h Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Assign a size and position to this view and call onLayout when needed.
     */
    public final void layout(float x, float y, float z, int w, int h) {
        // The flag is cleared under the same lock requestLayout uses, so a request arriving from
        // another thread during layout is kept.
        synchronized (LAYOUT_LOCKER) {
            mPrivateFlags &= ~PFLAG_FORCE_LAYOUT;
        }
        boolean changed = setFrame(x, y, z, w, h);
        // onLayout runs when the frame changed or when a measure since the last layout asked for
        // it.
        if (changed || (mPrivateFlags & PFLAG_LAYOUT_REQUIRED) == PFLAG_LAYOUT_REQUIRED) {
            onLayout(changed, x, y, z, w, h);
            mPrivateFlags &= ~PFLAG_LAYOUT_REQUIRED;
        }
    }

    protected void onLayout(boolean changed, float x, float y, float z, int width, int height) {
        if (true == changed) {
            updateLayoutParameter();
        }

        // Bounds are set and a redraw is posted only after a size or background change, not on
        // every layout.
        if (mBGDrawable != null && true == mBackgroundSizeChanged) {
            mBGDrawable.setBounds(0, 0, width, height);
            mBackgroundSizeChanged = false;
            if (true == mSViewHandler.hasMessages(MSG_INVALIDATE))
                mSViewHandler.removeMessages(MSG_INVALIDATE);
            mSViewHandler.sendEmptyMessage(MSG_INVALIDATE);
        }
    }

    /**
     * This is called to find out how big a view should be. The parent 
     * supplies constraint information in the width and height parameters.
     *</p>
     *
     * <p>
     * The actual mesurement work of a view is performed in onMeasure(int, int), 
     * called by this method. Therefore, only onMeasure(int, int) can 
     * and must be overriden by subclasses.
     *</p>
     *
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the
     *        parent
     * @param heightMeasureSpec Vertical space requirements as imposed by the
     *        parent
     *
     */
    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isForceLayout = false;
        synchronized (LAYOUT_LOCKER) {
            isForceLayout = (mPrivateFlags & PFLAG_FORCE_LAYOUT) == PFLAG_FORCE_LAYOUT;
        }
        // Measures again only when a layout was requested or either spec changed since the last
        // call. The old specs are stored even when measuring is skipped.
        if ((true == isForceLayout) || (widthMeasureSpec != mOldWidthMeasureSpec) 
        		|| (heightMeasureSpec != mOldHeightMeasureSpec)) {
            // first clears the measured dimension flag
            mPrivateFlags &= ~MEASURED_DIMENSION_SET;

            onMeasure(widthMeasureSpec, heightMeasureSpec);

            if ((mPrivateFlags & MEASURED_DIMENSION_SET) != MEASURED_DIMENSION_SET) {
                Log.w(LOG_TAG, "onMeasure() did not set the"
                        + " measured dimension by calling"
                        + " setMeasuredDimension()");
            }

            // Tells layout() to call onLayout even if the frame turns out unchanged.
            mPrivateFlags |= PFLAG_LAYOUT_REQUIRED;
        }

        mOldWidthMeasureSpec = widthMeasureSpec;
        mOldHeightMeasureSpec = heightMeasureSpec;
    }

    /**
     * <p>
     * Measure the view and its content to determine the measured width and the
     * measured height. This method is invoked by measure(int, int) and should
     * be overriden by subclasses to provide accurate and efficient measurement
     * of their contents.
     * </p>
     * <p>
     * When overriding this method, you must call setMeasuredDimension(int, int)
     * to store the measured width and height of this view. Otherwise a warning
     * is logged by measure(int, int).
     * </p>
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the
     *        parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the
     *        parent.
     *
     * @see #measure(int, int)
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * <p>
     * This mehod must be called by onMeasure(int, int) to store the measured
     * width and measured height.
     * </p>
     *
     * @param measuredWidth The measured width of this view.
     * @param measuredHeight The measured height of this view.
     */
    protected final void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        mMeasuredWidth = measuredWidth;
        mMeasuredHeight = measuredHeight;

        mPrivateFlags |= MEASURED_DIMENSION_SET;
    }

    /**
     * Utility to return a default size. Uses the supplied size if the
     * MeasureSpec imposed no contraints, otherwise the size of the spec.
     *
     * @param size Default size for this view
     * @param measureSpec Constraints imposed by the parent
     * @return The size this view should be.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        switch (specMode) {
        case View.MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        case View.MeasureSpec.AT_MOST:
        case View.MeasureSpec.EXACTLY:
            // AT_MOST is treated like EXACTLY, so the spec size replaces the suggested size: 40
            // with AT_MOST 100 gives 100. Only UNSPECIFIED keeps 40.
            result = specSize;
            break;
        }
        return result;
    }

    /**
     * Returns the suggested minimum height that the view should use. This
     * returns the maximum of the view's minimum height
     * and the background's minimum height
     * ({@link android.graphics.drawable.Drawable#getMinimumHeight()}).
     * <p>
     * When being used in {@link #onMeasure(int, int)}, the caller should still
     * ensure the returned height is within the requirements of the parent.
     *
     * @return The suggested minimum height of the view.
     */
    protected int getSuggestedMinimumHeight() {
        int suggestedMinHeight = mMinHeight;

        if (mBGDrawable != null) {
            final int bgMinHeight = mBGDrawable.getMinimumHeight();
            if (suggestedMinHeight < bgMinHeight) {
                suggestedMinHeight = bgMinHeight;
            }
        }
        return suggestedMinHeight;
    }

    /**
     * Returns the suggested minimum width that the view should use. This
     * returns the maximum of the view's minimum width
     * and the background's minimum width
     *  ({@link android.graphics.drawable.Drawable#getMinimumWidth()}).
     * <p>
     * When being used in {@link #onMeasure(int, int)}, the caller should still
     * ensure the returned width is within the requirements of the parent.
     *
     * @return The suggested minimum width of the view.
     */
    protected int getSuggestedMinimumWidth() {
        int suggestedMinWidth = mMinWidth;

        if (mBGDrawable != null) {
            final int bgMinWidth = mBGDrawable.getMinimumWidth();
            if (suggestedMinWidth < bgMinWidth) {
                suggestedMinWidth = bgMinWidth;
            }
        }
        return suggestedMinWidth;
    }


    /**
     * Return the width measurement information.
     * <p>
     * This should not be confused with the view's width. While the view's width
     * refers to what the view's width is, the measurement width refers to how
     * big the view wants to be.
     * </p>
     *
     * @return The measured width of this view.
     */
    public final int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    /**
     * Return the height measurement information.
     * <p>
     * This should not be confused with the view's height. While the view's height
     * refers to what the view's height is, the measurement height refers to how
     * big the view wants to be.
     * </p>
     *
     * @return The measured height of this view.
     */
    public final int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public SViewGroup.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    @Override
    public void setPosition(float x, float y, float z) {
        // setFrame already stores the new translation. The scene node is moved only when something
        // actually changed.
        if (true == setFrame(x, y, z, mWidth, mHeight)) {
            super.setPosition(x, y, z);
            mTranslation.setVector3F(x, y, z);
        }
    }

    public final Vector3F getPosition() {
        return mTranslation;
    }

    @Override
    public void setScale(float x, float y, float z) {
        mScale.setVector3F(x, y, z);
        super.setScale(x, y, z);
    }

    @Override
    public void setRotate(float x, float y, float z) {
        mRotation.setVector3F(x, y, z);
        super.setRotate(x, y, z);
    }

    @Override
    public void setAlpha(float alpha) {
    	// Values above 1 keep only their fractional part, so 1.25 becomes 0.25 and 3.0 becomes 0.
    	// Equal values are skipped so the scene node is not touched.
    	if (alpha > 1)
    		alpha -= (int)alpha;
        if (Float.compare(mAlpha, alpha) != 0) {
            mAlpha = alpha;
            super.setAlpha(alpha);
        }
    }
    
    /**
     * Returns the visibility status for this view.
     *
     * @return true if the visibility flags are VISIBLE.
     */
    @Override
    public boolean isVisible() {
        return ((mViewFlags & VISIBILITY_MASK) == View.VISIBLE);
    }

    @Override
    public void setVisibility(boolean bVisible) {
        if (isVisible() != bVisible) {
            // This setter only switches between VISIBLE and GONE and never produces INVISIBLE.
            final int visibility = bVisible ? View.VISIBLE : View.GONE;
            setFlags(visibility, VISIBILITY_MASK);
            if (mBGDrawable != null)
                mBGDrawable.setVisible(visibility == View.VISIBLE ? true : false,
                        false);
            super.setVisibility(bVisible);
        }
    }

    /**
     * Bit flags of mViewFlags.
     */
    static final int FOCUSABLE = 0x00000001;
    static final int FOCUSABLE_MASK = 0x00000001;
    /**
     * Enabled is the cleared state of ENABLED_MASK, so setting bit 0x20 disables the view.
     */
    static final int ENABLED = 0x00000000;
    static final int ENABLED_MASK = 0x00000020;
    /**
     * Covers View.INVISIBLE (4) and View.GONE (8); View.VISIBLE is 0.
     */
    static final int VISIBILITY_MASK = 0x0000000C;

    private static final int[] VISIBILITY_FLAGS = {View.VISIBLE, View.INVISIBLE, View.GONE};

    /**
     * Set flags controlling behavior of this view.
     *
     * @param flags Constant indicating the value which should be set
     * @param mask Constant indicating the bit range that should be changed
     */
    void setFlags(int flags, int mask) {
        int old = mViewFlags;
        mViewFlags = (mViewFlags & ~mask) | (flags & mask);

        int changed = mViewFlags ^ old;
        if (changed == 0) {
            return;
        }
        int privateFlags = mPrivateFlags;

        // Focus is cleared only when a focused view with bounds loses FOCUSABLE.
        if ((changed & FOCUSABLE_MASK) != 0 && (privateFlags & PFLAG_HAS_BOUNDS) != 0) {
            if (((old & FOCUSABLE) == FOCUSABLE)
                    && ((privateFlags & PFLAG_FOCUSED) != 0)) {
                /* clearing FOCUSABLE would force focus to be removed */
                clearFocus();
            }
        }

        // View.GONE is bit 8 inside VISIBILITY_MASK. Becoming GONE drops focus.
        if ((changed & View.GONE) != 0) {
            if ((mViewFlags & VISIBILITY_MASK) == View.GONE) {
                if (hasFocus()) clearFocus();
            }
        }
    }
    
    /**
     * Returns the order in the rendering order.
     *
     * @return An integer indicating this view's order in the render order.
     */
    public int getRenderOrder() {
        return mOrder;
    }

    /** Sets this SceneNode's render order to the specified value.
     * @param nOrder The order of this SceneNode to set
     */
    @Override
    public void setRenderOrder(int nOrder) {
        super.setRenderOrder(nOrder);
        mOrder = nOrder;
    }
    
    public void dispatchRenderOrderChanged(boolean hasFocus) {
        onRenderOrderChanged(hasFocus);
    }
    
    protected void onRenderOrderChanged(boolean hasFocus) {
        // Losing focus releases a pressed view, and the drawable state is refreshed in both cases.
        if (!hasFocus && isPressed()) {
            setPressed(false);
        }
        refreshDrawableState();
        Log.i(LOG_TAG, SView.this + " onRenderOrderChanged() hasFocus=" + hasFocus);
    }
    
    public void clearFocus() {
        
    }
    
    public boolean hasFocus() {
        
        return false;
    }
    
    public boolean isFocused() {
        
        return false;
    }

    public boolean hasWindowFocus() {
        
        return false;
    }
    
    /**
     * Sets the pressed state and refreshes the drawable state.
     */
    public void setPressed(boolean pressed) {
        if (pressed) {
            mPrivateFlags |= PFLAG_PRESSED;
        } else {
            mPrivateFlags &= ~PFLAG_PRESSED;
        }
        // The drawable state is refreshed first, then the change is passed on to subclasses.
        refreshDrawableState();
        dispatchSetPressed(pressed);
    }

    protected void dispatchSetPressed(boolean pressed) {
    }

    /**
     * Indicates whether the view is currently in pressed state.
     * 
     * @return true if the view is currently pressed, false otherwise
     */
    public boolean isPressed() {
        return (mPrivateFlags & PFLAG_PRESSED) == PFLAG_PRESSED;
    }

    /**
     * Set parent of SView.
     * 
     * @param parent
     *      SViewGroup should be the parent of SView.            
     */
    public void setParent(SViewParent parent) {
    	mParentView = parent;
    }
    
    /**
     * Register a callback to be invoked when the context menu of this view
     * is being built.
     *
     * @param l The callback that will run
     */
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
        mOnCreateContextMenuListener = l;
    }

    /**
     * Gets the ContextMenuInfo to be displayed when the context menu for this view is created.
     * Subclasses should override this to return properly populated objects.
     *
     */
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return null;
    }
    
    /**
     * This method can be called by a method in order to create a Contextmenu.
     *
     * @param menu The menu into which the view adds items
     */
    public void createContextMenu(ContextMenu menu) {
        ContextMenu.ContextMenuInfo menuInfo = getContextMenuInfo();
        Method menuBuilderMethod = null;
        try {
            // Sets the menu info on the platform's internal menu class through reflection. If the
            // menu is not that class, the failure is only logged and the listeners below still
            // run.
            Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
            menuBuilderMethod = menuBuilderClass.getMethod("setCurrentMenuInfo", ContextMenu.ContextMenuInfo.class);
            menuBuilderMethod.invoke(menu, menuInfo);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "[createContextMenu] ClassNotFoundException:" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "[createContextMenu] IllegalAccessException: " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "[createContextMenu] NoSuchMethodException: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "[createContextMenu] IllegalArgumentException: " + e.getMessage());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "[createContextMenu] InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "[createContextMenu] Exception: " + e.getMessage());
            e.printStackTrace();
        }

        onCreateContextMenu(menu);
        if (mOnCreateContextMenuListener != null) {
            // There is no android.view.View to pass, so the listener gets null for the view.
            mOnCreateContextMenuListener.onCreateContextMenu(menu, null, menuInfo);
        }

        // Clear the menu info again
        if (menuBuilderMethod != null) {
            try {
                menuBuilderMethod.invoke(menu, (ContextMenu.ContextMenuInfo)null);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "[createContextMenu] IllegalAccessException: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "[createContextMenu] IllegalArgumentException: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "[createContextMenu] InvocationTargetException: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "[createContextMenu] Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (mParentView != null) {
            // The parent adds its items after this view's.
            mParentView.createContextMenu(menu);
        }
    }
    
    /**
     * Called when the context menu for the view is being built.
     *
     * @param menu The context menu that is being built
     */
    protected void onCreateContextMenu(ContextMenu menu) {
    }
    
    public void requestLayout() {
        // The parent is asked first, then this view is marked. The lock keeps the flag consistent
        // with measure() and layout().
        synchronized (LAYOUT_LOCKER) {
            if (mParentView != null) {
                mParentView.requestLayout();
            }
            mPrivateFlags |= PFLAG_FORCE_LAYOUT;
        }
    }
    
    public RenderThread getRenderThread() {
    	// Without a parent there is no render thread, and isBindedSurface reports false.
    	if (null != mParentView)
    		return mParentView.getRenderThread();
    	else
    		return null;
    }

    public boolean isBindedSurface() {
        if (null != mParentView)
            return mParentView.isBindedSurface();
        else
            return false;
    }
    
    public Context getContext() {
        return mContext;
    }
    
    protected static final int MSG_APPLY_ANIMATION = 1;
    protected static final int MSG_ANIMATION_START = 2;
    protected static final int MSG_CANCEL_ANIMATION = 3;
    protected static final int MSG_INVALIDATE = 4;
    protected static final int MSG_SET_BACKGROUND_RESOURCE = 5;
    protected static final int MSG_SET_GLOBAL_BACKGROUND_RESOURCE = 6;
    protected static final int MSG_ENABLE_OVERLAP_ROUND_CORNOR = 7;
    
    /**
     * private flags used in SView
     */
    static final int PFLAG_FOCUSED = 0x00000002;
    static final int PFLAG_SELECTED = 0x00000004;
    private static final int PFLAG_SVIEW_CREATED = 0x00000008;
    static final int PFLAG_HAS_BOUNDS = 0x00000010;
    static final int PFLAG_DRAWABLE_STATE_DIRTY = 0x00000400;
    static final int MEASURED_DIMENSION_SET = 0x00000800;
    static final int PFLAG_FORCE_LAYOUT = 0x00001000;
    static final int PFLAG_LAYOUT_REQUIRED = 0x00002000;
    static final int PFLAG_PRESSED = 0x00004000;

    /**
     * Set the global background resource through the parent.
     *
     * @param resourceId The resource id of the drawable, 0 for none.
     */
    private void setGlobalBackgroundResource_IRT(int resourceId) {
        if (mParentView != null)
            mParentView.setGlobalBackgroundResource(resourceId);
    }
    
    public void setGlobalBackgroundResource(int resourceId) {
        // On the render thread the change is applied immediately; from any other thread it is
        // posted as a message.
        if (Thread.currentThread() == getRenderThread()) {
            setGlobalBackgroundResource_IRT(resourceId);
        } else {
            mSViewHandler.sendEmptyMessage(MSG_SET_GLOBAL_BACKGROUND_RESOURCE, new Integer(resourceId));
        }
    }

    public Drawable getGlobalBackgroundDrawable() {
        return mParentView != null ? mParentView.getGlobalBackgroundDrawable() : null;
    }

    /**
     * Enable overlap rounded corner through the parent.
     *
     * @param resourceId The resource id of rounded corner drawable
     * @param cornerRect the size of corner
     */
    private void enableOverlapRoundCorner_IRT(int resourceId, Rect cornerRect) {
        if (mParentView != null)
            mParentView.enableOverlapRoundCorner(resourceId, cornerRect);
    }

    public void enableOverlapRoundCorner(int resourceId, Rect cornerRect) {
        // Always posted, even from the render thread. The Rect goes into the message by reference,
        // so the handler sees later changes the caller makes to it.
        mSViewHandler.sendEmptyMessage(MSG_ENABLE_OVERLAP_ROUND_CORNOR, new OverlapRoundCornerParam(resourceId, cornerRect));
    }

    private static class OverlapRoundCornerParam {

        int resId;
        Rect cornerRect;

        OverlapRoundCornerParam(int resourceId, Rect cornerRect) {
            this.resId = resourceId;
            this.cornerRect = cornerRect;
        }
    }

    /**
     * Runs on the render thread and dispatches the MSG_ codes to the methods ending in IRT that
     * must run there.
     */
    private class SViewHandler extends RenderThreadHandler {

        public SViewHandler(Object host, String tag, RenderThread rt) {
            super(host, tag, rt);
        }

        @Override
        public void handleMessage(RenderThreadMessage msg) {
            switch (msg.what) {
                case MSG_APPLY_ANIMATION:
                    applyAnimation();
                    break;

                case MSG_ANIMATION_START:
                    startAnimationIRT((SAnimationController)msg.obj);
                    break;

                case MSG_CANCEL_ANIMATION:
                    cancelAnimationIRT();
                    break;

                case MSG_INVALIDATE:
                    invalidateBackgroundDrawable();
                    break;

                case MSG_SET_BACKGROUND_RESOURCE:
                    setBackgroundResource_IRT((Integer) msg.obj);
                    break;

                case MSG_SET_GLOBAL_BACKGROUND_RESOURCE:
                    setGlobalBackgroundResource_IRT((Integer) msg.obj);
                    break;

                case MSG_ENABLE_OVERLAP_ROUND_CORNOR:
                    OverlapRoundCornerParam p = (OverlapRoundCornerParam) msg.obj;
                    enableOverlapRoundCorner_IRT(p.resId, p.cornerRect);
                    break;
            }
        }
    }
    
}
