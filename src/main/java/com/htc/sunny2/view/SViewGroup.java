/*
 * Groups scene nodes and forwards render-order changes, pressed state, touch events and resource
 * creation to each child that is a non-null SView, skipping other nodes. It also computes a child
 * measure spec from the parent's spec, its padding and the child's requested size.
 */
package com.htc.sunny2.view;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.sunny2.SceneNode;

public class SViewGroup extends SView implements SViewParent {
    protected SViewGroup() {
        super(null, null);
    }

    /**
     * Margins are plain fields. Only width and height have a constructor, and this class's
     * implicit constructor leaves both at zero.
     */
    public static class MarginLayoutParams extends LayoutParams {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;
    }
    public static class LayoutParams {
        public int width;
        public int height;
        public LayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        LayoutParams() {
            super();
        }
    }

    @Override
    public void dispatchRenderOrderChanged(boolean headChainDirty) {
        // The group's own update runs before its children's.
        super.dispatchRenderOrderChanged(headChainDirty);
        for(SceneNode child : mChilds) {
            if(child == null) continue;
            if(!(child instanceof SView)) continue;
            ((SView)child).dispatchRenderOrderChanged(headChainDirty);
        }
    }
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        for(SceneNode child : mChilds) {
            if(child == null) continue;
            if(!(child instanceof SView)) continue;
            ((SView)child).setPressed(pressed);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event, int nHitSpriteId) {
        // Children get the event in mChilds order, and the first that consumes it ends dispatch.
        // The group's own handling runs only when no child consumes it.
        for(SceneNode child : mChilds) {
            if(child == null) continue;
            if(!(child instanceof SView)) continue;
            if(((SView)child).dispatchTouchEvent(event, nHitSpriteId) == true) return true;
        }
        return super.dispatchTouchEvent(event, nHitSpriteId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //TODO: NotImplemented
        boolean bConsumed = false;
        // No key event is sent to children. bConsumed is never set, so this always defers to the
        // inherited handling.
        if(!bConsumed) return super.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public void dispatchResourceCreation(boolean isCreateOnSurfaceChanged) {
        // The group creates its own resources before its children's.
        super.dispatchResourceCreation(isCreateOnSurfaceChanged);
        for(SceneNode node :mChilds) {
            if(node == null) continue;
            if(!(node instanceof SView)) continue;
            ((SView)node).dispatchResourceCreation(isCreateOnSurfaceChanged);
        }
    }

    /**
     * Combines the parent's mode with the child's request, where the available size is the parent
     * size minus padding, floored at 0. For example, EXACTLY 500 with padding 20 and MATCH_PARENT
     * gives EXACTLY 480. AT_MOST 300 with padding 0 and WRAP_CONTENT gives AT_MOST 300. A fixed
     * request of 120 gives EXACTLY 120 under any mode.
     */
    public static int getChildMeasureSpec(int spec, int padding, int childDimension)
    {
        int specMode = View.MeasureSpec.getMode(spec);
        int specSize = Math.max(0, View.MeasureSpec.getSize(spec) - padding);
        int size = 0;
        // A negative childDimension other than MATCH_PARENT or WRAP_CONTENT matches no branch and
        // keeps size 0 with mode 0, which is UNSPECIFIED.
        int mode = 0;

        switch (specMode) {
        // With no parent limit, both MATCH_PARENT and WRAP_CONTENT give size 0 and UNSPECIFIED,
        // leaving the child free to choose its size.
        case View.MeasureSpec.UNSPECIFIED:
            if (childDimension >= 0) {
                size = childDimension;
                mode = View.MeasureSpec.EXACTLY;
            } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                size = 0;
                mode = View.MeasureSpec.UNSPECIFIED;
            } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                size = 0;
                mode = View.MeasureSpec.UNSPECIFIED;
            }
            break;

        case View.MeasureSpec.EXACTLY:
            if (childDimension >= 0) {
                size = childDimension;
                mode = View.MeasureSpec.EXACTLY;
            } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Child wants to be our size. So be it.
                size = specSize;
                mode = View.MeasureSpec.EXACTLY;
            } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Child wants to determine its own size. It can't be
                // bigger than us.
                size = specSize;
                mode = View.MeasureSpec.AT_MOST;
            }
            break;

        case View.MeasureSpec.AT_MOST:
            if (childDimension >= 0) {
                // Child wants a specific size... so be it
                size = childDimension;
                mode = View.MeasureSpec.EXACTLY;
            } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Child wants to be our size, but our size is not fixed.
                // Constrain child to not be bigger than us.
                size = specSize;
                mode = View.MeasureSpec.AT_MOST;
            } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Child wants to determine its own size. It can't be
                // bigger than us.
                size = specSize;
                mode = View.MeasureSpec.AT_MOST;
            }
            break;
        }

        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

}
