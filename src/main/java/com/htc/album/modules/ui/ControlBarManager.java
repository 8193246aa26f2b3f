package com.htc.album.modules.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.htc.album.helper.AnimationHelper;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.GalleryFooterBar;

/**
 * The ControlBarManager is responsible to help to operate the visibility of
 * the control bars.
 *
 * @see IControlBarHost
 */
public class ControlBarManager extends ControlBarManagerBase {

    /**
     * The footer list. The container has to be created explicitly.
     */
    private ControlBarContainer mListFooters = null;
    /**
     * Wrapper layout the footer container is attached to, rather than the caller's parent. It is
     * null only when the context is null. It is detached in detach() and re-added on creation if
     * it has no parent.
     */
    private RelativeLayout mWorkaroundFooterParent = null;

    /**
     * Instantiates a new control bar manager.
     *
     * @param context The context for manager
     * @param hr The handler for running on UI main thread
     * @param host The reference of control bars
     */
    public ControlBarManager(Context context, Handler hr, IControlBarHost host) {
        super(context, hr, host);

        // Placed at the bottom right of the parent, with id 2. The id is also the value passed to
        // the content view's CENTER_HORIZONTAL rule in doCreateFooterContainer.
        mWorkaroundFooterParent = createFooterParent(context);
        if (mWorkaroundFooterParent != null) {
            RelativeLayout.LayoutParams footerlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            footerlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mWorkaroundFooterParent.setLayoutParams(footerlp);
            mWorkaroundFooterParent.setId(2);
        }
    }

    private RelativeLayout createFooterParent(Context context) {
        RelativeLayout parent = null;
        if (context != null) {
            parent = new RelativeLayout(context);
        }
        return parent;
    }

    /**
     * You should explicitly call this function to attach this control bar to
     * appropriate parent.
     * <p>This function should be called when your activity or fragment is created.</p>
     *
     * @param vgParent The parent of control bar
     */
    public void attach(ViewGroup vgParent) {
        // Without a content view, no centering rule is added.
        attach(vgParent, null);
    }

    /**
     * Attach.
     *
     * @param vgParent the vg parent
     * @param vContentView the v content view
     */
    public void attach(ViewGroup vgParent, View vContentView) {
        if (vgParent != null) {
            doCreateFooterContainer(vgParent, vContentView);
        }
    }

    /**
     * Detach the control bar. All related resources are released.
     */
    public void detach() {
        // Clears the animation before detaching the container. The wrapper is then removed from
        // whatever parent holds it, so that it has no parent the next time it is needed.
        if (mListFooters != null) {
            mListFooters.clearAnimation();
            mListFooters.detach();
            mListFooters = null;
        }
        if (mWorkaroundFooterParent != null && mWorkaroundFooterParent.getParent() != null) {
            ((ViewGroup)mWorkaroundFooterParent.getParent()).removeView(mWorkaroundFooterParent);
        }
    }

    @Override
    public final ControlBarContainer getFooterContainer() {
        return mListFooters;
    }

    /**
     * Do create the footer container. You have to call createFooterBar to lazily create the
     * footer you really need.
     *
     * @param vgParent The parent view.
     */
    private void doCreateFooterContainer(ViewGroup vgParent, View vContentView) {
        IControlBarHost host = mHost;
        // The container is built at most once, and only when the host asks for a footer bar. The
        // constant 2 matches the footer style used by setControlBarVisibility.
        if (host != null && vgParent != null && host.requestFooterBar() && mListFooters == null) {
            mListFooters = new ControlBarContainer(mContext, 2);
            ControlBarContainer footerBar = mListFooters;
            footerBar.setOnControlBarClickListener(host);
            footerBar.setDrawingCacheEnabled(true);
            // addView throws if the view already has a parent, so the wrapper is added only while
            // it is unparented.
            if (mWorkaroundFooterParent.getParent() == null) {
                vgParent.addView(mWorkaroundFooterParent);
            }
            RelativeLayout.LayoutParams params;
            footerBar.attachTo(mWorkaroundFooterParent);
            //Center the content view horizontally in its parent.
            if (vContentView != null && vContentView instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) vContentView;
                // Assumes the content view sits in a RelativeLayout, since its layout params are
                // cast to RelativeLayout.LayoutParams.
                params = (RelativeLayout.LayoutParams) parent.getLayoutParams();

                params.addRule(RelativeLayout.CENTER_HORIZONTAL, mWorkaroundFooterParent.getId());
            }
            // The container starts hidden. It becomes visible through doCreateFooterBar or
            // showFooterControlBar.
            footerBar.setVisibility(View.GONE);

            AnimationHelper.enableAutomaticAppearingAnimation(mContext, mWorkaroundFooterParent);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateFooterBar(int nId, boolean isShow) {
        IControlBarHost host = mHost;
        // -1 means no bar. A bar is built by the host only on first use. If the host returns null,
        // nothing is switched or shown.
        if (mListFooters != null && host != null && -1 != nId && host.requestFooterBar()) {
            GalleryFooterBar footer = (GalleryFooterBar) mListFooters.getControlBar(nId);
            if (footer == null) {
                footer = host.onCreateFooterBar(nId);
                if (footer == null) {
                    return;
                }
                mListFooters.addControlBar(nId, footer);
            }
            // Focuses this bar, so getFooterBar and getFocusedBarId now refer to it.
            mListFooters.switchControlBar(nId);

            if (isShow) {
                host.onRefreshFooterBar(footer);
            }
            Animation animation = mListFooters.getAnimation();
            // While the container is animating, its visibility is left unchanged.
            if (animation == null || true == animation.hasEnded()) {
                int style = View.VISIBLE;
                if (!isShow) {
                    style = View.GONE;
                }
                setControlBarVisibility(2,style);
            }
        }
    }

    /**
     * Invalidate the footer bar with a specified ID.
     *
     * @param nId The ID of the footer bar.
     * @param isShow the is show
     */
    private void doInvalidateFooterBar(int nId, boolean isShow) {
        IControlBarHost host = mHost;
        if (mListFooters != null && host != null && -1 != nId && host.requestFooterBar()) {
            GalleryFooterBar footer = (GalleryFooterBar) mListFooters.getControlBar(nId);
            if (footer == null) {
                // A missing bar is created, which also switches focus and sets visibility. An
                // existing bar is only refreshed and keeps its current visibility.
                doCreateFooterBar(nId, isShow);
            } else {
                host.onRefreshFooterBar(footer);
            }
        }
    }

    @Override
    public final GalleryFooterBar getFooterBar() {
        GalleryFooterBar footer = null;
        if (mListFooters != null) {
            footer = (GalleryFooterBar) mListFooters.getFocusedControlBar();
        }
        return footer;
    }

    @Override
    protected void doInvalidateControlBars() {
        if (mListFooters != null) {
            // Passes the current showing state, so a bar created here gets the visibility the
            // container already has.
            boolean isShow = isControlBarShowing();
            doInvalidateFooterBar(mListFooters.getFocusedBarId(),isShow);
        }
    }
}
