/*
 * Manages one footer bar that overlays a parent view, on top of the base class's show, hide and
 * invalidate flow. The footer is built lazily in doCreateFooterBar, from the tab footer control
 * when one is given or else from the host with ID 0. It is added to the root saved by attach, or
 * by attach itself if the footer already exists when attach runs. Footer button and bubble events
 * pass through two internal listeners to one stored click listener, which both constructors set to
 * the host.
 */
package com.htc.album.modules.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.sunny2.frameworks.base.interfaces.ITabFooterBarControl;

public class OverlapLayoutManager extends ControlBarManagerBase{
    private GalleryFooterBar mFooter = null;
    private ViewGroup mViewRoot = null;
    /**
     * Stays -1 until doCreateFooterBar builds a footer; doInvalidateControlBars passes it back, so
     * a later rebuild reuses the same ID.
     */
    private int mFooterBarId = -1;

    public OverlapLayoutManager(Context context, Handler hr, IControlBarHost host) {
        super(context, hr, host);
        setOnControlBarClickListener(mHost);
    }

    public OverlapLayoutManager(Context context, Handler hr, IControlBarHost host, ITabFooterBarControl tabbarControl) {
        super(context, hr, host, tabbarControl);
        setOnControlBarClickListener(mHost);
    }

    public void attach(ViewGroup vgParent) {
        if (vgParent != null) {
            mViewRoot = vgParent;
            if (mFooter != null) {
                // Covers a footer built before any root was known; doCreateFooterBar could not add
                // it then because mViewRoot was null.
                vgParent.addView(mFooter.getRootView());
            }
        }
    }

    public void detach() {
        // Only removes the view; mFooter and mViewRoot stay set, so a later attach adds the same
        // footer again.
        if ((mViewRoot != null) && (mFooter != null)){
            mViewRoot.removeView(mFooter.getRootView());
        }
    }

    @Override
    public final ViewGroup getFooterContainer() {
        ViewGroup returnView = null;
        if (mFooter != null){
            returnView = mFooter.getRootView();
        }
        return returnView;
    }

    @Override
    protected void doCreateFooterBar(int nId, boolean isShow) {
        IControlBarHost host = mHost;
        if (host != null && (host.requestFooterBar() || mTabControl != null)) {
            GalleryFooterBar footer = mFooter;
            // A footer whose root view is null counts as missing and is rebuilt.
            if (footer == null || footer.getRootView() == null) {
                if (mTabControl != null) {
                    // With a tab control, the tab bar supplies the view and the host's
                    // onCreateFooterBar is not called.
                    footer = GalleryFooterBar.makeFooter(mTabControl.onCreateTabFooterBar());
                } else {
                    // The host is always asked for ID 0; nId only becomes the root's view ID
                    // below.
                    footer = host.onCreateFooterBar(0);
                }
                if (footer == null || footer.getRootView() == null) {
                    return;
                }
                ViewGroup root = footer.getRootView();
                // Under this customization the host decides the starting state; otherwise each new
                // footer starts GONE and the visibility step below decides whether it is shown.
                if (CustFeatureItem.enableChinaSenseCustomization()) {
                    if(mHost.onDefaultFooterBarOn()) {
                        footer.setVisibility(View.VISIBLE);
                    }else {
                        footer.setVisibility(View.GONE);
                    }
                }else {
                    footer.setVisibility(View.GONE);
                }
                footer.setButtonListener(mOnButtonClickListener, mButtonStateChangeListener);
                root.setDrawingCacheEnabled(true);
                root.setId(nId);
                mFooterBarId = nId;
                // Added here only if attach already ran and the root has no parent; otherwise
                // attach adds it later.
                if ((mViewRoot != null) && (root.getParent() == null)){
                    mViewRoot.addView(root);
                }
                mFooter = footer;
            }

            if (isShow) {
                host.onRefreshFooterBar(footer);
            }
            // Visibility is changed only when no animation is set on the root or it has ended.
            Animation animation = footer.getRootView().getAnimation();
            if (animation == null || true == animation.hasEnded()) {
                int style = View.VISIBLE;
                if (!isShow) {
                    style = View.GONE;
                }
                setControlBarVisibility(2,style);
            }
        }
    }

    private void doInvalidateFooterBar(int nId, boolean isShow) {
        IControlBarHost host = mHost;
        // Any ID other than -1 passes this check, even when the host declines a footer and there
        // is no tab control.
        if (host != null && (host.requestFooterBar() || mTabControl != null || -1 != nId)) {
            GalleryFooterBar footer = mFooter;
            if (footer == null) {
                doCreateFooterBar(nId, isShow);
            } else {
                host.onRefreshFooterBar(footer);
            }
        }
    }

    @Override
    public final GalleryFooterBar getFooterBar() {
        return mFooter;
    }

    @Override
    protected void doInvalidateControlBars() {
        boolean isShow = isControlBarShowing();
        doInvalidateFooterBar(mFooterBarId,isShow);
    }

    /**
     * Forwards clicks to the stored click listener and drops them when that listener or the button
     * is null.
     */
    private ControlButton.OnControlButtonClickListener mOnButtonClickListener = new ControlButton.OnControlButtonClickListener() {
        @Override
        public void onControlButtonClick(ControlButton<?> button) {
            ControlBarContainer.OnControlBarClickListener listener = mControlBarClickListener;
            if (listener != null && button != null) {
                listener.onControlButtonClick(button);
            }
        }
    };

    /**
     * Forwards bubble events the same way, dropping them while no click listener is set.
     */
    private ControlButton.OnButtonStateChangeListener mButtonStateChangeListener = new ControlButton.OnButtonStateChangeListener() {
        @Override
        public void onBubblePopped() {
            ControlBarContainer.OnControlBarClickListener listener = mControlBarClickListener;
            if (listener != null) {
                listener.onBubblePopped();
            }
        }

        @Override
        public void onBubbleDismissed() {
            ControlBarContainer.OnControlBarClickListener listener = mControlBarClickListener;
            if (listener != null) {
                listener.onBubbleDismissed();
            }
        }
    };

    private ControlBarContainer.OnControlBarClickListener mControlBarClickListener = null;
    public void setOnControlBarClickListener(ControlBarContainer.OnControlBarClickListener listener) {
        mControlBarClickListener = listener;
    }
}
